/*
 * Emulates a bank-switched ROM cartridge in which a write to $DExx selects the bank from the low
 * six bits of the address, ignoring the data. Any read of $DExx falls back to bank 0.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class GameSystem extends SwitchableCartridge {

    public GameSystem(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        memory.dexxIO = io;
    }

    @Override
    int defaultType() {
        return 0x01;
    }

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            switchBank(0);
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            switchBank(AB & 0x3f);
        }

        @Override
        public int peek(int AB) {
            // Unlike getByte, this does not reset the bank, so inspecting memory leaves the
            // mapping untouched.
            return memory.DATA;
        }
    };
}
