/*
 * Emulates the memory and bus logic of a C128-style machine on top of C64PLA, adding a Z80, a
 * MOS8563OLD (vdc) and a MOS8722 (mmu). The master clock runs at twice the slow clock's rate. Even
 * master ticks clock the CPU, and odd ticks run the slow clock, which steps vicii, the CPU's
 * delayed I/O, both CIAs, the cartridge, the user port and SID audio. CPU accesses go through the
 * C128_Map variants in c128_maps, which route each 4 KB page to mmu RAM, ROM arrays, colour RAM,
 * mmu registers or I/O. The mmu's c64_mode and z80_enabled flags switch serial handling, the
 * keyboard buffer, colour RAM banking, IRQ routing and disassembly.
 */
package model.commodore128;

import config.ConfigManager;
import config.SettingsUI;
import config.SnapshotModule;

import debug.ConsoleWindow;
import debug.MachineMonitorUI;

import gameloop.GameLoopController;
import gameloop.MasterClock;
import gameloop.Scheduler;

import input.CBMKeyboard;

import java.awt.event.KeyEvent;

import model.commodore64.C64Core;
import model.commodore64.C64PLA;
import model.commodore64.MemoryBank;
import model.commodore64.config.C64Config;

import mos.MOS8722;
import mos.cpu.Decode6502;
import mos.cpu.MOS6510;
import mos.cpu.MOS8502;
import mos.videochip.vdc.MOS8563OLD;
import mos.videochip.vicii.DecodeVICII;
import mos.videochip.vicii.VICII;
import mos.videochip.vicii.VICIIBUS;
import mos.videochip.vicii.VICIIe;

import pcb.IOBank;
import pcb.signal.Input;
import pcb.signal.SerialBus;

import rom.ROMHandler;

import ui.Components;

import dalnolix.DecodeZ80;
import dalnolix.Z80;

public class C128PLA extends C64PLA {

	/**
	 * One-shot request that hardReset consumes: it clears the flag, then forces C64 mode after the
	 * soft reset.
	 */
	public boolean requestC64OnStart;

	/**
	 * Read by enable_extra_keys: 0 turns extra keys on in every mode, 1 only outside C64 mode, and
	 * any other value turns them off.
	 */
	int keyboard_mode=1;

	public C128_Keyboard c128Keyboard;

	public final Z80 z80;
	public final MOS8563OLD vdc;

	// C128 PLA
	private boolean charen;
	/**
	 * Each flag picks mmu RAM (true) or ROM for one region in C128_Map: RAM1 for $4000-$7FFF, RAM2
	 * for $8000-$BFFF, and RAM3 for $C000-$FFFF except the $FF00-$FF04 registers.
	 */
	public boolean RAM1, RAM2, RAM3;

	/**
	 * Stored by setRamMask; this class does not read it.
	 */
	public int ramBankMask=1;

	private final int[] lowROM;
	public final int[] midROM;
	public final int[] hiROM;
	private final int[] cpmROM;
	/**
	 * The ROM arrays that C128_Map reads for the $C000-$FFFF and $8000-$BFFF pages when RAM3 or
	 * RAM2 is false; they are indexed with the address masked to 14 bits.
	 */
	public int[] rom_hi_space;
	public int[] rom_mid_space;


	// -------------------------------------------------------------------
	// C128 Stuff
	private final MOS8722 mmu;
	/**
	 * When true, I/O accesses on even master ticks are deferred to the next slow cycle through
	 * cpuMode; adjustClock sets it to the inverse of z80_enabled.
	 */
	boolean allowClockStretch;

	/**
	 * The slow clock runs the deferred read (1) or write (2) or the slow-mode step (3) once, then
	 * resets this to 0.
	 */
	int cpuMode;//0=clock,1=read,2=write,3=clock in slow mode
	
	/**
	 * While true, setVICIIBus leaves the vicii bus unchanged; it also decides the master clock
	 * rate in adjustClock.
	 */
	public boolean fastVIC;


	/**
	 * A copy of DATA taken at the end of every slow cycle.
	 */
	public int Phi1DATA;

	/**
	 * The cia1 flag line number this machine drives; it is captured in the constructor and used
	 * for SRQ and C64-mode flag updates.
	 */
	private final int srq_msk_cia1_flag_mask;
	MasterClock driveClock;

	/**
	 * Index 0 is the inherited internal colour RAM and index 1 a separate 1 KB array;
	 * changeMemConfig picks one for the CPU and one for vicii from port bits 0 and 1.
	 */
	private final int[][] color_ram = new int[2][];

    /**
     * Filled in the constructor: 0 Z80 with I/O, 1 Z80 without I/O, 2 8502 with I/O, 3 8502
     * without I/O.
     */
    public final C128_Map[] c128_maps = new C128_Map[4];

/**
 * One bus per 16 KB vicii bank, built with masks 0, 0x4000, 0x8000 and 0xC000.
 */
private final VICIIBUS[] c128viciibus = new VICIIBUS[4];

	// -------------------------------------------------------------------c128

	private final Runnable cnt_out=()->{if (cia1.CNT.output) serialBus.SRQIN.setState(Sbus_mask); else serialBus.SRQIN.clearState(Sbus_mask);};
	
	@Override
	protected SerialBus getSerialBus() {
		// Both DATA and SRQIN changes are forwarded to the drive controller; SRQIN goes to cia1
		// instead when the mmu's FSDIR is false.
		return new SerialBus() {
			
			@Override
			protected Input getDATA() {
				return new Input() {
					@Override
					public void stateChange() {
						diskDriveController.DATA();
					}
				};
			}
			
			@Override
			protected Input getSRQIN() {
				return new Input() {
					@Override
					public void stateChange() {
						if (mmu.FSDIR) diskDriveController.SRQ();
						else {
						// When SRQIN is triggered, the DATA line's trigger state is shifted into
						// cia1's serial port and mirrored on its flag line; the CNT input then
						// follows SRQIN either way.
						if (trigger) {
							cia1.SP.input(DATA.trigger);
							if (DATA.trigger) cia1.flag.setState(srq_msk_cia1_flag_mask);
							else cia1.flag.clearState(srq_msk_cia1_flag_mask);
							}
						
 						cia1.CNT.input(trigger);
						}
					}
				};
			}
		};
	}


	/**
	 * Gives the Z80 anonymous class a path to the C64PLA I/O write, skipping this class's colour
	 * RAM and clock-stretch handling.
	 */
	private void z80IOsetByte() {
		super.iosetByte();
	}
	
	@Override
	public void altKey() {
		// Alt+Enter toggles full screen on the VDU of whichever frame is focused, Alt+2 flips the
		// dual-screen button, Alt+O swaps screens and Alt+Q toggles the mouse. Other keys fall
		// back to C64PLA.
		switch (keyboard.alt_command) {
		case KeyEvent.VK_ENTER:
			SettingsUI.fullScreen.toggleFullScreen(Components
					.getVDU(
							Components.getFrame("main").isFocused()
									? "primary"
									: "secondary"));
			break;
		case KeyEvent.VK_2:
			Components.dualScreenButton
					.setSelected(!Components.dualScreenButton
							.isSelected());
			break;
		case KeyEvent.VK_O:
			swapScreen();
			break;
		case KeyEvent.VK_Q:
			((C64Config) ConfigManager.getConfig(hostID)).toggleMouse();
			break;
		default:
			super.altKey();
		}
	}
	

	
	private boolean displayVDC=false;

	@Override
	public void serialOUT() {
		// C64 mode uses the inherited serial logic; the lines below apply only in C128 mode.
		if (mmu.c64_mode) {super.serialOUT();return;}
		
		int portA = cia2.PA.read();
		
		// ATN is flipped, and the drives notified, only when it equals bit 3; afterwards ATN is
		// always the inverse of bit 3, so a repeated write causes no extra drive call.
		if (serialBus.ATN == ((portA & 8) == 8)) {
			serialBus.ATN = !serialBus.ATN;
			diskDriveController.ATN();
		}
		
		if (((portA & 0x10) == 0x10) ) serialBus.clrCLK(Sbus_mask);
		else serialBus.setCLK(Sbus_mask);
		
		// BI-DIRECTIONAL DATA
		if (((portA & 0x20) == 0x20) || mmu.FSDIR && cia1.SP.output && cia1.SPMODE) serialBus.DATA.clearState(Sbus_mask);
		else serialBus.DATA.setState(Sbus_mask);
	}

	// -------------------------- C128PLA FUNCTIONS -----------------------------------
	private final MasterClock slaveNoDrive = new MasterClock() {
		{
			// Both helper clocks tick the vdc at 2 MHz; this one has no drive and is marked not
			// reportable.
			cycles_per_second = 2000000;
			isReportable=false;
		}

		@Override
		public void clockCycle() {
			vdc.clockCycle();
		}
	};

	private final MasterClock slave = new MasterClock() {
		{
			cycles_per_second = 2000000;
		}

		@Override
		public void clockCycle() {
			vdc.clockCycle();
			// Drive cycles run in step with the vdc; updateGameLoop rescales this clock to the
			// drive clock.
			driveClock.clockCycle(); 
		}
	};

	

	MasterClock slowClock;

	/**
	 * The vdc and vicii always sit on opposite VDUs; displayVDC true puts the vdc on "primary".
	 */
	protected void configureScreens() {
		vdc.connectVDU(Components.getVDU(displayVDC ? "primary" : "secondary"));
		vicii.connectVDU(Components.getVDU(displayVDC ? "secondary" : "primary"));			  
	}

	public void configureScreens(boolean vdc) {
		displayVDC=vdc;
		configureScreens();
		System.out.println("VDC="+displayVDC);
	}

	public void swapScreen() {
		// Sends "+vdc" while the vdc is on the primary screen and "-vdc" otherwise, so the config
		// command handles the swap.
		ConfigManager.getConfig(hostID).command(new String[] {(displayVDC ? "+" : "-") + "vdc"});
	}

	public C128PLA(String hostID) {
		super(hostID);
		
		// The drive controller is timed against the slave clock, which also ticks the vdc.
		diskDriveController.setReferenceClock(slave);

		mmu = new MOS8722(this);

		
		c128_maps[0]=new C128_Z80_IO_Map();
		c128_maps[1]=new C128_Z80_Map();
		c128_maps[2]=new C128_IO_Map();
		c128_maps[3]=new C128_Map();
		  
		color_ram[0] = colorRAM;// colorRAM Internal
		color_ram[1] = new int[1024];// colorRAM External
		
		for (int i=0;i<c128viciibus.length;i++)
		  c128viciibus[i]=new C128VICIIBUS(i<<14);
		
		// Two $D6xx registers are selected by address bit 0. An even write sets the vdc register
		// index (masked to 0-63), and an odd write stores data. An even read returns vdc status
		// and an odd read returns data. peek returns 0 so that monitor reads leave vdc state
		// unchanged.
		d6xxIO = new IOBank() {
			@Override
			public void setByte(final int AB,final int DATA) {
				if ((AB&1)==0) vdc.setAddress(DATA&63);
				else vdc.set_data(DATA);
			}
			
			@Override
			public int peek(final int AB) {return 0;}

			@Override
			public int getByte(final int AB) {
				return (AB&1)==0?vdc.get_status():vdc.get_data();
			}
		};
	
		vdc = new MOS8563OLD();
		// cia1 must already exist here; its serial-port output hook is pointed at this class's
		// serialOUT.
		srq_msk_cia1_flag_mask = cia1.flag.getStateNumber();
		cia1.sp_out=this::serialOUT;

		z80 = new Z80(this, mos6510.IRQ,mos6510.NMI) {

			@Override
			protected boolean readPort() {
				// Port I/O takes place only on odd master ticks; on even ticks false is returned
				// and DATA is untouched.
				if ((masterClock.tick & 1) == 1) {
					C128PLA.this.DATA = iogetByte();
					return true;
				}
				return false;
			}

			@Override
			protected void writePort() {// address outside $Dxxx = RAM
				if ((masterClock.tick & 1) == 1) {
					// Outside $Dxxx, only $1000-$13FF writes take effect, storing the low nibble
					// in colour RAM; other addresses are left alone. $Dxxx goes to the inherited
					// I/O write.
					if ((AB & 0xf000) != 0xd000)
					 if (AB >= 0x1000 && AB < 0x1400)// z80 colorram
					   colorRAM[AB & 0x3ff] = C128PLA.this.DATA & 0x0f;
							else
						return;// RAM
					else
						z80IOsetByte();
				}
			}
		};

		lowROM = ROMHandler.getSystemROM(hostID, "lowrom");
		midROM = ROMHandler.getSystemROM(hostID, "midrom");
		hiROM = ROMHandler.getSystemROM(hostID, "hirom");




		cpmROM = ROMHandler.getSystemROM(hostID, "cpmrom");

	}

	// ----------------------------------------------------------------------------
	public void adjustClock(boolean fast) {
		
		fastVIC = fast;
		
		// Example: with fast off and the Z80 disabled, the master clock is scaled by 0.5; if
		// either is on it runs at scale 1.
		masterClock.adjust((!fastVIC&&!mmu.z80_enabled)? 0.5 : 1);
		allowClockStretch=!mmu.z80_enabled;
	}

	@Override
	protected CBMKeyboard getKeyboard() {
		return c128Keyboard = new C128_Keyboard(this) {

			@Override
			protected int kbBufferSize() {
				// These three overrides return one set of values in C64 mode and another in C128
				// mode, so typed keys go into the buffer for the active mode.
				return mmu.c64_mode ? 0xc6 : 0xd0;
			}

			@Override
			protected int kbBufferLocation() {
				return mmu.c64_mode ? 0x277 : 0x34a;
			}

			@Override
			protected int kbBufferMaxSize() {
				return mmu.c64_mode ? 0x289 : 0xa20;
			}

			@Override
			protected void alt() {C128PLA.this.altKey();}
		};
	}

	@Override
	protected VICII getVICII() {
		return new VICIIe(mos6510, this, colorRAM) {
			@Override
			public void enterSlowMode() {cpuMode = 3;}

			@Override
			public void lightPen(boolean state) {
				// Only a change in light-pen state is handled; the vdc sees both edges, while
				// vicii's own trigger_lp runs only on release.
				if (state ^ lightPen) {
					vdc.trigger_lp(state);
					lightPen = state;
					if (!state)
						trigger_lp();
				}
			}
		};
	}

	@Override
	public void updateGameLoop() {
		if (diskDriveController.drivesAvailable()) {
			driveClock=diskDriveController.driveClock;
			// A 2 MHz drive clock makes the slave use the drive clock's reportable_shift; any
			// other rate scales it by 0.5. The frame rate is 60 for NTSC and 50 otherwise.
			slave.adjust(driveClock.cycles_per_second==2000000?driveClock.reportable_shift:0.5);
			GameLoopController.scheduler.initialise_clocks(activeMasterClock,
					slave, vicii.ntsc ? 60.d : 50.d);
		}
		else GameLoopController.scheduler.initialise_clocks(activeMasterClock,
				slaveNoDrive, vicii.ntsc ? 60.d : 50.d);

		rsuser.setRate();
	}



	  @Override
		public void setClockSpeed() {
		  // Example: PAL gives a slow clock of 985248 Hz and a master clock of 1970496 Hz, keeping
		  // the 2:1 tick ratio that initialiseClock depends on.
		  slowClock.cycles_per_second=vicii.requestedModel==DecodeVICII.MODEL.PAL?985248:1022727;
		  masterClock.cycles_per_second=slowClock.cycles_per_second*2;
		}
	 
		@Override
		public void setClockSpeed(final int clocks) {
			// Example: clocks=1000000 gives a master rate of 2000000; the game loop is then
			// rebuilt with the new rates.
			masterClock.cycles_per_second=clocks*2;
			slowClock.cycles_per_second=clocks;
			updateGameLoop();
		}

		@Override
		protected MasterClock getSIDClock() {
			// SID timing follows the slow clock, not the doubled master clock.
			return slowClock;
		}
	
	// ------------------------clock

	@Override
	public MasterClock initialiseClock() {

		final MasterClock slow = this.slowClock = new MasterClock() {
			@Override
			public void clockCycle() {
				vicii.clockCycle();
				// Case 0 is an ordinary CPU cycle. Cases 1 and 2 finish an I/O read or write that
				// iogetByte or iosetByte deferred on the even tick. Case 3 is set by vicii's
				// enterSlowMode.
				switch (cpuMode) {
				case 0:
					cpu.clockCycle();
					break;
				case 1:
					mos6510.read();
					cpuMode = 0;
					break;
				case 2:
					mos6510.write();
					cpuMode = 0;
					break;
				case 3:
					cpu.clockCycle();
					vicii.slowMode();
					cpuMode = 0;
					break;
				}

				cia1.clockCycle();
				cia2.clockCycle();

				cartridgeCycle.clockCycle();
				
				if (rsuser.enable)
					if (tick == rsuser.nextHit)
						rsuser.update();

				sidController.audioplugin.clockCycle();

				tick++;

				// Captures the data bus at the end of this slow cycle.
				Phi1DATA = DATA;
				
			}
		};

		return new MasterClock() {

			@Override
			public void clockCycle() {
				// Example: ticks 0, 2 and 4 run the CPU, but only when the Z80 is enabled or vicii
				// allows the cycle; ticks 1, 3 and 5 run the slow clock.
				if ((tick & 1) == 0) {
					if (mmu.z80_enabled || vicii.is_valid_cycle())
						cpu.clockCycle();
				} else
					slow.clockCycle();
			}

			@Override
			public void powerCycle() {
				// EXTERNAL DEVICES
				cia1.TOD.cycle();
				cia2.TOD.cycle();
				sidController.sid.updateBus();
				diskDriveController.updateDriveMechanics();
			}

			@Override
			public boolean validCycle() {
				// Odd ticks always count as valid because the slow clock runs on them.
				return (mmu.z80_enabled || vicii.is_valid_cycle() || (masterClock.tick & 1)==1);
			}
		};

	}

	@Override
	public int iogetByte() {
		// Outside $Dxxx, $1000-$13FF reads merge the colour nibble into DATA's high nibble:
		// DATA=0xA5 with colour 0x3 gives 0xA3. Other addresses return DATA unchanged.
		if ((AB & 0xf000) != 0xd000)
			if (AB >= 0x1000 && AB < 0x1400)
				return DATA & 0xf0 | colorRAM[AB & 0x3ff];// colorRAM
			else
				return DATA;// RAM
		
		
		// On an even tick the I/O read is deferred: cpuMode 1 makes the next slow cycle call
		// mos6510.read(), and the stale DATA is returned for now.
		if (allowClockStretch) {
			if ((masterClock.tick & 1) == 0){
				cpuMode = 1;// stretch phi2
				return DATA;
				}
		}

		return super.iogetByte();
	}

	@Override
	public void iosetByte() {
		// Outside $Dxxx only colour RAM writes have an effect, storing the low nibble. A $Dxxx
		// write on an even tick with stretching allowed is deferred to the slow clock through
		// cpuMode 2.
		if ((AB & 0xf000) != 0xd000) {
			if (AB >= 0x1000 && AB < 0x1400)// colorRAM
				colorRAM[AB & 0x3ff] = DATA & 0x0f;
		} else if (allowClockStretch && (masterClock.tick & 1) == 0)
			cpuMode = 2;// stretch phi2
		else
			super.iosetByte();
	}

	public void enter64mode() {// enables c64 mode
		// C64 mode sets the cia1 flag line, stops CNT mirroring and maps $D5xx to the SID I/O bank
		// before the memory configuration is reapplied and c64_mode is set.
		cia1.flag.setState(srq_msk_cia1_flag_mask);
		cia1.cnt_out = Scheduler.nullCommand;
		d5xxIO=sidIO;
		mos6510.changeMemConfig();
		mmu.c64_mode = true;
		
		enable_extra_keys();
		
		mos6510.updateCustomBreakPoint();
	}

	void enable_extra_keys() {
		keyboard.extra_keys_on = keyboard_mode == 0
				|| keyboard_mode == 1 && !mmu.c64_mode;
	}

	@Override
	protected MOS6510 getCPU() {
		// mos6510=mos8502
		return new MOS8502(this, 0x57, masterClock) {
			@Override
			public void changeMemConfig() {
				final int ioPort = mos6510.peekIO();
				cbm1530.set_CMSC((ioPort & 0x20) == 0x20);// c1530
				cbm1530.CDO = (ioPort & 8) == 8;
				// In C64 mode the low three port bits pick one of c64Banks. In C128 mode bits 0
				// and 1 pick colour RAM for the CPU and vicii, bit 2 clear enables the character
				// ROM, and caps lock clears input bit 6.
				if (mmu.c64_mode) {
					currentC64Bank = c64Banks[zone = ioPort & 7];
					setVICIIBus();
				} else {
					colorRAM = color_ram[ioPort & 1];
					vicii.colorram = color_ram[(ioPort & 2) >> 1];
					charen = (ioPort & 4)==0;
					if (c128Keyboard.caps_lock)//0=lo
						mos6510.input&=~0x40;
					else mos6510.input|=0x40;
				}
			}

			@Override
			public void updateIRQ() {
				// IRQs are routed to the Z80 while the mmu has it enabled.
				if (mmu.z80_enabled)
					z80.updateIRQ();
				else
					super.updateIRQ();
			}
		};
	}

	// -----------------------------------------------------

	class C128VICIIBUS extends C64Core.MaskedVICIIBUS {

		C128VICIIBUS(int mask) {
			super(mask);
		}
		
		@Override
		public int getGFXBytePhi2(int address) {
			// character ROM at $1000-$1FFF of the bank
			AB = address | mask;
			// The mask bits lie above bit 13, so the $1000-$1FFF test depends only on address.
			// With charen set, every bank reads hiROM there: address 0x1800 returns hiROM[0x1800].
			return (charen && (AB & 0x3000) == 0x1000) ? hiROM[address]
					: gfxram[address];
		}
	}
	
	@Override
	public void updateMemoryBlocks(int mask) {//C128
		 super.updateMemoryBlocks(mask);
		 // The mmu rebuilds its view whenever the shared memory blocks change.
		 mmu.updateMemoryBlocks();
	}
	
	@Override
	public void setVICIIBus() {//VICIIe
		if (!fastVIC) {
			if (mmu.c64_mode)
				super.setVICIIBus();
			else {
				// The bank is the inverted low two bits of CIA2 port A: PA=3 selects bank 0, and
				// PA=0 selects bank 3.
				final int bank=~ cia2.PA.read() & 3;
				gfxram = gfxbanks[bank];
				vicii.bus=c128viciibus[bank];
			}
		}
	}
	
	class C128_Map implements MemoryBank {

		@Override
		public int peek(int AB_p) {
			// The CPU address is split by 4 KB page. Pages 0-3 read the mmu's bottom RAM. Pages
			// 12-14 and all of page 15 except $FF00-$FF04 use the RAM3 choice. For example,
			// AB=0x8123 with RAM2 false reads rom_mid_space[0x0123].
			switch (AB_p >> 12) {
			case 4:case 5:case 6:case 7:
				return RAM1? mmu.getRAM(AB_p):lowROM[AB_p&0x3fff];
			case 8:case 9:case 10:case 11:
				return RAM2? mmu.getRAM(AB_p):rom_mid_space[AB_p & 0x3fff];
			case 12:case 13:case 14:
				break;
			case 15:
				if (AB_p >= 0xff00 && AB_p < 0xff05) return mmu.mmuIOBank.getByte(AB_p);
				break;
			default:
				return mmu.getRamBottom(AB_p);
			}
			return RAM3? mmu.getRAM(AB_p):rom_hi_space[AB_p & 0x3fff];
		}
			
		@Override
		public void poke(int AB_p,int DATA_P) {}

		@Override
		public int getDATA() {
			
			// The same page routing as peek, but the result is also stored in DATA. $Dxxx has no
			// I/O in this map.
			switch (AB >> 12) {
			case 4:case 5:case 6:case 7:
				return DATA=RAM1? mmu.getRAM(AB):lowROM[AB&0x3fff];
			case 8:case 9:case 10:case 11:
				return DATA=RAM2? mmu.getRAM(AB):rom_mid_space[AB & 0x3fff];
			case 12:case 13:case 14:
				break;
			case 15:
				if (AB >= 0xff00 && AB < 0xff05) return DATA=mmu.mmuIOBank.getByte(AB);
				break;
			default:
				return DATA=mmu.getRamBottom(AB);
			}
			return DATA=RAM3? mmu.getRAM(AB):rom_hi_space[AB & 0x3fff];
		}

		@Override
		public void setDATA() {
			// $FF00-$FF04 are mmu registers; every other address, ROM pages included, is written
			// to RAM through the mmu.
			if (AB >= 0xff00 && AB < 0xff05)// $FF00 - $FF04 set by MMU
				mmu.FFxx(AB, DATA);
			else
				mmu.updateRam(AB,DATA);
		}
	}
	
	public class C128_IO_Map extends C128_Map {
		
		@Override
		public int getDATA() {
			
			switch (AB >> 12) {
			case 4:case 5:case 6:case 7:
				return DATA=RAM1? mmu.getRAM(AB):lowROM[AB&0x3fff];
			case 8:case 9:case 10:case 11:
				return DATA=RAM2? mmu.getRAM(AB):rom_mid_space[AB & 0x3fff];
			case 12:case 14:
				break;
			// Page 13 reaches I/O here, including this class's colour RAM and clock-stretch
			// handling.
			case 13:
				return DATA=iogetByte();
			case 15:
				if (AB >= 0xff00 && AB < 0xff05) return DATA=mmu.mmuIOBank.getByte(AB);
				break;
			default:
				return DATA=mmu.getRamBottom(AB);
			}
			return DATA=RAM3? mmu.getRAM(AB):rom_hi_space[AB & 0x3fff];
		}
		
		@Override
		public void setDATA() {
			if (AB >= 0xff00 && AB < 0xff05)// $FF00 - $FF04 set by MMU
				mmu.FFxx(AB, DATA);
			else if ((AB&0xf000)==0xd000)
				iosetByte();
			else mmu.updateRam(AB,DATA);
		}
	}

	public class C128_Z80_Map  extends C128_Map {
		@Override
		public int peek(int AB_p) {
			switch (AB_p >> 12) {
			case 0:
				// With ram_bank_zero set, page 0 reads come from cpmROM; otherwise they come from
				// bottom RAM.
				return mmu.ram_bank_zero ? cpmROM[AB_p] : mmu.getRamBottom(AB_p);

			case 1: case 2: case 3:
				return mmu.getRamBottom(AB_p);
			case 15:
				// Page 15 falls through to mmu RAM unless the address is one of the five mmu
				// registers.
				if (AB_p >= 0xff00 && AB_p < 0xff05) return mmu.mmuIOBank.getByte(AB_p);
			default:
				return mmu.getRAM(AB_p);
			}
		}

		@Override
		public int getDATA() {
			switch (AB >> 12) {
			case 0:
				return DATA=mmu.ram_bank_zero ? cpmROM[AB] : mmu.getRamBottom(AB);

			case 1: case 2: case 3:
				return DATA=mmu.getRamBottom(AB);
			case 15:
				if (AB >= 0xff00 && AB < 0xff05) return DATA=mmu.mmuIOBank.getByte(AB);
			default:
				return DATA=mmu.getRAM(AB);
			}
		}
		
		@Override
		public void setDATA() {
			if (AB >= 0xff00 && AB < 0xff05)// $FF00 - $FF04 set by MMU
				mmu.FFxx(cpu.AB, DATA);
			else mmu.updateRam(AB,DATA);
		}
	}
	
	public class C128_Z80_IO_Map  extends C128_IO_Map {
		@Override
		public int peek(int AB_p) {
			switch (AB_p >> 12){
			case 0:
				return mmu.ram_bank_zero?cpmROM[AB_p]:mmu.getRamBottom(AB_p);
			case 1:
				// $1000-$13FF reads colour RAM; the rest of page 1 falls through to bottom RAM.
				if (AB_p<0x1400)
				return colorRAM[AB_p & 0x3ff];//Colorram
			case 2: case 3:
				return mmu.getRamBottom(AB_p);
			case 15:
				if (AB_p >= 0xff00 && AB_p < 0xff05) return mmu.mmuIOBank.getByte(AB_p);
			default:
				return mmu.getRAM(AB_p);
			}
		}

		@Override
		public void setDATA() {
			if (AB >= 0xff00 && AB < 0xff05)// $FF00 - $FF04 set by MMU
				mmu.FFxx(AB, DATA);
			else
				if (AB >= 0x1000 && cpu.AB < 0x1400)// z80 colorram
					colorRAM[AB & 0x3ff] = DATA & 0x0f;
				else
					mmu.updateRam(cpu.AB, DATA);// RAM

		}
		
		@Override
		public int getDATA() {
			switch (AB >> 12){
			case 0: return DATA=mmu.ram_bank_zero?cpmROM[AB]:mmu.getRamBottom(AB);
			case 1:
				if (AB<0x1400) return DATA=colorRAM[AB & 0x3ff];
			case 2: case 3:
				return DATA=mmu.getRamBottom(AB);
			case 15: if (AB >= 0xff00 && AB < 0xff05) return DATA=mmu.mmuIOBank.getByte(AB);
			default: return DATA=mmu.getRAM(AB);
			}
		}
	}
	
	@Override
	public void hardReset() {//C128
		
		// Resets run in this order: scheduler, then RAM, then bus and drives, then chips, then
		// both clocks. adjustClock then sets the clock rate from the mmu's Z80 state as it stands
		// before softReset resets the mmu.
		GameLoopController.scheduler.reset();
		
		mmu.ram_bank_zero=true;
		
		DATA = 0;
		resetRAM();
		clearRam();
		
		serialBus.reset();
		diskDriveController.reset();

		vicii.reset();
		vdc.reset();
		cia1.reset();
		cia2.reset();
		sidController.sid.reset();
		slowClock.reset();
		masterClock.reset();

		rsuser.reset();
		
		adjustClock(false);
		
		softReset();
		
		if (requestC64OnStart) {
			requestC64OnStart=false;
			
			forceC64Mode();
			// After C64 mode is forced, vicii register 0x30 is written with 0.
			vicii.setByte(0x30, 0);
		}
	}

	public void forceC64Mode() {
		mmu.mmuIOBank.setByte(0x05, 0xf7);
	}
	
	@Override
	public void softReset() {
		cartridgePort.reset();
		// Both CPUs and the mmu are reset before the memory configuration is reapplied, so
		// changeMemConfig sees the mmu's reset mode.
		mos6510.defaultState();
		z80.defaultState();
		
		mmu.reset();

		cia1.cnt_out=cnt_out;

		// vicii starts on bank 0 until setVICIIBus picks a bank.
		vicii.bus = c128viciibus[0];

		enable_extra_keys();// what keyboard mapping is required
		mos6510.changeMemConfig();
	}
	
	@Override
	public void setRAM0x0000(int block) {
		super.setRAM0x0000(block);
		mmu.updateMemoryBlocks();
	}
	
	@Override
	public void setRAM0xc000(int block) {
		super.setRAM0xc000(block);
		mmu.updateMemoryBlocks();
	}

	public void setRamMask(int i) {
		ramBankMask=i;
	}

	@Override
	public boolean loadPRG(byte[] bs, final boolean load) {
		if (bs.length>2) {
			// A file of two bytes or fewer returns false. In C64 mode loading is left to C64PLA.
			if (mmu.c64_mode) return super.loadPRG(bs, load);
	
			// A load uses the little-endian address in the file header (bytes 0x01,0x1C give
			// 0x1C01); otherwise the address stored at $2B/$2C is used.
			int start=load? (bs[0] & 0xff) | ((bs[1] & 0xff) << 8) //loadaddress
					:((ramBank[0][0x2b]|ramBank[0][0x2c]<<8));//$2b,$2c
			
			final int offset=2;
			
			// Payload bytes are written through updateRAM, and the address wraps from $FFFF to
			// $0000.
			for (int l = 0; l < bs.length - offset; l++)
				updateRAM((l + start)&0xffff, bs[l + offset] & 0xff);
			
			final int end=(start + bs.length - offset)&0x1ffff;
			updateRAM(0xc4, 0x08);
			cia1.setByte(7, 4);
			System.out.println("filestart=" + start + " fileend=" + end + " filesize="
					+ (bs.length) + " bytes");
			// The result reports whether the start address matches the word stored at $2D/$2E.
			return start == (ramBank[0][0x2d] | ramBank[0][0x2e] << 8);
		}
		return false;
	}

	@Override
	public void gpuRefreshCycle() {
		vdc.displayThisFrame=vicii.displayThisFrame=true;
	}

	@Override
	public int idleAddress() {
		return mmu.c64_mode ? super.idleAddress() : 0xc262;
	}

	@Override
	public String disassemble(boolean usePC) {
		return mmu.z80_enabled?DecodeZ80.disassemble(this,usePC):
			Decode6502.disassemble(this,usePC);
	}

	@Override
	public int peek() {
		final int ret;
		// The case numbers match positions in getAvailableBanks: 1 ram, 2 rom, 3 io, 4 ram1, 5
		// c64rom, 6 vdc; 0 and any other value use the current bank.
		switch (peekBank) {
		case 1: ret=memoryBlockManager.getMemoryBlock(16,
						memoryBlockID[peekAddress >> 14])[peekAddress & 0x3fff];
			break;
		case 2:
			switch (peekAddress >> 14) {
			case 1: ret= lowROM[peekAddress & 0x3fff];break;
			case 2: ret= midROM[peekAddress & 0x3fff];break;
			case 3: ret= hiROM[peekAddress & 0x3fff];break;
			default: ret= currentC64Bank.peek(peekAddress);break;
			}
			break;
		case 3: ret= (peekAddress & 0xf000) == 0xd000 ? ioPeekByte()
				: currentC64Bank.peek(peekAddress);
			break;
		case 4:
			ret=memoryBlockManager.getMemoryBlock(32,
					memoryBlockID[peekAddress >> 14])[peekAddress & 0x3fff];
			break;
		// The c64rom view reads rom_2 from $A000 upward, except in $Cxxx.
		case 5: ret = peekAddress>=0xa000 && (peekAddress & 0xf000) != 0xc000 ? rom_2[peekAddress]
				: currentC64Bank.peek(peekAddress);
			break;
		case 6: ret=vdc.peekRAM(peekAddress);
			break;
		default: ret= currentC64Bank.peek(peekAddress);
			break;
		}
		// Each peek moves to the next address, wrapping $FFFF to $0000, so repeated calls walk
		// memory.
		peekAddress++;
		peekAddress&=0xffff;
		return ret;
	}

	@Override
	protected String[] getAvailableBanks() {
		return new String[] {"cpu","ram","rom","io","ram1","c64rom","vdc"};
	}

	@Override
	public int command(String[] arg, ConsoleWindow console) {
		
		int retVal=0;
		
		switch (arg[0]) {
		case "vdc":console.writeln(vdc.stat());
			break;
		case "vdcmem":
			final int[] convertedArgs = MachineMonitorUI.getConvertedArgs(arg);
			// vdcmem needs a non-negative first argument; otherwise it returns 6 and prints
			// nothing.
			if (convertedArgs.length == 0 || convertedArgs[0] < 0)
				retVal = 6;
			else console.writeln(vdc.mem(convertedArgs[0]));
			break;
		default:retVal=super.command(arg,console);
		}
		return retVal;	
	}
	
	public final SnapshotModule c64Snapshot=new SnapshotModule() {
		@Override
		protected void createState() {
			// Layout: master tick, then the CPU port output, input and ddr, then RAM blocks 12-15
			// of group 16.
			ssw(3,masterClock.tick);
						
			// cpu
			ssw(0, mos6510.output);
			ssw(0, mos6510.input);
			ssw(0, mos6510.ddr);

			// [128] RAM, blocknum 12 - 15
			for (int ramBank=0;ramBank<4;ramBank++)
				ssw(memoryBlockManager.getMemoryBlock(16,ramBank+12));
			
		}

		@Override
		public void restoreState(final byte[] snapshot) {
			// Only a snapshot exactly 0x10004 bytes long is read as the older layout, which has no
			// tick or input field but one extra field after ddr that is read and dropped.
			final boolean newSS=snapshot.length!=0x10004;
			ss_pos = 0;
			this.snapshot = snapshot;

			// The saved tick is read only to advance the position; it is not restored.
			if (newSS) ssr(3);
			
			//cpu
			mos6510.output=ssr(0);
			if (newSS) mos6510.input=ssr(0);
			mos6510.ddr=ssr(0);
			if (!newSS) ssr(1);
			
			// [128] RAM
			for (int ramBank=0;ramBank<4;ramBank++) 
				ssr(memoryBlockManager.getMemoryBlock(16,ramBank+12));	
		}
		
		@Override
		public boolean include() {return true;}
	};
	
	@Override
	protected void createState() {
		
		// Writes RAM blocks 12-15 of group 32, then the mmu's d5xx register array.
		for (int ramBank=0;ramBank<4;ramBank++) 
			ssw(memoryBlockManager.getMemoryBlock(32,ramBank+12));
		
		//mmu
		ssw(mmu.d5xx);
		
	}
	
	@Override
	public void restoreState(byte[] buffer) {
		ss_pos = 0;
		snapshot = buffer;
		
		for (int ramBank=0;ramBank<4;ramBank++) 
			ssr(memoryBlockManager.getMemoryBlock(32,ramBank+12));

		//mmu
		final int[] d5xx = new int[mmu.d5xx.length];
		// The registers are read into a copy and replayed through set_byte, so the mmu applies
		// each write's side effects instead of only storing values.
		ssr(d5xx);
		
		// Only registers 0 through 0x0A are replayed; any further saved entries are ignored.
		for (int i = 0; i < 0x0b; i++) mmu.set_byte(i, d5xx[i]);
		
		// If the replayed registers leave the mmu in C64 mode, the C64 wiring is rebuilt through
		// enter64mode.
		if (mmu.c64_mode) enter64mode();
	}

	@Override
	public void cleanState() {
		// Adds nothing to C64PLA's cleanState.
		super.cleanState();
	}
}
