package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * M-Network (E7), 16K in eight 2K banks plus 2K of RAM. $1FE0-$1FE6 show ROM bank n at $1000;
 * $1FE7 puts 1K of RAM there instead (written at $1000-$13FF, read at $1400-$17FF).
 * $1FE8-$1FEB pick one of four 256-byte RAM pages (written at $1800-$18FF, read at
 * $1900-$19FF). $1A00-$1FFF show the end of the last ROM bank.
 */
public class MNetwork_E7 extends Cartridge {
    private final int[] ram = new int[2048];
    private int lowBank;
    private int ramPage;

    public MNetwork_E7(Atari2600PLA pla, byte[] rom) {
        super(pla, rom);
        reset();
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        if (a < 0x800) {
            if (lowBank == 7) {
                if (a < 0x400) ram[a] = pla.DATA;
                else pla.DATA = ram[a & 0x3FF];
            } else pla.DATA = romByte(lowBank << 11 | a);
        } else if (a < 0x900) ram[0x400 | ramPage << 8 | (a & 0xFF)] = pla.DATA;
        else if (a < 0xA00) pla.DATA = ram[0x400 | ramPage << 8 | (a & 0xFF)];
        else pla.DATA = romByte(7 << 11 | (a & 0x7FF));
        if (a >= 0xFE0 && a <= 0xFE7) lowBank = a & 7;
        else if (a >= 0xFE8 && a <= 0xFEB) ramPage = a & 3;
    }

    @Override
    public int peek(int address) {
        int a = address & 0xFFF;
        if (a < 0x800) {
            if (lowBank == 7) return a < 0x400 ? 0 : ram[a & 0x3FF];
            return romByte(lowBank << 11 | a);
        }
        if (a < 0xA00) return a < 0x900 ? 0 : ram[0x400 | ramPage << 8 | (a & 0xFF)];
        return romByte(7 << 11 | (a & 0x7FF));
    }

    @Override
    public void reset() {
        lowBank = 0;
        ramPage = 0;
    }
}
