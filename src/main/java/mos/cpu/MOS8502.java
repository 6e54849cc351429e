package mos.cpu;

import gameloop.MasterClock;

import pcb.PLA;

/**
 * The C128's 8502: a 6510 with a 7-bit processor port; the machine supplies the port wiring.
 */
public abstract class MOS8502 extends MOS6510 {

    public MOS8502(PLA memory, int forcedInput, MasterClock clock) {
        super(memory, forcedInput, clock);
    }
}
