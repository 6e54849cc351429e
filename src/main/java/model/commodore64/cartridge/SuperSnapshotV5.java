/*
 * Emulates a freezer cartridge with four 8K RAM banks that pair with its ROM banks. Any write to
 * the $DExx page sets the banking mode, RAM and bank in one step. switchBank then maps either the
 * selected RAM bank or low ROM into roml. A freeze reinstalls the page and writes 0, which turns
 * RAM on at bank 0.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

import model.commodore64.C64Core;

import pcb.IOBank;

public class SuperSnapshotV5 extends FreezeCartridge {
    private boolean RAMenabled;
    private final int[][] ram = new int[4][8*1024];
    private int[] loRom;


    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            return loRom[AB & 0x1FFF];
        }

        @Override
        public void setByte(int AB, int DATA) {
            switchBankingMode((DATA & 3) ^ 2);
            RAMenabled = (bankingMode & 2) == 2;
            // Bank bit 0 comes from DATA bit 2 and bank bit 1 from DATA bit 4; bit 5 is cut off by
            // the & 3. For example, 0x14 gives (4|8)>>2 = 3.
            switchBank((((DATA & 4) | ((DATA & 0x30) >> 1)) >> 2) & 3);
            if ((DATA & 8) == 8) memory.dexxIO = memory.floating;
        }

        @Override
        public int peek(int address) {
            // Returns the value currently on the data bus rather than ROM contents.
            return memory.DATA;
        }
    };

    public SuperSnapshotV5(C64Core memory, CartridgeImage image) {
        super(memory,image);
    }

    @Override
    void switchBank(int bank) {
        this.currentBank = bank;
        loRom = image.getCartridgeBank(bank,false);
        romh = image.getCartridgeBank(bank,true);
        roml = RAMenabled ? ram[bank & 3] : loRom;
    }

    @Override protected void initFreeze() {
        memory.cartridgePort.cartridgeSetIRQ(false);
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    @Override protected void execFreeze() {
        memory.cartridgePort.resetCartridgeInterrupts();
        memory.dexxIO = io;
        io.setByte(0,0);
    }

    @Override
    public void connect() {
        reset();
    }

    @Override
    public void reset() {
        // RAMenabled is cleared before the inherited reset, so any bank switch that reset performs
        // maps ROM, not RAM, into roml.
        RAMenabled = false;
        super.reset();
        memory.dexxIO = io;

        for (int[] ar : ram) Arrays.fill(ar, 0);
        memory.cartridgePort.resetCartridgeInterrupts();
    }

    @Override int defaultType() { return 0; }

    /**
     * While RAMenabled is set, roml is the current bank's RAM, so writes to $8000-$9FFF land in
     * that bank. With RAM off, and above $9FFF, writes are dropped.
     */
    @Override protected void ROMWrite() {
        if (RAMenabled && (memory.AB & 0xE000) == 0x8000) roml[memory.AB & 0x1FFF] = memory.DATA;
    }
}
