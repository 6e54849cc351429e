package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

/**
 * Base for expansions that only occupy one I/O page, chosen by the user: $D7xx, $DExx or $DFxx
 * (CartridgePort.insert maps {@link #io} there). They have no ROM, so a reset must not touch the
 * memory map that the cartridge in another slot has set up.
 */
public abstract class RelocatableIO extends C64Cartridge {

    /**
     * True while the expansion is plugged in (set by connect, cleared by eject).
     */
    public boolean active;

    /**
     * The registers, built once while the fields initialise.
     */
    public final IOBank io = getIO();

    public RelocatableIO(C64Core memory) {
        super(memory);
    }

    /**
     * @return the register page of this expansion; addresses arrive unmasked ($D7xx/$DExx/$DFxx).
     */
    protected abstract IOBank getIO();

    /**
     * @return a short name for the expansion.
     */
    protected abstract String name();

    /**
     * Leaves the memory map alone: C64Cartridge.reset() would otherwise restore the default banks
     * and wipe, for example, a Retro Replay's mapping in the other slot.
     */
    @Override
    void initialise() {
    }
}
