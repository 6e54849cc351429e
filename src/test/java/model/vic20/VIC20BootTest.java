/*
 * Builds VIC 20 boards directly, as a VIC20PLA with a memory setting and PAL or NTSC, and clocks
 * them cycle by cycle. Results are judged by reading screen RAM and zero-page pointers through
 * getRAM, or chip registers through the bus latches. line matches text as screen codes on the
 * 22-column screen, and readyLine polls for READY. between runs. Typing goes through
 * keyPressed/keyReleased or autoPetscii, so the KERNAL's scan sees the keys. The tape tests press
 * the deck's menu items, and the last test starts the emulator in its own process and checks its
 * exit value and screenshot.
 */
package model.vic20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Acme;

import input.CBMKeyboard;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import model.commodore64.C64TapeTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The VIC 20 on its stand-in ROMs (stubs/rom/vic20*.a): boot to READY where the memory setting
 * puts the screen, typing through the VIA2 keyboard scan, the NTSC KERNAL patch, and a PRG run
 * from the command line with its $910F byte as the exit code.
 */
class VIC20BootTest {

    /**
     * The memory setting and video standard are set before updateGameLoop and the hard reset, so
     * the boot starts on the chosen map and clock.
     */
    private static VIC20PLA board(int memory, boolean pal) {
        final VIC20PLA pla = new VIC20PLA("vic20");
        pla.vic.connectVDU(ui.Components.getVDU("primary"));
        pla.setMemory(memory);
        pla.switchVideo(pal);
        pla.updateGameLoop();
        pla.hardReset();
        return pla;
    }

    /**
     * Each step clocks one cycle and then advances tick, the same loop C64Rig.run uses.
     */
    private static void run(VIC20PLA pla, int cycles) {
        for (int i = 0; i < cycles; i++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
        }
    }

    /** The screen line (0-22) at screen that starts with text, or -1. */
    private static int line(VIC20PLA pla, int screen, String text) {
        // Checks 23 rows of 22 cells. A character from @ to Z compares as its screen code ('R' is
        // 82 - 64 = 18), and any other character as its own code. The first matching row is
        // returned.
        for (int line = 0; line < 23; line++) {
            boolean match = true;
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                match &= pla.getRAM(screen + line * 22 + i) == (c >= '@' && c <= 'Z' ? c - '@' : c);
            }
            if (match)
                return line;
        }
        return -1;
    }

    /** The screen at screen as text lines, for failure messages. */
    private static String text(VIC20PLA pla, int screen) {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < 22 * 23; i++) {
            // Bit 7, the reverse bit, is masked off. Codes 1-26 print as letters, 32-63 as
            // themselves, and anything else as ~.
            final int c = pla.getRAM(screen + i) & 0x7F;
            s.append(c >= 1 && c <= 26 ? (char) ('@' + c) : c >= 32 && c < 64 ? (char) c : '~');
            if (i % 22 == 21)
                s.append('\n');
        }
        return s.toString();
    }

    private static int readyLine(VIC20PLA pla, int screen) {
        // Allows at most 40 × 50,000 = 2,000,000 cycles before giving up with -1.
        for (int wait = 0; wait < 40; wait++) {
            run(pla, 50_000);
            final int line = line(pla, screen, "READY.");
            if (line >= 0)
                return line;
        }
        return -1;
    }

    /**
     * Reading through the bus lets chip registers answer as well as RAM.
     */
    private static int register(VIC20PLA pla, int address) {
        pla.AB = address;
        return pla.getDATA();
    }

    @Test
    void bootsToReadyOnTheScreenTheMemoryExpansionDecides() {
        VIC20PLA pla = board(0, true);
        assertTrue(readyLine(pla, 0x1E00) > 0, "READY. on the screen at $1E00");
        assertTrue(line(pla, 0x1E00, "3581 BYTES FREE") > 0, "$1001-$1DFF for BASIC");
        // BASIC's start pointer in $2B/$2C must be $1001 on the unexpanded machine.
        assertEquals(0x1001, pla.getRAM(0x2B) | pla.getRAM(0x2C) << 8);
        // 8K at $2000: the screen moves down to $1000 (matrix bits in $9005 and $9002 bit 7) and
        // BASIC runs from $1201 to $4000.
        pla = board(2, true);
        assertTrue(readyLine(pla, 0x1000) > 0, "READY. on the screen at $1000");
        assertTrue(line(pla, 0x1000, "11773 BYTES FREE") > 0);
        assertEquals(0xC0, register(pla, 0x9005) & 0xF0);
        assertEquals(0, register(pla, 0x9002) & 0x80);
        assertEquals(0x1201, pla.getRAM(0x2B) | pla.getRAM(0x2C) << 8);
    }

    private static void poke(VIC20PLA pla, int address, int value) {
        pla.AB = address;
        pla.DATA = value;
        pla.setDATA();
    }

    /** RAM in block 5 alone (no 3K expansion) keeps what is written to it. */
    @Test
    void block5RamAloneKeepsWhatIsWritten() {
        final VIC20PLA pla = board(16, true);
        // Both the write and the read go through the bus, so the memory map decides whether RAM at
        // $A000 answers.
        poke(pla, 0xA000, 0x5A);
        assertEquals(0x5A, register(pla, 0xA000));
    }

    /** NTSC interlace switched off on line 262 of a 263-line frame: the frame still wraps. */
    @Test
    void interlaceOffOnTheLastLineStillWrapsTheFrame() {
        final VIC20PLA pla = board(0, false);
        pla.vic.requestMode(mos.videochip.vic.DecodeVIC.MODEL.NTSC);
        run(pla, 100_000); // past the KERNAL's VIC set-up
        final java.util.function.IntSupplier raster = () -> register(pla, 0x9004) << 1 | register(pla, 0x9003) >> 7;
        poke(pla, 0x9000, register(pla, 0x9000) | 0x80);
        for (int i = 0; i < 40_000 && raster.getAsInt() != 262; i++)
            run(pla, 1);
        run(pla, 45);
        poke(pla, 0x9000, register(pla, 0x9000) & 0x7F);
        // After 650 more cycles the raster must have wrapped to the top of the next frame, below
        // 20, rather than staying past 262.
        run(pla, 650);
        assertTrue(raster.getAsInt() < 20, "line " + raster.getAsInt());
    }

    /**
     * Press, run, release, run: the release comes only after the scan has seen the key held.
     */
    private static void key(VIC20PLA pla, int code) throws InterruptedException {
        final JPanel source = new JPanel();
        pla.keyboard.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED,
                KeyEvent.KEY_LOCATION_STANDARD));
        run(pla, 60_000); // three scans
        Thread.sleep(50); // held long enough for the release to count at once
        pla.keyboard.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED,
                KeyEvent.KEY_LOCATION_STANDARD));
        run(pla, 60_000);
    }

    @Test
    void keysTypedAreScannedThroughVia2AndReturnHandsTheLineToBasic() throws InterruptedException {
        final VIC20PLA pla = board(0, true);
        final int ready = readyLine(pla, 0x1E00);
        // S, Y, S, space, Q and RETURN type SYS Q, which BASIC rejects.
        for (int code : new int[]{KeyEvent.VK_S, KeyEvent.VK_Y, KeyEvent.VK_S, KeyEvent.VK_SPACE, KeyEvent.VK_Q,
                KeyEvent.VK_ENTER})
            key(pla, code);
        assertEquals(ready + 1, line(pla, 0x1E00, "SYS Q"), "typed under READY.");
        assertEquals(ready + 2, line(pla, 0x1E00, "?SYNTAX ERROR"), "SYS without a number");
    }

    @Test
    void ntscKernalIsThePalKernalWithThePatchApplied() {
        VIC20PLA pla = board(0, true);
        readyLine(pla, 0x1E00);
        assertEquals(12, register(pla, 0x9000), "PAL screen origin");
        // VIA2's timer 1 latch at $9126/$9127 holds the clock divided by 60: 1108405 / 60 = 18473
        // on PAL, and 1022727 / 60 = 17045 on NTSC below.
        assertEquals(1108405 / 60, register(pla, 0x9126) | register(pla, 0x9127) << 8, "60 Hz at the PAL clock");
        pla = board(0, false);
        assertTrue(readyLine(pla, 0x1E00) > 0);
        assertEquals(5, register(pla, 0x9000), "NTSC screen origin");
        assertEquals(25, register(pla, 0x9001));
        assertEquals(1022727 / 60, register(pla, 0x9126) | register(pla, 0x9127) << 8, "60 Hz at the NTSC clock");
    }

    @Test
    void tapeLoadFindsTheProgramThroughVia2Ca1AndRunsIt(@TempDir Path dir) throws Exception {
        final VIC20PLA pla = board(0, true);
        readyLine(pla, 0x1E00);
        // 10 SYS4109, then lda #$2A; sta $1D00; rts
        final byte[] program = {0x0B, 0x10, 0x0A, 0x00, (byte) 0x9E, 0x34, 0x31, 0x30, 0x39, 0x00, 0x00, 0x00,
                (byte) 0xA9, 0x2A, (byte) 0x8D, 0x00, 0x1D, 0x60};
        final Path tape = dir.resolve("p.tap");
        // tapOf builds a TAP image holding the program as PROG, loading at $1001.
        Files.write(tape, C64TapeTest.tapOf("PROG", 0x1001, program, true));
        pla.cbm1530.attach(tape.toString());
        // autoPetscii types LOAD"PROG" and RETURN, which prompts for PLAY.
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("LOAD\"PROG\"\r"), true);
        run(pla, 100_000);
        assertTrue(line(pla, 0x1E00, "PRESS PLAY ON TAPE") > 0);
        deck(pla, "Play");
        // $2D/$2E points past the loaded program. Its low byte reaches $13 once all 18 bytes are
        // in ($1001 + 18 = $1013), capped at 100 × 200,000 cycles.
        for (int i = 0; i < 100 && pla.getRAM(0x2D) != 0x13; i++)
            run(pla, 200_000);
        assertTrue(line(pla, 0x1E00, "FOUND PROG") > 0, "the header");
        assertEquals(0x1001 + program.length, pla.getRAM(0x2D) | pla.getRAM(0x2E) << 8, "end of program");
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("RUN\r"), true);
        run(pla, 100_000);
        assertEquals(0x2A, pla.getRAM(0x1D00), "the loaded program ran");
    }

    private static void deck(VIC20PLA pla, String button) {
        // Clicks the deck's menu item with exactly that label; if no item matches, nothing
        // happens.
        for (java.awt.Component c : pla.cbm1530.menu().getMenuComponents())
            if (c instanceof JMenuItem && button.equals(((JMenuItem) c).getText()))
                ((JMenuItem) c).doClick();
    }

    @Test
    void tapeSaveWritesThroughVia2Pb3WhatLoadsBack() {
        final VIC20PLA pla = board(0, true);
        readyLine(pla, 0x1E00);
        final int[] program = {0x0B, 0x10, 0x0A, 0x00, 0x9E, 0x34, 0x31, 0x30, 0x39, 0x00, 0x00, 0x00,
                0xA9, 0x2A, 0x8D, 0x00, 0x1D, 0x60};
        // SETNAM "PROG" ($1B00), SETLFS 1,1,0, SAVE from ($FB) = $1001 to $1013
        final int[] save = {0xA9, 4, 0xA2, 0x00, 0xA0, 0x1B, 0x20, 0xBD, 0xFF, 0xA9, 1, 0xA2, 1, 0xA0, 0, 0x20, 0xBA,
                0xFF, 0xA9, 0x01, 0x85, 0xFB, 0xA9, 0x10, 0x85, 0xFC, 0xA9, 0xFB, 0xA2, 0x13, 0xA0, 0x10, 0x20, 0xD8,
                0xFF, 0x60};
        // The program goes at $1001 and the save routine at $1C00 (7168), which SYS7168 calls
        // after "New tape" gives it a blank tape.
        for (int i = 0; i < program.length; i++)
            pla.updateRAM(0x1001 + i, program[i]);
        for (int i = 0; i < save.length; i++)
            pla.updateRAM(0x1C00 + i, save[i]);
        pla.updateRAM(0x1B00, 'P');
        pla.updateRAM(0x1B01, 'R');
        pla.updateRAM(0x1B02, 'O');
        pla.updateRAM(0x1B03, 'G');
        deck(pla, "New tape");
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("SYS7168\r"), true);
        run(pla, 60_000);
        assertTrue(line(pla, 0x1E00, "PRESS RECORD & PLAY ON") > 0);
        deck(pla, "Record");
        // Waits first for SAVING PROG, then for the motor to stop, each at most 100 × 200,000
        // cycles.
        for (int i = 0; i < 100 && line(pla, 0x1E00, "SAVING PROG") < 0; i++)
            run(pla, 200_000);
        for (int i = 0; i < 100 && pla.cbm1530.motorON; i++)
            run(pla, 200_000);
        deck(pla, "Stop");
        deck(pla, "Rewind");
        // Clearing the program in RAM means only a successful load from tape can make the later
        // RUN store $2A.
        for (int i = 0; i < program.length; i++)
            pla.updateRAM(0x1001 + i, 0);

        // LOAD without a name takes the first file on the rewound tape.
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("LOAD\r"), true);
        run(pla, 60_000);
        deck(pla, "Play");
        for (int i = 0; i < 100 && pla.getRAM(0x2D) != 0x13; i++)
            run(pla, 200_000);
        assertTrue(line(pla, 0x1E00, "FOUND PROG") > 0, text(pla, 0x1E00));
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("RUN\r"), true);
        run(pla, 100_000);
        assertEquals(0x2A, pla.getRAM(0x1D00), "the program saved and loaded back ran");
    }

    @Test
    void prgRunsAndItsDebugCartByteIsTheExitCode(@TempDir Path dir) throws Exception {
        final File program = Acme.assemble(dir.resolve("t.prg"), String.join("\n",
                "*= $1001",
                "        !word next, 10",
                "        !byte $9E",
                "        !text \"4109\", 0",
                "next    !word 0",
                "        lda #7",
                "        sta $910F",
                "        jmp *",
                "")).toFile();
        final File screenshot = dir.resolve("exit.png").toFile();
        // The emulator runs in a child JVM on the same class path. -debugcart turns the $910F byte
        // into the exit value, and -limitcycles bounds the run if it never comes.
        final Process run = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "portal.Z64K",
                "vic20", "-ntsc", "-debugcart", "-warp", "-limitcycles", "30000000",
                "-exitscreenshot", screenshot.getPath(), program.getPath())
                .directory(dir.toFile()).inheritIO().start();
        assertTrue(run.waitFor(60, TimeUnit.SECONDS), "the run ends");
        assertEquals(7, run.exitValue());
        final BufferedImage image = ImageIO.read(screenshot);
        // The screenshot's size, 260 by 234, confirms the run used the NTSC frame.
        assertEquals(260, image.getWidth(), "an NTSC line");
        assertEquals(234, image.getHeight());
    }
}
