package mos.cpu;

import pcb.PLA;

/**
 * NMOS 6502 with the full 16-bit address bus.
 */
public class MOS6502 extends Core6502 {

    public MOS6502(PLA memory) {
        super(memory, 0xFFFF);
    }

    /**
     * The SO (set overflow) pin, e.g. the 1541's byte-ready signal.
     */
    public void setV_flag(boolean set) {
        if (set)
            P |= 0x40;
        else
            P &= ~0x40;
    }
}
