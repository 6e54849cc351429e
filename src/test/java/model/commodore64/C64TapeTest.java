/*
 * Checks the datasette wired into the C64: a TAP file with known pulses is played and the cycles
 * between CIA1 FLAG events are measured, then BASIC programs are loaded and saved through the
 * KERNAL. tapOf, tapBlock and tapByte build a TAP image in the Commodore tape encoding, which the
 * load test places behind a second program on one tape. Deck buttons are clicked through the
 * deck's menu, and port() flips CPU port bits in place of a running program.
 */
package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import input.CBMKeyboard;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The datasette as C64PLA joins it: PLAY on the sense line (CPU port bit 4), the motor on port
 * bit 5, read pulses to CIA1 FLAG, and recording from port bit 3. The CPU is parked, so the test
 * drives the port as a program's stores would.
 */
public class C64TapeTest {

    /**
     * Clicks the first menu item whose text equals name; a missing item fails the test instead of
     * doing nothing.
     */
    static void press(JMenu deck, String name) {
        for (Component c : deck.getMenuComponents())
            if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) {
                ((JMenuItem) c).doClick();
                return;
            }
        throw new AssertionError("no menu item " + name);
    }

    /**
     * Set bits are ORed in before clear bits are masked out, so a bit in both ends cleared; e.g.
     * port(c64, 0, 0x20) clears bit 5, turning the motor on, and changeMemConfig runs after the
     * change.
     */
    private static void port(BootedC64 c64, int set, int clear) {
        c64.pla.mos6510.output = (c64.pla.mos6510.output | set) & ~clear;
        c64.pla.mos6510.changeMemConfig();
    }

    /**
     * Bit 4 of the port read is 1 while no deck key is down and 0 once PLAY is pressed.
     */
    private static boolean sense(BootedC64 c64) {
        return (c64.pla.mos6510.peekIO() & 0x10) != 0;
    }

    /**
     * Clocks the machine until the deck stops (or limit), returning the cycles between FLAG
     * interrupts (ICR bit 4).
     */
    private static List<Integer> flagIntervals(BootedC64 c64, int limit) {
        final List<Integer> intervals = new ArrayList<>();
        int last = -1;
        // The loop ends at limit or as soon as sense goes high, i.e. the deck has stopped, so one
        // call covers at most one play of the tape.
        for (int i = 0; i < limit && !sense(c64); i++) {
            c64.run(1);
            if ((c64.pla.cia1.getByte(0x0D) & 0x10) != 0) {
                // The first FLAG event only sets last; each later one records the gap, e.g. events
                // at cycles 100 and 484 give 384.
                if (last >= 0) intervals.add(i - last);
                last = i;
            }
        }
        return intervals;
    }

    @Test
    void playedPulsesReachCia1FlagWhileTheMotorRuns(@TempDir Path dir) throws Exception {
        final BootedC64 c64 = new BootedC64();
        c64.park();
        final ByteArrayOutputStream tap = new ByteArrayOutputStream();
        tap.write("C64-TAPE-RAW".getBytes("US-ASCII"));
        tap.write(new byte[]{1, 0, 0, 0, 12, 0, 0, 0});
        // Each TAP byte n is n x 8 cycles, so $30 is 384 and $50 is 640; a 0 byte is followed by a
        // three-byte little-endian count, $10C8E0 = 1100000.
        tap.write(new byte[]{0x30, 0x30, 0x30, 0x50, 0, (byte) 0xE0, (byte) 0xC8, 0x10}); // 384 x3, 640, 1100000
        final Path file = dir.resolve("t.tap");
        Files.write(file, tap.toByteArray());
        c64.pla.cbm1530.attach(file.toString());
        final JMenu deck = c64.pla.cbm1530.menu();

        assertTrue(sense(c64), "no key down");
        press(deck, "Play");
        assertTrue(!sense(c64), "PLAY pulls the sense line low");
        assertTrue(flagIntervals(c64, 20_000).isEmpty(), "motor off ($01 bit 5 high): no pulses");

        port(c64, 0, 0x20); // motor on
        final List<Integer> intervals = flagIntervals(c64, 1_300_000);
        // Five pulses give four gaps: the first 384 has no earlier event to measure from.
        assertEquals(List.of(384, 384, 640, 1100000), intervals.subList(0, 4));
        assertEquals(1, c64.pla.cbm1530.getCounter(), "the counter moves about once a second of tape");
        assertTrue(sense(c64), "the deck stops at the end of the tape");
        assertTrue(c64.pla.cbm1530.motorON, "the motor runs on a little after STOP");
        c64.run(40_000);
        assertTrue(!c64.pla.cbm1530.motorON);
    }

    /**
     * Writes a program as the Commodore tape encoding into a TAP: header and data blocks, each
     * twice, each byte as marker, 8 bits and odd parity, blocks with countdown and checksum.
     */
    public static byte[] tapOf(String name, int start, byte[] program, boolean breakFirstDataCopy) {
        final ByteArrayOutputStream p = new ByteArrayOutputStream();
        // Type, start and end as low/high pairs, then the name over the spaces; the end is start +
        // length, e.g. $0801 with 18 bytes gives $0813.
        final byte[] header = new byte[192];
        java.util.Arrays.fill(header, (byte) 0x20);
        header[0] = 1; // relocatable program
        header[1] = (byte) start;
        header[2] = (byte) (start >> 8);
        header[3] = (byte) (start + program.length);
        header[4] = (byte) ((start + program.length) >> 8);
        for (int i = 0; i < name.length(); i++)
            header[5 + i] = (byte) name.charAt(i);
        tapBlock(p, header, false);
        // A 0 byte then $A0 $86 $01 is one pulse of $0186A0 = 100000 cycles between the two
        // blocks.
        p.write(0); // a gap of 0.1 s
        p.write(0xA0);
        p.write(0x86);
        p.write(0x01);
        tapBlock(p, program, breakFirstDataCopy);
        final byte[] pulses = p.toByteArray();
        final ByteArrayOutputStream tap = new ByteArrayOutputStream();
        tap.writeBytes("C64-TAPE-RAW".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        // Version 1, three zero bytes, then the pulse byte count in three little-endian bytes and
        // a zero, so the image must stay under 16M pulse bytes.
        tap.writeBytes(new byte[]{1, 0, 0, 0, (byte) pulses.length, (byte) (pulses.length >> 8), (byte) (pulses.length >> 16), 0});
        tap.writeBytes(pulses);
        return tap.toByteArray();
    }

    /**
     * Short, medium and long pulses: $30, $42 and $56 times 8 give 384, 528 and 688 cycles.
     */
    private static final int S = 0x30, M = 0x42, L = 0x56;

    private static void tapByte(ByteArrayOutputStream p, int b) {
        p.write(L);
        p.write(M);
        for (int i = 0; i < 9; i++) {
            // & binds before ^, so the ninth bit is 1 ^ (bitCount & 1), making the count of ones
            // odd: $03 has two ones and gets parity 1.
            final int bit = i < 8 ? b >> i & 1 : 1 ^ Integer.bitCount(b & 0xFF) & 1;
            p.write(bit == 1 ? M : S);
            p.write(bit == 1 ? S : M);
        }
    }

    private static void tapBlock(ByteArrayOutputStream p, byte[] data, boolean breakFirstCopy) {
        // copy is $80 for the first pass and 0 for the repeat; the first gets a 300-pulse leader,
        // the repeat 79.
        for (int copy = 0x80; copy >= 0; copy -= 0x80) {
            for (int i = 0; i < (copy != 0 ? 300 : 79); i++)
                p.write(S);
            // The countdown runs $89 to $81 in the first copy and $09 to $01 in the repeat.
            for (int c = 9; c >= 1; c--)
                tapByte(p, copy | c);
            int sum = 0;
            for (byte b : data) {
                tapByte(p, b & 0xFF);
                sum ^= b & 0xFF;
            }
            // The checksum is the XOR of all data bytes; breakFirstCopy flips its bit 0 in the
            // first copy only, so the repeat stays valid.
            tapByte(p, copy != 0 && breakFirstCopy ? sum ^ 1 : sum);
            p.write(L);
            p.write(S);
        }
        for (int i = 0; i < 78; i++)
            p.write(S);
    }

    @Test
    void kernalLoadsAProgramFromTheTapeAndItRuns(@TempDir Path dir) throws Exception {
        final BootedC64 c64 = new BootedC64();
        // 10 SYS2061, then lda #$2A; sta $C200; rts
        final byte[] program = {0x0B, 0x08, 0x0A, 0x00, (byte) 0x9E, 0x32, 0x30, 0x36, 0x31, 0x00, 0x00, 0x00,
                (byte) 0xA9, 0x2A, (byte) 0x8D, 0x00, (byte) 0xC2, 0x60};
        final Path file = dir.resolve("p.tap");
        // The first copy of the data block is broken: the loader takes the repeat.
        Files.write(file, tapOf("OTHER", 0x0801, new byte[]{1, 2, 3}, false));
        final byte[] other = Files.readAllBytes(file);
        final byte[] wanted = tapOf("PROG", 0x0801, program, true);
        // The second image loses its 20-byte header and its pulses are appended, so OTHER comes
        // first on the tape.
        final byte[] both = java.util.Arrays.copyOf(other, other.length + wanted.length - 20);
        System.arraycopy(wanted, 20, both, other.length, wanted.length - 20);
        // The size field at $10-$12 is rewritten for the joined pulse count; the fourth byte stays
        // 0.
        final int size = both.length - 20;
        both[0x10] = (byte) size;
        both[0x11] = (byte) (size >> 8);
        both[0x12] = (byte) (size >> 16);
        Files.write(file, both);
        c64.pla.cbm1530.attach(file.toString());

        c64.pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("LOAD\"PROG\"\r"), true);
        c64.run(100_000);
        assertTrue(java.util.Arrays.asList(c64.screen()).contains("PRESS PLAY ON TAPE"));
        press(c64.pla.cbm1530.menu(), "Play");
        // Waits up to 100 x 200,000 cycles until the end pointer's low byte at $2D reads $13, from
        // $0801 + 18 = $0813.
        for (int i = 0; i < 100 && c64.pla.getRAM(0x2D) != 0x13; i++)
            c64.run(200_000);
        final List<String> screen = java.util.Arrays.asList(c64.screen());
        assertTrue(screen.contains("FOUND PROG") && screen.contains("LOADING"), screen.toString());
        assertEquals(0x0801 + program.length, c64.pla.getRAM(0x2D) | c64.pla.getRAM(0x2E) << 8, "end of program");
        c64.pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("RUN\r"), true);
        c64.run(100_000);
        assertEquals(0x2A, c64.pla.getRAM(0xC200), "the loaded program ran");
    }

    @Test
    void typedSaveWritesATapeThatLoadsBack() {
        final BootedC64 c64 = new BootedC64();
        final int[] program = {0x0B, 0x08, 0x0A, 0x00, 0x9E, 0x32, 0x30, 0x36, 0x31, 0x00, 0x00, 0x00,
                0xA9, 0x2A, 0x8D, 0x00, 0xC2, 0x60};
        c64.poke(0x0801, program);
        c64.poke(0x2D, 0x13, 0x08); // end of the program: BASIC saves ($2B) to ($2D) through the KERNAL's SAVE
        final JMenu deck = c64.pla.cbm1530.menu();
        press(deck, "New tape");
        c64.pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("SAVE\"PROG\",1\r"), true);
        c64.run(60_000);
        assertTrue(java.util.Arrays.asList(c64.screen()).contains("PRESS RECORD & PLAY ON TAPE"));
        press(deck, "Record");
        // Clocks until SAVING PROG is shown and then until the motor stops, each wait capped at
        // 100 x 200,000 cycles.
        for (int i = 0; i < 100 && !java.util.Arrays.asList(c64.screen()).contains("SAVING PROG"); i++)
            c64.run(200_000);
        for (int i = 0; i < 100 && c64.pla.cbm1530.motorON; i++)
            c64.run(200_000);
        press(deck, "Stop");
        press(deck, "Rewind");
        // Zeroing the program and setting the end pointer to $0803 means only a real load brings
        // back the code and the $13 the wait below looks for.
        c64.poke(0x0801, new int[program.length]);
        c64.poke(0x2D, 0x03, 0x08);

        c64.pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("LOAD\r"), true);
        c64.run(60_000);
        press(deck, "Play");
        for (int i = 0; i < 100 && c64.pla.getRAM(0x2D) != 0x13; i++)
            c64.run(200_000);
        final List<String> screen = java.util.Arrays.asList(c64.screen());
        assertTrue(screen.contains("FOUND PROG"), screen.toString());
        c64.pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("RUN\r"), true);
        c64.run(100_000);
        assertEquals(0x2A, c64.pla.getRAM(0xC200), "the program saved and loaded back ran");
    }
}
