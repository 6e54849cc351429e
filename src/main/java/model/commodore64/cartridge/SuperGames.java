package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class SuperGames extends SwitchableCartridge {
	
	private final IOBank io = new IOBank() {
		@Override
		public int getByte(int AB) {
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			/*
			Bank number is selected by writing to $DF00.
			*/
			if (AB == 0xDF00) {
				// Bits 0-1 select one of four banks.
				switchBank(DATA & 0x3);
				// bit 2 turns the cartridge off
				switchBankingMode((DATA & 4) == 4 ? 0x3 : 0x0);

				// bit 3 disconnects the bank register
				if ((DATA & 8) == 8) {
					// The register stays unmapped until connect runs again.
					memory.dfxxIO = memory.floating;
				}
			}
		}

		@Override
		public int peek(int AB) {
			return memory.DATA;
		}
	};

	public SuperGames(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	public void reset() {
		// A reset clears the lock (bit 3), so $DF00 answers again.
		memory.dfxxIO = io;
		super.reset();
	}

	@Override
	public void connect() {
		memory.dexxIO = memory.floating;
		memory.dfxxIO = io;
	}

	@Override
	public int idleAddress() {
		// address stored at $fffc/$fffd
		return memory.rom_2[0xfffd] << 8 | memory.rom_2[0xfffc];
	}
}
