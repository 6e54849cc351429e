package files;

import java.util.Arrays;

import javax.swing.filechooser.FileNameExtensionFilter;

import media.FloppyDisk;

/**
 * A family of Commodore disk image formats sharing one medium (disk). Holds the sector image in
 * an internal layout - internal track index t (0-based) starts at offsets[t]; side 2 starts at
 * index zone.length (42 for 5.25") - with one error byte per sector, and reads the directory.
 */
public abstract class DiskImageFormat {

    /**
     * One directory entry.
     */
    public static class DirEntry {
        /**
         * File name in PETSCII, without the A0 padding.
         */
        public String name = "";
        public int type;
        public int blocks;
        public int track, sector;
    }

    /**
     * The one medium of this image family (created once, shared with the drive).
     */
    public final FloppyDisk disk;

    public int sides = 1;
    public int tracks_per_side;
    public int[] trackMapping;
    public int[] imageOffsets;
    public final int[][] zone;

    /**
     * Internal layout of the image: offsets per internal track, 2 * zone.length + 1 entries.
     */
    public byte[] diskImageBuffer;
    public int[] offsets;
    public int[][] errorBytes;
    public int last_valid_track;

    public DirEntry[] dirEntries;
    public int number_of_files;
    public int timeOut;
    protected final int maxDirEntries;

    public int selectedFile = -1;
    public boolean autoload;

    /**
     * DOS error channel text (PETSCII), refreshed from the drive RAM.
     */
    public char[] errBuf = new char[36];
    public boolean statusChanged;

    public final FileNameExtensionFilter filter;

    protected DiskImageFormat(int maxDirEntries, int[][] zones) {
        this.maxDirEntries = maxDirEntries;
        this.zone = zones;
        int stride = zones.length;
        offsets = new int[2 * stride + 1];
        errorBytes = new int[2 * stride][];
        int o = 0;
        for (int t = 0; t < 2 * stride; t++) {
            offsets[t] = o;
            int sectors = zones[t % stride][0];
            errorBytes[t] = new int[sectors];
            o += sectors * 256;
        }
        offsets[2 * stride] = o;
        diskImageBuffer = new byte[o];
        dirEntries = new DirEntry[maxDirEntries];
        for (int i = 0; i < maxDirEntries; i++) dirEntries[i] = new DirEntry();
        Arrays.fill(errBuf, ' ');
        String[] ext = extensions();
        filter = new FileNameExtensionFilter(String.join(", ", ext) + " disk images", ext);
        disk = disk();
    }

    /**
     * Creates the medium (called once, from the constructor).
     */
    public abstract FloppyDisk disk();

    public abstract void setMode(int mode);

    public abstract String[] extensions();

    public abstract void saveDisk(String filename);

    public abstract void updateDirectory();

    public abstract String readDirHeader();

    public abstract String readDirHeaderID();

    public abstract int free_blocks();

    /**
     * Decodes a track (1-based) of the medium back into the image.
     */
    public abstract void updateTrackImage(int track);

    public abstract void updateDirTrack();

    /**
     * Copies the DOS error channel from the drive RAM into errBuf: every drive's DOS keeps its
     * text at $02D5 and the low byte of its end at $0249.
     */
    public void statusChanged(int[] ram) {
        boolean changed = false;
        int start = 0x2D5;
        // The copied text ends at 0x200|ram[585], capped at 36 characters. For example, ram[585] =
        // 0xE0 copies 0x2D5..0x2E0, which is 12 characters, and the rest are padded with spaces.
        int end =  Math.min(0x200 | ram[585], start +35);
        if (end < start) return;
        for (int i = start; i <= end; i++)
            if (errBuf[i - start] != ram[i]) {
                changed = true;
                errBuf[i - start] = (char) ram[i];
            }
        for (int i = end + 1; i <= start + 35; i++)
            if (errBuf[i - start] != 32) {
                changed = true;
                errBuf[i - start] = 32;
            }
        // The flag is only raised here and never cleared.
        statusChanged |= changed;
    }

    /**
     * Marks the next image load for autoloading (selectedFile).
     */
    public void autoload() {
        autoload = true;
    }

    /**
     * Empties the image and its error bytes.
     */
    public void clear() {
        Arrays.fill(diskImageBuffer, (byte) 0);
        for (int[] e : errorBytes) Arrays.fill(e, 0);
        last_valid_track = 0;
        number_of_files = 0;
    }

    /**
     * Clears the status line.
     */
    public void resetStatus() {
        Arrays.fill(errBuf, ' ');
        statusChanged = true;
    }

    private boolean hasErrors;

    /**
     * Number of image tracks a file of this size holds, in the current mode; -1 if the size
     * matches no layout. Sets hasErrors when error bytes follow the sectors.
     */
    private int imageTracks(int size) {
        hasErrors = false;
        if (imageOffsets == null) return -1;
        for (int n = imageOffsets.length - 1; n > 0; n--) {
            int sectorsBytes = imageOffsets[n];
            if (size == sectorsBytes) return n;
            if (size == sectorsBytes + sectorsBytes / 256) {
                hasErrors = true;
                return n;
            }
        }
        // partial image: as many whole tracks as fit
        for (int n = imageOffsets.length - 1; n > 0; n--)
            if (imageOffsets[n] <= size) return n;
        return 0;
    }

    /**
     * Fills the image from a file: sectors, error bytes and last_valid_track (tracks per side).
     */
    public void populate(byte[] image) {
        clear();
        if (image == null) return;
        int n = imageTracks(image.length);
        if (n <= 0) return;
        int sectorBytes = imageOffsets[n];
        int errPos = sectorBytes;
        for (int t = 0; t < n; t++) {
            int internal = trackMapping[t];
            int len = imageOffsets[t + 1] - imageOffsets[t];
            if (internal >= errorBytes.length) continue;
            System.arraycopy(image, imageOffsets[t], diskImageBuffer, offsets[internal],
                    Math.min(len, offsets[internal + 1] - offsets[internal]));
            if (hasErrors) {
                int[] e = errorBytes[internal];
                for (int s = 0; s < len / 256; s++) {
                    int code = image[errPos++] & 0xFF;
                    if (s < e.length) e[s] = code == 1 ? 0 : code;
                }
            }
        }
        last_valid_track = sides > 1 ? n / sides : n;
    }

    /**
     * Copies one image track (1-based, as numbered in the file) into the image; used for the
     * directory preview.
     */
    public void populateTrack(int track, byte[] image) {
        if (imageOffsets == null || image == null) return;
        int t = track - 1;
        if (t < 0 || t + 1 >= imageOffsets.length) return;
        int internal = trackMapping[t];
        int len = imageOffsets[t + 1] - imageOffsets[t];
        if (imageOffsets[t] + len > image.length) return;
        System.arraycopy(image, imageOffsets[t], diskImageBuffer, offsets[internal],
                Math.min(len, offsets[internal + 1] - offsets[internal]));
    }

    /**
     * @param track  Internal track number, 1-based (side 2 from zone.length + 1).
     * @param sector Sector.
     * @param off    Byte in the sector.
     * @return The byte, 0 outside the image.
     */
    public int getByte(int track, int sector, int off) {
        int t = track - 1;
        if (t < 0 || t + 1 >= offsets.length) return 0;
        int p = offsets[t] + sector * 256 + off;
        if (p < offsets[t] || p >= offsets[t + 1] || p >= diskImageBuffer.length) return 0;
        return diskImageBuffer[p] & 0xFF;
    }

    /**
     * Reads the directory chain from (t, s) into dirEntries; stops at the end of the chain, after
     * maxDirEntries / 8 + 2 sectors (timeOut) or when the list is full.
     */
    public void readDirSector(int t, int s) {
        int limit = maxDirEntries / 8 + 2;
        while (t != 0 && timeOut++ < limit) {
            for (int e = 0; e < 8 && number_of_files < maxDirEntries; e++) {
                int o = e * 32;
                int type = getByte(t, s, o + 2);
                if (type == 0) continue;
                DirEntry entry = dirEntries[number_of_files++];
                entry.type = type;
                entry.track = getByte(t, s, o + 3);
                entry.sector = getByte(t, s, o + 4);
                StringBuilder name = new StringBuilder();
                for (int i = 0; i < 16; i++) {
                    int c = getByte(t, s, o + 5 + i);
                    if (c == 0xA0) break;
                    name.append((char) c);
                }
                entry.name = name.toString();
                entry.blocks = getByte(t, s, o + 30) | (getByte(t, s, o + 31) << 8);
            }
            int nt = getByte(t, s, 0);
            int ns = getByte(t, s, 1);
            if (nt == t && ns == s) break;
            t = nt;
            s = ns;
        }
    }
}
