package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * 2K and 4K cartridges: no bank switching, a 2K image is mirrored.
 */
public class Standard extends Cartridge {
    public Standard(Atari2600PLA pla, byte[] rom) {
        super(pla, rom);
    }

    @Override
    public void cs() {
        pla.DATA = romByte(pla.AB & 0xFFF);
    }
}
