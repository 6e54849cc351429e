/*
 * Boots whole machines through C64Rig on cartridge code assembled with ACME. Each test builds a
 * CRT image or enables an expansion, hard-resets, and runs until the program writes its result to
 * $D7FF. run returns that byte, or -1 when no write came within the cycles. The result values are
 * chosen so they cannot be mistaken for a failure code.
 */
package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One run per cartridge job, through File > Cartridge (or the expansion settings), the hard reset
 * and the stand-in KERNAL: each program writes its result to $D7FF.
 */
class CartridgeMachineTest {

    @TempDir
    Path dir;

    /** A CBM80 header at $8000 followed by the code. */
    static String cbm80(String code) {
        // Both vectors point at start, followed by the five CBM80 signature bytes; the program
        // code follows start.
        return "* = $8000\n!word start, start\n!byte $c3, $c2, $cd, $38, $30\nstart\n" + code;
    }

    @Test
    void normal8KBootsShowsInTheInfoPanelAndOutlivesAnExpansionReset() throws Exception {
        try (C64Rig c64 = new C64Rig()) {
            // asm pads the code to $2000 with $FF, so the chip is a full 8K ROML.
            byte[] rom = C64Rig.asm(dir, 0x2000, cbm80("lda #42\nsta $d7ff\n- jmp -\n"));
            c64.loadCartridge(dir, new C64Rig.Crt(0, 0, 1, "EIGHTK").chip(0, 0x8000, rom).bytes());
            assertEquals(42, c64.run(100000));
            // An empty task run through invokeAndWait lets queued Swing updates reach the info
            // panel before its text is read.
            SwingUtilities.invokeAndWait(() -> { });
            JTextArea info = (JTextArea) c64.config.cartridgeManager.getCartInfo(1).getComponent(0);
            assertTrue(info.getText().contains("EIGHTK"), info.getText());
            // The PIA in the D7xx slot (the slot choice): its reset leaves the cartridge's map.
            c64.pla.cartridgePort.insert(8, 0);
            c64.pla.cartridgePort.c64Cartridge[0].connect();
            c64.pla.cartridgePort.owner[0] = 8;
            // A second hard reset with the PIA present must still boot the cartridge and return 42
            // again.
            c64.hardReset();
            assertEquals(42, c64.run(100000));
        }
    }

    @Test
    void normal16KMapsBothHalves() throws Exception {
        try (C64Rig c64 = new C64Rig()) {
            // The 16K chip covers $8000-$BFFF. The 16 at $A000 can only be read if the chip's
            // upper half is mapped there as ROMH.
            byte[] rom = C64Rig.asm(dir, 0x4000, cbm80("lda $a000\nsta $d7ff\n- jmp -\n* = $a000\n!byte 16\n"));
            c64.loadCartridge(dir, new C64Rig.Crt(0, 0, 0, "SIXTEENK").chip(0, 0x8000, rom).bytes());
            assertEquals(16, c64.run(100000));
        }
    }

    @Test
    void easyFlashBootsInUltimaxProgramsItsFlashAndKeepsDFxxRam() throws Exception {
        try (C64Rig c64 = new C64Rig()) {
            // ROMH of banks 0 and 1 hold the same code; bank 1's ROML is erased flash.
            byte[] romh = C64Rig.asm(dir, 0x2000, "* = $e000\nstart sei\nldx #$ff\ntxs\n"
                    + "lda #1\nsta $de00\n"
                    + "lda #$aa\nsta $8555\nlda #$55\nsta $82aa\nlda #$a0\nsta $8555\nlda #$5a\nsta $8010\n"
                    + "lda #$c3\nsta $df80\n"
                    + "lda $8010\ncmp #$5a\nbne fail\nlda $df80\ncmp #$c3\nbne fail\n"
                    + "lda #90\nsta $d7ff\n- jmp -\nfail lda #1\nsta $d7ff\n- jmp -\n"
                    + "* = $fffa\n!word start, start, start\n");
            c64.loadCartridge(dir, new C64Rig.Crt(32, 1, 0, "EASYFLASH")
                    .chip(0, 0xe000, romh).chip(1, 0xe000, romh).bytes());
            // The program switches to bank 1 through $DE00, programs $5A at $8010 through the
            // unlock sequence and stores $C3 at $DF80. It writes 90 only if both read back,
            // otherwise 1.
            assertEquals(90, c64.run(100000));
        }
    }

    @Test
    void finalCartridgeIIIFreezeButtonEntersTheFreezeCode() throws Exception {
        try (C64Rig c64 = new C64Rig()) {
            byte[] bank0 = C64Rig.asm(dir, 0x4000, cbm80("- jmp -\n"));
            // Bank 3's upper half is the ROMH seen at $E000 in Ultimax, with the NMI vector.
            byte[] freeze = C64Rig.asm(dir, 0x2000, "* = $e000\nstart lda #99\nsta $d7ff\n- jmp -\n"
                    + "* = $fffa\n!word start, start, start\n");
            // bank3 is one 16K chip, and the freeze code fills its upper 8K.
            byte[] bank3 = new byte[0x4000];
            System.arraycopy(freeze, 0, bank3, 0x2000, 0x2000);
            c64.loadCartridge(dir, new C64Rig.Crt(3, 0, 0, "FC3")
                    .chip(0, 0x8000, bank0).chip(3, 0x8000, bank3).bytes());
            // Without the freeze, bank 0's loop never writes $D7FF, so run gives -1.
            assertEquals(-1, c64.run(50000));
            // Clicking freeze and applying the pending action starts the freeze, and the NMI
            // vector in bank 3's ROMH leads to the code that writes 99.
            c64.config.cartridgeManager.getBankOwnerCartridgeActionButton("freeze").doClick();
            c64.config.applyAction(c64.pla);
            assertEquals(99, c64.run(100000));
        }
    }

    @Test
    void reuStashesAndFetchesByDma() throws Exception {
        try (C64Rig c64 = new C64Rig()) {
            c64.config.cartridgeManager.updateCRT(5);
            // The hard reset applies the expansion just enabled in the settings.
            c64.hardReset();
            // 256 bytes $C100 -> REU 0, then REU 0 -> $C200 (addresses count up from power-on).
            c64.startFromRam(dir, "ldx #0\n- txa\neor #$5a\nsta $c100,x\ninx\nbne -\n"
                    + "lda #0\nsta $df04\nsta $df05\nsta $df06\nsta $df07\nsta $df02\nlda #1\nsta $df08\n"
                    + "lda #$c1\nsta $df03\nlda #$90\nsta $df01\n"
                    + "lda #0\nsta $df04\nsta $df05\nsta $df07\nsta $df02\nlda #1\nsta $df08\n"
                    + "lda #$c2\nsta $df03\nlda #$91\nsta $df01\n"
                    + "ldx #0\n- lda $c100,x\ncmp $c200,x\nbne fail\ninx\nbne -\n"
                    + "lda $df00\nand #$40\nbeq fail\nlda #77\nsta $d7ff\n- jmp -\nfail stx $d7ff\n- jmp -\n");
            // The program stashes 256 bytes, fetches them back and compares them, then requires
            // bit 6 of $DF00 to be set before it writes 77. A mismatch writes its index in X
            // instead.
            assertEquals(77, c64.run(100000));
        }
    }

    @Test
    void geoRamPagesAreSelectedThroughDFFEAndDFFF() throws Exception {
        try (C64Rig c64 = new C64Rig()) {
            c64.config.cartridgeManager.updateCRT(3);
            c64.hardReset();
            // Page 5 gets $A5 and page 6 gets $5A through the same window at $DE10, with $DFFF set
            // to 2. Reading after selecting page 5 again must give $A5, so the two pages keep
            // separate contents.
            c64.startFromRam(dir, "lda #2\nsta $dfff\nlda #5\nsta $dffe\nlda #$a5\nsta $de10\n"
                    + "lda #6\nsta $dffe\nlda #$5a\nsta $de10\n"
                    + "lda #5\nsta $dffe\nlda $de10\nsta $d7ff\n- jmp -\n");
            assertEquals(0xa5, c64.run(100000));
        }
    }
}
