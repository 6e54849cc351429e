/*
 * Builds a reduced Commodore 64 for playing tunes on top of C64Core: a keyboard on the first CIA,
 * a CPU whose memory banking reads only three port bits, a VIC-II that just counts cycles and
 * raster lines, and a master clock that steps each chip once per cycle in a fixed order. Clock
 * rate and frame rate follow the PAL or NTSC setting, and hard reset clears the scheduler, RAM and
 * chips before the soft reset.
 */
package app.prinovia;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.CBMKeyboard;
import input.MouseDevice;

import model.commodore64.C64Core;

import mos.cpu.MOS6510;
import mos.sid.SID;
import mos.videochip.vicii.DecodeVICII;
import mos.videochip.vicii.VICII;

public class SIDPLA extends C64Core {

	public SIDPLA(String hostID) {
        super(hostID);
        // A keyboard, so typed text, autorun and the Alt keys have somewhere to go.
        keyboard = new CBMKeyboard(this) {
            protected int kbBufferSize() {
                return 0xC6;
            }

            protected int kbBufferLocation() {
                return 0x277;
            }

            protected int kbBufferMaxSize() {
                return 0x289;
            }

            protected void alt() {
                altKey();
            }
        };
        // Eight rows of eight characters give the keyboard matrix, and the CPU's NMI is handed to
        // the keyboard as well.
        keyboard.initialise(new char[][] {
            {'X', 'q', 'V', ' ', '2', 'C', '`', '1'},
            {'/', 'U', '|', 'T', 'H', '\'', ']', 'L'},
            {',', '[', ';', '.', '=', 'l', 'p', '-'},
            {'n', 'o', 'k', 'm', '0', 'j', 'i', '9'},
            {'v', 'u', 'h', 'b', '8', 'g', 'y', '7'},
            {'x', 't', 'f', 'c', '6', 'd', 'r', '5'},
            {'S', 'e', 's', 'z', '4', 'a', 'w', '3'},
            {'D', 'O', 'N', 'M', 'P', 'R', 'E', 'B'}
        }, mos6510.NMI);
        cia1.connectdevice(keyboard);
    }

    @Override
	protected MOS6510 getCPU() {
		return new MOS6510(this, 0x17, masterClock) {
			@Override
			public void changeMemConfig() {
				// The low three bits of the port value pick one of eight banks; a port value of
				// 0x37 selects bank 7.
				currentC64Bank = c64Banks[peekIO() & 0x07];
			}
		};
	}

	@Override
	protected VICII getVICII() {
		return new VICII(mos6510, this, colorRAM) {

			int cycle = 0;
			
			@Override
			public void clockCycle() {
				// Counts 63 cycles per line (0 to 62) and 312 lines per frame (0 to 311), so a
				// frame lasts 19656 cycles, and raster matches are checked only when a line ends.
				if (++cycle > 62) {
					cycle = 0;
					if (++raster > 311) {
						raster = 0;
					}
					checkRasterMatches();
				}
			}

            @Override
            public void setByte(int address, int data) {
                // Register writes take effect at once, with the end-of-cycle step run straight
                // after the write.
                register = registers[(address & 0x3F)];
                register.setByte(data);
                register.endOfCycle();
            }

		};
	}

	@Override
	public void updateGameLoop() {
		// The scheduler runs 60 frames per second for NTSC and 50 otherwise.
		GameLoopController.scheduler.initialise_clocks(masterClock, vicii.ntsc ? 60.0 : 50.0);
	} 

	@Override
	public int getTime() {
		return 0;
	}

	@Override
	public void updateRAM(int address, int data) {
		// The top two address bits select a 16K bank and the low 14 bits the offset; 0xD418 lands
		// in bank 3 at 0x1418.
		ramBank[address >> 14][address & 0x3FFF] = data;
	}

	@Override
	protected MasterClock initialiseClock() {
		return new MasterClock() {
			{ cycles_per_second = 985248; }

			@Override
			public void clockCycle() {
				// Chips are stepped in this order each cycle: video, CPU, both CIAs, then the SID
				// audio.
				vicii.clockCycle();
				cpu.clockCycle();
				cia1.clockCycle();
				cia2.clockCycle();
				sidController.audioplugin.clockCycle();
			}

			@Override
			public void powerCycle() {
				cia1.TOD.cycle();
				cia2.TOD.cycle();
				sidController.sid.updateBus();
			}

		};
	}

	@Override
	public void setClockSpeed() {
		// PAL runs at 985248 cycles per second; any other model gets 1022727.
		masterClock.cycles_per_second = vicii.requestedModel == DecodeVICII.MODEL.PAL ? 985248 : 1022727;

	}

	@Override
	public void setClockSpeed(int clockSpeed) {
		masterClock.cycles_per_second = clockSpeed;
		// The scheduler is re-initialised so the new rate takes effect at once.
		updateGameLoop();
	}

	@Override
	protected void createState() {
	}

	@Override
	protected int idleAddress() {
		return cartridgePort.c64Cartridge[1].idleAddress();
	}

	@Override
	public void hardReset() {
		GameLoopController.scheduler.reset();
		resetRAM();
		clearRam();
		vicii.reset();
		cia1.reset();
		cia2.reset();
		sidController.reset();
		// The soft reset comes last, after the scheduler, RAM and every chip have been reset.
		softReset();
	}

	@Override
	protected MouseDevice getMouse() {
		return SID.nullMouse;
	}

}
