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

    /** Input bit 6 is the CAPS LOCK key, not a fading pin: only bit 7 fades. */
    @Override
    protected void updateDisconnected() {
        final int capsLock = input & 0x40;
        super.updateDisconnected();
        input |= capsLock;
    }
}
