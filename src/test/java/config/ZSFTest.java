package config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The .zsf layout as the settings writer (SnapshotHandler) writes it and both readers (ZSF for the
 * preview and snapshot load, SnapshotHandler for default.zsf) read it.
 */
class ZSFTest {

    /**
     * A module that keeps what it is given.
     */
    static class Module implements Snapshot {
        final byte[] state;
        byte[] restored;

        Module(byte... state) {
            this.state = state;
        }

        @Override
        public byte[] getState() {
            return state;
        }

        @Override
        public void restoreState(byte[] state) {
            restored = state;
        }

        @Override
        public boolean include() {
            return false;
        }

        @Override
        public int getSnapshotSize() {
            return 0;
        }
    }

    @Test
    void writtenModulesAreReadBackIncludingAnEmptyLastOne(@TempDir Path dir) throws Exception {
        SnapshotHandler writer = new SnapshotHandler();
        writer.register("PATHS", new Module((byte) 1, (byte) 0xFE, (byte) 3));
        // default.zsf holds an empty CUSTOMROM record while no ROM set is saved.
        writer.register("CUSTOMROM", new Module());
        Path file = dir.resolve("default.zsf");
        writer.createSnapshot(new String[] {"PATHS", "CUSTOMROM", "NOTREGISTERED"}, file.toString(), "GLOBAL");
        byte[] data = Files.readAllBytes(file);
        assertEquals(37 + 22 + 3 + 22, data.length);
        // Records: name (16), two zero bytes, size counting the 22-byte header, little-endian.
        int sizeAt = data[37] == 'P' ? 37 + 18 : 37 + 22 + 18;
        assertArrayEquals(new byte[] {25, 0, 0, 0}, java.util.Arrays.copyOfRange(data, sizeAt, sizeAt + 4));

        ZSF zsf = new ZSF();
        zsf.prepareFileBuffer(data);
        assertEquals("Z64K Snapshot File", zsf.header);
        assertEquals(4, zsf.VMAJOR);
        assertEquals(0, zsf.VMINOR);
        assertEquals("GLOBAL", zsf.MODULENAME);
        assertArrayEquals(new int[] {1, 0xFE, 3}, zsf.files.get("PATHS"));
        assertArrayEquals(new byte[] {1, (byte) 0xFE, 3}, zsf.file.get("PATHS"));
        assertArrayEquals(new byte[0], zsf.file.get("CUSTOMROM"));

        SnapshotHandler reader = new SnapshotHandler();
        Module paths = new Module();
        Module roms = new Module();
        reader.register("PATHS", paths);
        reader.register("CUSTOMROM", roms);
        List<String> printed = printedBy(() -> reader.read(data));
        assertArrayEquals(new byte[] {1, (byte) 0xFE, 3}, paths.restored);
        assertArrayEquals(new byte[0], roms.restored);
        assertFalse(String.join("\n", printed).contains("Corrupt"), String.join("\n", printed));
    }

    @Test
    void readersSkipUnknownModulesStopAtABadSizeAndIgnoreShortFiles() {
        byte[] data = new byte[37 + 23 + 23 + 22];
        put(data, 0, "Z64K Snapshot File");
        data[19] = 4;
        put(data, 21, "C64");
        record(data, 37, "UNKNOWN", 23);
        record(data, 37 + 23, "MAINCPU", 23);
        data[37 + 23 + 22] = 42;
        // The last record claims more bytes than the file has.
        record(data, 37 + 46, "VIC-II", 100);

        SnapshotHandler reader = new SnapshotHandler();
        Module cpu = new Module();
        Module vic = new Module();
        reader.register("MAINCPU", cpu);
        reader.register("VIC-II", vic);
        List<String> printed = printedBy(() -> reader.read(data));
        assertArrayEquals(new byte[] {42}, cpu.restored);
        assertNull(vic.restored);
        assertEquals(List.of("Unknown module:UNKNOWN", "MAINCPU restored", "Corrupt Module Data VIC-II"), printed);

        ZSF zsf = new ZSF();
        zsf.prepareFileBuffer(data);
        assertEquals(List.of("UNKNOWN", "MAINCPU"), new ArrayList<>(zsf.file.keySet()));

        // Under 43 bytes (header and one record header) nothing is read.
        zsf.prepareFileBuffer(java.util.Arrays.copyOf(data, 42));
        assertEquals("N/A", zsf.header);
        assertEquals("N/A", zsf.MODULENAME);
        assertEquals(0, zsf.VMAJOR);
        assertEquals(0, zsf.file.size());
    }

    private static void put(byte[] data, int at, String s) {
        for (int i = 0; i < s.length(); i++) data[at + i] = (byte) s.charAt(i);
    }

    private static void record(byte[] data, int at, String name, int size) {
        put(data, at, name);
        data[at + 18] = (byte) size;
        data[at + 19] = (byte) (size >> 8);
    }

    private static List<String> printedBy(Runnable r) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(buffer, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString().lines().toList();
    }
}
