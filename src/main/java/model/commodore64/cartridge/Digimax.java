/*
 * Digimax sample output, modelled as a relocatable I/O device. Writing offset 0 of its page stores
 * the byte and hands the SID controller a signed sample. connect halves the SID gain, and eject
 * restores it and zeroes the sample.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Digimax extends RelocatableIO {

    private int value;

    Digimax(C64Core memory) {
        super(memory);
    }

    @Override
    public void connect() {
        active = true;
        memory.sidController.gain = 0.5;
    }

    @Override
    public void eject() {
        memory.sidController.digimax = 0;
        memory.sidController.gain = 1.0;
        active = false;
    }

    @Override
    protected IOBank getIO() {
        return new IOBank() {
            @Override
            public int getByte(int AB) {
                return (AB & 0xFF) == 0 ? value : memory.DATA;
            }

            @Override
            public void setByte(int AB, int DATA) {
                if ((AB & 0xFF) == 0) {
                    // Centres the unsigned byte around zero: 0x80 gives 0x8000 - 0x8000 = 0, 0x00
                    // gives -32768, and 0xFF gives 32512.
                    memory.sidController.digimax = ((value = DATA) << 8) - (1 << 15);
                }
            }

            @Override
            public int peek(int address) {
                return value;
            }
        };
    }

    @Override
    protected String name() {
        return "digimax";
    }

}
