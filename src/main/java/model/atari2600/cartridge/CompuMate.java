package model.atari2600.cartridge;

import model.atari2600.Atari2600PLA;

/**
 * Spectravideo CompuMate: 16K in four 4K banks chosen by RIOT port A bits 0-1, 2K of RAM at
 * $1800-$1FFF while port A bit 4 is set, and a 4x10 keyboard whose column counter is cleared by
 * port A bit 5 low and stepped by a rising edge on bit 6. The four keyboard rows of the selected
 * column come back on INPT4, SWCHA bit 2, INPT5 and SWCHA bit 3 (active low).
 * The RAM read/write selection and the row/port wiring are worked out from the keyboard layout in
 * AtariInput, not checked against the hardware.
 */
public class CompuMate extends Cartridge {
    private final int[] ram = new int[2048];
    private int portA = 0xFF;
    private int column;

    public CompuMate(Atari2600PLA pla, byte[] rom) {
        super(pla, rom);
        reset();
        pla.riot.PAAction = this::portA;
    }

    /**
     * Runs after every write to RIOT port A or its direction register.
     */
    private void portA() {
        int value = pla.riot.PA.output | ~pla.riot.PA.mask & 0xFF;
        if ((value & 0x20) == 0) column = 0;
        else if ((value & 0x40) != 0 && (portA & 0x40) == 0) column = (column + 1) % 10;
        portA = value;
        bank = (value & 3) << 12;
        updateRows();
    }

    private void updateRows() {
        int[] rows = pla.atariInput.rows;
        int bit = 1 << column;
        // With the CompuMate both TIA inputs hold blank devices; the one on INPT5 is also the
        // low nibble of SWCHA, which carries rows 1 and 3.
        int second = 0xFF;
        if ((rows[1] & bit) != 0) second &= ~4;
        if ((rows[2] & bit) != 0) second &= ~0x10;
        if ((rows[3] & bit) != 0) second &= ~8;
        pla.tia.inpt4.device.value = (rows[0] & bit) != 0 ? 0xEF : 0xFF;
        pla.tia.inpt5.device.value = second;
    }

    @Override
    public void cs() {
        int a = pla.AB & 0xFFF;
        if (a >= 0x800 && (portA & 0x10) != 0) {
            if ((portA & 0x20) == 0) ram[a & 0x7FF] = pla.DATA;
            else pla.DATA = ram[a & 0x7FF];
        } else pla.DATA = romByte(bank + a);
        updateRows();
    }

    @Override
    public int peek(int address) {
        int a = address & 0xFFF;
        if (a >= 0x800 && (portA & 0x10) != 0) return ram[a & 0x7FF];
        return super.peek(address);
    }

    @Override
    public void reset() {
        bank = 0;
        column = 0;
        portA = 0xFF;
    }
}
