/*
 * Models the board of an emulated Atari 2600. It builds a 6507 CPU, a 6532 RIOT, the TIA and the
 * cartridge slot, and wires joystick and console input to them. Each CPU bus access is decoded by
 * address bits to the cartridge, TIA, RIOT RAM or RIOT I/O. The master clock steps the CPU, TIA
 * audio and RIOT once per cycle, while the TIA clock is set to three times that rate for the
 * scheduler.
 */
package model.atari2600;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.InputDevice;

import model.atari2600.cartridge.Atari2600_Cartridge;
import model.atari2600.cartridge.Cartridge;
import model.atari2600.tia.TIA;

import mos.MOS6532;
import mos.cpu.MOS6507;

import pcb.ComputerPLA;

public class Atari2600PLA extends ComputerPLA
	{
	InputDevice joystick0, joystick1;
	final public MOS6532 riot;
	final public AtariInput atariInput;
	public TIA tia;
	final public Atari2600_Cartridge atari2600_cartridge;
	public Cartridge cartridge;
	/**
	 * Packs both joysticks into one port byte, with joystick0 in the high nibble and joystick1 in
	 * the low: values 0xE and 0xF give 0xEF. The joystick fields are read on every call, so
	 * AtariInput.keyboardType's reassignment takes effect at once.
	 */
	public final InputDevice connectToRIOT = new InputDevice()
		{
		public int getValue()
			{
			return (joystick1.getValue()&0xF) | ((joystick0.getValue()&0xF)<<4);
			}
		};
	public final MOS6507 mos6507;

	@Override
	public int getTime()
		{
		return 0;
		}

	@Override
	public void updateRAM(final int address, final int data)
		{

		}

	protected Atari2600PLA(String hostId)
		{
		super(hostId);
		// The CPU is created first and stored in cpu, which the master clock steps.
		this.cpu = mos6507 = new MOS6507(this);

		riot = new MOS6532();

		tia = new TIA(this, masterClock);

		riot.PA.device = connectToRIOT;

		atari2600_cartridge = new Atari2600_Cartridge(this);
		cartridge = atari2600_cartridge.cartridge;

		// The anonymous subclass routes the Alt handler to this board's altKey.
		keyboard = atariInput = new AtariInput(this)
			{
				@Override
				public void alt()
					{
					Atari2600PLA.this.altKey();
					}
			};
		tia.inpt4.device = joystick0 = keyboard.joystick; //connect joystick0.
		tia.inpt5.device = joystick1 = new InputDevice(); //blank joystick.
		}

	@Override
	public void updateGameLoop()
		{
		setClockSpeed();
		GameLoopController.scheduler.initialise_clocks(masterClock, tia.tiaClock, 50.0d); //50Hz PAL; 60Hz NTSC
		}

	@Override
	public void setClockSpeed()
		{
		masterClock.cycles_per_second = Math.round(1.1931916E6f); //duration 838.095201903ns
		tia.tiaClock.cycles_per_second = masterClock.cycles_per_second * 3; //TIA runs at three times the CPU clock.
		}

	@Override
	public void setClockSpeed(int clockSpeed)
		{

		}

	@Override
	protected MasterClock initialiseClock()
		{
		return new MasterClock()
			{
				{
				cycles_per_second = Math.round(1.1931916E6f); //duration 838.095...ns
				}

				public void clockCycle()
					{
					cpu.clockCycle();
					tia.audio.audioplugin.clockCycle();
					riot.cycle();

					}
			};
		}

	@Override
	public int getDATA()
		{
		// Bits are tested in order. A12 set selects the cartridge, whose cs() may act, and DATA is
		// returned as it then stands. Otherwise A7 clear means TIA, A9 clear means RAM and A9 set
		// means I/O. Example: 0x00A5 masks to 0x0080, giving RIOT RAM index 0x25.
		if((AB & 0x1000)==0x1000)
			{
			cartridge.cs(); //cartridge access, allows bankswitching.
			return DATA;
			}
		else if((AB & 0x1080)==0x0000) return DATA = tia.getByte(AB); //TIA read registers
		else if((AB & 0x1280)==0x0080) return DATA = riot.ram[AB&0x7F];
		else if((AB & 0x1280)==0x0280)
			{
			// I/O register 2 (for example 0x0282) is served from AtariInput.SWCHB, so the console
			// switches come from keys; all other I/O registers go to the RIOT.
			if((AB&0x7)==2) return DATA = atariInput.SWCHB;
			return DATA = riot.getByte(AB);
			}
		return DATA;
		}


	@Override
	public void setDATA()
		{
		// Writes check RAM, then I/O, then TIA. Anything left has A12 set and only signals the
		// cartridge. A TIA write reaches the TIA only when tiaWrite returns true.
		if((AB & 0x1280)==0x0080) riot.ram[AB&0x7F] = DATA;
		else if((AB & 0x1280)==0x0280) riot.setByte(AB, DATA);
		else if((AB & 0x1080)==0x0000)
			{
			if(atari2600_cartridge.tiaWrite(AB, DATA)) tia.setByte(AB, DATA);
			}
		else cartridge.cs();
		}

	public int peek(int address)
		{
		// Reads only cartridge and RIOT RAM without calling cs(); TIA and RIOT I/O addresses read
		// as 0.
		if((address & 0x1000)==0x1000)
			{
			return cartridge.peek(address);
			}
		if((address & 0x1280)==0x080) return riot.ram[address&0x7F];
		return 0;
		}

	@Override
	public int peek()
		{
		final int ret = peek(peekAddress);
		// Advances after each read and wraps 0xFFFF to 0.
		peekAddress++;
		peekAddress&=0xFFFF;
		return ret;
		}

	public void reset()
		{
		hardReset();
		}

	@Override
	public void hardReset()
		{
		// Scheduler, TIA and RIOT are reset first, then the CPU's default state, then cartridge
		// and input.
		GameLoopController.scheduler.reset();
		tia.reset();
		riot.reset();
		softReset();

		cartridge.reset();
		atariInput.reset();
		}

	public void softReset()
		{
		mos6507.defaultState();
		}

	@Override
	public int idleAddress()
		{
		return 0;
		}

	public String getStateLabels()
		{
		return  super.getStateLabels() + " Raster  Cycle";
		}

	public String getStateValues()
		{
		return super.getStateValues()
				+ " " + pad(5, tia.raster) + "   " + pad(3, tia.getCycle())
				;
		}

	@Override
	public void gpuRefreshCycle()
		{
		tia.displayThisFrame = true;
		}

	@Override
	protected void createState()
		{

		}

	@Override
	public byte[] getState()
		{
		return new byte[0];
		}

	@Override
	public void restoreState(byte[] state)
		{

		}

	/**
	 * State hooks are empty: getState returns no bytes and the snapshot size is 0.
	 */
	@Override
	public boolean include()
		{
		return false;
		}

	@Override
	public int getSnapshotSize()
		{
		return 0;
		}
	}
