/*
 * Clocks a C128 board cycle by cycle inside the test and checks the boot, READY in screen RAM at
 * $0400 and in VDC RAM, MMU banking, VDC register access and a function ROM picked in the
 * settings. Each test calls boot() first and then run() for a fixed cycle count; load() assembles
 * a program with Acme into RAM, and sys() types SYS to start it. Results are read back from RAM
 * and VDC RAM once the program has returned.
 */
package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Acme;

import input.CBMKeyboard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import model.commodore128.config.FunctionROMHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rom.ROMHandler;

import ui.Components;
import ui.FileSelector;

/**
 * A C128 board on its stand-in ROMs, clocked by the test: the Z80 starts, hands over to the
 * 8502, which boots to READY on the VIC-II and the VDC; MMU banking, the VDC through $D600/$D601,
 * and a function ROM chosen in the settings.
 */
class C128BootTest {
    private final C128PLA pla = new C128PLA("c128");

    /**
     * The VIC-II gets the "primary" VDU and the game loop is set up before the hard reset, which
     * comes last; no cycle runs until run() is called.
     */
    private void boot() {
        pla.vicii.connectVDU(Components.getVDU("primary"));
        pla.updateGameLoop();
        pla.hardReset();
    }

    /**
     * Each step calls clockCycle() and then bumps tick itself, so machine time here is counted
     * only by this loop.
     */
    private void run(int cycles) {
        for (int i = 0; i < cycles; i++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
        }
    }

    /** Types SYS n at READY and lets it run. */
    private void sys(int address) {
        // The address goes in as decimal, e.g. sys(0x0C00) types "SYS3072" and RETURN; 400,000
        // cycles leave room for the program to finish and BASIC to print READY again.
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("SYS" + address + "\r"), true);
        run(400_000);
    }

    private void load(Path dir, String source) throws Exception {
        byte[] code = Files.readAllBytes(Acme.assemble(dir.resolve("t.bin"), source));
        // The load address is the four hex digits after the first '$' in the source, so the origin
        // line must come before any other '$': "*= $0C00" gives 0x0C00.
        int start = Integer.parseInt(source.substring(source.indexOf('$') + 1, source.indexOf('$') + 5), 16);
        // & 0xFF turns Java's signed byte into 0..255, so an opcode such as $A9 is stored as 169,
        // not -87.
        for (int i = 0; i < code.length; i++)
            pla.updateRAM(start + i, code[i] & 0xFF);
    }

    private boolean readyOn40Columns() {
        // READY. as screen codes: R=18, E=5, A=1, D=4, Y=25, .=46.
        final int[] ready = {18, 5, 1, 4, 25, 46};
        // Only the first six cells of each row are checked, so READY. must start a row; row n
        // begins at $0400 + 40n, e.g. row 3 at $0478.
        for (int line = 0; line < 25; line++) {
            boolean found = true;
            for (int i = 0; i < ready.length; i++)
                found &= pla.getRAM(0x400 + line * 40 + i) == ready[i];
            if (found) return true;
        }
        return false;
    }

    @Test
    void theZ80HandsOverToThe8502WhichBootsToReadyOnBothScreens() {
        boot();
        assertSame(pla.z80, pla.cpu, "the MMU starts the Z80");
        run(200);
        assertSame(pla.mos6510, pla.cpu, "the Z80's OUT to $D505 hands over to the 8502");
        run(2_000_000);
        assertTrue(readyOn40Columns(), "READY. on the 40-column screen");
        // The VDC shows the same lines, 80 to a row, in its own character set at $2000; also once
        // the screen has scrolled (VDC block copy and fill): 7 x 3 lines more than fit.
        sameOnBothScreens();
        // Seven short lines, each ending in RETURN, push the output past the bottom row so the
        // screen scrolls.
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("X0\rX1\rX2\rX3\rX4\rX5\rX6\r"), true);
        run(800_000);
        // $0400 + 23 x 40 = $0798; 18 there is the R of READY.
        assertEquals(18, pla.getRAM(0x400 + 23 * 40), "the last READY. on line 23: the screen has scrolled");
        sameOnBothScreens();
        assertEquals(ROMHandler.getSystemROM("c128", "hirom")[0x1000 + 8 + 1], pla.vdc.peekRAM(0x2000 + 16 + 1),
                "character 1 copied from the character ROM");
        // $2000 + 16 + 8 = $2018 is the first of the eight padding scan lines of character 1.
        assertEquals(0, pla.vdc.peekRAM(0x2000 + 16 * 1 + 8), "eight blank scan lines after each character");
    }

    /**
     * Compares each of the 40 cells of all 25 rows with the VDC byte at line x 80 + column, e.g.
     * row 2 column 5 is $0455 in RAM and $00A5 in VDC RAM; bit 7, reverse video in screen codes,
     * is masked off on both sides.
     */
    private void sameOnBothScreens() {
        for (int line = 0; line < 25; line++) {
            for (int i = 0; i < 40; i++)
                assertEquals(pla.getRAM(0x400 + line * 40 + i) & 0x7F, pla.vdc.peekRAM(line * 80 + i) & 0x7F,
                        "VDC line " + line + " column " + i);
            assertEquals(0x20, pla.vdc.peekRAM(line * 80 + 79), "the rest of the 80-column row is blank");
        }
    }

    @Test
    void theMmuSwitchesRamBanksAndRoms(@TempDir Path dir) throws Exception {
        boot();
        run(2_000_000);
        // Runs in the common bottom 4K, so it stays visible in both RAM banks.
        load(dir, """
                *= $0C00
                        sei
                        lda #$05        ; common RAM at the bottom, 4K
                        sta $D506
                        lda #$3F        ; bank 0, RAM everywhere
                        sta $FF00
                        lda #$11
                        sta $4000
                        lda #$7F        ; bank 1, RAM everywhere
                        sta $FF00
                        lda #$22
                        sta $4000
                        lda $0C00       ; common RAM: the program itself
                        sta $0B03
                        lda #$3F
                        sta $FF00
                        lda $4000
                        sta $0B00
                        lda #$7F
                        sta $FF00
                        lda $4000
                        sta $0B01
                        lda #$00        ; system ROMs and I/O
                        sta $FF00
                        lda $4000
                        sta $0B02
                        lda #$00
                        sta $D506
                        cli
                        rts
                """);
        // The program writes $11 and $22 to $4000 in banks 0 and 1, then reads $4000 back in each
        // bank and in configuration 0, and $0C00 while in bank 1, into $0B00-$0B03.
        sys(0x0C00);
        assertEquals(0x11, pla.getRAM(0x0B00), "bank 0 keeps its own byte");
        assertEquals(0x22, pla.getRAM(0x0B01), "bank 1 is other RAM");
        assertEquals(ROMHandler.getSystemROM("c128", "lowrom")[0], pla.getRAM(0x0B02), "configuration 0 shows the BASIC ROM at $4000");
        // $78 is the SEI opcode, the program's first byte at $0C00, read while bank 1 is selected;
        // $D506 = $05 keeps the bottom 4K common.
        assertEquals(0x78, pla.getRAM(0x0B03), "the common RAM is seen from bank 1");
        // The monitor's view: setBank and peekAddress pick bank and address, and md(1) returns one
        // byte from there, the $22 stored in bank 1.
        pla.setBank("ram1");
        pla.peekAddress = 0x4000;
        assertEquals(0x22, pla.md(1)[0], "the monitor's ram1 bank");
        assertTrue(readyOn40Columns());
    }

    @Test
    void theVdcRegistersBlockFillAndCopyAnswerThroughD600(@TempDir Path dir) throws Exception {
        boot();
        run(2_000_000);
        load(dir, """
                *= $0C00
                        ldx #12         ; a register written reads back
                        lda #$12
                        jsr wr
                        jsr rd
                        sta $0B00
                        ldx #12
                        lda #$00
                        jsr wr
                        ldx #18         ; update address $1000
                        lda #$10
                        jsr wr
                        ldx #19
                        lda #$00
                        jsr wr
                        ldx #24         ; fill
                        lda #$20
                        jsr wr
                        ldx #31         ; one byte by R31 ...
                        lda #$A5
                        jsr wr
                        ldx #30         ; ... and nine more by the word count
                        lda #9
                        jsr wr
                        ldx #18         ; the update address moved past them
                        jsr rd
                        sta $0B01
                        ldx #19
                        jsr rd
                        sta $0B02
                        ldx #19         ; read back through R31
                        lda #$09
                        jsr wr
                        ldx #31
                        jsr rd
                        sta $0B03
                        jsr rd
                        sta $0B04
                        ldx #24         ; copy the ten bytes to $1100
                        lda #$A0
                        jsr wr
                        ldx #32
                        lda #$10
                        jsr wr
                        ldx #33
                        lda #$00
                        jsr wr
                        ldx #18
                        lda #$11
                        jsr wr
                        ldx #19
                        lda #$00
                        jsr wr
                        ldx #30
                        lda #10
                        jsr wr
                        ldx #24
                        lda #$20
                        jsr wr
                        rts
                wr      stx $D600
                -       bit $D600
                        bpl -
                        sta $D601
                        rts
                rd      stx $D600
                -       bit $D600
                        bpl -
                        lda $D601
                        rts
                """);
        sys(0x0C00);
        assertEquals(0x12, pla.getRAM(0x0B00), "R12 reads back");
        assertEquals(0x10, pla.getRAM(0x0B01), "update address high");
        // One byte written by R31 plus a word count of 9 make ten, so the update address moves
        // from $1000 to $100A.
        assertEquals(0x0A, pla.getRAM(0x0B02), "update address low: ten bytes written");
        for (int a = 0x1000; a < 0x100A; a++)
            assertEquals(0xA5, pla.vdc.peekRAM(a), "filled byte " + Integer.toHexString(a));
        // Setting R19 to $09 points the update address at $1009; the first R31 read gives that
        // byte, and the second, from $100A, lands in $0B04.
        assertEquals(0xA5, pla.getRAM(0x0B03), "the last filled byte read through R31");
        assertEquals(0x00, pla.getRAM(0x0B04), "the byte after the fill is untouched");
        // The copy from $1000 (R32/R33) to $1100 (R18/R19) with word count 10 must leave
        // $1100-$1109 at $A5.
        for (int a = 0x1100; a < 0x110A; a++)
            assertEquals(0xA5, pla.vdc.peekRAM(a), "copied byte " + Integer.toHexString(a));
        assertEquals(0x00, pla.vdc.peekRAM(0x110A), "the copy stops after the word count");
    }

    @Test
    void aFunctionRomChosenInTheSettingsRunsAtBoot(@TempDir Path dir) throws Exception {
        // Header: cold start at $8000, ID at $8006, "CBM" at $8007; it leaves a mark in RAM.
        File rom = Acme.assemble(dir.resolve("function.bin"), """
                *= $8000
                        jmp cold
                        jmp cold
                        !byte 1
                        !text "CBM"
                cold    lda $8020
                        sta $0B10
                        rts
                *= $8020
                        !byte $5A
                """).toFile();
        FunctionROMHandler handler = new FunctionROMHandler("c128");
        try {
            // The internal slot is enabled and given the assembled file before boot(), so the
            // choice is in place at the hard reset.
            handler.internal.checkBox.setSelected(true);
            ((FileSelector) handler.internal.field).selectFile(rom);
            boot();
            run(2_000_000);
            assertEquals(0x5A, pla.getRAM(0x0B10), "the internal function ROM was called from $8000");
            assertTrue(readyOn40Columns(), "BASIC starts after it");
        } finally {
            // Switched off in finally, even when an assertion fails, so the choice does not stay
            // set for later tests.
            handler.internal.checkBox.setSelected(false);
        }
    }
}
