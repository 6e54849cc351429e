/*
 * Emulates a freezer cartridge whose ROM bank, banking mode and NMI line are driven by writes to
 * $DFFF. The last 512 bytes of the current ROML bank show through the $DExx and $DFxx I/O pages.
 * Writing a value with bit 7 set locks the control register until the next reset or freeze. A
 * freeze asserts banking mode 0b10 with bank 3 and unlocks the register again.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class FinalCartridgeIII extends FreezeCartridge {

    /**
     * Gates the $DFFF control register; cleared by bit 7 of a control write, set again by reset
     * and execFreeze.
     */
    private boolean enabled;

    public FinalCartridgeIII(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    protected void initFreeze() {
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override
    protected void execFreeze() {
        enabled = true;
        switchBankingMode(0b10);
        switchBank(3);
    }

    @Override
    int defaultType() {
        return 0x00;
    }

    @Override
    public void connect() {
        memory.dexxIO = io1;
        memory.dfxxIO = io2;
    }

    @Override
    public void reset() {
        enabled = true;
        super.reset();
    }

    /**
     * Reads map $DExx to ROML offset 0x1Exx, since $DE00 & 0x1fff = 0x1E00; writes are ignored.
     */
    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(int AB) {
            return roml[AB & 0x1fff];
        }

        @Override
        public void setByte(int AB, int DATA) {
        }

        @Override
        public int peek(int AB) {
            return getByte(AB);
        }
    };

    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(int AB) {
            // $DFxx maps to ROML offset 0x1Fxx, the last page of the bank.
            return roml[AB & 0x1fff];
        }

        @Override
        public void setByte(int AB, int DATA) {
            if (enabled && AB == 0xdfff) {
                // Example: DATA 0xD2 locks the register, asserts NMI (bit 6), selects bank 2 and,
                // with bit 5 clear and bit 4 set, banking mode 2.
                if ((DATA & 0x80) == 0x80) {
                    enabled = false; // reinitialised on reset or freeze
                }
                memory.cartridgePort.cartridgeSetNMI((DATA & 0x40) == 0x40);
                switchBank(DATA & 3);
                int newBankingMode = (DATA >> 5) & 1;
                if ((DATA & 0x10) == 0x10) {
                    newBankingMode |= 2;
                }
                // Re-initialises only on an actual mode change, so repeated writes of the same
                // mode leave the mapping alone.
                if (bankingMode != newBankingMode) {
                    bankingMode = newBankingMode;
                    initialise();
                }
            }
        }

        @Override
        public int peek(int AB) {
            return getByte(AB);
        }
    };
}
