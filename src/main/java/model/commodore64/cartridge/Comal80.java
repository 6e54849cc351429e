/*
 * Switchable ROM cartridge controlled through one DExx register. Reads return the value left on
 * the data bus; writes choose the bank and the banking mode.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Comal80 extends SwitchableCartridge {

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            switchBank(DATA & 0x03);
            // Bits 6-7 pick the mode, with bit 7 inverted. For example, DATA 0x41 gives bank 1 and
            // mode 1 ^ 2 = 3.
            switchBankingMode((DATA >> 6 & 0x03) ^ 0x02);

        }

        @Override
        public int peek(int AB) {
            return memory.DATA;
        }
    };

    public Comal80(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        memory.dexxIO = io;
    }

    @Override
    int defaultType() {
        return 0;
    }

}
