package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * Atari's standard bank switching (F8 8K, F6 16K, F4 32K): an access to $1FF8+n (F8),
 * $1FF6+n (F6) or $1FF4+n (F4) selects 4K bank n. With a Superchip (SC) 128 bytes of RAM are
 * written at $1000-$107F and read at $1080-$10FF. Starts in the last bank.
 */
public class Atari_F8 extends Cartridge {
    private final int first;
    private final boolean superchip;
    private final int[] ram = new int[128];

    /**
     * @param first     the first hotspot's low byte: 0xF8, 0xF6 or 0xF4
     * @param superchip 128 bytes of RAM
     */
    public Atari_F8(Atari2600PLA pla, byte[] rom, int first, boolean superchip) {
        super(pla, rom);
        this.first = first;
        this.superchip = superchip;
        reset();
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        if (superchip && a < 0x100) {
            if (a < 0x80) ram[a] = pla.DATA;
            else pla.DATA = ram[a & 0x7F];
        } else pla.DATA = romByte(bank + a);
        int n = a - (0xF00 | first);
        if (n >= 0 && n < banks(4096) && a <= 0xFFB) bank = n << 12;
    }

    @Override
    public int peek(int address) {
        int a = address & 0xFFF;
        if (superchip && a >= 0x80 && a < 0x100) return ram[a & 0x7F];
        return super.peek(address);
    }

    @Override
    public void reset() {
        bank = (banks(4096) - 1) << 12;
    }
}
