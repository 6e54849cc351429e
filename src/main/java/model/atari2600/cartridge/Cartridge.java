package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * A cartridge in the Atari 2600 slot. The PLA calls cs() on every access with A12 set, reads and
 * writes alike: on a read the byte must be left in pla.DATA. A cartridge cannot tell a read from a
 * write, so one with RAM stores pla.DATA when its write window is addressed.
 */
public abstract class Cartridge {
    protected final Atari2600PLA pla;
    protected final byte[] rom;
    /**
     * Offset into rom of the 4K (or smaller) window now seen at $1000.
     */
    protected int bank;

    protected Cartridge(Atari2600PLA pla, byte[] rom) {
        this.pla = pla;
        this.rom = rom.length == 0 ? new byte[4096] : rom;
    }

    /**
     * Chip select: serves the access at pla.AB and switches banks on hotspot addresses.
     */
    public abstract void cs();

    /**
     * Debugger read with no side effects.
     */
    public int peek(int address) {
        return romByte(bank + (address & 0xFFF));
    }

    public void reset() {
        bank = 0;
    }

    /**
     * Sees every TIA-range write; returns whether the TIA also gets it.
     */
    public boolean tiaWrite(int AB, int DATA) {
        return true;
    }

    protected int romByte(int offset) {
        return rom[offset % rom.length] & 0xFF;
    }

    /**
     * Number of banks of the given size in the image.
     */
    protected int banks(int size) {
        return Math.max(1, rom.length / size);
    }
}
