package media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * 5.25" images through the disk surface: image -> GCR tracks -> image, as attaching a disk and
 * saving it do (d64/d71/g64 FileFormats, loadFromDiskImage, createImage).
 */
class CBMDISK525Test {

    private static final int[] SECTORS = {21, 19, 18, 17};

    private static int sectorsOf(int track) {
        return track <= 17 ? SECTORS[0] : track <= 24 ? SECTORS[1] : track <= 30 ? SECTORS[2] : SECTORS[3];
    }

    /**
     * @return The byte offset of (track, sector) in a D64 / the first side of a D71.
     */
    private static int offset(int track, int sector) {
        int o = 0;
        for (int t = 1; t < track; t++) o += sectorsOf(t) * 256;
        return o + sector * 256;
    }

    private static void fill(byte[] image, int offset, int seed) {
        for (int i = 0; i < 256; i++) image[offset + i] = (byte) (seed * 31 + i * 7);
    }

    /**
     * A 35-track D64 with error bytes: each DOS read error the image can carry is written to the
     * surface as that fault and read back as the same code. Sectors the drive cannot read (no
     * header, bad header checksum, no data block, no sync) come back empty; a data checksum error
     * or an ID mismatch keeps the data.
     */
    @Test
    void d64WithErrorBytesSurvivesTheSurface() {
        byte[] sectors = CBMDISK525.format525("ERRORS", "AB", false);
        for (int t = 1; t <= 35; t++)
            if (t != 18) for (int s = 0; s < sectorsOf(t); s++) fill(sectors, offset(t, s), t * 64 + s);
        byte[] image = new byte[sectors.length + 683];
        System.arraycopy(sectors, 0, image, 0, sectors.length);
        java.util.Arrays.fill(image, sectors.length, image.length, (byte) 1);
        byte[] expected = image.clone();
        int[][] faults = {{2, 3, 5}, {3, 0, 9}, {4, 1, 2}, {5, 2, 4}, {6, 5, 8}};
        for (int[] f : faults) {
            int sector = offset(f[0], f[1]) / 256;
            image[sectors.length + sector] = (byte) f[2];
            expected[sectors.length + sector] = (byte) f[2];
            if (f[2] != 5 && f[2] != 9) java.util.Arrays.fill(expected, offset(f[0], f[1]), offset(f[0], f[1]) + 256, (byte) 0);
        }
        // track 7: no sync at all
        for (int s = 0; s < sectorsOf(7); s++) {
            image[sectors.length + offset(7, s) / 256] = 3;
            expected[sectors.length + offset(7, s) / 256] = 3;
        }
        java.util.Arrays.fill(expected, offset(7, 0), offset(8, 0), (byte) 0);

        CBMDISK525 dos = new CBMDISK525();
        dos.d64.prepareFileBuffer(image);
        dos.disk.loadFromDiskImage();
        assertArrayEquals(expected, dos.createImage(false, 42));
    }

    /**
     * A D71: a sector the drive rewrites on side 2 (track 40) is in the saved image, and the rest
     * of both sides comes back unchanged.
     */
    @Test
    void d71Side2WriteIsSaved() {
        byte[] image = CBMDISK525.format525("TWO SIDES", "CD", true);
        int side2 = offset(36, 0);
        fill(image, side2 + offset(5, 7), 99);
        fill(image, offset(17, 20), 17);
        CBMDISK525 dos = new CBMDISK525();
        dos.d71.prepareFileBuffer(image);
        dos.disk.loadFromDiskImage();

        // the drive writes track 40 = side 2, track 5 with new data in sector 3
        byte[] changed = image.clone();
        fill(changed, side2 + offset(5, 3), 123);
        DiskSurfaceHalfTracks raw = dos.disk.rawData;
        raw.setPeekTrack((42 + 4) << 1);
        GCR.trackToGCR(40, image[offset(18, 0) + 0xA2], image[offset(18, 0) + 0xA3], 5, 9, DiskImageTypes.cbm525zones[4][2],
                raw, changed, side2 + offset(5, 0), side2 + offset(6, 0), null);

        assertArrayEquals(changed, dos.createImage(true, 35));
        assertEquals(349696, changed.length);
    }

    /**
     * A G64 made from a disk surface: its preview lists the directory, and once attached it
     * decodes to the D64 it was made from.
     */
    @Test
    void g64PreviewAndSurface() {
        byte[] d64 = CBMDISK525.format525("RAW BITS", "EF", false);
        // one directory entry "HELLO", PRG, 3 blocks
        int dir = offset(18, 1);
        d64[dir + 2] = (byte) 0x82;
        d64[dir + 3] = 19;
        byte[] name = "HELLO".getBytes();
        for (int i = 0; i < 16; i++) d64[dir + 5 + i] = i < name.length ? name[i] : (byte) 0xA0;
        d64[dir + 30] = 3;
        CBMDISK525 source = new CBMDISK525();
        source.d64.prepareFileBuffer(d64);
        source.disk.loadFromDiskImage();

        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        byte[] header = new byte[0x0C + 84 * 8];
        System.arraycopy("GCR-1541".getBytes(), 0, header, 0, 8);
        header[9] = 84;
        header[10] = (byte) (7928 & 0xFF);
        header[11] = (byte) (7928 >> 8);
        DiskSurfaceHalfTracks raw = source.disk.rawData;
        for (int h = 0; h < 70; h += 2) {
            int size = raw.setPeekTrack(h);
            int at = header.length + tracks.size();
            for (int i = 0; i < 4; i++) header[0x0C + h * 4 + i] = (byte) (at >> (8 * i));
            header[0x0C + 84 * 4 + h * 4] = (byte) DiskImageTypes.cbm525zones[h >> 1][1];
            tracks.write(size);
            tracks.write(size >> 8);
            for (int i = 0; i < size; i++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) b = b << 1 | raw.peekNextBit();
                tracks.write(b);
            }
        }
        byte[] g64 = new byte[header.length + tracks.size()];
        System.arraycopy(header, 0, g64, 0, header.length);
        System.arraycopy(tracks.toByteArray(), 0, g64, header.length, tracks.size());

        CBMDISK525 dos = new CBMDISK525();
        dos.g64.prepareFileBuffer(g64);
        dos.updateDirectory();
        assertEquals(1, dos.number_of_files);
        assertEquals("HELLO", dos.dirEntries[0].name);
        assertEquals("RAW BITS        ", dos.readDirHeader());
        assertEquals(664, dos.free_blocks());

        dos.disk.loadFromDiskImage();
        assertArrayEquals(d64, dos.createImage(false, 42));
    }
}
