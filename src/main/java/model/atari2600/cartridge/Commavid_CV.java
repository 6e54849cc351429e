package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * Commavid (CV): 2K ROM at $1800-$1FFF and 1K of RAM, read at $1000-$13FF and written at
 * $1400-$17FF.
 */
public class Commavid_CV extends Cartridge {
    private final int[] ram = new int[1024];

    public Commavid_CV(Atari2600PLA pla, byte[] rom) {
        super(pla, rom);
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        if (a < 0x400) pla.DATA = ram[a];
        else if (a < 0x800) ram[a & 0x3FF] = pla.DATA;
        else pla.DATA = romByte(rom.length - 2048 + (a & 0x7FF));
    }

    @Override
    public int peek(int address) {
        int a = address & 0xFFF;
        if (a < 0x400) return ram[a];
        if (a < 0x800) return 0;
        return romByte(rom.length - 2048 + (a & 0x7FF));
    }
}
