package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * Megaboy (F0), 64K in sixteen 4K banks: an access to $1FF0 moves to the next bank.
 */
public class Megaboy_F0 extends Cartridge {
    public Megaboy_F0(Atari2600PLA pla, byte[] rom) {
        super(pla, rom);
        reset();
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        pla.DATA = romByte(bank + a);
        if (a == 0xFF0) bank = (bank + 4096) % (banks(4096) << 12);
    }

    @Override
    public void reset() {
        bank = 15 % banks(4096) << 12;
    }
}
