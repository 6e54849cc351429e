package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * CBS RAM Plus (FA), 12K: $1FF8-$1FFA select a 4K bank; 256 bytes of RAM written at
 * $1000-$10FF and read at $1100-$11FF.
 */
public class CBS_FA extends Cartridge {
    private final int[] ram = new int[256];

    public CBS_FA(Atari2600PLA pla, byte[] rom) {
        super(pla, rom);
        reset();
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        if (a < 0x100) ram[a] = pla.DATA;
        else if (a < 0x200) pla.DATA = ram[a & 0xFF];
        else pla.DATA = romByte(bank + a);
        if (a >= 0xFF8 && a <= 0xFFA) bank = (a - 0xFF8) << 12;
    }

    @Override
    public int peek(int address) {
        int a = address & 0xFFF;
        if (a >= 0x100 && a < 0x200) return ram[a & 0xFF];
        return super.peek(address);
    }

    @Override
    public void reset() {
        bank = 2 << 12;
    }
}
