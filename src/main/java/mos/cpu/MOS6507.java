package mos.cpu;

import pcb.PLA;

/**
 * 6502 core in the 28-pin package: 13 address lines, so the vectors are read at $1FFA-$1FFF.
 */
public class MOS6507 extends Core6502 {

    public MOS6507(PLA memory) {
        super(memory, 0x1FFF);
    }
}
