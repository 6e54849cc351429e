/*
 * Emulates a bank-switched ROM cartridge controlled by writes to $DE00. Bit 7 of the written value
 * switches banking-mode bit 1, and the low six bits select the bank.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class MagicDesk extends SwitchableCartridge {

    public MagicDesk(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        // Connecting goes through reset, which installs the $DExx handler after the base reset.
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        memory.dexxIO = io;
    }

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            if ((AB & 0xff) == 0) {
                if ((DATA & 0x80) == 0x80) {
                    // Only banking-mode bit 1 follows data bit 7; bit 0 is kept as it was.
                    switchBankingMode(bankingMode | 0b10);
                } else {
                    switchBankingMode(bankingMode & ~0b10);
                }
                switchBank(DATA & 0x3f);
            }
        }

        @Override
        public int peek(int AB) {
            return getByte(AB);
        }
    };
}
