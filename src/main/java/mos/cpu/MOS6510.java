/*
 * Adds the 6510's I/O port to the core. Address 0 reads and writes the direction register ddr,
 * address 1 the port value, and all higher addresses go to memory. A pin switched to input keeps
 * its last driven bit until a tick-count limit passes.
 */
package mos.cpu;

import gameloop.MasterClock;

import pcb.PLA;

public abstract class MOS6510 extends Core6502 {


	public int ddr;
	public int output;
	public int input;

	public boolean AEC = true;

	private boolean bit7;
	private boolean bit6;

	private int bitFade7;
	private int bitFade6;

	private final int forcedInput;
	public int floatingIOPins = 0;

	private final MasterClock clock;

	protected MOS6510(PLA memory, int forcedInput, MasterClock clock) {
		super(memory, 0xffff);

		this.forcedInput = forcedInput;
		this.clock = clock;
	}

	@Override
	public void write() {
		if (memory.AB > 1) {
			memory.DATA = this.DL;
		} else {
			if (memory.AB == 1) {
				output = this.DL;
				updateDisconnected();
			} else {
				updateCPUPort();
			}

			changeMemConfig();
		}

		memory.setDATA();
	}

	void updateCPUPort() {

		// Direction bits that change among bits 7, 6 and floatingIOPins. A pin that changes takes
		// the last output bit into input, and a driven 1 on bit 7 or 6 records its start tick.
		final int diff = (ddr ^ this.DL) & (0xc0 | floatingIOPins);
		ddr = this.DL;

		if (diff >= 0x80) {

			if (output >=0x80) {
				bitFade7 = clock.tick;
			}

			bit7 = (ddr & 0x80) == 0;
		}

		if ((diff & 0x40) == 0x40) {

			if ((output & 0x40) == 0x40) {
				bitFade6 = clock.tick;
			}

			bit6 = (ddr & 0x40) == 0;
		}

		input = (input & ~diff) | (diff & output);
	}

	private int readIO() {

		updateDisconnected();

		return (output & ddr) | (input & ~ddr);
	}

	protected void updateDisconnected() {
		// The limit is checked against clock.tick; once a bit is cleared, the AND keeps it
		// cleared, and input drops that bit while keeping bits 0 to 5.
		bit7 &= (clock.tick - bitFade7) < 360448;
		bit6 &= (clock.tick - bitFade6) < 401992;
		input &=  ((bit7 ? 0x80 : 0) | (bit6 ? 0x40 : 0)|0x3f);
	}

	/**
	 * Same as readIO, without updating held bits.
	 */
	public int peekIO() {
		return (output & ddr) | (input & ~ddr);
	}

	@Override
	public void defaultState() {
		super.defaultState();
		bit6 = false;
		bit7 = false;
		output = 0;
		ddr = 0;
		bitFade6 = 0;
		bitFade7 = 0;
		input = forcedInput;

	}

	public abstract void changeMemConfig();

	@Override
	public void read() {
		if (memory.AB > 1) {
			this.DL = memory.getDATA();
		} else if (memory.AB == 1) {
			this.DL = memory.DATA = readIO();
		} else {
			this.DL = memory.DATA = ddr;
		}
	}
}
