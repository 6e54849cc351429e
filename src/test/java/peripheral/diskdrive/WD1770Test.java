package peripheral.diskdrive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import media.CBMDISK35;
import media.CBMDISK525;
import media.DS_DD_3_5;
import media.DS_DD_5_25;
import media.DiskSurfaceHalfTracks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pcb.signal.Input;

/**
 * The WD1770 on the 1581's 3.5" disk (D81 images) and on the 1571's 5.25" surface (MFM).
 */
class WD1770Test {

    private static final int STATUS = 0, TRACK = 1, SECTOR = 2, DATA = 3;

    private final Input intrq = new Input();
    private WD1770 wd;
    private DS_DD_3_5 disk35;
    private CBMDISK35 dos35;

    /**
     * A D81 whose every logical sector starts with its track and sector number.
     */
    private static byte[] signedD81() {
        byte[] img = CBMDISK35.format("MAPPED", "ID");
        for (int t = 1; t <= 80; t++)
            for (int s = 0; s < 40; s++) {
                if (t == 40 && s < 4) continue;
                int o = ((t - 1) * 40 + s) * 256;
                img[o] = (byte) t;
                img[o + 1] = (byte) s;
                img[o + 255] = (byte) (t ^ s);
            }
        return img;
    }

    /**
     * The 1581's board: its WD1770 steps the head, the disk turns at 2 MHz, the controller runs
     * on every other tick.
     */
    private void board35(byte[] d81) {
        dos35 = new CBMDISK35();
        disk35 = (DS_DD_3_5) dos35.disk;
        wd = new WD1770(disk35, intrq) {
            @Override
            public void stepPulse() {
                if (direction) disk35.move_head_IN();
                else disk35.move_head_OUT();
            }
        };
        disk35.ip = () -> wd.ip(true);
        dos35.d81.prepareFileBuffer(d81);
        disk35.loadFromDiskImage();
        disk35.inserted = true;
    }

    private void tick35() {
        disk35.rotateDisk();
        wd.update();
        disk35.rotateDisk();
        wd.update();
        wd.clockCycle();
    }

    private boolean busy() {
        return (wd.getByte(STATUS) & 1) != 0;
    }

    /**
     * Runs until the command ends with INTRQ (without reading the status, which would clear it).
     */
    private void runUntilIdle(Runnable tick) {
        for (int i = 0; i < 20_000_000 && intrq.flags == 0; i++) tick.run();
        assertTrue(intrq.flags != 0, "command did not end with INTRQ");
    }

    /**
     * Runs a read command, taking each byte on DRQ.
     */
    private byte[] read(int command, Runnable tick) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wd.setByte(STATUS, command);
        for (int i = 0; i < 20_000_000 && busy(); i++) {
            tick.run();
            if ((wd.getByte(STATUS) & 0x02) != 0) out.write(wd.getByte(DATA));
        }
        return out.toByteArray();
    }

    /**
     * Runs a write command, giving the next byte on each DRQ (then filler).
     */
    private void write(int command, byte[] data, int filler, Runnable tick) {
        wd.setByte(STATUS, command);
        int p = 0;
        for (int i = 0; i < 20_000_000 && busy(); i++) {
            tick.run();
            if ((wd.getByte(STATUS) & 0x02) != 0) wd.setByte(DATA, p < data.length ? data[p++] : filler);
        }
    }

    /**
     * Type I: restore at reset, seek, step in/out with the track update flag, verify against the
     * ID fields, track 0 and INTRQ in the status, commands ignored while busy, force interrupt.
     */
    @Test
    void typeICommands() {
        board35(signedD81());
        disk35.track_number = 5;
        disk35.set_track();
        wd.reset();
        assertTrue(busy());
        runUntilIdle(this::tick35);
        assertEquals(0, disk35.track_number);
        assertEquals(0x04, wd.getByte(STATUS) & 0x04, "track 0");
        assertEquals(0, intrq.flags, "reading the status clears INTRQ");

        wd.setByte(DATA, 39);
        wd.setByte(STATUS, 0x14);
        wd.setByte(STATUS, 0x00);
        wd.setByte(TRACK, 77);
        runUntilIdle(this::tick35);
        assertEquals(39, wd.getByte(TRACK), "no restore and no track write while busy");
        assertEquals(39, disk35.track_number);
        assertEquals(0, wd.getByte(STATUS) & 0x14, "verified, not at track 0");

        wd.setByte(STATUS, 0x50);
        runUntilIdle(this::tick35);
        wd.setByte(STATUS, 0x30);
        runUntilIdle(this::tick35);
        assertEquals(41, wd.getByte(TRACK));
        assertEquals(41, disk35.track_number);
        wd.setByte(STATUS, 0x60);
        runUntilIdle(this::tick35);
        assertEquals(41, wd.getByte(TRACK), "step without update flag");
        assertEquals(40, disk35.track_number);

        // the track register disagrees with the head: verify finds no such ID
        wd.setByte(TRACK, 10);
        wd.setByte(DATA, 12);
        wd.setByte(STATUS, 0x14);
        runUntilIdle(this::tick35);
        assertEquals(42, disk35.track_number);
        assertEquals(0x10, wd.getByte(STATUS) & 0x10, "seek error");

        wd.setByte(DATA, 0);
        wd.setByte(STATUS, 0x10);
        tick35();
        wd.setByte(STATUS, 0xD0);
        assertFalse(busy());
        assertEquals(0, intrq.flags, "D0 ends without INTRQ");
        wd.setByte(STATUS, 0xD8);
        assertTrue(intrq.flags != 0, "D8 raises INTRQ at once");
    }

    /**
     * D81 logical track T, sector S is cylinder T-1, head S / 20, sector ID (S % 20) / 2 + 1, the
     * half S % 2 of the 512-byte sector; type II/III status: DRQ, lost data, record not found,
     * write protect; read address loads the sector register with the track.
     */
    @Test
    void d81SectorsThroughTheController() {
        board35(signedD81());
        int[][] logical = {{1, 0}, {1, 39}, {17, 21}, {40, 3}, {80, 38}, {80, 19}};
        for (int[] ts : logical) {
            int t = ts[0], s = ts[1];
            wd.setByte(DATA, t - 1);
            wd.setByte(STATUS, 0x18);
            runUntilIdle(this::tick35);
            disk35.select_head(s / 20);
            wd.setByte(TRACK, t - 1);
            wd.setByte(SECTOR, (s % 20) / 2 + 1);
            byte[] phys = read(0x80, this::tick35);
            assertEquals(512, phys.length);
            assertEquals(0, wd.getByte(STATUS) & 0x1C);
            if (t != 40) {
                int half = (s % 2) * 256;
                assertEquals(t, phys[half], "track of " + t + "/" + s);
                assertEquals(s, phys[half + 1]);
                assertEquals((byte) (t ^ s), phys[half + 255]);
            }
        }

        byte[] id = read(0xC0, this::tick35);
        assertEquals(6, id.length);
        assertEquals(79, id[0] & 0xFF);
        assertEquals(0, id[1]);
        assertEquals(2, id[3]);
        assertEquals(79, wd.getByte(SECTOR));

        wd.setByte(SECTOR, 1);
        wd.setByte(STATUS, 0x80);
        runUntilIdle(this::tick35);
        assertEquals(0x04, wd.getByte(STATUS) & 0x04, "lost data when no one reads");

        wd.setByte(SECTOR, 11);
        read(0x80, this::tick35);
        assertEquals(0x10, wd.getByte(STATUS) & 0x10, "record not found");

        disk35.WP_set = () -> wd.write_protect = true;
        disk35.WRITE_PROTECT(true);
        wd.setByte(SECTOR, 1);
        write(0xA0, new byte[512], 0, this::tick35);
        assertEquals(0x40, wd.getByte(STATUS) & 0x40, "write protect");
    }

    /**
     * A sector written through the controller is in the D81 Save as writes, and the saved image
     * lists the directory entry written.
     */
    @Test
    void d81SaveRoundTrip(@TempDir Path dir) throws Exception {
        byte[] image = signedD81();
        board35(image);
        // logical 40/3 (the first directory sector) and 40/2 live in cylinder 39, head 0, ID 2
        byte[] phys = new byte[512];
        System.arraycopy(image, (39 * 40 + 2) * 256, phys, 0, 256);
        phys[256 + 2] = (byte) 0x82;
        phys[256 + 3] = 1;
        byte[] name = "SAVED".getBytes();
        for (int i = 0; i < 16; i++) phys[256 + 5 + i] = i < name.length ? name[i] : (byte) 0xA0;
        phys[256 + 30] = 1;
        wd.setByte(DATA, 39);
        wd.setByte(STATUS, 0x18);
        runUntilIdle(this::tick35);
        wd.setByte(TRACK, 39);
        wd.setByte(SECTOR, 2);
        write(0xA0, phys, 0, this::tick35);
        assertEquals(0, wd.getByte(STATUS) & 0x5C);

        File saved = dir.resolve("out").toFile();
        dos35.saveDisk(saved.getPath());
        byte[] back = Files.readAllBytes(dir.resolve("out.d81"));
        byte[] expected = image.clone();
        System.arraycopy(phys, 0, expected, (39 * 40 + 2) * 256, 512);
        assertArrayEquals(expected, back);

        CBMDISK35 again = new CBMDISK35();
        again.d81.prepareFileBuffer(back);
        again.updateDirectory();
        assertEquals(1, again.number_of_files);
        assertEquals("SAVED", again.dirEntries[0].name);
        assertEquals("MAPPED          ", again.readDirHeader());
    }

    /**
     * The 1571: the WD1770 formats an MFM track on the 5.25" surface (write track with F5/F7),
     * then reads its IDs and sectors, writes a sector, reports a CRC error on a damaged data
     * field, verifies a seek, and finds no record on a GCR track.
     */
    @Test
    void mfmOnThe1571Surface() {
        CBMDISK525 dos = new CBMDISK525();
        dos.d64.prepareFileBuffer(CBMDISK525.format525("GCR", "12", false));
        DS_DD_5_25 disk = (DS_DD_5_25) dos.disk;
        disk.loadFromDiskImage();
        disk.inserted = true;
        wd = new WD1770(disk, intrq);
        wd.reset();
        Runnable tick = wd::clockCycle;
        runUntilIdle(tick);

        wd.setByte(STATUS, 0xC0);
        runUntilIdle(tick);
        assertEquals(0x10, wd.getByte(STATUS) & 0x10, "a GCR track holds no MFM record");

        ByteArrayOutputStream fmt = new ByteArrayOutputStream();
        for (int i = 0; i < 60; i++) fmt.write(0x4E);
        for (int id = 1; id <= 9; id++) {
            for (int i = 0; i < 12; i++) fmt.write(0);
            for (int i = 0; i < 3; i++) fmt.write(0xF5);
            fmt.writeBytes(new byte[]{(byte) 0xFE, 17, 0, (byte) id, 2, (byte) 0xF7});
            for (int i = 0; i < 22; i++) fmt.write(0x4E);
            for (int i = 0; i < 12; i++) fmt.write(0);
            for (int i = 0; i < 3; i++) fmt.write(0xF5);
            fmt.write(0xFB);
            for (int i = 0; i < 512; i++) fmt.write((id + i) & 0x7F); // no F5-F7: write track codes
            fmt.write(0xF7);
            for (int i = 0; i < 24; i++) fmt.write(0x4E);
        }
        write(0xF0, fmt.toByteArray(), 0x4E, tick);
        assertEquals(0, wd.getByte(STATUS) & 0x44);

        byte[] id = read(0xC0, tick);
        assertEquals(6, id.length);
        assertEquals(17, id[0]);
        assertEquals(2, id[3]);
        assertEquals(0, wd.getByte(STATUS) & 0x18, "ID CRC good");
        assertEquals(17, wd.getByte(SECTOR));

        wd.setByte(TRACK, 17);
        wd.setByte(SECTOR, 5);
        byte[] s5 = read(0x80, tick);
        assertEquals(512, s5.length);
        for (int i = 0; i < 512; i++) assertEquals((byte) ((5 + i) & 0x7F), s5[i]);
        assertEquals(0, wd.getByte(STATUS) & 0x1C);

        byte[] fresh = new byte[512];
        Arrays.fill(fresh, (byte) 0x5A);
        fresh[0] = 1;
        wd.setByte(SECTOR, 3);
        write(0xA0, fresh, 0, tick);
        assertEquals(0, wd.getByte(STATUS) & 0x5C);
        assertArrayEquals(fresh, read(0x80, tick));
        assertTrue(disk.changed);

        // damage one data byte of sector 7
        DiskSurfaceHalfTracks raw = disk.rawData;
        byte[] track = raw.trackData(raw.getTrack());
        int at = -1;
        for (int p = 0; p < raw.trackSize(raw.getTrack()) - 4 && at < 0; p++)
            if ((track[p] & 0xFF) == 0xFE && track[p + 1] == 17 && track[p + 3] == 7) at = p + 4 + 2 + 22 + 12 + 4 + 100;
        track[at] ^= 0x01;
        wd.setByte(SECTOR, 7);
        read(0x80, tick);
        assertEquals(0x08, wd.getByte(STATUS) & 0x08, "data CRC error");

        wd.setByte(DATA, 17);
        wd.setByte(STATUS, 0x14);
        runUntilIdle(tick);
        assertEquals(0, wd.getByte(STATUS) & 0x10, "verify finds track 17");
    }
}
