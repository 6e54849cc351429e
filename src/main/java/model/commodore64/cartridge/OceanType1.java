/*
 * Emulates a bank-switched ROM cartridge in which only a write to exactly $DE00 selects a bank
 * from the low six bits. All other I/O reads and writes hit the floating bus.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class OceanType1 extends SwitchableCartridge {

    public OceanType1(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        memory.dexxIO = io;
        memory.dfxxIO = memory.floating;
    }

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            // Other $DExx addresses are ignored; the full address is compared, not just the low
            // byte.
            if (AB == 0xde00) {
                switchBank(DATA & 0x3f);
            }
        }

        @Override
        public int peek(int AB) {
            return memory.DATA;
        }
    };

    @Override
    int defaultType() {
        return 0x00;
    }
}
