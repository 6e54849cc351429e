/*
 * Emulates a freeze cartridge whose $de00 control register selects the ROM bank, the banking mode
 * and 8K of on-board RAM, and can switch the cartridge off. The $df00 page reads and writes
 * through the current low area. Reset and freeze both call enableAR to map the two IO pages again,
 * so a cartridge switched off through bit 2 only comes back through one of those.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

/**
    Action Replay: TIMER AND NMI ACTIONS NOT IMPLEMENTED
 */
public class ActionReplay extends FreezeCartridge {

	private boolean RAMenabled,enabled;
	/**
	 * On-board RAM; every index into it is masked to 13 bits, so any address maps into these 8K.
	 */
	private final int[] ram=new int[8192];


	public ActionReplay(C64Core memory,CartridgeImage image){
		super(memory,image);
	}

	/*
		Control register ($de00):

		 bit 0-1: Register mode options
		 bit 2: Disable Action Replay
		 bit 3-4: ROM Bank options
		 bit 5: Enable RAM
		 bit 6: Reset Interrupt
		 bit 7: --
	*/

	@Override public void switchBank(int bank) {
		currentBank=bank;
		romh=image.getCartridgeBank(bank,false);
		// With RAM enabled the low area reads this RAM; otherwise roml and romh point at the same
		// image bank array.
		roml=RAMenabled?ram:romh;
	}

	@Override
	protected void ROMWrite() {
		// ROM-area writes land in RAM only while both flags are set, masked to 8K, so a write to
		// $8010 stores at index 0x10.
		if(RAMenabled&&enabled)
			ram[memory.AB&8191]=memory.DATA;
	}

	private void enableAR(){
		enabled=true;
		memory.dexxIO=io1; memory.dfxxIO=io2;
	}

	@Override public void connect() {
		enableAR();
	}

	private void disableAR(){
		enabled=false;
		// Both IO pages fall back to floating, so the control register at $de00 stops responding
		// after this.
		memory.dexxIO=memory.dfxxIO=memory.floating;
	}

	@Override
	int defaultType() {
		return C64CartridgeConstants.ACTIONREPLAY;
	}

	@Override
	public void reset() {
		roml=romh; RAMenabled=false;
		enableAR();
		super.reset();
	}

	@Override
	protected void initFreeze() {
		memory.cartridgePort.cartridgeSetIRQ(false); memory.cartridgePort.cartridgeSetNMI(false);
	}

	@Override
	protected void execFreeze() {
		// A freeze maps the IO pages again, forces Ultimax mode and selects bank 0.
		enableAR(); switchBankingMode(C64CartridgeConstants.ULTIMAX); switchBank(0);
	}

	private final IOBank io1=new IOBank() {
		@Override public int getByte(int AB) { return memory.DATA;}
		@Override public int peek(int address){ return memory.DATA;}
		@Override public void setByte(int AB,int DATA) {
			if((DATA&0x40)==0x40)
				memory.cartridgePort.resetCartridgeInterrupts();
			RAMenabled=(DATA&0x20)==0x20;
			// Bits 3-4 give the bank number: DATA 0x18 gives bank 3, DATA 0x08 gives bank 1.
			switchBank((DATA&0x18)>>3); roml=RAMenabled?ram:romh;
			if((DATA&0x4)!=0)
				disableAR();
			bankingMode =DATA&3;
			// The XOR maps the register's two bits onto the bankingMode constants: 0 gives
			// GAMEMODE8K, 1 gives GAMEMODE16K, 2 gives SYSTEMDEFAULT and 3 gives ULTIMAX.
			bankingMode ^=1;
			initialise();
		}
	};

	private final IOBank io2=new IOBank() {
		// Reads follow roml, so this page shows RAM when it is enabled and ROM otherwise; writes
		// check only RAMenabled.
		@Override public int getByte(int AB) { return roml[AB&0x1fff];}
		@Override public int peek(int AB) { return getByte(AB);}
		@Override public void setByte(int AB,int DATA) { if(RAMenabled)
			ram[AB&0x1fff]=DATA;
		}
	};
}
