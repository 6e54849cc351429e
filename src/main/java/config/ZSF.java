package config;

import files.FileFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reader of .zsf snapshot files: a 19-byte signature, version bytes (major, minor), a 16-byte
 * machine name, then records of name (16), two reserved bytes, a little-endian length that counts
 * the 22-byte record header, and the data. The records are kept by name, both unsigned (files) and
 * raw (file).
 */
public class ZSF extends FileFormat {
    public int VMAJOR, VMINOR;
    public String MODULENAME = "N/A";
    public final Map<String, int[]> files = new LinkedHashMap<>();
    public final Map<String, byte[]> file = new LinkedHashMap<>();

    public ZSF() {
        super("zsf");
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        header = "N/A";
        MODULENAME = "N/A";
        VMAJOR = 0;
        VMINOR = 0;
        files.clear();
        file.clear();
    }

    @Override
    public void prepareFileBuffer(byte[] buffer) {
        super.prepareFileBuffer(buffer);
        // A file too short for the header and one record header is left as reset.
        if (dataBuffer.length < 43) {
            return;
        }
        header = getString(19);
        VMAJOR = getByte();
        VMINOR = getByte();
        MODULENAME = getString(16);
        p = 37;
        while (p + 22 <= dataBuffer.length) {
            final String name = getString(16);
            p += 2;
            int size = (getByte() | getByte() << 8 | getByte() << 16 | getByte() << 24) - 22;
            if (size < 0 || dataBuffer.length < p + size) {
                System.out.println("Corrupt Module Data " + name);
                break;
            }
            final byte[] raw = new byte[size];
            final int[] unsigned = new int[size];
            System.arraycopy(dataBuffer, p, raw, 0, size);
            for (int i = 0; i < size; i++) {
                unsigned[i] = raw[i] & 0xFF;
            }
            file.put(name, raw);
            files.put(name, unsigned);
            p += size;
        }
    }
}
