package media;

import java.util.Arrays;

/**
 * A 3.5" double-sided double-density disk as the 1581 formats it: 80 cylinders x 2 sides x 10
 * MFM sectors of 512 bytes (IDs 1-10, side byte = head, track byte = cylinder). It turns at 300
 * rpm; rotateDisk is called at 2 MHz and gives an index pulse once per turn. The WD1770 reads
 * and writes the sectors through findSector / sectorUnderHead.
 * <p>
 * track_number is the cylinder under the head; the 1581 (CIA PA0) selects the head.
 * Logical D81 track T, sector S (256 bytes) lies on cylinder T-1, head S / 20, sector ID
 * (S % 20) / 2 + 1, half S % 2 (see CBMDISK35).
 * <p>
 * Not finished yet: there is no MFM bit stream under the head (the WD1770 gets whole sectors
 * and the sector passing the head is derived from the rotation angle).
 */
public class DS_DD_3_5 extends FloppyDisk {

    public static final int CYLINDERS = 80;
    public static final int HEADS = 2;
    public static final int SECTORS = 10;
    public static final int SECTOR_SIZE = 512;
    /**
     * 2 MHz ticks per turn at 300 rpm.
     */
    public static final int TICKS_PER_TURN = 400000;

    /**
     * sectors[cylinder][head][id - 1]; a null sector is unformatted.
     */
    public final byte[][][][] sectors = new byte[CYLINDERS][HEADS][SECTORS][];
    /**
     * Sector ID track byte per cylinder/head (the cylinder when formatted by the 1581).
     */
    public final int[][] idTrack = new int[CYLINDERS][HEADS];

    private int angle;

    public DS_DD_3_5() {
        super(CYLINDERS);
        directoryTrack = 39;
        clearDisk();
    }

    /**
     * Unformatted disk.
     */
    public void clearDisk() {
        for (int c = 0; c < CYLINDERS; c++)
            for (int h = 0; h < HEADS; h++) {
                Arrays.fill(sectors[c][h], null);
                idTrack[c][h] = c;
            }
    }

    /**
     * Formats a sector (or replaces its data).
     */
    public void putSector(int cylinder, int head, int id, byte[] data) {
        if (cylinder < 0 || cylinder >= CYLINDERS || head < 0 || head >= HEADS || id < 1 || id > SECTORS) return;
        byte[] s = new byte[SECTOR_SIZE];
        if (data != null) System.arraycopy(data, 0, s, 0, Math.min(SECTOR_SIZE, data.length));
        sectors[cylinder][head][id - 1] = s;
    }

    /**
     * Looks for a sector on the track under the head.
     *
     * @return The sector data (live, writes go to the disk) or null when no such ID exists.
     */
    public byte[] findSector(int idTrackByte, int idSector) {
        if (!inserted) return null;
        int c = track_number, h = head & 1;
        if (c < 0 || c >= CYLINDERS || idTrack[c][h] != idTrackByte) return null;
        if (idSector < 1 || idSector > SECTORS) return null;
        return sectors[c][h][idSector - 1];
    }

    /**
     * @return The ID of the sector passing under the head (1-10), 0 on an unformatted track.
     */
    public int sectorUnderHead() {
        int c = track_number, h = head & 1;
        int id = angle * (SECTORS + 1) / TICKS_PER_TURN + 1;
        if (id > SECTORS) id = 1;
        return sectors[c][h][id - 1] == null ? 0 : id;
    }

    /**
     * Marks a write on the track under the head.
     */
    public void written() {
        changed = true;
        imageUpdated = true;
        if (dirTrack) dirChanged = true;
    }

    @Override
    public boolean rotateDisk() {
        if (++angle >= TICKS_PER_TURN) {
            angle = 0;
            ip.run();
            return true;
        }
        return false;
    }

    @Override
    public String getTrack() {
        return Integer.toString(track_number + 1);
    }

    @Override
    public void prepareForNewDevice() {
        super.prepareForNewDevice();
        angle = 0;
    }
}
