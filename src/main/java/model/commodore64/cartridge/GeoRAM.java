/*
 * Emulates a 256K paged RAM expansion. The selected 256-byte page appears at $DExx, and writes to
 * $DFxx choose the block and the page inside it.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class GeoRAM extends C64Cartridge {

    /**
     * 16 blocks of 64 pages of 256 bytes each.
     */
    private final int[][][] ram = new int[16][64][256];

    private int dffe, dfff;
    /**
     * Caches the selected page row so $DExx accesses need a single index.
     */
    private int[] currentBank;

    GeoRAM(C64Core memory) {
        super(memory);
        currentBank = ram[dffe = dfff = 0][0];
    }

    @Override
    public void connect() {
        memory.dexxIO = io1;
        memory.dfxxIO = io2;
    }

    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(int AB) {
            return currentBank[AB & 0xff];
        }

        @Override
        public void setByte(int AB, int DATA) {
            currentBank[AB & 0xff] = DATA;
        }

        @Override
        public int peek(int AB) {
            return getByte(AB);
        }
    };

    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(int AB) {
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            // Even addresses select the page (0-63) within the current block; odd addresses select
            // the block (0-15). For example, writing 0x13 to $DFFF selects block 3.
            if ((AB & 1) == 0) {
                currentBank = ram[dfff][dffe = DATA & 0x3f];
            } else {
                currentBank = ram[dfff = DATA & 0x0f][dffe];
            }
        }

        @Override
        public int peek(int AB) {
            // Reads of $DFxx return the floating bus because the page registers are write-only.
            return memory.DATA;
        }
    };
}
