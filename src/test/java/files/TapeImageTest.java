package files;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.ConfigManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import model.commodore64.C64PLA;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tape images: TAP pulse reading (versions 0 and 1) and writing, and the T64 directory.
 */
class TapeImageTest {

    private static byte[] tap(int version, int... pulses) {
        final byte[] b = new byte[TAP.HEADER + pulses.length];
        System.arraycopy("C64-TAPE-RAW".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 12);
        b[0x0C] = (byte) version;
        b[0x10] = (byte) pulses.length;
        for (int i = 0; i < pulses.length; i++)
            b[TAP.HEADER + i] = (byte) pulses[i];
        return b;
    }

    private static List<Integer> pulses(TAP t) {
        final List<Integer> out = new ArrayList<>();
        while (true) {
            final int d = t.get_next_pulse();
            if (t.eoi)
                return out;
            out.add(d);
        }
    }

    @Test
    void pulsesOfVersion0AndVersion1() {
        final TAP t = new TAP();
        // Version 1: n is 8n cycles; 0 is followed by a 24-bit cycle count.
        t.prepareFileBuffer(tap(1, 0x20, 0, 0xB8, 0x0B, 0x00, 0x05));
        assertFalse(t.eoi);
        assertEquals(256 + 3000 + 40, t.total_time);
        assertEquals(List.of(256, 3000, 40), pulses(t));
        assertTrue(t.get_next_pulse() > 0, "at the end: a gap, still eoi");
        assertTrue(t.eoi);
        t.reset();
        assertFalse(t.eoi);
        assertEquals(256, t.get_next_pulse());
        // Version 0: 0 is an overflow of 256 * 8 cycles, the next byte a pulse of its own.
        t.prepareFileBuffer(tap(0, 0x10, 0, 0x10));
        assertEquals(List.of(128, 2048, 128), pulses(t));
        // A long pulse cut off by the end of the file ends the tape.
        t.prepareFileBuffer(tap(1, 0x10, 0, 0x01));
        assertEquals(List.of(128), pulses(t));
        // No pulses at all: at the end at once.
        t.prepareFileBuffer(tap(1));
        assertTrue(t.eoi);
    }

    @Test
    void writtenTapHasAValidHeaderAndReadsBack(@TempDir Path dir) throws Exception {
        final TAP t = new TAP();
        // As the deck records: the header area first, then the pulses.
        t.dataBuffer = new byte[TAP.HEADER + 5];
        System.arraycopy(new byte[]{0x30, 0, 0x00, 0x10, 0x00, 0x42}, 0, t.dataBuffer, TAP.HEADER, 5);
        final Path file = dir.resolve("rec");
        t.write(file.toString());
        final byte[] written = Files.readAllBytes(dir.resolve("rec.tap"));
        assertEquals("C64-TAPE-RAW", new String(written, 0, 12, StandardCharsets.US_ASCII));
        assertEquals(1, written[0x0C]);
        assertEquals(5, written[0x10] | written[0x11] << 8 | written[0x12] << 16 | written[0x13] << 24);
        final TAP back = new TAP();
        back.loadFile(dir.resolve("rec.tap").toString());
        assertEquals(List.of(384, 4096), pulses(back));
    }

    private static void le(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            b[at + i] = (byte) (value >> 8 * i);
    }

    @Test
    void t64HandsItsFirstProgramToThePrgLoader() {
        final C64PLA pla = new C64PLA("c64");
        final byte[] t64 = new byte[0x40 + 3 * 32 + 6];
        System.arraycopy("C64S tape image".getBytes(StandardCharsets.US_ASCII), 0, t64, 0, 15);
        le(t64, 0x20, 0x0101, 2);
        le(t64, 0x22, 3, 2);
        le(t64, 0x24, 2, 2);
        System.arraycopy("DEMOS".getBytes(StandardCharsets.US_ASCII), 0, t64, 0x28, 5);
        // entry 0 free; entry 1: $C000-$C004 at 0xA0, but its end address is wrong (past the file)
        final int e = 0x40 + 32;
        t64[e] = 1;
        t64[e + 1] = (byte) 0x82;
        le(t64, e + 2, 0xC000, 2);
        le(t64, e + 4, 0xC010, 2);
        le(t64, e + 8, 0xA0, 4);
        System.arraycopy(new byte[]{1, 2, 3, 4, 5, 6}, 0, t64, 0xA0, 6);
        final T64 format = new T64(pla);
        format.prepareFileBuffer(t64);
        assertEquals("DEMOS", format.tapeName);
        assertArrayEquals(new byte[]{0x00, (byte) 0xC0, 1, 2, 3, 4, 5, 6},
                ConfigManager.getConfig("c64").getFileFormat("prg").dataBuffer);
    }
}
