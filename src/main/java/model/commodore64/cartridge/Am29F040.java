package model.commodore64.cartridge;

import java.util.Arrays;

/**
 * AMD Am29F040 flash, 512K x 8 in eight 64K sectors, seen by the cartridge as 64 banks of 8K.
 * The chip address is bank * $2000 + (address & $1FFF); commands are decoded on the low 11
 * address bits, so $8555/$A555/$E555 all reach $555.
 *
 * Commands: AA/55 unlock at $555/$2AA, then A0 program (one byte, bits can only be cleared),
 * 80 AA 55 10 chip erase, 80 AA 55 30 sector erase, 90 autoselect (manufacturer $01, device $A4,
 * sector protection $00), F0 (or any unexpected write) back to reading. Program and erase complete
 * at once, so a program polling DQ7/DQ6 sees the finished data on its first read.
 */
public class Am29F040 {

    private static final int MANUFACTURER = 0x01, DEVICE = 0xA4;
    private static final int BANKS = 64, BANK_SIZE = 0x2000, BANKS_PER_SECTOR = 8;

    /**
     * Command sequence states.
     */
    private static final int READ = 0, UNLOCK1 = 1, UNLOCK2 = 2, PROGRAM = 3, ERASE = 4,
            ERASE_UNLOCK1 = 5, ERASE_UNLOCK2 = 6;

    /**
     * Which half of each image bank this chip holds: false = ROML, true = ROMH.
     */
    final boolean hi;

    private final int[][] banks = new int[BANKS][BANK_SIZE];
    private int currentBank;
    private int state = READ;
    /**
     * The state to return to after an unlock that leads nowhere: autoselect mode survives AA/55.
     */
    private boolean autoselect;

    /**
     * @param base Where the chip sits in the C64 map ($8000 for ROML, $E000 for ROMH); not used.
     */
    public Am29F040(int base, boolean hi) {
        this.hi = hi;
        for (int[] bank : banks) {
            Arrays.fill(bank, 0xFF);
        }
    }

    public Am29F040(int base, boolean hi, CartridgeImage image) {
        this(base, hi);
        initialise(image);
    }

    /**
     * Loads the chip from the image's ROML (hi = false) or ROMH (hi = true) chips of banks 0-63;
     * banks the image lacks read as erased ($FF). Resets the command state.
     */
    public void initialise(CartridgeImage image) {
        for (int b = 0; b < BANKS; b++) {
            if (image.bankExists(b, hi)) {
                System.arraycopy(image.getCartridgeBank(b, hi), 0, banks[b], 0, BANK_SIZE);
            } else {
                Arrays.fill(banks[b], 0xFF);
            }
        }
        state = READ;
        autoselect = false;
        currentBank = 0;
    }

    /**
     * Selects a bank (the upper address lines A13-A18) and returns its data.
     */
    public int[] getCartridgeBank(int bank) {
        currentBank = bank & (BANKS - 1);
        return banks[currentBank];
    }

    /**
     * A read at the given CPU address in the current bank: array data, or the autoselect codes
     * while autoselect mode is on. No side effects.
     */
    public int read(int addr) {
        if (autoselect) {
            switch (addr & 3) {
                case 0:
                    return MANUFACTURER;
                case 1:
                    return DEVICE;
                case 2:
                    return 0x00; // sector not protected
                default:
                    return 0xFF;
            }
        }
        return banks[currentBank][addr & 0x1FFF];
    }

    /**
     * A write at the given CPU address in the current bank.
     */
    public void execute(int addr, int data) {
        int cmdAddr = addr & 0x7FF;
        data &= 0xFF;
        switch (state) {
            case READ:
                if (data == 0xF0) {
                    autoselect = false;
                } else if (cmdAddr == 0x555 && data == 0xAA) {
                    state = UNLOCK1;
                }
                break;
            case UNLOCK1:
                state = (cmdAddr == 0x2AA && data == 0x55) ? UNLOCK2 : READ;
                if (state == READ && data == 0xF0) autoselect = false;
                break;
            case UNLOCK2:
                state = READ;
                if (cmdAddr == 0x555) {
                    switch (data) {
                        case 0xA0 -> state = PROGRAM;
                        case 0x80 -> state = ERASE;
                        case 0x90 -> autoselect = true;
                        case 0xF0 -> autoselect = false;
                        default -> { }
                    }
                } else if (data == 0xF0) {
                    autoselect = false;
                }
                break;
            case PROGRAM:
                // Programming can only turn 1 bits into 0 bits.
                banks[currentBank][addr & 0x1FFF] &= data;
                state = READ;
                break;
            case ERASE:
                state = (cmdAddr == 0x555 && data == 0xAA) ? ERASE_UNLOCK1 : READ;
                break;
            case ERASE_UNLOCK1:
                state = (cmdAddr == 0x2AA && data == 0x55) ? ERASE_UNLOCK2 : READ;
                break;
            case ERASE_UNLOCK2:
                state = READ;
                if (data == 0x10 && cmdAddr == 0x555) {
                    for (int[] bank : banks) {
                        Arrays.fill(bank, 0xFF);
                    }
                    autoselect = false;
                } else if (data == 0x30) {
                    // The sector is given by A16-A18, i.e. the upper three bits of the bank.
                    int first = currentBank & ~(BANKS_PER_SECTOR - 1);
                    for (int b = first; b < first + BANKS_PER_SECTOR; b++) {
                        Arrays.fill(banks[b], 0xFF);
                    }
                    autoselect = false;
                }
                break;
            default:
                state = READ;
        }
    }
}
