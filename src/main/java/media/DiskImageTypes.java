package media;

/**
 * Geometry tables of the Commodore disk formats.
 */
public final class DiskImageTypes {

    private DiskImageTypes() {
    }

    /**
     * Per track (index = track - 1, 42 rows): sectors, speed zone (3 = fastest bit rate), gap
     * bytes after each sector.
     */
    public static final int[][] cbm525zones = new int[42][];

    /**
     * D81: 80 tracks of 40 logical 256-byte sectors.
     */
    public static final int[][] cbm35zones = new int[80][];

    /**
     * Image track index -> internal track index (side 2 from 42).
     */
    public static final int[] d64TrackMapping = new int[42];
    public static final int[] d71TrackMapping = new int[70];

    /**
     * File byte offset of each image track; one extra entry holds the end of the last track.
     */
    public static final int[] d64ImageOffsets = new int[43];
    public static final int[] d71ImageOffsets = new int[71];
    public static final int[] d81ImageOffsets = new int[81];

    static {
        for (int t = 0; t < 42; t++) {
            int track = t + 1;
            if (track <= 17) cbm525zones[t] = new int[]{21, 3, 8};
            else if (track <= 24) cbm525zones[t] = new int[]{19, 2, 17};
            else if (track <= 30) cbm525zones[t] = new int[]{18, 1, 12};
            else cbm525zones[t] = new int[]{17, 0, 9};
        }
        for (int t = 0; t < 80; t++) cbm35zones[t] = new int[]{40, 0, 0};

        int offset = 0;
        for (int t = 0; t < 42; t++) {
            d64TrackMapping[t] = t;
            d64ImageOffsets[t] = offset;
            offset += cbm525zones[t][0] * 256;
        }
        d64ImageOffsets[42] = offset;

        offset = 0;
        for (int t = 0; t < 70; t++) {
            int side = t / 35;
            int track = t % 35;
            d71TrackMapping[t] = track + side * 42;
            d71ImageOffsets[t] = offset;
            offset += cbm525zones[track][0] * 256;
        }
        d71ImageOffsets[70] = offset;

        for (int t = 0; t <= 80; t++) d81ImageOffsets[t] = t * 40 * 256;
    }

    /**
     * Default bytes per half-track of a CBM DOS 5.25" disk: the drive clock divided by the bit
     * cell of the track's speed zone (32 - 2 * zone clocks per 8 bits at 1 MHz), at the given rpm.
     *
     * @param hz  Drive clock.
     * @param rpm Disk speed.
     * @return 84 half-track sizes in bytes.
     */
    public static int[] getCbmDosDefaultTrackSizes(int hz, int rpm) {
        int[] sizes = new int[84];
        long cyclesPerTurn = (long) hz * 60 / rpm;
        for (int h = 0; h < 84; h++) {
            int zone = cbm525zones[Math.min(41, h >> 1)][1];
            // one bit every (32 - 2 * zone) / 8 cycles -> bytes = cycles / (32 - 2 * zone)
            sizes[h] = (int) (cyclesPerTurn / (32 - 2 * zone));
        }
        return sizes;
    }
}
