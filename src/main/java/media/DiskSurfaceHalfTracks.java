package media;

import java.util.Arrays;

/**
 * The bit surface of a double-sided 5.25" GCR disk: 2 sides x 84 half-tracks, each a ring of
 * bits. The head (setTrack/rotate/getNextBit/setNextBit) turns with the disk; a separate peek
 * pointer (setPeekTrack/peekNextBit/writePeekByte) serves image conversion.
 * <p>
 * Declares no clock, ip or RPM fields: the anonymous subclass in DS_DD_5_25 reads the disk's.
 */
public class DiskSurfaceHalfTracks extends RawData {

    public static final int HALF_TRACKS_PER_SIDE = 84;

    private final int[] defaultSizes;
    private final int capacity;
    private final byte[][] tracks = new byte[2 * HALF_TRACKS_PER_SIDE][];
    private final int[] sizes = new int[2 * HALF_TRACKS_PER_SIDE];
    /**
     * MFM address marks (a byte written with a missing clock bit) per track, null on GCR tracks.
     */
    private final java.util.BitSet[] marks = new java.util.BitSet[2 * HALF_TRACKS_PER_SIDE];

    // head
    private int headTrack;
    private int bitPos;
    private int bitCount;

    // peek pointer
    private int peekTrackIndex;
    private int peekBit;

    /**
     * @param trackSizes Default bytes per half-track (84 entries, used for both sides).
     * @param capacity   Maximum bytes per track.
     */
    public DiskSurfaceHalfTracks(int[] trackSizes, int capacity) {
        this.defaultSizes = trackSizes;
        this.capacity = capacity;
        for (int i = 0; i < tracks.length; i++) tracks[i] = new byte[capacity];
        clear();
    }

    /**
     * Blank disk: all bits 0, every track at its default size.
     */
    public void clear() {
        for (int i = 0; i < tracks.length; i++) {
            Arrays.fill(tracks[i], (byte) 0);
            sizes[i] = Math.min(capacity, defaultSizes[i % HALF_TRACKS_PER_SIDE]);
            marks[i] = null;
        }
        bitCount = sizes[headTrack] << 3;
        if (bitPos >= bitCount) bitPos = 0;
    }

    /**
     * Called once per turn when the bit position wraps.
     */
    public void reset() {
    }

    // ------------------------------------------------------------------ head

    /**
     * Moves the head to another half-track; the angular position is kept.
     */
    public void setTrack(int halfTrack) {
        if (halfTrack < 0 || halfTrack >= tracks.length) return;
        int newCount = sizes[halfTrack] << 3;
        if (bitCount > 0) bitPos = (int) ((long) bitPos * newCount / bitCount);
        headTrack = halfTrack;
        bitCount = newCount;
        if (bitPos >= bitCount) bitPos = 0;
    }

    public int getTrack() {
        return headTrack;
    }

    /**
     * Advances the disk by one bit cell under the head.
     */
    public void rotate() {
        if (++bitPos >= bitCount) {
            bitPos = 0;
            reset();
        }
    }

    public int getNextBit() {
        return (tracks[headTrack][bitPos >> 3] >> (~bitPos & 7)) & 1;
    }

    public void setNextBit(boolean bit) {
        int i = bitPos >> 3;
        int m = 0x80 >> (bitPos & 7);
        if (bit) tracks[headTrack][i] |= m;
        else tracks[headTrack][i] &= ~m;
    }

    // ------------------------------------------------------------------ peek

    @Override
    public int setPeekTrack(int halfTrack) {
        peekTrackIndex = Math.max(0, Math.min(tracks.length - 1, halfTrack));
        peekBit = 0;
        return sizes[peekTrackIndex];
    }

    @Override
    public int peekNextBit() {
        int size = sizes[peekTrackIndex] << 3;
        if (size == 0) return 0;
        if (peekBit >= size) peekBit = 0;
        int b = (tracks[peekTrackIndex][peekBit >> 3] >> (~peekBit & 7)) & 1;
        peekBit++;
        return b;
    }

    /**
     * @return The size in bytes of the peek track.
     */
    public int peekTrackSize() {
        return sizes[peekTrackIndex];
    }

    /**
     * Byte position of the peek pointer (for writers).
     */
    public int peekBytePosition() {
        return peekBit >> 3;
    }

    /**
     * Writes a byte at the peek pointer (byte aligned) and advances it; bytes past the end of the
     * track are dropped.
     */
    public void writePeekByte(int value) {
        int i = peekBit >> 3;
        if (i < sizes[peekTrackIndex]) tracks[peekTrackIndex][i] = (byte) value;
        peekBit = (i + 1) << 3;
    }

    /**
     * Fills the surface from a G64 image: side 1 half-tracks from the file, empty half-tracks get
     * size 0 (no flux).
     *
     * @param g64       The file.
     * @param offsets   File offset of each half-track's data (0 = none).
     * @param trackSize Bytes of each half-track.
     */
    public void populate(byte[] g64, int[] offsets, int[] trackSize) {
        clear();
        for (int i = 0; i < HALF_TRACKS_PER_SIDE && i < offsets.length; i++) {
            int size = Math.min(capacity, trackSize[i]);
            if (offsets[i] <= 0 || size <= 0 || offsets[i] + size > g64.length) {
                Arrays.fill(tracks[i], (byte) 0);
                continue;
            }
            System.arraycopy(g64, offsets[i], tracks[i], 0, size);
            sizes[i] = size;
            marks[i] = null;
        }
        setTrack(headTrack);
    }

    // ------------------------------------------------------------------ MFM (WD1770 of the 1571)

    /*
     * An MFM track keeps one surface bit per MFM data bit (250 kbit/s: 6250 bytes per turn) and
     * flags the bytes written with a missing clock bit (the A1/C2 address marks), which no data
     * bit pattern can stand for.
     */

    /**
     * @return The live bytes of a track.
     */
    public byte[] trackData(int track) {
        return tracks[track];
    }

    public int trackSize(int track) {
        return sizes[track];
    }

    /**
     * Starts writing a track from scratch in MFM: the given size, no bits, no marks.
     */
    public void formatMFM(int track, int size) {
        Arrays.fill(tracks[track], (byte) 0);
        sizes[track] = Math.max(0, Math.min(capacity, size));
        marks[track] = new java.util.BitSet();
        if (track == headTrack) {
            bitCount = sizes[track] << 3;
            if (bitPos >= bitCount) bitPos = 0;
        }
    }

    /**
     * @return true when the byte at pos was written as an MFM address mark.
     */
    public boolean isMark(int track, int pos) {
        return marks[track] != null && marks[track].get(pos);
    }

    /**
     * Writes a byte of an MFM track (pos wraps); mark = written with a missing clock bit.
     */
    public void writeMFM(int track, int pos, int value, boolean mark) {
        if (sizes[track] == 0) return;
        pos %= sizes[track];
        tracks[track][pos] = (byte) value;
        if (marks[track] == null) marks[track] = new java.util.BitSet();
        marks[track].set(pos, mark);
    }
}
