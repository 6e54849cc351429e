/*
 * Emulates a relocatable I/O board with an MC6821 PIA whose port outputs choose which 16K RAM
 * block backs each quarter of the address space. Port A sets the blocks at $0000 and $4000, and
 * port B sets $8000 and $C000 plus the VA16_17 bits. Reset and eject both restore blocks 12 to 15
 * with VA16_17 = 0b1100.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import mos.MC6821;

import pcb.IOBank;

public class PIACart extends RelocatableIO {

    private MC6821 mc6821 = new MC6821();

    PIACart(C64Core memory) {
        super(memory);
    }

    @Override
    public void connect() {
        active = true;
        reset();
    }

    @Override
    public void eject() {
        // restore default memory banks
        memory.VA16_17 = 0b1100;
        // Blocks 12 to 15 for the four 16K quarters form the default mapping, the same one reset
        // installs.
        memory.setRAM0x0000(12);
        memory.setRAM0x4000(13);
        memory.setRAM0x8000(14);
        memory.setRAM0xc000(15);
        memory.updateGFXMemoryBlocks();
        active = false;
    }

    @Override
    public void reset() {
        super.reset();
        mc6821.reset();
        // The port defaults decode to the same mapping: 0xdc gives blocks 12 and 13, and 0xfe
        // gives blocks 14 and 15 with VA16_17 = (0xC0 >> 4) = 0b1100.
        mc6821.PA.device.value = 0xdc;
        mc6821.PB.device.value = 0xfe;
        memory.VA16_17 = 0b1100;
        memory.setRAM0x0000(12);
        memory.setRAM0x4000(13);
        memory.setRAM0x8000(14);
        memory.setRAM0xc000(15);
        memory.updateGFXMemoryBlocks();
    }

    @Override
    protected IOBank getIO() {
        return new IOBank() {
            @Override
            public int getByte(int AB) {
                // Only the upper half of the 256-byte window reaches the PIA; the lower half reads
                // the floating bus.
                if ((AB & 0xFF) < 0x80) {
                    return memory.DATA;
                } else {
                    return mc6821.getByte(AB);
                }
            }

            @Override
            public void setByte(int AB, int DATA) {
                if ((AB & 0xFF) >= 0x80) {
                    mc6821.setByte(AB, DATA);
                    // After register offsets 0 and 2 the port value is reread, and each nibble is
                    // applied as a RAM block number.
                    switch (AB & 3) {
                        case 0:
                            int banks = mc6821.PA.read();
                            memory.setRAM0x0000(banks & 15);
                            memory.setRAM0x4000(banks >> 4);
                            break;
                        case 2:
                            banks = mc6821.PB.read();
                            memory.setRAM0x8000(banks & 15);
                            memory.setRAM0xc000(banks >> 4);
                            // Port B bits 7-6 move to VA16_17 bits 3-2, and the graphics blocks
                            // are recomputed so video fetches follow the new mapping.
                            memory.VA16_17 = (banks & 0b11000000) >> 4;
                            memory.updateGFXMemoryBlocks();
                            break;
                    }
                }
            }

            @Override
            public int peek(int AB) {
                // Peek returns the floating bus for the whole window and never reads PIA
                // registers.
                return memory.DATA;
            }
        };
    }

    @Override
    protected String name() {
        return "pia";
    }
}
