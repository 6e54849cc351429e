package media;

import files.FileFormat;

/**
 * G64 image: the raw GCR bit stream of each half-track.
 * <pre>
 * 0x000 "GCR-1541", 0x008 version, 0x009 half-track count (84), 0x00A max track size (LE16)
 * 0x00C half-track offsets (LE32 each, 0 = none), then speed zones (LE32 each)
 * each track: LE16 length + data
 * </pre>
 * offsets[] hold the file offset of each half-track's data (after the length), trackSize[] its
 * length in bytes. Declares no zone field (CBMDISK525's is meant in its subclass).
 */
public abstract class G64 extends FileFormat {

    public int[] offsets = new int[84];
    public int[] trackSize = new int[84];

    protected G64() {
        super("g64");
    }

    private static int le16(byte[] b, int p) {
        return p + 1 < b.length ? (b[p] & 0xFF) | ((b[p + 1] & 0xFF) << 8) : 0;
    }

    private static int le32(byte[] b, int p) {
        return p + 3 < b.length ? le16(b, p) | (le16(b, p + 2) << 16) : 0;
    }

    @Override
    public void prepareFileBuffer(byte[] buffer) {
        super.prepareFileBuffer(buffer);
        java.util.Arrays.fill(offsets, 0);
        java.util.Arrays.fill(trackSize, 0);
        if (buffer == null || buffer.length < 0x0C) return;
        String sig = new String(buffer, 0, 8, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!sig.equals("GCR-1541")) {
            System.out.println("Not a G64 image");
            return;
        }
        int count = Math.min(84, buffer[9] & 0xFF);
        for (int i = 0; i < count; i++) {
            int o = le32(buffer, 0x0C + i * 4);
            if (o <= 0 || o + 2 > buffer.length) continue;
            int len = le16(buffer, o);
            if (o + 2 + len > buffer.length) len = buffer.length - o - 2;
            offsets[i] = o + 2;
            trackSize[i] = len;
        }
    }
}
