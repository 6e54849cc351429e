/*
 * Emulates a cartridge whose low and high ROM halves are mapped into the C64 address space by
 * swapping entries in the core's eight-entry memory-bank table. Seven MemoryBank objects are built
 * with each instance, and each one routes reads, writes and peeks by the top four address bits to
 * cartridge ROM, system ROM, I/O or RAM. initialise picks which of these objects fill the table
 * for the current banking mode, then selects the active entry from the low three bits of the
 * processor port. switchBank fetches the ROML and ROMH arrays for one bank from the image. An
 * image must be set before reset runs, because defaultType and switchBank both read it.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;
import model.commodore64.MemoryBank;

/**
 * Base for cartridges that reside at memory locations $8000-$9fff,
 * $a000-$bfff and/or $e000-$ffff (LO and HI ROMs).
 * 
 */
public class SwitchableCartridge extends C64Cartridge {

	/**
	 * Leaves image null, so populate has to run before reset or switchBank.
	 */
	public SwitchableCartridge(C64Core memory) {
		super(memory);
	}
	
	public SwitchableCartridge(C64Core memory, CartridgeImage image) {
		super(memory);
		this.image = image;
	}
	
	/**
	 * Supplies the default banking mode and the per-bank ROM arrays. It is null until populate
	 * runs or the two-argument constructor is used.
	 */
	CartridgeImage image;

	/**
	 * These initialisers run after the superclass constructor, so memory is already set. The
	 * anonymous banks read memory's fields only when they are called.
	 */
	final MemoryBank ultimax = getULTIMAX();
	final MemoryBank map__LB_CK = getMap__LB_CK();
	final MemoryBank map__LB_IK = getMap__LB_IK();
	final MemoryBank map___H_CK = getMap___H_CK();
	final MemoryBank map__LH_CK = getMap__LH_CK();
	final MemoryBank map___H_IK = getMap___H_IK();
	final MemoryBank map__LH_IK = getMap__LH_IK();

	int currentBank;
	/**
	 * Read through a 13-bit offset (address & 0x1fff), so each array is indexed from 0 to 0x1fff.
	 */
	int roml[], romh[];

	/**
	 * Default banking mode, as given by the loaded cartridge image.
	 * 
	 * @return The default banking mode.
	 */
	int defaultType() {
		return image.defaultType;
	}

	@Override
	public void reset() {
		// A new mode remaps the bank table only when it differs from the current one. Bank 0's ROM
		// arrays are then loaded.
		switchBankingMode(defaultType());
		switchBank(0);
	}
	
	/**
	 * Eject the cartridge and restore the default memory configuration.
	 */
	@Override
	public void eject() {
		// Clears cartridge interrupts first, then restores the stock bank table, drops ULTIMAX and
		// resets the port configuration.
		memory.cartridgePort.resetCartridgeInterrupts();
		memory.setDefaultMemoryBanks();
		memory.setULTIMAX(false);
		memory.cartridgePort.config.reset(true);
	}
	
	/**
	 * Switch to a new banking mode.
	 * 
	 * @param newMode
	 *            The new banking mode for the cartridge.
	 */
	void switchBankingMode(int newMode) {
		// Skips initialise when the mode is unchanged, so the table is only rebuilt on an actual
		// change.
		if (bankingMode != newMode) {
			bankingMode = newMode;
			initialise();
		}
	}

	/**
	 * Maps the memory banks for the current banking mode.
	 */
	@Override
	void initialise() {
		// MemoryBanks [0] ..[7]
		MemoryBank[] c64Banks = memory.c64Banks;
		// The low three port bits choose one of the eight table entries. For example, a port value
		// of 0x37 gives 7, which selects c64Banks[7].
		int bank = memory.mos6510.peekIO() & 7;
		switch (bankingMode) {
		// Entries 3 and 7 expose ROML at $8000-$9FFF, and entry 7 also maps I/O at $D000. Entry 4
		// shares the plain map with entry 0.
		case C64CartridgeConstants.GAMEMODE8K:
			c64Banks[0] = c64Banks[4] = memory.map_______;
			c64Banks[1] = memory.map_____C_;
			c64Banks[2] = memory.map_____CK;
			c64Banks[3] = map__LB_CK;
			c64Banks[5] = memory.map_____I_;
			c64Banks[6] = memory.map_____IK;
			c64Banks[7] = map__LB_IK;
			break;
		case C64CartridgeConstants.ULTIMAX:
			// Every entry becomes the same bank, so the port bits have no effect on the mapping.
			c64Banks[0] = c64Banks[1] = c64Banks[2] = c64Banks[3] = //
			c64Banks[4] = c64Banks[5] = c64Banks[6] = c64Banks[7] = ultimax;
			break;
		// Entries 3 and 7 add ROML next to ROMH, while entries 2 and 6 show only ROMH at $A000.
		case C64CartridgeConstants.GAMEMODE16K:
			c64Banks[0] = c64Banks[1] = c64Banks[4] = memory.map_______;
			c64Banks[2] = map___H_CK;
			c64Banks[3] = map__LH_CK;
			c64Banks[5] = memory.map_____I_;
			c64Banks[6] = map___H_IK;
			c64Banks[7] = map__LH_IK;
			break;
		case C64CartridgeConstants.SYSTEMDEFAULT:
			memory.setDefaultMemoryBanks();
			break;
		// An unknown mode leaves the table untouched, but the ULTIMAX flag and the current bank
		// below are still refreshed.
		default:
			break;
		}
		memory.setULTIMAX((bankingMode == C64CartridgeConstants.ULTIMAX));
		// Re-reads the table so the new mapping applies at once for the current port value.
		memory.currentC64Bank = c64Banks[bank];
	}

	/**
	 * Hook that runs when a write lands in a cartridge ROM window. It does nothing here, and
	 * subclasses can override it.
	 */
	protected void ROMWrite() {
	}

	@Override
	public int getGFX(int address) {
		// Only the low 13 bits are used, so 0x3FF8 reads romh[0x1FF8].
		return romh[address & 0x1fff];
	}

	MemoryBank getULTIMAX() {
		return new MemoryBank() {
			@Override
			public int getDATA() {
				// AB >> 12 gives the 4K page, so $9ABC gives 0x9. Pages 1-7 and A-C return
				// memory.DATA as it stands instead of memory contents. Page 0 reads RAM bank 0.
				switch (memory.AB >> 12) {
				case 0x1:
				case 0x2:
				case 0x3:
				case 0x4:
				case 0x5:
				case 0x6:
				case 0x7:
					return memory.DATA;
				case 0x8:
				case 0x9:
					return readROML();
				case 0xa:
				case 0xb:
				case 0xc:
					return memory.DATA;
				case 0xd:
					return memory.iogetByte();
				case 0xe:
				case 0xf:
					return readROMH();
				default:
					return memory.ramBank[0][memory.AB];
				}
			}

			@Override
			public void setDATA() {
				// Writes to $8000-$9FFF or $E000-$FFFF call the hook, and $Dxxx goes to I/O. Only
				// page $0xxx reaches RAM, and every other write is dropped.
				if (((memory.AB & 0xe000) == 0x8000) //
						|| ((memory.AB & 0xe000) == 0xe000))
					ROMWrite();
				else if ((memory.AB & 0xf000) == 0xd000) {
					memory.iosetByte();
				}
				else if ((memory.AB & 0xf000) == 0x0000) {
					memory.updateRAM(memory.AB, memory.DATA);
				}
			}

			@Override
			public int peek(int peekAddress) {
				// Mirrors getDATA but uses the peek-side accessors, which do not touch the bus.
				switch (peekAddress >> 12) {
				case 0x1:
				case 0x2:
				case 0x3:
				case 0x4:
				case 0x5:
				case 0x6:
				case 0x7:
					return memory.DATA;
				case 0x8:
				case 0x9:
					return peekROML();
				case 0xa:
				case 0xb:
				case 0xc:
					return memory.DATA;
				case 0xd:
					return memory.ioPeekByte();
				case 0xe:
				case 0xf:
					return peekROMH();
				default:
					return memory.ramBank[0][peekAddress];
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
				// Cartridge cannot save data
			}
		};
	}

	MemoryBank getMap__LB_CK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				// ROML fills $8000-$9FFF. Pages A, B and D-F come from rom_2, while page C and
				// everything below $8000 come from RAM.
				switch (memory.AB >> 12) {
				case 0x8:
				case 0x9:
					return readROML();
				case 0xa:
				case 0xb:
				case 0xd:
				case 0xe:
				case 0xf:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				// The hook runs, and the write still continues on into RAM.
				if ((memory.AB & 0xe000) == 0x8000) {
					ROMWrite();
				}
				memory.updateRAM(memory.AB, memory.DATA);
			}

			@Override
			public int peek(int peekAddress) {
				switch (peekAddress >> 12) {
				case 0x8:
				case 0x9:
					return peekROML();
				case 0xa:
				case 0xb:
				case 0xd:
				case 0xe:
				case 0xf:
					return memory.rom_2[peekAddress];
				default:
					return memory.getRAM(peekAddress);
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
				// Cartridge cannot save data
			}

		};
	}

	MemoryBank getMap__LB_IK() {
		return new MemoryBank() {

			@Override
			public int getDATA() {
				// Same as the previous map except that page D is I/O instead of rom_2.
				switch (memory.AB >> 12) {
				case 0x8:
				case 0x9:
					return readROML();
				case 0xa:
				case 0xb:
				case 0xe:
				case 0xf:
					return memory.rom_2[memory.AB];
				case 0xd:
					return memory.iogetByte();
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				if ((memory.AB & 0xe000) == 0x8000) {
					ROMWrite();
				}
				// I/O writes stop here and never reach RAM.
				if ((memory.AB & 0xf000) == 0xd000) {
					memory.iosetByte();
				} else {
					memory.updateRAM(memory.AB, memory.DATA);
				}
			}

			@Override
			public int peek(int peekAddress) {
				switch (peekAddress >> 12) {
				case 0x8:
				case 0x9:
					return peekROML();
				case 0xa:
				case 0xb:
				case 0xe:
				case 0xf:
					return memory.rom_2[peekAddress];
				case 0xd:
					return memory.ioPeekByte();
				default:
					return memory.getRAM(peekAddress);
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
				// Cartridge cannot save data
			}

		};
	}

	MemoryBank getMap___H_CK() {

		return new MemoryBank() {

			@Override
			public int getDATA() {
				// Only ROMH is visible here, at $A000-$BFFF. $8000-$9FFF falls through to RAM.
				switch (memory.AB >> 12) {
				case 0xa:
				case 0xb:
					return readROMH();
				case 0xd:
				case 0xe:
				case 0xf:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				// Masking with 0xe000 keeps the top three bits, so the test matches $A000-$BFFF.
				// For example, $B123 & $E000 = $A000.
				if ((memory.AB & 0xe000) == 0xa000) {
					ROMWrite();
				}
				memory.updateRAM(memory.AB, memory.DATA);
			}

			@Override
			public int peek(int peekAddress) {
				switch (peekAddress >> 12) {
				case 0xa:
				case 0xb:
					return peekROMH();
				case 0xd:
				case 0xe:
				case 0xf:
					return memory.rom_2[peekAddress];
				default:
					return memory.getRAM(peekAddress);
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
				// Cartridge cannot save data
			}

		};
	}

	MemoryBank getMap__LH_CK() {

		return new MemoryBank() {

			@Override
			public int getDATA() {
				// Both halves are visible: ROML at $8000-$9FFF and ROMH at $A000-$BFFF.
				switch (memory.AB >> 12) {
				case 0x8:
				case 0x9:
					return readROML();
				case 0xa:
				case 0xb:
					return readROMH();
				case 0xd:
				case 0xe:
				case 0xf:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				// Masking with 0xc000 covers the whole $8000-$BFFF range in one test. For example,
				// $A123 & $C000 = $8000.
				if ((memory.AB & 0xc000) == 0x8000) {
					ROMWrite();
				}
				memory.updateRAM(memory.AB, memory.DATA);
			}

			@Override
			public int peek(int peekAddress) {
				switch (peekAddress >> 12) {
				case 0x8:
				case 0x9:
					return peekROML();
				case 0xa:
				case 0xb:
					return peekROMH();
				case 0xd:
				case 0xe:
				case 0xf:
					return memory.rom_2[peekAddress];
				default:
					return memory.getRAM(peekAddress);
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
				// Cartridge cannot save data
			}

		};
	}

	MemoryBank getMap___H_IK() {

		return new MemoryBank() {

			@Override
			public int getDATA() {
				// ROMH at $A000-$BFFF with I/O at page D. Pages E and F come from rom_2.
				switch (memory.AB >> 12) {
				case 0xa:
				case 0xb:
					return readROMH();
				case 0xd:
					return memory.iogetByte();
				case 0xe:
				case 0xf:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				if ((memory.AB & 0xe000) == 0xa000) {
					ROMWrite();
				}
				if ((memory.AB & 0xf000) == 0xd000) {
					memory.iosetByte();
				} else {
					memory.updateRAM(memory.AB, memory.DATA);
				}
			}

			@Override
			public int peek(int peekAddress) {
				switch (peekAddress >> 12) {
				case 0xa:
				case 0xb:
					return peekROMH();
				case 0xd:
					return memory.ioPeekByte();
				case 0xe:
				case 0xf:
					return memory.rom_2[peekAddress];
				default:
					return memory.getRAM(peekAddress);
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
				// Cartridge cannot save data
			}

		};
	}

	MemoryBank getMap__LH_IK() {

		return new MemoryBank() {

			@Override
			public int getDATA() {
				// Combines both ROM halves with I/O at page D, which is the full 16K layout with
				// I/O enabled.
				switch (memory.AB >> 12) {
				case 0x8:
				case 0x9:
					return readROML();
				case 0xa:
				case 0xb:
					return readROMH();
				case 0xd:
					return memory.iogetByte();
				case 0xe:
				case 0xf:
					return memory.rom_2[memory.AB];
				default:
					return memory.getRAM(memory.AB);
				}
			}

			@Override
			public void setDATA() {
				// A single mask test catches writes to either ROM half before I/O and RAM routing.
				if ((memory.AB & 0xc000) == 0x8000) {
					ROMWrite();
				}
				if ((memory.AB & 0xf000) == 0xd000) {
					memory.iosetByte();
				} else {
					memory.updateRAM(memory.AB, memory.DATA);
				}
			}

			@Override
			public int peek(int peekAddress) {
				switch (peekAddress >> 12) {
				case 0x8:
				case 0x9:
					return peekROML();
				case 0xa:
				case 0xb:
					return peekROMH();
				case 0xd:
					return memory.ioPeekByte();
				case 0xe:
				case 0xf:
					return memory.rom_2[peekAddress];
				default:
					return memory.getRAM(peekAddress);
				}
			}

			@Override
			public void poke(int peekAddress, int value) {
				// Cartridge cannot save data
			}

		};
	}

	protected int readROML() {
		// Uses the live bus address, so $9ABC reads roml[0x1ABC].
		return roml[memory.AB & 0x1fff];
	}

	protected int readROMH() {
		return romh[memory.AB & 0x1fff];
	}

	protected int peekROML() {
		// Takes its offset from the core's peekAddress field, not from the address argument of the
		// peek method that calls it.
		return roml[memory.peekAddress & 0x1fff];
	}

	protected int peekROMH() {
		return romh[memory.peekAddress & 0x1fff];
	}

	/**
	 * Set currentBank to the given bank and load its LO and HI ROM data.
	 * 
	 * @param bank
	 *            new value for currentBank (bank number)
	 */
	void switchBank(int bank) {
		// Both arrays are replaced together, so reads after this call see only the chosen bank's
		// low and high ROM.
		currentBank = bank;
		// The boolean flag selects the half: false gives ROML and true gives ROMH.
		roml = image.getCartridgeBank(bank, false);
		romh = image.getCartridgeBank(bank, true);
	}

	/**
	 * Populates the cartridge from the specified cartridge image and resets
	 * it.
	 */
	public void populate(CartridgeImage image) {
		this.image = image;
		// reset applies the image's default banking mode and loads bank 0.
		reset();
	}
}
