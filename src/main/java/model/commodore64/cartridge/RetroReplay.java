/*
 * Emulates a freezer cartridge with registers at $de00 and $de01 and four RAM banks that can stand
 * in for the low ROM and back the rest of the $dexx and $dfxx pages. A write to $de00 picks the
 * bank, RAM and banking mode, and can release a freeze or switch the cartridge off. $de01 takes
 * one write per reset to set REU mode, freezer disable and bank locking. Each register write ends
 * in switchBank, which rebuilds roml, romh and ioRam from these flags.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

/**
 * Retro Replay freezer cartridge with optional REU compatible I/O mapping.
 */
public class RetroReplay extends FreezeCartridge {

	/**
	 * REUmask is 0x1e00 in REU mode, which moves $de02-$deff accesses to ioRam offsets
	 * $1e02-$1eff; otherwise it is 0.
	 */
	int status, REUmask = 0;
	final int[][] ram = new int[4][8192];
	private int[] ioRam;
	private boolean RAMenabled, enabled;
	boolean allowBank;
	boolean de01Write, noFreeze, reu, frozen;

	public RetroReplay(C64Core machine) {
		super(machine);
		CartridgeImage image = new CartridgeImage();
		populate(image);
	}

	private void enableRR() {
		enabled = true;
		memory.dexxIO = io;
		if (!reu) {
			memory.dfxxIO = io2;
		}
	}

	private void disableRR() {
		enabled = false;
		memory.dexxIO = memory.floating;
		// Mode bit 0 is set while an REU is connected, and reconnecting it gives $dfxx back to the
		// REU registers.
		if ((memory.cartridgePort.mode & 1) == 0) {
			memory.dfxxIO = memory.floating;
		} else {
			memory.cartridgePort.getCartridge(C64CartridgeConstants.REU).connect();
		}
	}

	@Override
	void switchBank(int bank) {
		currentBank = bank;

		romh = image.getCartridgeBank(bank, false);
		roml = RAMenabled ? ram[currentBank & 3] : romh;
		// When banking is not allowed, I/O accesses in RAM mode always reach bank 0; otherwise
		// they follow roml.
		ioRam = !allowBank && RAMenabled ? ram[0] : roml;
	}

	@Override
	protected void ROMWrite() {
		if (RAMenabled && enabled) {
			roml[memory.AB & 0x1fff] = memory.DATA;
		}
	}

	@Override
	protected void initFreeze() {
		if (noFreeze) {
			return;
		}
		memory.cartridgePort.cartridgeSetIRQ(false);
		memory.cartridgePort.cartridgeSetNMI(false);
	}

	@Override
	protected void execFreeze() {
		if (noFreeze) {
			return;
		}
		switchBankingMode(2);
		enableRR();
		frozen = true;
		switchBank(0);
	}

	@Override
	public void reset() {
		RAMenabled = false;
		reu = allowBank = false;
		super.reset();
		REUmask = 0;
		enableRR();
		de01Write = true;
	}

	private final IOBank io = new IOBank() {
		
		@Override
		public int getByte(int AB) {
			AB &= 255;
			return  AB <= 1 ? status : ioRam[REUmask | (AB)];
		}
		
		@Override
		public void setByte(int AB, int DATA) {
			AB &= 255;
			if (AB <= 1) {
				// For example, DATA=$98 gives 4 from bit 7 plus 3 from bits 3-4, so bank 7.
				int bank = (DATA & 128) >> 5;
				// Bit 7 and bits 3-4 give the bank; 0x18 selects bank 3 and 0x80 bank 4.
				bank |= (DATA & 24) >> 3;
				if (AB == 0) {
					RAMenabled = (DATA & 32) == 32;

					if (!frozen) {
						bankingMode = (DATA & 3);
						// Bit 0 is stored inverted, so DATA bits 0-1 = 0 give mode 1.
						bankingMode ^= 1;
					} else if ((DATA & 64) == 64) {
						memory.cartridgePort.resetCartridgeInterrupts();
						frozen = false;
					}

					if ((DATA & 4) != 0) {
						disableRR();
						bankingMode = 3;
					}
					initialise();

				} else if (de01Write) {
					// $de01 can only be written once after reset
					de01Write = false;

					// bit 1 = allow banking
					// bit 2 = Freezer Disable
					// bit 6 = REU
					reu = (DATA & 64) == 64;
					
					REUmask = reu ? 0x1e00 : 0;

					noFreeze = (DATA & 4) == 4;
					allowBank = (DATA & 2) == 2;

					if (!reu) {
						memory.dfxxIO = io2;
					} else if ((memory.cartridgePort.mode & 1) == 0) {
						
						// REU is no longer connected...
						
						memory.dfxxIO = memory.floating;
					} else {
						
						// ... or still connected.
						
						memory.cartridgePort.getCartridge(C64CartridgeConstants.REU).connect();
					}
					// Status bits 6 and 1 echo the last $de01 write; bits 7, 4 and 3 below echo
					// every register write.
					status &= ~0x42;
					status |= DATA & 0x42;
				}
				switchBank(bank);
				status &= ~0x98;
				status |= DATA & 0x98;
			} else if (RAMenabled) {
				ioRam[(REUmask | AB & 255)] = DATA;
			}
		}
		
		@Override
		public int peek(int AB) {
			return AB == 0xDE00 ? memory.DATA : AB == 0xDE01 ? memory.DATA :
					ioRam[REUmask | (AB & 255)];
		}
	};

	private final IOBank io2 = new IOBank() {
		
		@Override
		public int getByte(int AB) {
			// AB & 8191 maps $df00-$dfff onto ioRam offsets $1f00-$1fff; for example, $df10
			// becomes $1f10.
			return ioRam[AB & 8191];
		}

		@Override
		public void setByte(int AB, int DATA) {
			if (RAMenabled) {
				ioRam[AB & 8191] = DATA;
			}
		}
		
		@Override
		public int peek(int AB) {
			return getByte(AB);
		}
	};
}
