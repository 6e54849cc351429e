/*
 * Maps $dexx so that any read sets banking mode bit 0 and a write to $de00 clears it, each
 * followed by initialise(), while $dfxx floats.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

/**
 * Simons' BASIC cartridge. Reading $dexx switches the upper ROM in,
 * writing $de00 switches it out.
 */
public class SimonsBASIC extends SwitchableCartridge {

	private final IOBank io = new IOBank() {
		@Override
		public int getByte(int AB) {
			bankingMode |= 1;
			initialise();
			return memory.DATA;
		}

		@Override
		public void setByte(int AB, int DATA) {
			if (AB == 0xDE00) {
				bankingMode &= ~1;
				initialise();
			}
		}

		@Override
		public int peek(int address) {
            // A peek returns the bus value without switching the ROM in.
            return memory.DATA;
        }
	};

	public SimonsBASIC(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	@Override
	int defaultType() {
		return 1;
	}

	@Override
	public void connect() {
		memory.dexxIO = io;
		memory.dfxxIO = memory.floating;
	}
}
