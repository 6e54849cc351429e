/*
 * Emulates a cartridge backed by a 512K flash chip and a serial EEPROM, both controlled through
 * one $DExx register. Writes into ROM space go to the flash command logic, and the selected flash
 * bank backs both ROML and ROMH. The EEPROM is clocked from the SID clock and is bit-banged
 * through bits 4 to 6 of the register. When the EEPROM is selected, reads of $DExx return its
 * output in the top bit.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class GMOD2 extends SwitchableCartridge {

    private final Am29F040 am29F040;
    private final M93C86 m93C86;
    private int mode;

    public GMOD2(C64Core memory, CartridgeImage image) {
        super(memory, image);
        am29F040 = new Am29F040(0x8000, false, image);
        m93C86 = new M93C86(memory.sidController.sid.clock);
    }

    /**
     * Forwards each CPU write in cartridge ROM space to the flash chip as a command or program
     * cycle.
     */
    @Override
    protected void ROMWrite() {
        am29F040.execute(memory.AB, memory.DATA);
    }

    @Override
    public void connect() {
        memory.dexxIO = io;
        memory.dfxxIO = memory.floating;
    }

    @Override
    public void switchBank(int b) {
        currentBank = b;
        // ROML and ROMH share the same flash bank array.
        roml = romh = am29F040.getCartridgeBank(currentBank);
    }

    @Override
    public void reset() {
        m93C86.reset();
        super.reset();
    }

    @Override
    int defaultType() {
        return 0x01;
    }

    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            // The low seven bits come from the floating bus; m93C86 supplies the remaining bit
            // when selected.
            return m93C86.selected
                    ? (memory.DATA & 0x7f) | m93C86.readData()
                    : memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            // Bits 7-6 give a mode 0 to 3; the banking mode is changed only when the mode differs
            // from the previous write.
            int newMode = DATA >> 6;
            if (mode != newMode) {
                switch (newMode) {
                    case 0x00: case 0x02:
                        // Modes 0 and 2 switch to banking mode 0b01 only when coming from mode 1
                        // or 3.
                        if ((mode & 0b01) == 0b01)
                            switchBankingMode(0b01);
                        break;
                    case 0x03:
                        switchBankingMode(0b10);
                        break;
                    case 0x01:
                        switchBankingMode(0b11);
                        break;
                }
                mode = newMode;
            }
            m93C86.chipSelect((DATA & 0x40) == 0x40);
            // The data bit is latched before the clock bit so that a clock edge in the same write
            // samples the new data.
            if (m93C86.selected) {
                m93C86.data((DATA & 0x10) == 0x10);
                m93C86.clock((DATA & 0x20) == 0x20);
            }
            // Example: DATA 0x45 gives mode 1 (banking mode 0b11), selects the EEPROM with data
            // and clock low, and selects flash bank 5.
            switchBank(DATA & 0x3f);
        }

        @Override
        public int peek(int AB) {
            return m93C86.selected
                    ? (memory.DATA & 0x7f) | m93C86.peekData()
                    : memory.DATA;
        }
    };
}
