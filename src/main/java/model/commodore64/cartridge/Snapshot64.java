/*
 * Freezer cartridge whose button asserts /NMI. execFreeze then maps its register at $dfxx, clears
 * the interrupts and selects banking mode 2. The first read or write of $dfxx unmaps the register
 * again and selects mode 3. A reset leaves $dfxx floating.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class Snapshot64 extends FreezeCartridge {

	private final IOBank io = new IOBank() {

		@Override
        public int getByte(int AB) {
			/*
			Reading $df00 also disables the cartridge again.
			 */
            memory.dfxxIO = memory.floating; // no access
            switchBankingMode(3);
            return 0;
        }

		@Override
        public void setByte(int AB, int DATA) {
            memory.dfxxIO = memory.floating; // no access
            switchBankingMode(3);
        }

		@Override
        public int peek(int address) {
            return 0;
        }
	};
	
	public Snapshot64(C64Core c64, CartridgeImage image) {
		super(c64, image);
    }

	@Override
	protected void initFreeze() {
		// Pressing the button pulls /NMI low.
		memory.cartridgePort.cartridgeSetNMI(false);
	}

	@Override
    protected void execFreeze() {
		memory.dfxxIO = io;
		memory.cartridgePort.resetCartridgeInterrupts();
		switchBankingMode(2);
	}

	@Override
	void switchBank(int bank) {
		currentBank = bank;
        // Both roml and romh point at the same image bank.
        roml = romh = image.getCartridgeBank(bank, false);
	}

	@Override
    public void connect() {
        // Connecting is handled as a reset, so $dfxx starts unmapped.
        reset();
    }

	@Override
    int defaultType() {
		return 3;
	}

	@Override
    public void reset() {
		super.reset();
		memory.dfxxIO = memory.floating; // no access
		memory.cartridgePort.resetCartridgeInterrupts();
	}
}
