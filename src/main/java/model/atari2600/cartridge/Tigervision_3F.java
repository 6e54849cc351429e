package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * Tigervision (3F): a write to TIA addresses $00-$3F selects the 2K ROM bank at $1000-$17FF;
 * $1800-$1FFF always show the last 2K bank. The 3E variant also writes $3E to put a 1K RAM bank
 * at $1000 (read $1000-$13FF, written at $1400-$17FF).
 */
public class Tigervision_3F extends Cartridge {
    private final boolean withRAM;
    private final int[] ram = new int[32 * 1024];
    private boolean ramSelected;
    private int ramBank;

    public Tigervision_3F(Atari2600PLA pla, byte[] rom, boolean withRAM) {
        super(pla, rom);
        this.withRAM = withRAM;
        reset();
    }

    @Override
    public boolean tiaWrite(int AB, int DATA) {
        int a = AB & 0xFF;
        if (withRAM && a == 0x3E) {
            ramSelected = true;
            ramBank = DATA & 31;
        } else if (a == 0x3F || !withRAM && a < 0x40) {
            ramSelected = false;
            bank = (DATA % banks(2048)) << 11;
        }
        return true;
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        if (a < 0x800 && ramSelected) {
            if (a < 0x400) pla.DATA = ram[ramBank << 10 | a];
            else ram[ramBank << 10 | (a & 0x3FF)] = pla.DATA;
        } else pla.DATA = peek(a);
    }

    @Override
    public int peek(int address) {
        int a = address & 0xFFF;
        if (a < 0x800) {
            if (ramSelected) return a < 0x400 ? ram[ramBank << 10 | a] : 0;
            return romByte(bank | a);
        }
        return romByte(rom.length - 2048 + (a & 0x7FF));
    }

    @Override
    public void reset() {
        bank = 0;
        ramSelected = false;
    }
}
