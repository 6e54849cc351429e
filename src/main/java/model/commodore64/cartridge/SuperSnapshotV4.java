/*
 * Emulates a freezer cartridge with 8K of RAM that can replace the low ROM window in roml. The
 * $DExx page reads and writes that RAM directly. The $DFxx page reads low ROM, or the RAM-config
 * value at offset 1, and takes control writes. Offset 0 sets the banking mode, RAM, an interrupt
 * reset, the bank and an I/O disable, while offset 1 steps RAM on or off. A freeze forces RAM on
 * at bank 0 and reinstalls both I/O pages.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64Core;

import pcb.IOBank;

public class SuperSnapshotV4 extends FreezeCartridge {
    private boolean RAMenabled;
    private final int[] ram = new int[8*1024];
    private int ramConfig;
    private int[] loRom;

    private final IOBank io1 = new IOBank() {

        @Override
        public int getByte(int AB) {
            // Addresses are masked to 8K, so $DE00-$DEFF lands at RAM offsets 0x1E00-0x1EFF.
            return ram[AB & 0x1FFF];
        }

        @Override
        public void setByte(int AB, int DATA) {
            ram[AB & 0x1FFF] = DATA;
        }

        @Override
        public int peek(int address) {
            return ram[address & 0x1FFF];
        }
    };

    private final IOBank io2 = new IOBank() {

        @Override
        public int getByte(int AB) {
            return (AB & 0xFF) == 1 ? ramConfig : loRom[AB & 0x1FFF];
        }

        @Override
        public void setByte(int AB, int DATA) {
            AB = AB & 0xFF;
            if (AB == 0) {
                // The mode is the low two bits with bit 1 flipped. For example, DATA 0 gives mode
                // 2 with RAM on, and DATA 3 gives mode 1 with RAM off.
                switchBankingMode((DATA & 3) ^ 2);
                RAMenabled = (bankingMode & 2) == 2;
                if ((DATA & 2) != 0) memory.cartridgePort.resetCartridgeInterrupts();
                // This runs after RAMenabled is updated, so switchBank maps RAM or ROM into roml
                // to match.
                switchBank((DATA & 4) >> 2);
                if ((DATA & 8) == 8) {
                    memory.dexxIO = memory.dfxxIO = memory.floating;
                }
            }
            else if (AB == 1) {
                // Only a value one below or one above the stored one (mod 256) counts. From 0,
                // writing 0xFF turns RAM on and stores 0xFF, then writing 0x00 turns it off; any
                // other value is ignored.
                if (DATA == ((ramConfig - 1) & 0xFF)) {
                    switchBankingMode(bankingMode | 2);
                    roml = ram;
                    RAMenabled = true;
                    ramConfig = DATA;
                }
                else
                if (DATA == ((ramConfig + 1) & 0xFF)) {
                    switchBankingMode(bankingMode & ~2);
                    roml = loRom;
                    RAMenabled = false;
                    ramConfig = DATA;
                }
            }
        }

        @Override
        public int peek(int address) { return getByte(address); }
    };

    public SuperSnapshotV4(C64Core memory, CartridgeImage image) {
        super(memory,image);
        // Missing high halves are filled from low ROM of later banks: bank 0's $A000 takes bank
        // 1's low half, and bank 1's $8000 and $A000 take the low halves of banks 2 and 3.
        if (!image.bankExists(0,true)) {
            image.getBank(0).setBank(0xa000,image.getBank(1).loRom,0);
        }
        if (!image.bankExists(1,true)) {
            image.getBank(1).setBank(0x8000,image.getBank(2).loRom,0);
            image.getBank(1).setBank(0xa000,image.getBank(3).loRom,0);
        }
    }

    @Override
    void switchBank(int bank) {
        this.currentBank = bank;
        loRom = image.getCartridgeBank(bank,false);
        romh = image.getCartridgeBank(bank,true);
        roml = RAMenabled ? ram : loRom;
    }

    @Override protected void initFreeze() {
        memory.cartridgePort.cartridgeSetIRQ(false);
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override protected void execFreeze() {
        // Writing 0 selects mode 2, RAM on and bank 0. Both pages are then reinstalled, because an
        // earlier write with bit 3 set may have left them floating.
        io2.setByte(0, 0);
        memory.dexxIO = io1;
        memory.dfxxIO = io2;
    }


    @Override
    public void connect() {
        reset();
    }

    @Override
    public void reset() {
        RAMenabled = false;
        switchBankingMode(defaultType());
        switchBank(1);
        memory.dexxIO = io1;
        memory.dfxxIO = io2;
        Arrays.fill(ram, 0);
        memory.cartridgePort.resetCartridgeInterrupts();
    }

    @Override int defaultType() { return 0; }

    /**
     * Writes reach RAM only while it is enabled, masked into its 8K; otherwise they are dropped.
     */
    @Override protected void ROMWrite() { if (RAMenabled) ram[memory.AB & 0x1FFF] = memory.DATA; }
}
