/*
 * Tests cartridge bank switching by driving the PLA's bus latches directly, without clocking the
 * CPU. insert builds a CRT image with one identifying byte per chip, creates the cartridge on the
 * port and resets the one in slot 1. read and write set AB (and DATA for a write), then call
 * getDATA or setDATA as one bus cycle. Where the cartridge should be out of the map, the expected
 * value comes from the BASIC ROM (rom_2) or from RAM. The rig is hard-reset when each test
 * instance is built and closed after each test, which restores the shared settings.
 */
package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import model.commodore64.C64PLA;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * One case per way of switching banks, on the bus of a C64 (the CPU is not clocked): each bank's
 * chips are filled with a byte that names them ($B0 + bank for ROML, $C0 + bank for ROMH).
 */
class BankSwitchingTest {

    final C64Rig c64 = new C64Rig();
    final C64PLA pla = c64.pla;

    {
        c64.hardReset();  // RAM and the processor port as at power-on
    }

    @AfterEach
    void unplug() {
        c64.close();
    }

    /**
     * A romhAddress of 0 gives ROML chips only. Otherwise each bank also gets a ROMH chip at that
     * address, so bank b reads $B0+b at ROML and $C0+b at ROMH. The reset right after creation
     * puts the cartridge's registers in their reset state before the test writes any.
     */
    void insert(int type, int exrom, int game, int banks, int romhAddress) throws Exception {
        C64Rig.Crt crt = new C64Rig.Crt(type, exrom, game, "X");
        for (int b = 0; b < banks; b++) {
            crt.chip(b, 0x8000, CartridgeImageTest.fill(0x2000, 0xb0 + b));
            if (romhAddress != 0) crt.chip(b, romhAddress, CartridgeImageTest.fill(0x2000, 0xc0 + b));
        }
        pla.cartridgePort.createCartridge(CartridgeImageTest.image(crt.bytes()));
        pla.cartridgePort.c64Cartridge[1].reset();
    }

    /**
     * Some cartridges switch banks on a read, so a call to this helper can change the map as well
     * as return a byte.
     */
    int read(int address) {
        pla.AB = address;
        return pla.getDATA();
    }

    /**
     * setDATA carries out the write through the current memory map, which is also how cartridge
     * registers in the I/O area see it.
     */
    void write(int address, int data) {
        pla.AB = address;
        pla.DATA = data;
        pla.setDATA();
    }

    @Test
    void oceanAndMagicDeskWriteTheBankToDE00() throws Exception {
        insert(5, 0, 0, 4, 0);
        // Selecting bank 2 brings in its ROML chip, which holds $B2.
        write(0xde00, 2);
        assertEquals(0xb2, read(0x8000));
        // Inserting again replaces the first cartridge with an image whose EXROM is 0 and GAME is
        // 1. Its bank is still chosen through $DE00.
        insert(19, 0, 1, 4, 0);
        write(0xde00, 3);
        assertEquals(0xb3, read(0x9fff));
        assertEquals(pla.rom_2[0xa000], read(0xa000));  // 8K: BASIC stays at $A000
        write(0xde00, 0x80);  // bit 7 switches the cartridge off
        // RAM gets a known value first, so the assertion passes only if the read falls through to
        // RAM rather than hitting ROML's $B3.
        pla.ram[0x8000] = 0;
        assertEquals(pla.getRAM(0x8000), read(0x8000));
    }

    @Test
    void zaxxonSwitchesROMHOnAReadOfROML() throws Exception {
        C64Rig.Crt crt = new C64Rig.Crt(18, 0, 0, "X")
                .chip(0, 0x8000, CartridgeImageTest.fill(0x1000, 0xb0))
                .chip(0, 0xa000, CartridgeImageTest.fill(0x2000, 0xc0))
                .chip(1, 0xa000, CartridgeImageTest.fill(0x2000, 0xc1));
        pla.cartridgePort.createCartridge(CartridgeImageTest.image(crt.bytes()));
        pla.cartridgePort.c64Cartridge[1].reset();
        assertEquals(0xb0, read(0x9000));  // the 4K ROM, mirrored
        // Before any ROML access, ROMH shows bank 1 ($C1).
        assertEquals(0xc1, read(0xa000));
        pla.peekAddress = 0x8000;
        pla.peek();  // the monitor switches nothing
        assertEquals(0xc1, read(0xa000));
        // A real bus read in ROML, unlike the monitor peek above, switches ROMH to bank 0.
        read(0x8000);
        assertEquals(0xc0, read(0xa000));
    }

    @Test
    void simonsBasicReadSelects8KAndWriteSelects16K() throws Exception {
        insert(4, 0, 1, 1, 0xa000);
        // A write to $DE00 maps both halves, so $A000 shows the ROMH byte $C0. A read of $DE00
        // then leaves only ROML, and BASIC returns at $A000.
        write(0xde00, 0);
        assertEquals(0xc0, read(0xa000));
        read(0xde00);
        assertEquals(pla.rom_2[0xa000], read(0xa000));
        assertEquals(0xb0, read(0x8000));
    }

    @Test
    void superGamesSwitchesAt_DF00AndLocks() throws Exception {
        insert(8, 0, 0, 4, 0xa000);
        write(0xdf00, 2);
        assertEquals(0xc2, read(0xa000));
        write(0xdf00, 0x0c | 1);  // off, and locked
        assertEquals(pla.rom_2[0xa000], read(0xa000));
        // While locked, this write is ignored and BASIC stays at $A000.
        write(0xdf00, 3);
        assertEquals(pla.rom_2[0xa000], read(0xa000));
        // After the reset the same write takes effect and selects bank 3.
        pla.cartridgePort.c64Cartridge[1].reset();  // a reset unlocks
        write(0xdf00, 3);
        assertEquals(0xc3, read(0xa000));
    }

    @Test
    void easyFlashTakesBankAndModeFromItsRegisters() throws Exception {
        insert(32, 1, 0, 3, 0xa000);
        // The bank stays in $DE00 while the $DE02 writes below only change which halves are
        // mapped.
        write(0xde00, 2);
        write(0xde02, 7);  // 16K
        assertEquals(0xb2, read(0x8000));
        assertEquals(0xc2, read(0xa000));
        write(0xde02, 6);  // 8K
        assertEquals(pla.rom_2[0xa000], read(0xa000));
        write(0xde02, 4);  // off
        pla.ram[0x8000] = 0;
        assertEquals(pla.getRAM(0x8000), read(0x8000));
    }

    @Test
    void gmod2TakesTheBankFromDE00AndTheFlash() throws Exception {
        insert(60, 0, 1, 3, 0);
        pla.cartridgePort.c64Cartridge[1].connect();
        write(0x8555, 0xaa);  // ROML is the flash from the reset on
        write(0x82aa, 0x55);
        write(0x8555, 0xa0);
        // After the unlock sequence at $8555 and $82AA, the byte $00 is programmed into flash at
        // $8010 and reads back.
        write(0x8010, 0x00);
        assertEquals(0x00, read(0x8010));
        // $DE00 then selects bank 2 for ROML, which replaces the flash contents seen at $8000 with
        // bank 2's $B2.
        write(0xde00, 2);
        assertEquals(0xb2, read(0x8000));
    }

    @Test
    void finalCartridgeIIIControlRegisterSelectsBankAndModeUntilLocked() throws Exception {
        insert(3, 0, 0, 4, 0xa000);
        pla.cartridgePort.c64Cartridge[1].connect();
        write(0xdfff, 0x02);  // bank 2, 16K
        assertEquals(0xc2, read(0xa000));
        write(0xdfff, 0x80 | 0x20 | 0x01);  // bank 1, 8K, then locked
        assertEquals(0xb1, read(0x8000));
        assertEquals(pla.rom_2[0xa000], read(0xa000));
        // With the lock bit set by the previous write, this write leaves bank 1 in 8K mode.
        write(0xdfff, 0x03);
        assertEquals(0xb1, read(0x8000));
    }

    @Test
    void ioWritesInTheROMHIOKernalMapMissTheRamBelow() throws Exception {
        insert(0, 0, 0, 1, 0xa000);  // 16K
        pla.currentC64Bank = pla.c64Banks[6];  // port 6: ROMH, I/O, KERNAL
        int ram = pla.getRAM(0xd020);
        // The inverted byte would show any write that reached RAM. The assertion checks that the
        // RAM under the I/O area keeps its old value.
        write(0xd020, ram ^ 0xff);
        assertEquals(ram, pla.getRAM(0xd020));
    }

    @Test
    void retroReplayTakesBankBit2FromDE00Bit7() throws Exception {
        insert(36, 0, 1, 8, 0);
        // $88 sets bit 7, read as bank bit 2 (4), and bit 3, bank bit 0 (1), so bank 5 is selected
        // and ROML reads $B5.
        write(0xde00, 0x80 | 0x08);  // bank 5, 8K
        assertEquals(0xb5, read(0x8000));
    }

    @Test
    void reuOf128Or256KFetchesFromBankZeroAndItsLast64K() throws Exception {
        c64.run(400000);  // the KERNAL at rest, leaving $C000 alone
        for (int size : new int[] {0x20000, 0x40000}) {
            byte[] reu = new byte[size];
            // $41 goes at REU address 0 and $42 at the start of the last 64K, size - $10000.
            reu[0] = 0x41;
            reu[size - 0x10000] = 0x42;
            pla.cartridgePort.insertREU(reu);
            pla.cartridgePort.getCartridge(5).reset();  // registers as after a reset
            for (int i = 0; i < 2; i++) {
                // On the second pass $DF06 selects the last 64K bank: 128K gives $20000 / $10000 -
                // 1 = 1, and 256K gives 3.
                if (i == 1) write(0xdf06, size / 0x10000 - 1);  // none before the first fetch
                // Register and value pairs: REU address 0, C64 address $C000 plus the pass number,
                // length 1, and command $91 last to start the fetch.
                int[] regs = {0xdf04, 0, 0xdf05, 0, 0xdf02, i, 0xdf03, 0xc0, 0xdf07, 1, 0xdf08, 0, 0xdf01, 0x91};
                for (int r = 0; r < regs.length; r += 2) write(regs[r], regs[r + 1]);
                // 100 cycles give the single-byte transfer time to finish before the next pass
                // programs the registers again.
                c64.run(100);
            }
            // For both sizes, $C000 got bank 0's byte and $C001 got the byte from the last 64K.
            assertEquals(0x41, pla.getRAM(0xc000));
            assertEquals(0x42, pla.getRAM(0xc001));
        }
    }

    @Test
    void expertSwitchSelectsPrgOffAndOn() throws Exception {
        c64.config.cartridgeManager.updateCRT(6);  // Expert enabled in the settings
        // Clicking the settings button and applying the pending action switches the mode as the
        // game loop would.
        c64.config.cartridgeManager.getBankOwnerCartridgeActionButton("expertprg").doClick();
        c64.config.applyAction(pla);
        write(0x8000, 0x12);  // PRG: its RAM at $8000 takes a program
        assertEquals(0x12, read(0x8000));
        assertEquals(pla.rom_2[0xe000], read(0xe000));
        pla.ram[0x8000] = 0;
        c64.config.cartridgeManager.getBankOwnerCartridgeActionButton("expertoff").doClick();
        c64.config.applyAction(pla);
        assertEquals(pla.getRAM(0x8000), read(0x8000));  // OFF: invisible
        c64.config.cartridgeManager.getBankOwnerCartridgeActionButton("experton").doClick();
        c64.config.applyAction(pla);
        assertEquals(pla.getRAM(0x8000), read(0x8000));  // ON: invisible until its NMI
    }
}
