/*
 * Holds a machine's named Snapshot modules and converts between them and the Z64K byte layout. A
 * file is a 37-byte header (19 bytes of text, major and minor version bytes, 16-byte machine name)
 * followed by records of a 16-byte name, two zero bytes, a little-endian 32-bit length that
 * includes the 22-byte record header, and then the module state. createSnapshot writes this layout
 * to a file. read(byte[]) parses it into the public header fields and restores each module it
 * knows, and read(ZSF) restores modules from an already parsed ZSF.
 */
package config;

import app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class SnapshotHandler {

    public String header = "";
    public int VMAJOR, VMINOR;
    public String MODULENAME = "";

    /**
     * Shared read and write cursor into buffer.
     */
    private int pos;
    byte[] buffer;

    boolean eoi;

    Map<String, Snapshot> modules = new TreeMap<>();

    public SnapshotHandler() {

    }

    public void register(String name, Snapshot state) {
        modules.put(name, state);
    }

    public void createSnapshot(String[] modules, String filename, String MACHINENAME) {
        int fileSize = 37;
        byte[] moduleData;
        final Map<String, byte[]> data = new HashMap<>();
        for (final String module : modules) {
            // Requested names that have no registered module are skipped.
            if (this.modules.containsKey(module)) {
                moduleData = this.modules.get(module).getState();
                fileSize += moduleData.length + 22;
                data.put(module, moduleData);
            }
        }
        buffer = new byte[fileSize];
        pos = 0;
        writePaddedString("Z64K Snapshot File", 19);
        buffer[pos++] = 4;
        buffer[pos++] = 0;
        writePaddedString(MACHINENAME, 16);
        for (final Map.Entry<String, byte[]> m : data.entrySet()) {
            writePaddedString(m.getKey(), 16);
            buffer[pos++] = 0;
            buffer[pos++] = 0;
            moduleData = m.getValue();
            writeDWord(moduleData.length + 22);
            System.arraycopy(moduleData, 0, buffer, pos, moduleData.length);
            pos += moduleData.length;
        }
        Application.writeFile(new File(filename), buffer);
    }

    private void writePaddedString(String s, int n) {
        for (int i = 0; i < n; i++) {
            buffer[pos++] = (byte) (i < s.length() ? s.charAt(i) : 0);
        }
    }

    private void writeDWord(int value) {
        for (int i = 0; i < 4; i++) {
            buffer[pos++] = (byte) value;
            value >>= 8;
        }
    }

    public void read(ZSF zsf) {
        // Entries whose names have no registered module are skipped without output.
        for (final Map.Entry<String, byte[]> entry : zsf.file.entrySet()) {
            final String MODULENAME = entry.getKey();
            if (modules.containsKey(MODULENAME)) {
                modules.get(MODULENAME).restoreState(entry.getValue());
                System.out.println(MODULENAME + " restored");
            }
        }
    }

    public void read(byte[] buffer) {
        reset();
        // After reset, a buffer shorter than 43 bytes leaves the fields at "N/A" and 0.
        if (buffer.length < 43) {
            return;
        }
        this.buffer = buffer;
        header = getString(19);
        VMAJOR = buffer[pos++];
        VMINOR = buffer[pos++];
        MODULENAME = getString(16);
        // Module records always start at offset 37, right after the fixed header.
        pos = 37;
        eoi = false;
        // A module record is read while a whole 22-byte record header remains (an empty module is
        // just the header).
        while ((pos + 22) <= buffer.length) {
            final String MODULENAME = getString(16);
            pos += 2;
            int size = ((buffer[pos++] & 0xFF) | ((buffer[pos++] & 0xFF) << 8) | ((buffer[pos++] & 0xFF) << 16) | (buffer[pos++] << 24))
                    - 22;
            // A negative size or one that runs past the end stops parsing. Modules restored before
            // it keep their state.
            if ((size < 0) || (buffer.length < (pos + size))) {
                System.out.println("Corrupt Module Data " + MODULENAME);
                break;
            }
            if (modules.containsKey(MODULENAME)) {
                final byte[] moduleData = new byte[size];
                System.arraycopy(buffer, pos, moduleData, 0, moduleData.length);
                modules.get(MODULENAME).restoreState(moduleData);
                System.out.println(MODULENAME + " restored");
            } else {
                System.out.println("Unknown module:" + MODULENAME);
            }
            pos += size;
        }
        // Leftover bytes mean a trailing partial record header or a record rejected by the size
        // check.
        if (pos < buffer.length) {
            System.out.println("Corrupt Module Header");
        }
    }

    /**
     * Reads exactly length bytes but keeps only those before the first zero, so "C64" padded to 16
     * returns "C64" and still advances pos by 16.
     */
    protected String getString(int length) {
        final StringBuilder t = new StringBuilder();
        int c;
        boolean valid = true;
        for (int i = 0; i < length; i++) {
            c = buffer[pos++];
            if (valid &= (c != 0)) {
                t.append((char) c);
            }
        }
        return t.toString();
    }

    public void reset() {
        pos = 0;
        VMINOR = 0;
        VMAJOR = 0;
        MODULENAME = "N/A";
        header = "N/A";
    }
}
