/*
 * Extends the C64 configuration with C128 options. The "vdc" and "go64" commands become a state
 * bit and an action bit, and any other command goes to the parent. applyState then pushes changed
 * VDC screen, VDC RAM and MMU RAM bits into a C128PLA and hands any remaining changed bits to the
 * parent.
 */
package model.commodore128.config;

import config.ConfigConstants;

import model.commodore128.C128PLA;
import model.commodore64.C64PLA;
import model.commodore64.config.C64Config;

public class C128Config extends C64Config {

	public C128Config(String id) {
		super(id);
	}

	@Override
	protected int command(String command, char polarity, String[] args,int pos) {
		switch (command) {
		case "vdc":
			// A '-' polarity sets VDCACTIVE and any other polarity clears it; only newState
			// changes here.
			if (polarity == '-') {
				newState |= ConfigConstants.VDCACTIVE;
			} else {
				newState &= ~ConfigConstants.VDCACTIVE;
			}
			break;
		case "go64":
			// GO64 is an action flag rather than state, and applyAction turns it into
			// requestC64OnStart on the PLA.
			setActionFlagMask(ConfigConstants.GO64);
			System.out.println("go64");
			break;
		default:
			return super.command(command, polarity, args, pos);
		}
		// Neither handled command reads args, so pos comes back unchanged.
		return pos;
	}

	@Override
	protected void applyState(int differences, C64PLA pla) {
		// Handled bits VDCACTIVE, VDC64 and C256 are cleared from differences, so the parent gets
		// only the rest and is skipped when none remain.
		C128PLA c128pla = (C128PLA) pla;
		if ((differences & ConfigConstants.VDCACTIVE) != 0) { // vdc screen
			differences = differences & ~ConfigConstants.VDCACTIVE;
			// The PLA gets the current VDCACTIVE value from status, not the difference bit.
			c128pla.configureScreens((status & ConfigConstants.VDCACTIVE) != 0);
		}
		if ((differences & ConfigConstants.VDC64) != 0) { // vdc ram state
			boolean vdc64kb = ((status & ConfigConstants.VDC64) != 0);
			c128pla.vdc.enableRamExpansion(vdc64kb);
			differences = differences & ~ConfigConstants.VDC64;
		}
		if ((differences & ConfigConstants.C256) != 0) { // mmu ram state
			boolean c128extendRAM = ((status & ConfigConstants.C256) != 0);
			// For example, a status with C256 set gives setRamMask(3), and one with it clear gives
			// setRamMask(1).
			c128pla.setRamMask(c128extendRAM?3:1);
			differences = differences & ~ConfigConstants.C256;
		}
		if (differences != 0) {
			super.applyState(differences, pla);
		}
	}

	@Override
	protected void applyAction(C64PLA pla,int actionFlag) {
		// Only GO64 is checked, and the parent's applyAction is not invoked.
		if ((actionFlag&ConfigConstants.GO64)!=0) ((C128PLA)pla).requestC64OnStart = true;
	}
	
	@Override protected int getDefaultState() {
		return 67;
	}

	@Override
	protected int default525() {
		return 2;
	}
	
	@Override
	protected int ttlMultiplier() {
		return 2;
	}
	
}
