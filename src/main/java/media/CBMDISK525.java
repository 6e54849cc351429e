/*
 * Converts Commodore 5.25-inch disk images between three forms and the bit-level half-track
 * surface of a DS_DD_5_25 disk: the sector-level d64 (one side) and d71 (two sides) images, and
 * the raw g64 bit stream. Each format's prepareFileBuffer clears the image, loads the bytes and
 * calls setMode, which stores a pending mode and sets the geometry. The disk returned by disk()
 * later calls loadFromDiskImage, which runs the matching apply once and resets the mode. For d64
 * and d71, apply goes through load, which GCR-encodes the tracks into the surface; writing goes
 * back through createImage, which decodes the surface into a sector image.
 */
package media;

import app.Application;

import files.DiskImageFormat;
import files.FileFormat;

import java.io.File;

public class CBMDISK525 extends DiskImageFormat {
    /**
     * Pending format left by prepareFileBuffer: 0 is d64, 1 is d71 and 2 is g64. It becomes -1
     * once loadFromDiskImage has consumed it.
     */
    private int mode;

    public FileFormat d64 = new FileFormat("d64"){
        @Override
        public void prepareFileBuffer(byte[] buffer) {
            clear();
            super.prepareFileBuffer(buffer);
            setMode(0);
            // Only track 18 is filled here; it holds the header, BAM and directory read by
            // readDirHeader and free_blocks. Encoding the full disk waits for apply.
            populateTrack(18, buffer);
        }

        @Override
        public void apply() {
            load(1, dataBuffer);
        }

        @Override
        public void write(String filename) {
            // Reads the surface back as one side, trying up to 42 tracks. createImage trims the
            // result to the last track needed, with at least 35.
            Application.writeFile(new File(filename), createImage(false, 42));
        }
    };

    public FileFormat d71 = new FileFormat("d71"){
        @Override
        public void prepareFileBuffer(byte[] buffer) {
            clear();
            super.prepareFileBuffer(buffer);
            setMode(1);
            populateTrack(18, buffer);
        }

        @Override
        public void apply() {
            load(2, dataBuffer);
        }

        @Override
        public void write(String filename) {
            // Two sides of 35 tracks each.
            Application.writeFile(new File(filename), createImage(true, 35));
        }
    };

    @Override
    public void saveDisk(String filename) {
        // Extension matching ignores case. An unknown extension is kept and .d64 is appended, so
        // disk.img is saved as disk.img.d64.
        if (filename.toLowerCase().endsWith(".d64")) {
            d64.write(filename);
        } else if (filename.toLowerCase().endsWith(".d71")) {
            d71.write(filename);
        } else
            d64.write(filename + ".d64");
    }

    public G64 g64 = new G64() {
        // Bit source over dataBuffer, the raw g64 bytes. It lets track 18 be decoded for the
        // preview without touching the drive surface.
        final RawData preview = new RawData() {
            int peekTrack, peekStart, peekPointer, peekEnd;

            @Override
            public int setPeekTrack(int track) {
                peekTrack = track;
                // offsets and trackSize are byte counts; the shift by 3 turns them into bit
                // positions, so an offset of 100 starts at bit 800.
                peekStart = peekPointer = offsets[track] << 3;
                peekEnd = peekStart + (trackSize[track] << 3);

                return trackSize[track];
            }

            @Override
            public int peekNextBit() {
                // get next bit and rotate
                if (peekPointer >= peekEnd)
                    peekPointer = peekStart;
                // Bits are read MSB first. For peekPointer 10 this takes byte 1, shifted right by
                // ~10 & 7 = 5, which is the third bit from the top.
                int bit = dataBuffer[peekPointer>>3] >> (~peekPointer&0x07) & 0x01;
                peekPointer++;
                return bit;
            }
        };
        @Override
        public void prepareFileBuffer(byte[] buffer) {
            clear();
            super.prepareFileBuffer(buffer);
            setMode(2);
            // Decodes half-track 34, which is track 18 since (18 - 1) << 1 = 34, from the raw
            // bytes into the sector image so the directory can be listed.
            GCR.GCRtoTrack(zone[17][0], preview, 34, CBMDISK525.this);
        }
        @Override
        public void apply() {
            // Hands the raw bit stream and its per-track offsets and sizes straight to the
            // surface, with no GCR encoding step.
            disk.rawData.populate(dataBuffer, offsets, trackSize);
        }
    };

    public CBMDISK525() {
        super(144, DiskImageTypes.cbm525zones);
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            // g64 shares the one-sided, 42-track geometry of d64.
            case 0, 2 -> {
                sides = 1;
                tracks_per_side = 42;
                trackMapping = DiskImageTypes.d64TrackMapping;
                imageOffsets = DiskImageTypes.d64ImageOffsets;
            }
            case 1 -> {
                sides = 2;
                tracks_per_side = 35;
                trackMapping = DiskImageTypes.d71TrackMapping;
                imageOffsets = DiskImageTypes.d71ImageOffsets;
            }
        }
    }

    @Override
    public String[] extensions() {
        return new String[]{"d64", "d71", "g64"};
    }

    @Override
    public FloppyDisk disk() {
        return new DS_DD_5_25() {

            @Override
            public void loadFromDiskImage() {
                // Dispatches on the mode left by the last prepareFileBuffer. Setting it to -1
                // makes later calls, including the one at the start of createImage, do nothing
                // until another image is prepared.
                switch (CBMDISK525.this.mode) {
                    case 0 -> d64.apply();
                    case 1 -> d71.apply();
                    case 2 -> g64.apply();
                }
                CBMDISK525.this.mode = -1;
            }
        };
    }

	@Override
    public void updateDirectory() { 
		// Counters are reset before the directory chain is walked, starting at track 18, sector 1.
		number_of_files = 0;
		timeOut = 0;
	    readDirSector(18, 1);
	}

	@Override
	public String readDirHeader() {
        String disk_name = "";
        for (int l = 0x90; l < 0xa0; l++)
            disk_name = disk_name + (getByte(18, 0, l) == 0xA0 ? " " : (char) getByte(18, 0, l));
        return disk_name;
	}

    @Override
    public String readDirHeaderID() {
        StringBuilder disk_id = new StringBuilder();
        // Six bytes, 0xA1..0xA6, with the same padding rule.
        for (int l = 0xa1; l < 0xa7; l++)
            disk_id.append(getByte(18, 0, l) == 0xA0 ? " " : (char) getByte(18, 0, l));
        return disk_id.toString();
    }

    @Override
    public int free_blocks() {
        // Byte 3 of track 18, sector 0 is 0x80 on two-sided images, the value format525 writes
        // there.
        boolean double_sided = getByte(18, 0, 3) == 0x80;
        int free_blocks = 0;

        // Sums the first byte of each 4-byte entry from 0x04 to 0x8C, 35 entries in all. Offset
        // 0x48 is the 18th entry, track 18, which is skipped.
        for (int l = 0x04; l < 0x8f; l += 4)
            if (l != 0x48)
                free_blocks += getByte(18, 0, l);

        // The second side's free counts are the 35 bytes 0xDD..0xFF.
        if (double_sided)
            for (int l = 0xdd; l <= 0xff; l++)
                free_blocks += getByte(18, 0, l);

        return free_blocks;
    }

    void load(int sides, byte[] buffer) {
        populate(buffer);
        // Read after populate, so the flag reflects the new image.
        boolean double_sided = getByte(18, 0, 3) == 0x80;
        disk.rawData.clear();
        System.out.println("start processing tracks " + last_valid_track);

        for (int side = 0; side < sides; side++) {

            // Side two uses internal track indexes from 42 up, the same layout createImage reads.
            int track_offset = side * 42;
            int dirTrack = 18;

            if (side > 0 && !double_sided)
                dirTrack += side * 42;

            // The two ID bytes at 0xA2 and 0xA3 of this side's directory sector go into every
            // sector header encoded for the side.
            int id1 = getByte(dirTrack, 0, 0xa2);
            int id2 = getByte(dirTrack, 0, 0xa3);

            for (int t = 0; t < last_valid_track; t++) {

                // Selects half-track (t + side * 42) << 1, so index 0 on side 1 is half-track 84.
                disk.rawData.setPeekTrack((t + side * 42) << 1);
                // Header track numbers are 1-based. On two-sided images side two continues after
                // side one: with last_valid_track 35, its first track is numbered 36. The sector
                // bytes come from the range offsets[i] up to offsets[i + 1].
                GCR.trackToGCR((t + 1)+ (double_sided ? side * last_valid_track : 0),
                        id1, id2, 5, 9, zone[t][2], disk.rawData, diskImageBuffer, offsets[t + track_offset],
                        offsets[t + track_offset + 1], errorBytes[t + track_offset]);
            }
        }
        // The surface now matches the image, so the disk is marked unchanged.
        disk.set_track();
        disk.changed = false;
    }

    @Override
    public void updateTrackImage(int track) {
        // Takes a 1-based track; 0 or less is ignored. Track n is decoded from half-track (n - 1)
        // << 1.
        if (--track < 0) return;
        GCR.GCRtoTrack(zone[track][0], disk.rawData, track << 1, this);
    }

    @Override
    public void updateDirTrack() {
        // Track 18 maps to half-track 34, the directoryTrack that DS_DD_5_25 sets.
        updateTrackImage(18);
    }

    /**
     * Builds a freshly formatted image in memory. Its size comes from the offset table at 35 or 70
     * tracks. It then writes a track-18 sector with per-track counts and bitmaps, the disk name
     * padded with 0xA0 and the ID, plus the second side's data when two-sided.
     */
    public static byte[] format525(String name, String id, boolean doubleSided) {
        int s = 0, offset = 0;
        byte[] diskImageBuffer = new byte[doubleSided ? DiskImageTypes.d71ImageOffsets[70] : DiskImageTypes.d64ImageOffsets[35]];
        // Single-sided images first fill 683 blocks of 256 bytes each. Every block gets one
        // leading byte, 0x00 below offset 0x1500 and 0x4B from there on, followed by 255 bytes of
        // 1.
        if (!doubleSided)
            while (s < 683)  {
                diskImageBuffer[offset] = (byte)(offset++ < 0x1500 ? 0x00:0x4B);
                for (int i = 1; i < 256; i++)
                    diskImageBuffer[offset++] = 1;
                s++;
            }

        // BAM at track 18, sector 0
        offset = DiskImageTypes.d64ImageOffsets[17];
        diskImageBuffer[offset++] = 18; //directory track
        diskImageBuffer[offset++] = 1;  //second dir sector

        diskImageBuffer[offset++] = 65; //Disk DOStype
        diskImageBuffer[offset++] = (byte)(doubleSided ? 0x80 : 0);

        // Each entry is 4 bytes: the count that free_blocks sums, two full 0xFF bytes, and a byte
        // with its totalSectors - 16 low bits set. A zone value of 21 thus gives (1 << 5) - 1 =
        // 31, and 21 bits are set in all.
        for (int i = 0; i < 35; i++) {
            int totalSectors = DiskImageTypes.cbm525zones[i][0];
            int sectorsFree = (1 << (totalSectors - 16)) - 1;
            diskImageBuffer[offset++] = (byte)totalSectors;
            diskImageBuffer[offset++] = (byte) 0xFF;
            diskImageBuffer[offset++] = (byte) 0xFF;
            diskImageBuffer[offset++] = (byte) sectorsFree;
        }

        int i = 0;
        // At most 16 characters are converted, the same limit as the name field in DiskFileLoader.
        while (i < 16 & i < name.length())
            diskImageBuffer[offset++] = (byte)PETSCII.ASCIItoPETSCII(name.charAt(i++));

        while (offset < 0x165A2)
            diskImageBuffer[offset++] = (byte)0xA0;

        // An ID shorter than two characters falls back to fixed default bytes for the missing
        // positions.
        diskImageBuffer[offset++] = id.length() == 0 ? 0x44 : (byte)PETSCII.ASCIItoPETSCII(id.charAt(0));
        diskImageBuffer[offset++] = id.length() < 2 ? 0x53 : (byte)PETSCII.ASCIItoPETSCII(id.charAt(1));
        diskImageBuffer[offset++] = (byte)0xA0;

        diskImageBuffer[offset++] = 0x32;
        diskImageBuffer[offset++] = 0x41;
        while (offset < 0x165AB)
            diskImageBuffer[offset++] = (byte)0xA0;

        while (offset < 0x165DD)
            diskImageBuffer[offset++] = (byte)0;

        if (doubleSided)
            for (i = 0; i < 35; i++)
            diskImageBuffer[offset++] = (byte)DiskImageTypes.cbm525zones[i][0];

        while (offset < 0x16700)
            diskImageBuffer[offset++] = (byte)0;

        diskImageBuffer[0x16548] = 17;
        diskImageBuffer[0x16549] = -4;
        diskImageBuffer[0x16601] = -1;

        if (doubleSided) {
            offset = DiskImageTypes.d71ImageOffsets[52];
            // The second side's bitmaps take three bytes per track with no count byte. Its counts
            // are the 35 bytes written by the doubleSided loop above.
            for (i = 0; i < 35; i++) {
                int totalSectors = DiskImageTypes.cbm525zones[i][0];
                int sectorsFree = (1 << (totalSectors - 16)) - 1;
                diskImageBuffer[offset++] = (byte) 0xFF;
                diskImageBuffer[offset++] = (byte) 0xFF;
                diskImageBuffer[offset++] = (byte) sectorsFree;
            }
            offset = (DiskImageTypes.d71ImageOffsets[52] + 0x33);
            int index1 = offset++;
            int index2 = offset++;
            diskImageBuffer[offset] = 0;
            diskImageBuffer[index2] = 0;
            diskImageBuffer[index1] = 0;
            diskImageBuffer[0x165EE] = 0;
        }
        return  diskImageBuffer;
    }

    public byte[] createImage(boolean doubleSided, int imageMaxTracksPerSide) {
        // Applies any image still pending, so the surface is current before it is decoded.
        disk.loadFromDiskImage();
        boolean includeErrors = false;
        clear();

        int sideCount = doubleSided ? 2 : 1;
        int[] lastValidTrack = new int[sideCount];
        for (int side = 0; side < sideCount; side++) {
            // Side two's tracks are at internal index 42 and up, half-track (t + 42) << 1.
            for (int t = 0; t < imageMaxTracksPerSide; t++)
                if (!GCR.GCRtoTrack(zone[t][0], disk.rawData, (t + side * 42) << 1, this))
                    lastValidTrack[side] = t + 1;
            // Never below 35: if only tracks up to 30 qualify, the image still holds 35.
            lastValidTrack[side] = Math.max(35, lastValidTrack[side]);
            // Any nonzero error byte within the kept range makes the image carry an error block.
            for (int i = side * 42; i < side * 42 + lastValidTrack[side]; i++)
                for (int sector = 0; sector < errorBytes[i].length; sector++)
                    if (errorBytes[i][sector] != 0) {
                        System.out.println("Error on " + i + "," + sector + ":" + errorBytes[i][sector] + " found!!");
                        includeErrors = true;
                    }
            System.out.println("Side " + (side + 1) + ":" + lastValidTrack[side]);
        }

        int size = 0;
        for (int side = 0; side < sideCount; side++)
            size += offsets[side * 42 + lastValidTrack[side]] - offsets[side * 42];
        int sectors = size / 256;
        // With errors, one byte per 256-byte sector is appended after all sector data, so a
        // 2560-byte span adds 10 bytes.
        byte[] data = new byte[size + (includeErrors ? sectors : 0)];
        int pos = 0, errPos = size;
        for (int side = 0; side < sideCount; side++) {
            int from = offsets[side * 42];
            int len = offsets[side * 42 + lastValidTrack[side]] - from;
            System.arraycopy(diskImageBuffer, from, data, pos, len);
            pos += len;
            if (includeErrors)
                for (int i = side * 42; i < side * 42 + lastValidTrack[side]; i++)
                    for (int sector = 0; sector < errorBytes[i].length; sector++)
                        data[errPos++] = (byte) (errorBytes[i][sector] == 0 ? 1 : errorBytes[i][sector]);
        }
        return data;
    }
}
