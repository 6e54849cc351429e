/*
 * Writes modules with SnapshotHandler and reads the bytes back through both ZSF and
 * SnapshotHandler, then does the same with a file built by hand. The layout is a 37-byte file
 * header, then records, each a 22-byte header followed by its data. Module stands in for a real
 * component: it hands out fixed state and records what it is given back. Standard output is
 * captured to check what the reader prints for unknown, restored and corrupt modules.
 */
package config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .zsf layout as the settings writer (SnapshotHandler) writes it and both readers (ZSF for the
 * preview and snapshot load, SnapshotHandler for default.zsf) read it.
 */
class ZSFTest {

    /**
     * restored stays null until restoreState runs, so a skipped module can be told from one
     * restored with no data.
     */
    static class Module implements Snapshot {
        final byte[] state;
        byte[] restored;

        Module(byte... state) { this.state = state; }

        public byte[] getState() { return state; }

        public void restoreState(byte[] state) { restored = state; }

        public boolean include() { return false; }

        public int getSnapshotSize() { return 0; }
    }

    @Test
    void writtenModulesAreReadBackIncludingAnEmptyLastOne(@TempDir Path dir) throws Exception {
        SnapshotHandler writer = new SnapshotHandler();
        writer.register("PATHS", new Module((byte) 1, (byte) 0xFE, (byte) 3));
        // default.zsf holds an empty CUSTOMROM record while no ROM set is saved.
        writer.register("CUSTOMROM", new Module());
        Path file = dir.resolve("default.zsf");
        // NOTREGISTERED has no module, so no record is written for it, as the length check shows.
        writer.createSnapshot(new String[] {"PATHS", "CUSTOMROM", "NOTREGISTERED"}, file.toString(), "GLOBAL");
        byte[] data = Files.readAllBytes(file);
        // Worked length: 37 file header + (22 + 3) for PATHS + 22 for the empty CUSTOMROM = 84
        // bytes.
        assertEquals(37 + 22 + 3 + 22, data.length);
        // Records: name (16), two zero bytes, size counting the 22-byte header, little-endian.
        int sizeAt = data[37] == 'P' ? 37 + 18 : 37 + 22 + 18;
        // 25 = 22 header bytes + 3 data bytes, low byte first.
        assertArrayEquals(new byte[] {25, 0, 0, 0}, Arrays.copyOfRange(data, sizeAt, sizeAt + 4));

        ZSF zsf = new ZSF();
        zsf.prepareFileBuffer(data);
        assertEquals("Z64K Snapshot File 4.0 GLOBAL", zsf.header + " " + zsf.VMAJOR + "." + zsf.VMINOR + " " + zsf.MODULENAME);
        // files holds unsigned ints, so the byte 0xFE reads back as 254; file holds the raw bytes.
        assertArrayEquals(new int[] {1, 0xFE, 3}, zsf.files.get("PATHS"));
        assertArrayEquals(new byte[0], zsf.file.get("CUSTOMROM"));

        SnapshotHandler reader = new SnapshotHandler();
        Module paths = new Module(), roms = new Module();
        reader.register("PATHS", paths);
        reader.register("CUSTOMROM", roms);
        // Captured output lets the test check that the empty last record was not reported as
        // corrupt.
        List<String> printed = printedBy(() -> reader.read(data));
        assertArrayEquals(new byte[] {1, (byte) 0xFE, 3}, paths.restored);
        assertArrayEquals(new byte[0], roms.restored);
        assertFalse(String.join("\n", printed).contains("Corrupt"), String.join("\n", printed));
    }

    @Test
    void readersSkipUnknownModulesStopAtABadSizeAndIgnoreShortFiles() {
        // 105 bytes: header, two records of 23 bytes each (22 + 1 data byte), and a bare 22-byte
        // header for VIC-II.
        byte[] data = new byte[37 + 23 + 23 + 22];
        put(data, 0, "Z64K Snapshot File");
        data[19] = 4;
        put(data, 21, "C64");
        record(data, 37, "UNKNOWN", 23);
        record(data, 37 + 23, "MAINCPU", 23);
        // The one data byte of MAINCPU, right after its 22-byte header at offset 60.
        data[37 + 23 + 22] = 42;
        // The last record claims more bytes than the file has.
        record(data, 37 + 46, "VIC-II", 100);

        SnapshotHandler reader = new SnapshotHandler();
        Module cpu = new Module(), vic = new Module();
        reader.register("MAINCPU", cpu);
        reader.register("VIC-II", vic);
        List<String> printed = printedBy(() -> reader.read(data));
        assertArrayEquals(new byte[] {42}, cpu.restored);
        assertNull(vic.restored);
        // SnapshotHandler reports the unknown module and carries on, restores MAINCPU, then stops
        // at the oversized record.
        assertEquals(List.of("Unknown module:UNKNOWN", "MAINCPU restored", "Corrupt Module Data VIC-II"), printed);

        ZSF zsf = new ZSF();
        zsf.prepareFileBuffer(data);
        // ZSF keeps the unknown module's record and also stops at VIC-II.
        assertEquals(List.of("UNKNOWN", "MAINCPU"), new ArrayList<>(zsf.file.keySet()));

        // Under 43 bytes (header and one record header) nothing is read.
        zsf.prepareFileBuffer(Arrays.copyOf(data, 42));
        // Everything falls back to "N/A" and zeros, and earlier records are cleared too.
        assertEquals("N/A N/A 0 0", zsf.header + " " + zsf.MODULENAME + " " + zsf.VMAJOR + " " + zsf.file.size());
    }

    private static void put(byte[] data, int at, String s) {
        for (int i = 0; i < s.length(); i++) data[at + i] = (byte) s.charAt(i);
    }

    private static void record(byte[] data, int at, String name, int size) {
        put(data, at, name);
        // The size goes at offsets 18 and 19, low byte first. Bytes 16 and 17 and the rest of the
        // header stay zero from the new array.
        data[at + 18] = (byte) size;
        data[at + 19] = (byte) (size >> 8);
    }

    private static List<String> printedBy(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once; the original stream is put back
        // after the run.
        System.setOut(new PrintStream(buffer, true));
        r.run();
        System.setOut(out);
        return buffer.toString().lines().toList();
    }
}
