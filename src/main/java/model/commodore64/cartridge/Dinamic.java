/*
 * Cartridge that switches banks on reads. Any read in the DExx page selects the bank from the low
 * four address bits and returns the bus value, while writes are ignored.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Dinamic extends SwitchableCartridge {

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            // For example, a read of 0xDE05 selects bank 5.
            switchBank(AB & 0xF);
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {

        }

        @Override
        public int peek(int address) {
            return memory.DATA;
        }
    };

    public Dinamic(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        memory.dexxIO = io;
    }

    @Override
    int defaultType() {
        return 1;
    }

}
