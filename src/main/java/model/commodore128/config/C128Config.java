package model.commodore128.config;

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
			if (polarity == '-') {
				newState |= 0x80;
			} else {
				newState &= ~0x80;
			}
			break;
		case "go64":
			setActionFlagMask(0x80);
			System.out.println("go64");
			break;
		default:
			return super.command(command, polarity, args, pos);
		}
		return pos;
	}

	@Override
	protected void applyState(int differences, C64PLA pla) {
		// Handled bits 0x80, 0x40, 0x100 are cleared from differences, so the parent gets only the
		// rest and is skipped when none remain.
		C128PLA c128pla = (C128PLA) pla;
		if ((differences & 0x80) != 0) { // vicmode
			differences = differences & ~0x80;
			boolean vicMode = ((status & (0x80 )) != 0);
			c128pla.configureScreens(vicMode);
		}
		if ((differences & 0x40) != 0) { // vdc ram state
			boolean vdc64kb = ((status & 0x40) != 0);
			c128pla.vdc.enableRamExpansion(vdc64kb);
			differences = differences & ~0x40;
		}
		if ((differences & 0x100) != 0) { // mmu ram state
			boolean c128extendRAM = ((status & 0x100) != 0);
			c128pla.setRamMask(c128extendRAM?3:1);
			differences = differences & ~0x100;
		}
		if (differences != 0) {
			super.applyState(differences, pla);
		}
	}

	@Override
	protected void applyAction(C64PLA pla,int actionFlag) {
		if ((actionFlag&0x80)!=0) ((C128PLA)pla).requestC64OnStart = true;
	}
	
	/**
	 * 67 is 0x43: bit 0x40 set, 0x80 and 0x100 clear.
	 */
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
