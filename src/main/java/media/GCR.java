package media;

import files.DiskImageFormat;

/**
 * Commodore GCR: conversion between sector images and the bit stream of a 5.25" track.
 * <pre>
 * per sector: SYNC (5 x FF)
 *             header  GCR(08, checksum, sector, track, ID2, ID1, 0F, 0F)   checksum = xor of s,t,ID2,ID1
 *             gap     9 x 55
 *             SYNC
 *             data    GCR(07, 256 bytes, checksum, 00, 00)                  checksum = xor of the data
 *             gap     per zone x 55
 * </pre>
 * Error bytes (D64 error info, 0 = no error) are written as the faults the DOS reports:
 * 2 header not found (20), 3 no sync (21), 4 data block not found (22), 5 data checksum (23),
 * 8 header checksum (27), 9 ID mismatch (29) - the image's code 1 means "no error" too.
 */
public final class GCR {

    private GCR() {
    }

    /**
     * 4 bits -> 5 GCR bits.
     */
    static final int[] TO_GCR = {
            0x0A, 0x0B, 0x12, 0x13, 0x0E, 0x0F, 0x16, 0x17,
            0x09, 0x19, 0x1A, 0x1B, 0x0D, 0x1D, 0x1E, 0x15
    };

    /**
     * 5 GCR bits -> 4 bits, -1 = invalid code.
     */
    static final int[] FROM_GCR = new int[32];

    static {
        java.util.Arrays.fill(FROM_GCR, -1);
        for (int i = 0; i < 16; i++) FROM_GCR[TO_GCR[i]] = i;
    }

    /**
     * Encodes 4 bytes into 5 GCR bytes.
     */
    static void encode4(int[] in, int inPos, int[] out, int outPos) {
        long bits = 0;
        for (int i = 0; i < 4; i++) {
            int b = in[inPos + i] & 0xFF;
            bits = (bits << 10) | ((long) TO_GCR[b >> 4] << 5) | TO_GCR[b & 0x0F];
        }
        for (int i = 4; i >= 0; i--) {
            out[outPos + i] = (int) (bits & 0xFF);
            bits >>= 8;
        }
    }

    /**
     * Encodes a block (length a multiple of 4) into GCR bytes.
     */
    public static int[] encode(int[] block) {
        int[] out = new int[block.length / 4 * 5];
        for (int i = 0; i < block.length / 4; i++) encode4(block, i * 4, out, i * 5);
        return out;
    }

    /**
     * Writes one track of sectors from an image at the peek track of the surface.
     *
     * @param trackNo   Track number written in the headers.
     * @param id1       Disk ID byte 1 (BAM $A2).
     * @param id2       Disk ID byte 2 (BAM $A3).
     * @param sync      SYNC bytes.
     * @param hdrGap    Gap bytes after the header.
     * @param sectorGap Gap bytes after each data block.
     * @param raw       Surface, peek track already selected.
     * @param image     Sector data.
     * @param start     Offset of sector 0 in image.
     * @param end       End offset of the track in image.
     * @param errs      Error byte per sector (may be null).
     */
    public static void trackToGCR(int trackNo, int id1, int id2, int sync, int hdrGap, int sectorGap,
                                  DiskSurfaceHalfTracks raw, byte[] image, int start, int end, int[] errs) {
        int size = raw.peekTrackSize();
        int sectors = Math.max(0, (end - start) / 256);
        boolean noSync = false;
        if (errs != null)
            for (int s = 0; s < Math.min(sectors, errs.length); s++) noSync |= errs[s] == 3;
        if (noSync) {
            // error 21: no SYNC mark anywhere on the track
            for (int i = 0; i < size; i++) raw.writePeekByte(0x55);
            return;
        }
        int[] header = new int[8];
        int[] data = new int[260];
        for (int s = 0; s < sectors; s++) {
            int err = errs != null && s < errs.length ? errs[s] : 0;
            int headerId1 = err == 9 ? id1 ^ 0xFF : id1;
            header[0] = err == 2 ? 0x00 : 0x08;
            header[2] = s;
            header[3] = trackNo & 0xFF;
            header[4] = id2 & 0xFF;
            header[5] = headerId1 & 0xFF;
            header[6] = 0x0F;
            header[7] = 0x0F;
            header[1] = header[2] ^ header[3] ^ header[4] ^ header[5];
            if (err == 8) header[1] ^= 0xFF;

            for (int i = 0; i < sync; i++) raw.writePeekByte(0xFF);
            for (int b : encode(header)) raw.writePeekByte(b);
            for (int i = 0; i < hdrGap; i++) raw.writePeekByte(0x55);

            data[0] = err == 4 ? 0x00 : 0x07;
            int chk = 0;
            for (int i = 0; i < 256; i++) {
                int p = start + s * 256 + i;
                int v = p < image.length ? image[p] & 0xFF : 0;
                data[1 + i] = v;
                chk ^= v;
            }
            data[257] = err == 5 ? chk ^ 0xFF : chk;
            data[258] = 0;
            data[259] = 0;
            for (int i = 0; i < sync; i++) raw.writePeekByte(0xFF);
            for (int b : encode(data)) raw.writePeekByte(b);
            for (int i = 0; i < sectorGap; i++) raw.writePeekByte(0x55);
        }
        // fill the tail of the track
        while (raw.peekBytePosition() < size) raw.writePeekByte(0x55);
    }

    /**
     * Bit reader on a RawData ring with a bit budget.
     */
    private static final class Reader {
        final RawData src;
        int budget;

        Reader(RawData src, int budget) {
            this.src = src;
            this.budget = budget;
        }

        int bit() {
            budget--;
            return src.peekNextBit();
        }

        /**
         * Finds the next SYNC (10 or more 1 bits) and returns after it with the first data bit
         * (the first 0) already read into the returned value; false when the budget ran out.
         */
        boolean findSync() {
            int ones = 0;
            while (budget > 0) {
                if (bit() == 1) ones++;
                else {
                    if (ones >= 10) return true;
                    ones = 0;
                }
            }
            return false;
        }

        /**
         * Reads n bytes of GCR (after findSync, the first 0 bit was consumed) and decodes them.
         *
         * @return decoded bytes, or null when a code is invalid
         */
        int[] readBlock(int decodedBytes) {
            int[] out = new int[decodedBytes];
            boolean bad = false;
            for (int c = 0; c < decodedBytes * 2; c++) {
                // the first bit of the block (a 0) was consumed by findSync
                int code = 0;
                for (int b = c == 0 ? 1 : 0; b < 5; b++) code = (code << 1) | bit();
                int n = FROM_GCR[code];
                if (n < 0) {
                    bad = true;
                    n = 0;
                }
                if ((c & 1) == 0) out[c >> 1] = n << 4;
                else out[c >> 1] |= n;
            }
            return bad ? null : out;
        }
    }

    /**
     * @return {ID2, ID1} of the first good header on a half-track (as stored: ID2 first), or null.
     */
    private static int[] headerId(RawData src, int halfTrack) {
        int size = src.setPeekTrack(halfTrack);
        if (size <= 0) return null;
        Reader r = new Reader(src, size * 8 + 4000);
        while (r.findSync()) {
            int[] h = r.readBlock(8);
            if (h != null && h[0] == 0x08 && (h[1] ^ h[2] ^ h[3] ^ h[4] ^ h[5]) == 0) return new int[]{h[4], h[5]};
        }
        return null;
    }

    /**
     * Decodes a track of the surface into the sectors and error bytes of an image.
     *
     * @param sectors   Sectors of this track.
     * @param src       Bit source.
     * @param halfTrack Half-track to read (side 2 from 84); the image track is halfTrack >> 1.
     * @param dst       Image to fill.
     * @return true when no sector could be decoded (track not usable).
     */
    public static boolean GCRtoTrack(int sectors, RawData src, int halfTrack, DiskImageFormat dst) {
        int size = src.setPeekTrack(halfTrack);
        int t = halfTrack >> 1;
        if (dst.offsets == null || t + 1 >= dst.offsets.length) return true;
        int[] errors = t < dst.errorBytes.length ? dst.errorBytes[t] : null;
        if (size <= 0) {
            if (errors != null) for (int s = 0; s < Math.min(sectors, errors.length); s++) errors[s] = 3;
            return true;
        }
        // the disk ID, as the DOS reads it from track 18 (side 1), for the ID mismatch error
        int[] diskId = halfTrack == 34 ? null : headerId(src, 34);
        size = src.setPeekTrack(halfTrack);
        boolean anySync = false;
        boolean[] found = new boolean[sectors];
        int[] sectorErr = new int[sectors];
        java.util.Arrays.fill(sectorErr, 2);
        int foundCount = 0;
        // a little more than two turns, so a sector split by the track start is read whole
        Reader r = new Reader(src, size * 8 * 2 + 4000);
        int pendingSector = -1;
        while (foundCount < sectors && r.findSync()) {
            anySync = true;
            int[] block;
            if (pendingSector < 0) {
                block = r.readBlock(8);
                if (block == null || block[0] != 0x08) continue;
                int s = block[2];
                if (s >= sectors || found[s]) continue;
                if ((block[1] ^ block[2] ^ block[3] ^ block[4] ^ block[5]) != 0) {
                    sectorErr[s] = 8;
                    continue;
                }
                if (diskId != null && (block[4] != diskId[0] || block[5] != diskId[1])) sectorErr[s] = 9;
                else if (diskId == null) diskId = new int[]{block[4], block[5]};
                pendingSector = s;
            } else {
                int s = pendingSector;
                pendingSector = -1;
                block = r.readBlock(260);
                if (block == null) {
                    sectorErr[s] = 5;
                    continue;
                }
                if (block[0] != 0x07) {
                    if (block[0] == 0x08) continue;
                    sectorErr[s] = 4;
                    continue;
                }
                int chk = 0;
                int base = dst.offsets[t] + s * 256;
                for (int i = 0; i < 256; i++) {
                    chk ^= block[1 + i];
                    if (base + i < dst.diskImageBuffer.length) dst.diskImageBuffer[base + i] = (byte) block[1 + i];
                }
                found[s] = true;
                foundCount++;
                if (sectorErr[s] != 9) sectorErr[s] = chk == block[257] ? 0 : 5;
            }
        }
        if (!anySync) java.util.Arrays.fill(sectorErr, 3);
        if (errors != null)
            for (int s = 0; s < Math.min(sectors, errors.length); s++) errors[s] = sectorErr[s];
        return foundCount == 0;
    }
}
