/*
 * EasyFlash cartridge with two flash chips, one for ROML and one for ROMH, plus 256 bytes of RAM
 * in the DFxx page. The DExx page holds two registers chosen by address bit 1. Register 0 selects
 * one of 64 banks in both chips; register 2 picks the banking mode through easyflash_memconfig and
 * reruns initialise. ROM reads go to the chips' read method and ROM writes to their execute
 * method. populate loads a new image into both chips and resets, which refills RAM with 0xFF.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64Core;

import pcb.IOBank;

public class EasyFlash extends SwitchableCartridge {

    /**
     * Set by command 3 and cleared by command 2. When set, connect calls config.reset(true) and
     * defaultType returns 2 instead of 3.
     */
    private boolean bootSwitchSet;

    private final CartridgeImage defaultImage = new CartridgeImage();
    /**
     * 64-byte header shared by all instances, filled once by createHeader when the class loads.
     */
    private static final byte[] emptyEasyFlash = new byte[0x40];

    static {
        createHeader(emptyEasyFlash);
    }

    private final int EASYFLASH_N_BANK_BITS = 6;
    private final int EASYFLASH_N_BANKS = 1 << EASYFLASH_N_BANK_BITS;
    /**
     * Equals 0x3F, so a write of 0x45 to register 0 selects bank 5.
     */
    private final int EASYFLASH_BANK_MASK = (1 << EASYFLASH_N_BANK_BITS) - 1;

    private int easyflash_register_00, easyflash_register_02;

    /**
     * A final 0, so the memconfig index uses only register bits 0-2 and only the first eight table
     * entries can be reached.
     */
    private final int easyflash_jumper = 0;

    private final Am29F040 romlFlash, romhFlash;

    /**
     * Indexed by the jumper at bit 3 and register 2 bits 0-2. The low two bits of the chosen
     * entry, XORed with 1, become bankingMode.
     */
    private final int easyflash_memconfig[] = {
            3, 3, 1, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1,
    };

    private final int ram[];

    EasyFlash(C64Core memory) {
        super(memory);
        romlFlash = new Am29F040(0x8000, false);
        romhFlash = new Am29F040(0xE000, true);
        ram = new int[0x100];
        populate(defaultImage);
    }

    @Override
    public void populate(CartridgeImage image) {
        this.image = image;
        romlFlash.initialise(image);
        romhFlash.initialise(image);
        reset();
    }

    /**
     * Writes the 16-character signature at offset 0, seven header bytes at offsets 19 to 25, and
     * the name at offset 32. The array therefore needs at least 41 bytes.
     */
    private static void createHeader(byte image[]) {
        int offset = 0;
        String headerString = "C64 CARTRIDGE   ";
        while (offset < headerString.length()) {
            image[offset] = (byte) headerString.charAt(offset++);
        }
        offset = 19;
        image[offset++] = 0x40;
        image[offset++] = 0x01;
        image[offset++] = 0;
        image[offset++] = 0;
        image[offset++] = 0x20;
        image[offset++] = 0x01;
        image[offset++] = 0;
        offset = 32;
        String name = "EasyFlash";
        int i = 0;
        while (i < name.length()) {
            image[offset++] = (byte) name.charAt(i++);
        }
    }

    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(int AB) {
            // Address bit 1 picks the register, so offsets 0 and 1 read register 0 and offsets 2
            // and 3 read register 2.
            return (AB & 2) == 2 ? easyflash_register_02 : easyflash_register_00;
        }

        @Override
        public void setByte(int AB, int DATA) {
            if ((AB & 2) == 0) {
                easyflash_register_00 = DATA & EASYFLASH_BANK_MASK;
                switchBank(easyflash_register_00);
            } else {
                // Keeps bits 0-2 and 7. For example, 0x05 gives index 5, table entry 3, and
                // bankingMode 3 ^ 1 = 2.
                easyflash_register_02 = DATA & 0x87;
                int mem_mode = easyflash_memconfig[(easyflash_jumper << 3) | (easyflash_register_02 & 0x07)];
                bankingMode = mem_mode & 3;
                bankingMode ^= 1;
                // Runs after bankingMode is assigned, so initialise sees the new mode.
                initialise();
            }
        }

        @Override
        public int peek(int AB) {
            return getByte(AB);
        }
    };

    /**
     * The 256 RAM bytes of the DFxx page; only the low address byte selects the cell.
     */
    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(int AB) {
            return ram[AB & 0xff];
        }

        @Override
        public void setByte(int AB, int DATA) {
            ram[AB & 0xff] = DATA;
        }

        @Override
        public int peek(int AB) {
            return ram[AB & 0xff];
        }
    };

    @Override
    public void connect() {
        memory.dexxIO = io1;
        memory.dfxxIO = io2;
        // createCartridge calls connect for type 32, so with the boot switch set, loading an image
        // through that path also calls config.reset(true).
        if (bootSwitchSet) {
            memory.cartridgePort.config.reset(true);
        }
    }

    @Override
    protected void ROMWrite() {
        // Addresses below 0xA000 go to the ROML chip; all others go to the ROMH chip.
        if (memory.AB < 0xA000) {
            romlFlash.execute(memory.AB, memory.DATA);
        } else {
            romhFlash.execute(memory.AB, memory.DATA);
        }
    }

    @Override
    protected int readROML() {
        return romlFlash.read(memory.AB);
    }

    @Override
    protected int readROMH() {
        return romhFlash.read(memory.AB);
    }

    @Override
    protected int peekROML() {
        return romlFlash.read(memory.peekAddress);
    }

    @Override
    protected int peekROMH() {
        return romhFlash.read(memory.peekAddress);
    }

    @Override
    public void reset() {
        super.reset();
        // Runs after super.reset, so RAM reads 0xFF after every reset and after every populate.
        Arrays.fill(ram, (0xFF));
    }

    @Override
    public void switchBank(int b) {
        // Masks with 0x3F, as register 0 does, and takes the same bank number from both chips.
        currentBank = b & 0x3f;
        roml = romlFlash.getCartridgeBank(currentBank);
        romh = romhFlash.getCartridgeBank(currentBank);
    }

    @Override
    public int defaultType() {
        return bootSwitchSet ? 2 : 3;
    }

    @Override
    public void command(int command) {
        if (command == 2) {
            bootSwitchSet = false;
        } else if (command == 3) {
            bootSwitchSet = true;
        }
    }

}
