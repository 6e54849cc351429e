package model.commodore64.cartridge;

import gameloop.Scheduler;

import model.commodore64.C64Core;

/**
 * Base for freezer cartridges. The Freeze button (command 2) calls initFreeze(), which pulls the
 * cartridge's NMI and/or IRQ line, and arms a one-shot hook on the CPU. When the CPU next enters
 * an interrupt sequence the hook calls execFreeze(), which maps the freezer ROM in (typically
 * Ultimax), and removes itself.
 */
public abstract class FreezeCartridge extends SwitchableCartridge {

	/**
	 * Set between the button press and the interrupt that takes it.
	 */
	private boolean freezePending;

	private final Runnable freezeAction = new Runnable() {
		@Override
		public void run() {
			// One-shot: later interrupts run normally again.
			freezePending = false;
			memory.mos6510.setIRQTriggeredAction(Scheduler.nullCommand);
			execFreeze();
		}
	};

	public FreezeCartridge(C64Core memory) {
		super(memory);
	}

	public FreezeCartridge(C64Core memory, CartridgeImage image) {
		super(memory, image);
	}

	/**
	 * Called when the Freeze button is pressed: raise the interrupt the cartridge uses.
	 */
	protected abstract void initFreeze();

	/**
	 * Called when the CPU starts the interrupt sequence caused by initFreeze().
	 */
	protected abstract void execFreeze();

	@Override
	public void command(int command) {
		if (command == 2) {
			// The hook is installed before the interrupt can be taken, so it sees this interrupt.
			freezePending = true;
			memory.mos6510.setIRQTriggeredAction(freezeAction);
			initFreeze();
		}
	}

	@Override
	public void eject() {
		// A freeze still waiting for its interrupt must not fire into an ejected cartridge.
		if (freezePending) {
			freezePending = false;
			memory.mos6510.setIRQTriggeredAction(Scheduler.nullCommand);
		}
		super.eject();
	}
}
