package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * Parker Brothers (E0), 8K in eight 1K slices: $1FE0-$1FE7 pick the slice at $1000,
 * $1FE8-$1FEF the one at $1400, $1FF0-$1FF7 the one at $1800; $1C00 always shows slice 7.
 */
public class Parker_E0 extends Cartridge {
    private final int[] slice = new int[4];

    public Parker_E0(Atari2600PLA pla, byte[] rom) {
        super(pla, rom);
        reset();
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        pla.DATA = peek(a);
        if (a >= 0xFE0 && a < 0xFF8) slice[(a - 0xFE0) >> 3] = a & 7;
    }

    @Override
    public int peek(int address) {
        int a = address & 0xFFF;
        return romByte(slice[a >> 10] << 10 | (a & 0x3FF));
    }

    @Override
    public void reset() {
        slice[0] = 4;
        slice[1] = 5;
        slice[2] = 6;
        slice[3] = 7;
    }
}
