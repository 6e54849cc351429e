package mos;

import model.commodore128.C128PLA;

import pcb.IOBank;

import rom.ROMHandler;

public class MOS8722 {

	/*
	[$D500] Configuration Register (CR):
	bits 6-7 select the RAM bank
	bits 4-5 select the high space: system ROM, internal function ROM, external function ROM or RAM
	bits 2-3 select the mid space: system ROM, internal function ROM, external function ROM or RAM
	bit  1   selects RAM in the low ROM space
	bit  0   selects the memory map
	
	[$D506] RAM Configuration Register:
	bits 0-1 size of the common RAM area (1K, 4K, 8K, 16K)
	bits 2-3 bottom and/or top common RAM
	bit  6   RAM block used by the VIC
	
	[$D507-$D50A] zero page and stack page and block pointers
	 */

	private final C128PLA memory;

	public MOS8722(C128PLA memory) {
		this.memory = memory;
		// Common RAM always comes from block 16, the same block value that RAM bank 0 uses in
		// availableBlocks.
		commonRAMBottom = memory.memoryBlockManager.getMemoryBlock(16,
				memory.memoryBlockID[0]);
		commonRAMTop = memory.memoryBlockManager.getMemoryBlock(16,
				memory.memoryBlockID[3]);
		// Entry 11 is set only here. set_byte ignores offset 11 and reset stops before it, so
		// reads keep returning 32.
		d5xx[11] = 32;
		internallo = ROMHandler.getSystemROM(memory.hostID, "internallo");
		externallo = ROMHandler.getSystemROM(memory.hostID, "externallo");
		internalhi = ROMHandler.getSystemROM(memory.hostID, "internalhi");
		externalhi = ROMHandler.getSystemROM(memory.hostID, "externalhi");
	}

	/* index into the c128_maps of the PLA */
	private int currentMemoryBank;

	public int currentRamBank;
	public boolean ram_bank_zero = true;
	private int ram_mode;
	public boolean z80_enabled;

	private int common_ram = 0x400;
	private int common_top = 0xFFFF - common_ram;
	private int[] commonRAMBottom;
	private int[] commonRAMTop;

	public final int[] d5xx = new int[12];
	
	public boolean c64_mode;

	public boolean FSDIR;

	private boolean zp_st_common_ram;

	private final int[] internallo,externallo,internalhi,externalhi;
	
	public final IOBank mmuIOBank = new IOBank() {
		
		@Override
		public int getByte(int AB) {
			// Only offsets 0-11 of each 256-byte block are registers. The rest read 0xFF.
			if ((AB&0xFF)<12) switch (AB&0xF) {
				case 5:
					// Bits 1 and 2 always read as set. Bits 4-5 report the cartridge banking mode,
					// and bit 7 reads clear while the 40/80 key is pressed.
					int MMUMCR = d5xx[5]|6;
					MMUMCR &= ~0x30 ;
					MMUMCR |= memory.cartridgePort.c64Cartridge[1].bankingMode << 4;
					if (memory.c128Keyboard.Display_40_80_pressed) MMUMCR&=~0x80;
					return MMUMCR;
				case 8:
					return zp.getPageBlock();
				case 0xA:
					return st.getPageBlock();
				default:
					return d5xx[AB&0xF];
			}
			return 0xFF;
		}

		@Override
		public void setByte(int AB, int DATA) {
			set_byte(AB, DATA);

		}

		@Override
		public int peek(int AB) {
			return getByte(AB);
		}

	};


	private class RAMBank {
		int[] bank;
		int page;
		int pageMask;
		int block;

		void pagePTR(int data) {
			// The block bit stored by blockPTR takes effect only here, when the page pointer is
			// written.
			page = block & 1;
			// For example, 0x45 gives pageMask 0x4500, whose top two bits pick memoryBlockID[1].
			pageMask = data << 8;
			setBank(zp_st_common_ram);
		}

		void setBank(boolean common) {
			bank = memory.memoryBlockManager.getMemoryBlock(common ? 16 : availableBlocks[page],
					memory.memoryBlockID[pageMask >> 14]);
		}

		void blockPTR(int data) {
			// Bits 4-7 always read back as set.
			block = 0xF0 | data;
		}

		int getPageBlock() {
			return (block & 0xFe) | page;
		}
	}

	private final RAMBank zp = new RAMBank(), st = new RAMBank();

	public void updateRam(int AB, int DATA) {
		if (AB<0x200) {
			if (AB<0x100) {
				// Goes to the relocated page. With pageMask 0x4500, AB 0x12 hits offset 0x0512 of
				// zp.bank.
				zp.bank[(zp.pageMask | AB)&0x3FFF]=DATA;
			}
			else {
				st.bank[(st.pageMask | (AB&0xFF))&0x3FFF] = DATA;
			}

		} else {
			AB = page_0_1(AB);
			switch (AB >> 14) {
			case 1:
				memory.ramBank[1][AB & 0x3FFF] = DATA;
				return;
			case 2:
				memory.ramBank[2][AB & 0x3FFF] = DATA;
				return;
			// With common_ram 0x1000, common_top is 0xEFFF, so 0xF000-0xFFFF go to commonRAMTop.
			case 3:
				((ram_mode & 2) != 0 && AB > common_top ? commonRAMTop : memory.ramBank[3])[AB & 0x3FFF] = DATA;
				return;
			// Bottom common RAM covers 0 to common_ram-1.
			default:
				((ram_mode & 1) != 0 && AB < common_ram ? commonRAMBottom : memory.ramBank[0])[AB] = DATA;
			}
		}
	}

	/* maps the relocated zero page and stack page back to pages 0 and 1 */
	private int page_0_1(int AB) {
		// In the bank holding the relocated page, its addresses reach the original page 0 or 1, so
		// the two pages swap places.
		if ((AB & 0xFF00) == zp.pageMask &&  currentRamBank == zp.page) {
			AB &= 0xFF;
		} else if ((AB & 0xFF00) == st.pageMask && currentRamBank == st.page) {
			AB = 0x100 | AB & 0xFF;
		}
		return AB;
	}

	public int getRamBottom(int AB) {
		if (AB<0x200) return AB<0x100 ?
				zp.bank[(zp.pageMask | AB)&0x3FFF]
						:
st.bank[(st.pageMask | (AB&0xFF))&0x3FFF]
		;
		return getRAM(AB);
	}

	public int getRAM(int AB) {
		AB = page_0_1(AB);
		switch (AB >> 14) {
		case 1:
			return memory.ramBank[1][AB & 0x3FFF];
		case 2:
			return memory.ramBank[2][AB & 0x3FFF];
		case 3:
			return ((ram_mode & 2) != 0 && AB > common_top ? commonRAMTop : memory.ramBank[3])[AB & 0x3FFF];
		default:
			return ((ram_mode & 1) != 0 && AB < common_ram ? commonRAMBottom : memory.ramBank[0])[AB];
		}
	}

	public void set_byte(int AB, int DATA) {
		AB &= 0xFF;
		switch (AB) {
			case 0:
				CR(DATA);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			case 5:
				// Acts only on a change. Bit 0 clear selects the Z80, and set selects the 6510.
				if (z80_enabled ^ ((DATA & 1) == 0)) {
					if (z80_enabled = !z80_enabled) {
						// Bit 1 of the map index is set while the 6510 runs.
						currentMemoryBank &= ~2;
					} else {
						currentMemoryBank |= 2;
					}
					memory.cpu = z80_enabled ? memory.z80 : memory.mos6510;
					memory.adjustClock(memory.fastVIC);
					memory.cpu.enable();
					memory.currentC64Bank = memory.c128_maps[currentMemoryBank];
				}
				if (FSDIR ^ ((DATA&8)==8)) {
					FSDIR = !FSDIR;
					memory.serialBus.SRQIN.stateChange();
					memory.serialOUT();
				}
				if (c64_mode = ((DATA&0x40)==0x40)) memory.enter64mode();
				break;
			case 6:
				switch (DATA&3) {
				case 0: common_ram=0x400; break;
				case 1: common_ram=0x1000; break;
				case 2: common_ram=0x2000; break;
				case 3: common_ram=0x4000; break;
				}
				common_top=0xFFFF - common_ram;
				ram_mode=(DATA&0xC)>>2;
				zp_st_common_ram=(ram_mode&1)==1;
				zp.setBank(zp_st_common_ram);
				st.setBank(zp_st_common_ram);
				// This compares against the old d5xx[6], so it must come before the store at the
				// end of set_byte.
				if (((d5xx[6]^DATA)&0x40)!=0) {
					memory.updateGFXMemoryBlocks(availableBlocks[(DATA&0x40)>>6]);
				}
				break;
			case 7:
				zp.pagePTR(DATA);
				break;
			case 8:
				zp.blockPTR(DATA);
				break;
			case 9:
				st.pagePTR(DATA);
				break;
			case 0xA:
				st.blockPTR(DATA);
				break;
			// Offsets 11 and up never reach d5xx, which holds only 12 entries.
			default:
				/* writes to unused registers are ignored */
				return;
		}
		// Offsets 1-4 are only stored here. They act on CR through FFxx.
		d5xx[AB] = DATA;
	}

	
	private final int[] availableBlocks = {16,32,48,64};
	
	private void CR(int DATA) {
		// Only fields whose bits changed are reapplied.
		int changed = (d5xx[0] ^ DATA);
		d5xx[0] = DATA;
		if ((changed & 0xc0) != 0) {
			currentRamBank = (DATA >> 6) & memory.ramBankMask;
			ram_bank_zero = currentRamBank == 0;
			memory.updateMemoryBlocks(availableBlocks[currentRamBank]);
		}
		// This is also taken on a RAM bank change, since mask 0xf0 includes bits 6-7.
		if ((changed & 0xf0) != 0) {

			memory.RAM3 = false;
			currentMemoryBank &= ~4;
			switch ((DATA & 0x30) >> 4) {
			case 0:
				memory.rom_hi_space = memory.hiROM;
				break;
			case 1:
				memory.rom_hi_space = internalhi;
				break;
			case 2:
				memory.rom_hi_space = externalhi;
				break;
			case 3:
				memory.RAM3 = true;
				break;
			}
		}
		if ((changed & 0xcc) != 0) {
			memory.RAM2 = false;
			switch ((DATA & 0xc) >> 2) {
			case 0:
				memory.rom_mid_space = memory.midROM;
				break;
			case 1:
				memory.rom_mid_space = internallo;
				break;
			case 2:
				memory.rom_mid_space = externallo;
				break;
			case 3:
				memory.RAM2 = true;
				break;
			}
		}
		// RAM1 and the map bit are applied on every CR write, changed or not.
		memory.RAM1 = (DATA & 2) == 2;
		currentMemoryBank &= ~1;
		currentMemoryBank |= DATA & 1;
		
		memory.currentC64Bank = memory.c128_maps[currentMemoryBank];

	}

	public void updateMemoryBlocks() {
		commonRAMBottom = memory.memoryBlockManager.getMemoryBlock(16,
				memory.memoryBlockID[0]);
		commonRAMTop = memory.memoryBlockManager.getMemoryBlock(16,
				memory.memoryBlockID[3]);
	}

	/* offset 0 sets CR, the other offsets reload CR from the d5xx entry at that offset */
	public void FFxx(int AB, int DATA) {
		AB &= 7;
		if (AB == 0) {
			CR(DATA);
		} else 
			CR(d5xx[AB]);
		
	}
	
	public void reset() {
		// Presetting 0xFF makes every bit differ from the 0 written next, so CR and the RAM
		// configuration reapply all fields. Writing 0 to offset 5 selects the Z80.
		for (int i = 0; i < 11; i++) {
			d5xx[i] = 0xFF;
			set_byte(i, 0);
		}
		// The stack page pointer starts at page 1, not 0, so the stack stays apart from page 0.
		set_byte(9, 1);
		memory.d5xxIO = mmuIOBank;
	}

}
