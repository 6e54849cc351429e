/*
 * Maps D81 image files onto a DS_DD_3_5 medium and back, and reads directory and BAM data from the
 * image buffer. Loading an image fills the buffer and sets pending, and the medium built by disk()
 * copies it over only on its next loadFromDiskImage call. physical() turns a logical track and
 * 256-byte sector into one half of a 512-byte physical sector. Both apply (image to medium) and
 * updateTrackImage (medium to image) go through it. Saving first flushes any pending image, then
 * copies every track back and writes the buffer out.
 */
package media;

import app.Application;

import files.DiskImageFormat;
import files.FileFormat;

import java.io.File;

/**
 * D81 images (1581): 80 tracks x 40 logical 256-byte sectors, header 40/0, BAM 40/1-40/2,
 * directory from 40/3. The medium is a DS_DD_3_5: logical track T, sector S lies on cylinder
 * T-1, head S / 20, sector ID (S % 20) / 2 + 1, first or second half by S % 2.
 */
public class CBMDISK35 extends DiskImageFormat {

    public static final int TRACKS = 80;
    public static final int SECTORS = 40;
    public static final int DIR_TRACK = 40;

    /**
     * Set when a new image is in the buffer but not yet on the medium; cleared by the medium's
     * loadFromDiskImage.
     */
    private boolean pending;

    public FileFormat d81 = new FileFormat("d81") {
        @Override
        public void prepareFileBuffer(byte[] buffer) {
            clear();
            super.prepareFileBuffer(buffer);
            setMode(0);
            populate(buffer);
            pending = true;
        }

        @Override
        public void apply() {
            DS_DD_3_5 d = (DS_DD_3_5) disk;
            // Starting from an unformatted disk leaves tracks past last_valid_track unformatted
            // instead of holding the previous disk's sectors.
            d.clearDisk();
            for (int t = 1; t <= last_valid_track; t++)
                for (int s = 0; s < SECTORS; s++) {
                    byte[] phys = physical(d, t, s, true);
                    // An even logical sector fills the first half of its physical sector and an
                    // odd one the second; e.g. track 40 sector 3 lands in bytes 256-511 of
                    // cylinder 39, head 0, ID 2.
                    System.arraycopy(diskImageBuffer, offsets[t - 1] + s * 256, phys, (s & 1) * 256, 256);
                }
            d.set_track();
            d.changed = false;
        }

        @Override
        public void write(String filename) {
            Application.writeFile(new File(filename), createImage());
        }
    };

    public CBMDISK35() {
        super(296, DiskImageTypes.cbm35zones);
        setMode(0);
    }

    /**
     * The 512-byte physical sector holding logical (t, s); created when format is true.
     */
    static byte[] physical(DS_DD_3_5 d, int t, int s, boolean format) {
        // Example: t = 1, s = 25 gives cylinder 0, head 1, ID 5 / 2 + 1 = 3. With format false, an
        // unformatted sector comes back null.
        int c = t - 1, h = s / 20, id = (s % 20) / 2 + 1;
        byte[] phys = d.sectors[c][h][id - 1];
        if (phys == null && format) {
            // putSector with null data creates a zero-filled sector, and the ID track byte is set
            // to the cylinder so that findSector matches it.
            d.putSector(c, h, id, null);
            d.idTrack[c][h] = c;
            phys = d.sectors[c][h][id - 1];
        }
        return phys;
    }

    @Override
    public FloppyDisk disk() {
        return new DS_DD_3_5() {
            @Override
            public void loadFromDiskImage() {
                // The image reaches the medium once, the first time the medium asks for it after a
                // load.
                if (pending) {
                    pending = false;
                    d81.apply();
                }
            }
        };
    }

    @Override
    public void setMode(int mode) {
        // The mode argument is ignored: one side and 80 tracks, each mapped to itself.
        sides = 1;
        tracks_per_side = TRACKS;
        trackMapping = new int[TRACKS];
        for (int i = 0; i < TRACKS; i++) trackMapping[i] = i;
        imageOffsets = DiskImageTypes.d81ImageOffsets;
    }

    @Override
    public String[] extensions() {
        return new String[]{"d81"};
    }

    /**
     * Reads the medium back into the image (all tracks).
     */
    private byte[] createImage() {
        // A pending load is flushed first; otherwise the copy below would read the medium before
        // the image reached it and overwrite the loaded buffer.
        disk.loadFromDiskImage();
        for (int t = 1; t <= TRACKS; t++) updateTrackImage(t);
        // The result is cut to d81ImageOffsets[TRACKS] bytes, whatever the buffer's length.
        byte[] data = new byte[DiskImageTypes.d81ImageOffsets[TRACKS]];
        System.arraycopy(diskImageBuffer, 0, data, 0, data.length);
        return data;
    }

    @Override
    public void saveDisk(String filename) {
        if (!filename.toLowerCase().endsWith(".d81")) filename = filename + ".d81";
        d81.write(filename);
    }

    @Override
    public void updateDirectory() {
        number_of_files = 0;
        timeOut = 0;
        readDirSector(DIR_TRACK, 3);
    }

    @Override
    public String readDirHeader() {
        StringBuilder name = new StringBuilder();
        for (int l = 0x04; l < 0x14; l++) {
            int c = getByte(DIR_TRACK, 0, l);
            // 0xA0 bytes read as spaces.
            name.append(c == 0xA0 ? ' ' : (char) c);
        }
        return name.toString();
    }

    @Override
    public String readDirHeaderID() {
        StringBuilder id = new StringBuilder();
        for (int l = 0x15; l < 0x1B; l++) {
            int c = getByte(DIR_TRACK, 0, l);
            id.append(c == 0xA0 ? ' ' : (char) c);
        }
        return id.toString();
    }

    @Override
    public int free_blocks() {
        int free = 0;
        for (int t = 1; t <= TRACKS; t++) {
            if (t == DIR_TRACK) continue;
            // Tracks 1-40 are counted from 40/1 and tracks 41-80 from 40/2, at six bytes per track
            // from 0x10, taking the first byte; e.g. track 41 reads 40/2 at 0x10.
            int bamSector = t <= 40 ? 1 : 2;
            int entry = 0x10 + ((t - 1) % 40) * 6;
            free += getByte(DIR_TRACK, bamSector, entry);
        }
        return free;
    }

    @Override
    public void updateTrackImage(int track) {
        if (track < 1 || track > TRACKS) return;
        DS_DD_3_5 d = (DS_DD_3_5) disk;
        for (int s = 0; s < SECTORS; s++) {
            byte[] phys = physical(d, track, s, false);
            int o = offsets[track - 1] + s * 256;
            // An unformatted sector goes into the image as 256 zeros.
            if (phys == null) java.util.Arrays.fill(diskImageBuffer, o, o + 256, (byte) 0);
            else System.arraycopy(phys, (s & 1) * 256, diskImageBuffer, o, 256);
        }
        // Writing a track past last_valid_track extends it, so a later apply copies that track
        // too.
        if (track > last_valid_track) last_valid_track = track;
    }

    @Override
    public void updateDirTrack() {
        updateTrackImage(DIR_TRACK);
    }

    /**
     * A freshly formatted D81: header, two BAM sectors, empty directory.
     */
    public static byte[] format(String name, String id) {
        byte[] img = new byte[DiskImageTypes.d81ImageOffsets[TRACKS]];
        int hdr = DiskImageTypes.d81ImageOffsets[DIR_TRACK - 1];
        // ID characters that are missing fall back to fixed bytes.
        int id1 = id.length() > 0 ? PETSCII.ASCIItoPETSCII(id.charAt(0)) : 0x44;
        int id2 = id.length() > 1 ? PETSCII.ASCIItoPETSCII(id.charAt(1)) : 0x53;
        // header 40/0
        img[hdr] = DIR_TRACK;
        img[hdr + 1] = 3;
        img[hdr + 2] = 0x44;
        for (int i = 0; i < 16; i++)
            img[hdr + 4 + i] = (byte) (i < name.length() ? PETSCII.ASCIItoPETSCII(name.charAt(i)) : 0xA0);
        img[hdr + 0x14] = (byte) 0xA0;
        img[hdr + 0x15] = (byte) 0xA0;
        img[hdr + 0x16] = (byte) id1;
        img[hdr + 0x17] = (byte) id2;
        img[hdr + 0x18] = (byte) 0xA0;
        img[hdr + 0x19] = 0x33;
        img[hdr + 0x1A] = 0x44;
        img[hdr + 0x1B] = (byte) 0xA0;
        img[hdr + 0x1C] = (byte) 0xA0;
        // BAM 40/1 (tracks 1-40) and 40/2 (tracks 41-80)
        for (int b = 0; b < 2; b++) {
            int o = hdr + (1 + b) * 256;
            // The first two bytes of the first BAM sector name track 40 sector 2; those of the
            // second hold 0 and 0xFF.
            img[o] = (byte) (b == 0 ? DIR_TRACK : 0);
            img[o + 1] = (byte) (b == 0 ? 2 : 0xFF);
            img[o + 2] = 0x44;
            img[o + 3] = (byte) 0xBB;
            img[o + 4] = (byte) id1;
            img[o + 5] = (byte) id2;
            img[o + 6] = (byte) 0xC0;
            for (int t = 0; t < 40; t++) {
                int e = o + 0x10 + t * 6;
                int track = b * 40 + t + 1;
                if (track == DIR_TRACK) {
                    // sectors 0-3 in use
                    img[e] = 36;
                    img[e + 1] = (byte) 0xF0;
                } else {
                    img[e] = 40;
                    img[e + 1] = (byte) 0xFF;
                }
                for (int i = 2; i <= 5; i++) img[e + i] = (byte) 0xFF;
            }
        }
        // first directory sector 40/3
        img[hdr + 3 * 256 + 1] = (byte) 0xFF;
        return img;
    }
}
