package mos.videochip.vicii;

import model.commodore128.C128PLA;

import mos.cpu.MOS6510;

import pcb.ComputerPLA;

/**
 * The C128's VIC-IIe (8564/8566): a VIC-II with two more registers.
 * $D02F drives the three extra keyboard lines K0-K2 (bits 0-2, the rest read as 1).
 * $D030 bit 0 switches the 8502 to 2 MHz; bit 1 is the test bit (the rest read as 1).
 *
 * Not finished yet: in 2 MHz mode the real chip loses its phi1 fetches and shows garbage, and
 * the test bit changes the colour carrier; neither is modelled here, the display goes on as in
 * 1 MHz mode.
 */
public class VICIIe extends VICII
{
	/**
	 * Output of $D02F: the extra keyboard lines K0-K2, bits 0-2 (a 0 drives the line low).
	 */
	public int keylines = 0xff;

	/**
	 * $D030 bit 0: the 8502 runs at 2 MHz.
	 */
	public boolean fastMode;

	private boolean slowRequested;

	public VICIIe(MOS6510 cpu, ComputerPLA memory, int[] colorram)
	{
		super(cpu, memory, colorram);
		registers[0x2f] = new VICIIRegister()
		{
			{
				value = 0xff;
			}

			@Override
			public void setByte(int data)
			{
				value = data | 0xf8;
				keylines = value;
			}
		};
		registers[0x30] = new VICIIRegister()
		{
			{
				value = 0xfc;
			}

			@Override
			public void setByte(int data)
			{
				value = data | 0xfc;
				setFast((data & 1) == 1);
			}
		};
	}

	private void setFast(boolean fast)
	{
		if(fast == fastMode)
			return;
		fastMode = fast;
		if(fast)
		{
			slowRequested = false;
			adjustClock(true);
		}
		else
		{
			// The CPU finishes on the next slow tick; slowMode then drops the clock rate.
			slowRequested = true;
			enterSlowMode();
		}
	}

	private void adjustClock(boolean fast)
	{
		if(memory instanceof C128PLA)
			((C128PLA) memory).adjustClock(fast);
	}

	/**
	 * Hook for the machine: called when $D030 bit 0 is cleared, so the CPU runs its next cycle on
	 * the slow clock and slowMode follows.
	 */
	public void enterSlowMode()
	{}

	/**
	 * Told by the machine that the CPU ran a cycle on the slow clock after enterSlowMode.
	 */
	@Override
	public void slowMode()
	{
		if(slowRequested)
		{
			slowRequested = false;
			adjustClock(false);
		}
	}

	/**
	 * The 8502 may use the even (phi1) half of a cycle only in 2 MHz mode, and not while the
	 * VIC-IIe refreshes DRAM.
	 */
	@Override
	public boolean is_valid_cycle()
	{
		return fastMode && !refreshDRAMOn;
	}

	@Override
	public void reset()
	{
		super.reset();
		keylines = 0xff;
		registers[0x2f].value = 0xff;
	}
}
