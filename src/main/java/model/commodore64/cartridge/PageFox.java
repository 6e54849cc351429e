/*
 * Emulates a cartridge with ROM plus 32K of RAM in two 16K banks, controlled by writes to $DE80
 * and above. Bits 3-2 of the value select the chip and bit 1 selects the bank. When chip 0b10 is
 * selected, the ROML and ROMH reads and the ROM-space writes use the RAM instead of ROM. Bit 4
 * turns the banking mode on or off.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class PageFox extends SwitchableCartridge {

    /**
     * Two 16K RAM banks; bankselect picks the half via bankselect << 14.
     */
    private final int[] ram = new int[0x8000];

    private int chipselect = 0;
    private int bankselect = 0;

    public PageFox(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        memory.dexxIO = io;
        memory.dfxxIO = memory.floating;
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        // After reset, ROM chip 0 bank 0 is selected, so RAM is neither read nor written until
        // chip 0b10 is chosen.
        bankselect = 0;
        chipselect = 0;
    }

    @Override
    public void ROMWrite() {
        // The address is reduced to 14 bits and offset by the bank. For example, $A123 in bank 1
        // gives 0x2123 + 0x4000 = 0x6123.
        if (chipselect == 0b10) ram[(memory.AB & 0x3fff) + (bankselect << 14)] = memory.DATA;
    }

    @Override
    public int readROML() {
        switch (chipselect) {
            case 0b00:
            case 0b01:
            case 0b11:
                // ROM chips use the 8K ROML window of the bank chosen by switchBank.
                return roml[memory.AB & 0x1fff];
            case 0b10:
                return ram[(memory.AB & 0x3fff) + (bankselect << 14)];
            default:
                return memory.DATA;
        }
    }

    @Override
    public int readROMH() {
        switch (chipselect) {
            case 0b00:
            case 0b01:
            case 0b11:
                return romh[memory.AB & 0x1fff];
            case 0b10:
                return ram[(memory.AB & 0x3fff) + (bankselect << 14)];
            default:
                return memory.DATA;
        }
    }

    @Override
    protected int peekROML() {
        switch (chipselect) {
            case 0b00:
            case 0b01:
            case 0b11:
                // The peek variants use memory.peekAddress instead of the live bus address, so
                // inspection does not depend on the current CPU cycle.
                return roml[memory.peekAddress & 0x1fff];
            case 0b10:
                return ram[(memory.peekAddress & 0x3fff) + (bankselect << 14)];
            default:
                return memory.DATA;
        }
    }

    @Override
    protected int peekROMH() {
        switch (chipselect) {
            case 0b00:
            case 0b01:
            case 0b11:
                return romh[memory.peekAddress & 0x1fff];
            case 0b10:
                return ram[(memory.peekAddress & 0x3fff) + (bankselect << 14)];
            default:
                return memory.DATA;
        }
    }

    @Override
    int defaultType() {
        return 0x00;
    }

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            // Writes below $DE80 are ignored.
            if (AB < 0xde80) return;
            bankselect = (DATA >> 1) & 1;
            chipselect = (DATA >> 2) & 3;
            // The ROM bank combines chip and bank bits and is masked to 0-3. For example, DATA
            // 0x0E gives chipselect 3 and bankselect 1, so bank (6 | 1) & 3 = 3.
            switchBank(((chipselect << 1) | bankselect) & 3);
            // Bit 4 clear gives banking mode 0 and bit 4 set gives mode 3, with no other values.
            switchBankingMode((DATA & 0x10) == 0 ? 0 : 3);
        }

        @Override
        public int peek(int AB) {
            return memory.DATA;
        }
    };
}
