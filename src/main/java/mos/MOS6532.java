package mos;

import gameloop.Scheduler;

import mos.cpu.Decode6502;

import pcb.signal.IO;

public class MOS6532 {

    /*
     * The timer counts down once per interval of 1, 8, 64 or 1024 cycles.
     * After it underflows it counts down every cycle until it is read or
     * written again.
     */

    public final IO PA; //PORT A
    private final IO PB; //PORT B
    public int timer=0;
    private int timerStatus;
    private int timertype;
    public final int[] ram;
    /* this is wrong because it isn't reflected by the overflow status */
    private boolean allowIRQ;
    private boolean underFlow;

    public MOS6532() {
	ram = new int[0x80];
	PA = new IO();
	PB = new IO();
	reset();

    }

    public int interval;
    private final int[] latchintervals = { 1, 8, 64, 1024 };

    /**
     * Each call is one cycle. Writing the timer sets interval to 0, so the very next cycle already
     * decrements the timer and then loads the full interval.
     */
    public void cycle() {
	/* always at zero after interval reset */
	if (--interval <= 0 || underFlow) { // recalculate interval
	    if (--timer < 0) { // TIMER HAS HIT ZERO.
		// Wraps -1 to 0xFF. From there the timer steps once per cycle while underFlow stays set.
		timer &= 0xFF;
		underFlow = true; // ACTIVATE THE UNDERFLOW FLAGS
		timerStatus |= 0x80;
	    }
	    if (interval <= 0)
		interval = latchintervals[timertype];
	}
    }

    public int getByte(int address) {
	switch (address & 0x07) {
	case 0: {
        return PA.read();
    }
	case 1: {
        return PA.mask;
    }
	case 2: {
        return PB.read();
    }
	case 3: {
        return PB.mask;
    }
	/* STATUS */
	case 5:
	case 7: {
	    return timerStatus;
	}
	/* TIMER */
	case 4: {
	}
	case 6: {
	    // Address bit 3 of the read sets whether interrupts are allowed, the same as on a timer
	    // write.
	    enableIRQ((address & 8) == 8);
	    timerStatus &= 0x40; // READING THE TIMER CLEARS BIT 7
	    // Clearing underFlow returns the countdown to one step per interval.
	    if (underFlow)
		underFlow = false;
	    return timer;
	}
	default:
    }
	System.out.println(address + " Read not implemented");
	return 0;
    }

    private void enableIRQ(boolean set) {
	/*
	 * needs to latch the allow bit and then switch to allowed in the next
	 * line!
	 */ allowIRQ = set;
    }

    public Runnable PAAction = Scheduler.nullCommand;

    public void setByte(int address, int data) {
	switch (address & 0x07) {
	case 0: {
	    PA.write(data);
	    // Runs after the write, so the action sees the new port value or mask.
	    PAAction.run();
	    return;
	}
	case 1: {
	    PA.mask = data;
	    PAAction.run();
	    return;
	}
	case 2: {
        PB.write(data);
        return;
    }
	case 3: {
	    PB.mask = data;
	    return;
	}
	default: {
	    // A timer write needs address bits 2 and 4 set, and bits 0-1 pick the interval. For
	    // example, offset 0x16 selects 64 cycles.
	    if ((address & 0x14) == 0x14) {
		timertype=(address)&0x3;
		interval = 0; // trigger an interval recalculation
		// next cycle.
		timer = data;
		enableIRQ((address & 8) == 8);// enable IRQ halts
		timerStatus &= 0x40; // interrupt flag is reset
        underFlow = false;
	    } else {
        System.out.println("RIOT write " + Decode6502.hex(4, address) + " not implemented");
    }
	    return;
	}
    }
    }

    public void reset() {
	PA.reset();
	PB.reset();
	timer=0;
	timerStatus = 0;
	interval=0;
	// Index 3 gives 1024 cycles per step.
	timertype=3;
    }

}
