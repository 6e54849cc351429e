/*
 * Emulates a freezer cartridge whose banking mode is set by the mere access to $DExx, with 128
 * bytes of RAM at $DF00-$DF7F. The freeze triggers the CPU NMI and then forces banking mode 0b10.
 * Reads of $DF80-$DFFF report the current banking mode in the top bits.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class KCSPowerCartridge extends FreezeCartridge {

    private final int[] ram = new int[128];

    public KCSPowerCartridge(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    protected void initFreeze() {
        memory.mos6510.NMI.trigger();
    }

    @Override
    protected void execFreeze() {
        switchBankingMode(0b10);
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

    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(int AB) {
            // The read value comes from address bit 1 with bit 0 forced on: reading $DE00 gives
            // mode 1 and reading $DE02 gives mode 3.
            bankingMode = AB & 2;
            bankingMode |= 1;
            initialise();
            return roml[AB & 0x1fff];
        }

        @Override
        public void setByte(int AB, int DATA) {
            // Writes clear bit 0, so a write to $DE00 gives mode 0 and a write to $DE02 gives mode
            // 2.
            bankingMode = AB & 2;
            initialise();
        }

        @Override
        public int peek(int AB) {
            // Peek reads ROML without touching the banking mode, unlike getByte.
            return roml[AB & 0x1fff];
        }
    };

    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(int AB) {
            // The lower half of the page addresses the RAM; the upper half returns bankingMode
            // shifted left by 6, for example 0xC0 for mode 3.
            return (AB & 0xff) < 128
                    ? ram[AB & 0x7f]
                    : bankingMode << 6;
        }

        @Override
        public void setByte(int AB, int DATA) {
            if ((AB & 0xff) < 128)
                ram[AB & 0x7f] = DATA;
        }

        @Override
        public int peek(int AB) {
            return getByte(AB);
        }
    };
}
