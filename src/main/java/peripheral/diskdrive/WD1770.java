package peripheral.diskdrive;

import media.DS_DD_3_5;
import media.DS_DD_5_25;
import media.DiskSurfaceHalfTracks;
import media.FloppyDisk;

import pcb.signal.Input;

/**
 * WD1770 / WD1772 floppy disk controller.
 * <pre>
 * registers (addr &amp; 3): 0 status (read) / command (write), 1 track, 2 sector, 3 data
 * type I   0x0_ restore, 0x1_ seek, 0x2_/0x3_ step, 0x4_/0x5_ step in, 0x6_/0x7_ step out
 * type II  0x8_/0x9_ read sector, 0xA_/0xB_ write sector
 * type III 0xC_ read address, 0xE_ read track, 0xF_ write track
 * type IV  0xD_ force interrupt
 * status type I:  7 motor on, 6 write protect, 5 spin-up done, 4 seek error, 3 CRC error,
 *                 2 track 0, 1 index, 0 busy
 * status II/III:  7 motor on, 6 write protect, 5 record type, 4 record not found, 3 CRC error,
 *                 2 lost data, 1 DRQ, 0 busy
 * </pre>
 * clockCycle runs at the controller clock (1 MHz at the drive: 32 cycles per MFM byte).
 * direction == true means stepping toward track 0 (step out); stepPulse moves the head in a
 * subclass (the 1581); by default it moves nothing, as the 1571 head is stepped by its VIA.
 * Sectors come from a DS_DD_3_5 medium (whole sectors), or, in the 1571, from the MFM tracks of
 * the 5.25" bit surface under the head (DS_DD_5_25.rawData: one byte per 32 controller cycles;
 * ID fields A1* A1* A1* FE track side sector size CRC, data fields A1* A1* A1* FB/F8 data CRC,
 * CRC-CCITT preset FFFF over the marks); such tracks are made by write track.
 * <p>
 * Not finished yet: on the 3.5" medium read track returns a synthetic track image without
 * real gap timing.
 */
public class WD1770 {

    public boolean wd1772 = true;
    public boolean write_protect;
    protected boolean direction;

    private final FloppyDisk disk;
    private final Input intrq;
    private final int intrqMask;

    private int status, track, sector, data;
    private int command;
    private boolean busy, drq, intrqActive;
    private boolean motorOn;
    private boolean track0;
    private boolean index;

    // command state
    private int phase;
    private int delay;
    private int stepsLeft;
    private byte[] buffer;
    private int bufPos, bufLen;
    private boolean writing;
    private boolean dataRead, dataWritten;
    private int timeout;
    private int motorIdle;
    private int[] writeTrackState = new int[6];

    // 5.25" MFM surface (1571): byte position under the head, counted by the controller clock
    private int mfmPos, mfmTick;
    private int mfmTrack, mfmSkip, mfmDataPos, mfmWritePos, mfmCrc;
    private boolean mfmDataCrcOk = true, mfmLastMark;

    public WD1770(FloppyDisk disk, Input intrq) {
        this.disk = disk;
        this.intrq = intrq;
        intrqMask = intrq.getStateNumber();
    }

    /**
     * One step pulse in the current direction; the 1581 overrides it to move its head.
     */
    public void stepPulse() {
    }

    /**
     * Index pulse from the turning disk.
     */
    public void ip(boolean pulse) {
        if (pulse) {
            index = true;
            if (motorOn && !busy && ++motorIdle > 9) motorOn = false;
        }
    }

    public void track0(boolean atTrack0) {
        track0 = atTrack0;
    }

    /**
     * Track 0 sensor: the signal from the drive, or the head position of a 3.5" medium (its
     * actions may be connected after the head reached track 0).
     */
    private boolean atTrack0() {
        return track0 || ((disk instanceof DS_DD_3_5 || surface() != null) && disk.track_number == 0);
    }

    /**
     * @return The bit surface when the medium is an inserted 5.25" disk, else null.
     */
    private DiskSurfaceHalfTracks surface() {
        return disk instanceof DS_DD_5_25 && disk.rawData != null && disk.inserted ? disk.rawData : null;
    }

    /**
     * Runs after each disk rotation tick (2 MHz, 1581): the index bit shows for a short moment.
     */
    public void update() {
        if (index && disk instanceof DS_DD_3_5) {
            // the index hole passes in about 4 ms
            if (++indexTicks > 8000) {
                index = false;
                indexTicks = 0;
            }
        }
    }

    private int indexTicks;

    public void reset() {
        status = 0;
        track = 0;
        sector = 1;
        data = 0;
        busy = drq = false;
        setIntrq(false);
        phase = 0;
        buffer = null;
        motorOn = false;
        // a reset performs a restore
        command(0x03);
    }

    private void setIntrq(boolean on) {
        if (on == intrqActive) return;
        intrqActive = on;
        if (on) intrq.clearState(intrqMask);
        else intrq.setState(intrqMask);
    }

    // ------------------------------------------------------------------ registers

    public int getByte(int address) {
        switch (address & 3) {
            case 0:
                setIntrq(false);
                return statusRegister();
            case 1:
                return track;
            case 2:
                return sector;
            default:
                if (drq && !writing) {
                    drq = false;
                    dataRead = true;
                }
                return data;
        }
    }

    /**
     * Register read without side effects (for monitors): INTRQ and DRQ stay as they are.
     */
    public int peek(int address) {
        return switch (address & 3) {
            case 0 -> statusRegister();
            case 1 -> track;
            case 2 -> sector;
            default -> data;
        };
    }

    public void setByte(int address, int value) {
        value &= 0xFF;
        switch (address & 3) {
            case 0 -> command(value);
            case 1 -> {
                if (!busy) track = value;
            }
            case 2 -> {
                if (!busy) sector = value;
            }
            default -> {
                data = value;
                if (drq && writing) {
                    drq = false;
                    dataWritten = true;
                }
            }
        }
    }

    private int statusRegister() {
        int s = status & 0x7C;
        if (motorOn) s |= 0x80;
        if (busy) s |= 0x01;
        if (type() == 1) {
            s &= ~0x06;
            if (atTrack0()) s |= 0x04;
            if (index) s |= 0x02;
            if (write_protect) s |= 0x40;
            else s &= ~0x40;
        } else if (drq) s |= 0x02;
        return s;
    }

    private int type() {
        if ((command & 0x80) == 0) return 1;
        if ((command & 0xF0) == 0xD0) return 4;
        if ((command & 0x40) == 0) return 2;
        return 3;
    }

    // ------------------------------------------------------------------ commands

    private void command(int cmd) {
        if ((cmd & 0xF0) == 0xD0) {
            // force interrupt
            if (!busy) command = 0x00; // status shows type I bits
            busy = false;
            drq = false;
            phase = 0;
            if ((cmd & 0x08) != 0) setIntrq(true);
            else setIntrq(false);
            return;
        }
        if (busy) return;
        command = cmd;
        setIntrq(false);
        busy = true;
        drq = false;
        status = 0;
        writing = false;
        dataRead = dataWritten = false;
        motorIdle = 0;
        boolean spinUp = !motorOn && (cmd & 0x08) == 0;
        motorOn = true;
        // spin-up: 6 turns, shortened to a small delay
        delay = spinUp ? 1000 : 8;
        if (spinUp) status |= 0x20;
        phase = 1;
        timeout = 0;
        switch (type()) {
            case 1 -> {
                switch (cmd >> 4) {
                    case 0 -> stepsLeft = 255;           // restore
                    case 1 -> stepsLeft = 256;           // seek
                    default -> stepsLeft = 1;
                }
                if ((cmd & 0xE0) == 0x40) direction = false;
                if ((cmd & 0xE0) == 0x60) direction = true;
            }
            case 2, 3 -> {
                if ((cmd & 0x04) != 0) delay += 30000; // head settle (E flag)
            }
            default -> {
            }
        }
    }

    private int stepRate() {
        int r = command & 3;
        int[] ms = wd1772 ? new int[]{6, 12, 2, 3} : new int[]{6, 12, 20, 30};
        return ms[r] * 1000;
    }

    private void done(int extraStatus) {
        status |= extraStatus;
        busy = false;
        drq = false;
        phase = 0;
        buffer = null;
        setIntrq(true);
    }

    /**
     * Controller clock.
     */
    public void clockCycle() {
        if (++mfmTick >= 32) {
            mfmTick = 0;
            if (disk.rawData != null) {
                int size = disk.rawData.trackSize(disk.rawData.getTrack());
                mfmPos = size > 0 ? (mfmPos + 1) % size : 0;
            }
        }
        if (!busy) return;
        if (delay > 0) {
            delay--;
            return;
        }
        switch (type()) {
            case 1 -> typeI();
            case 2 -> typeII();
            case 3 -> typeIII();
            default -> done(0);
        }
    }

    private void typeI() {
        int op = command >> 4;
        if (op == 0) {
            // restore
            if (atTrack0()) {
                track = 0;
                verifyAndFinish();
                return;
            }
            if (stepsLeft-- <= 0) {
                done(0x10);
                return;
            }
            direction = true;
            stepPulse();
            delay = stepRate();
            return;
        }
        if (op == 1) {
            // seek to the data register
            if (track == data) {
                verifyAndFinish();
                return;
            }
            direction = data < track;
            track = (track + (direction ? -1 : 1)) & 0xFF;
            if (direction && atTrack0()) {
                track = 0;
                verifyAndFinish();
                return;
            }
            stepPulse();
            delay = stepRate();
            return;
        }
        // step, step in, step out
        if (stepsLeft-- > 0) {
            if ((command & 0x10) != 0) track = (track + (direction ? -1 : 1)) & 0xFF;
            if (!(direction && atTrack0())) stepPulse();
            delay = stepRate();
            return;
        }
        verifyAndFinish();
    }

    private void verifyAndFinish() {
        DiskSurfaceHalfTracks sf = surface();
        if ((command & 0x04) != 0 && (disk instanceof DS_DD_5_25 || sf != null)) {
            // verify: an ID field with this track number and a good CRC within a turn
            int pos = mfmPos, skipped = 0;
            int size = sf == null ? 0 : sf.trackSize(sf.getTrack());
            while (sf != null && skipped < size) {
                int[] id = mfmNextId(sf, pos);
                if (id == null) break;
                skipped += id[6];
                pos = id[5];
                if (id[0] == track && id[4] == 1) {
                    done(0);
                    return;
                }
            }
            done(0x10);
            return;
        }
        if ((command & 0x04) != 0) {
            if (!(disk instanceof DS_DD_3_5 d35) || !d35.inserted || d35.sectorUnderHead() == 0
                    || d35.idTrack[Math.max(0, Math.min(79, d35.track_number))][d35.head & 1] != track) {
                done(0x10);
                return;
            }
        }
        done(0);
    }

    private byte[] locate() {
        if (disk instanceof DS_DD_3_5 d35) return d35.findSector(track, sector);
        return null;
    }

    private void typeII() {
        boolean write = (command & 0x20) != 0;
        switch (phase) {
            case 1 -> {
                if (write && write_protect) {
                    done(0x40);
                    return;
                }
                mfmSkip = 0;
                byte[] s = surface() != null ? mfmLocate(write) : locate();
                if (s == null) {
                    // five turns without the record
                    if (++timeout > 5) done(0x10);
                    else delay = 200000;
                    return;
                }
                buffer = s;
                bufPos = 0;
                bufLen = s.length;
                writing = write;
                if (write) {
                    drq = true;
                    dataWritten = false;
                    delay = 22 * 32 + mfmSkip * 32;
                    phase = 3;
                } else {
                    delay = 32 + mfmSkip * 32;
                    phase = 2;
                }
            }
            case 2 -> {
                // read: one byte every 32 cycles
                if (drq && !dataRead) status |= 0x04; // lost data
                if (bufPos < bufLen) {
                    data = buffer[bufPos++] & 0xFF;
                    drq = true;
                    dataRead = false;
                    delay = 32;
                } else if (surface() != null && !mfmDataCrcOk) done(0x08);
                else nextSector();
            }
            case 3 -> {
                // write: the first byte must arrive in time
                if (!dataWritten) {
                    done(0x04);
                    return;
                }
                phase = 4;
                delay = 32;
                bufPos = 0;
            }
            case 4 -> {
                if (bufPos < bufLen) {
                    if (!dataWritten && bufPos > 0) status |= 0x04;
                    buffer[bufPos++] = (byte) (dataWritten ? data : 0);
                    dataWritten = false;
                    if (bufPos < bufLen) drq = true;
                    delay = 32;
                } else {
                    if (disk instanceof DS_DD_3_5 d35) d35.written();
                    else if (surface() != null) mfmWriteData();
                    nextSector();
                }
            }
            default -> done(0);
        }
    }

    private void nextSector() {
        if ((command & 0x10) != 0) {
            // multiple records
            sector = (sector + 1) & 0xFF;
            phase = 1;
            timeout = 0;
            drq = false;
            delay = 32;
        } else done(0);
    }

    private static int crc16(int crc, int b) {
        crc ^= b << 8;
        for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        return crc & 0xFFFF;
    }

    private void typeIII() {
        int op = command & 0xF0;
        switch (phase) {
            case 1 -> {
                DiskSurfaceHalfTracks sf = surface();
                if (op == 0xC0 && sf != null) {
                    int[] id = mfmNextId(sf, mfmPos);
                    if (id == null) {
                        if (++timeout > 5) done(0x10);
                        else delay = 200000;
                        return;
                    }
                    byte[] d = sf.trackData(sf.getTrack());
                    int size = sf.trackSize(sf.getTrack());
                    buffer = new byte[6];
                    for (int i = 0; i < 6; i++) buffer[i] = d[(id[5] - 6 + i + size) % size];
                    if (id[4] == 0) status |= 0x08;
                    sector = id[0];
                    startTransfer(false);
                    delay += id[6] * 32;
                } else if (op == 0xE0 && sf != null) {
                    // from the index hole, one turn
                    int tr = sf.getTrack(), size = sf.trackSize(tr);
                    buffer = java.util.Arrays.copyOf(sf.trackData(tr), size);
                    startTransfer(false);
                    delay += (size - mfmPos) % Math.max(1, size) * 32;
                } else if (op == 0xC0) {
                    if (!(disk instanceof DS_DD_3_5 d35) || d35.sectorUnderHead() == 0) {
                        if (++timeout > 5) done(0x10);
                        else delay = 200000;
                        return;
                    }
                    int c = Math.max(0, Math.min(79, d35.track_number));
                    int id = d35.sectorUnderHead();
                    int[] addr = {d35.idTrack[c][d35.head & 1], d35.head & 1, id, 2};
                    int crc = 0xFFFF;
                    for (int b : new int[]{0xA1, 0xA1, 0xA1, 0xFE}) crc = crc16(crc, b);
                    for (int b : addr) crc = crc16(crc, b);
                    buffer = new byte[]{(byte) addr[0], (byte) addr[1], (byte) addr[2], (byte) addr[3],
                            (byte) (crc >> 8), (byte) crc};
                    sector = addr[0];
                    startTransfer(false);
                } else if (op == 0xE0) {
                    buffer = syntheticTrack();
                    startTransfer(false);
                } else {
                    // write track (format)
                    if (write_protect) {
                        done(0x40);
                        return;
                    }
                    buffer = new byte[6250];
                    writeTrackState = new int[6];
                    if (sf != null) {
                        // one turn of MFM at 250 kbit/s
                        mfmTrack = sf.getTrack();
                        sf.formatMFM(mfmTrack, 6250);
                        mfmWritePos = 0;
                        mfmLastMark = false;
                        mfmCrc = 0xFFFF;
                    }
                    bufPos = 0;
                    bufLen = buffer.length;
                    writing = true;
                    drq = true;
                    dataWritten = false;
                    phase = 3;
                    delay = 3 * 32;
                }
            }
            case 2 -> {
                if (drq && !dataRead) status |= 0x04;
                if (bufPos < bufLen) {
                    data = buffer[bufPos++] & 0xFF;
                    drq = true;
                    dataRead = false;
                    delay = 32;
                } else done(0);
            }
            case 3 -> {
                if (!dataWritten) {
                    done(0x04);
                    return;
                }
                phase = 4;
            }
            case 4 -> {
                if (bufPos < bufLen) {
                    int b = dataWritten ? data : 0x4E;
                    if (!dataWritten) status |= 0x04;
                    dataWritten = false;
                    formatByte(b);
                    bufPos++;
                    drq = bufPos < bufLen;
                    delay = 32;
                } else {
                    if (disk instanceof DS_DD_3_5 d35) d35.written();
                    else disk.changed = disk.imageUpdated = true;
                    done(0);
                }
            }
            default -> done(0);
        }
    }

    private void startTransfer(boolean write) {
        bufPos = 0;
        bufLen = buffer.length;
        writing = write;
        phase = 2;
        delay = 32;
    }

    /**
     * Write track: 0xFE starts an ID field (track, side, sector, size), 0xFB a data field that
     * is stored in the sector of the last ID on this cylinder and head.
     */
    private void formatByte(int b) {
        if (disk instanceof DS_DD_5_25 && disk.rawData != null) {
            mfmFormatByte(disk.rawData, b);
            return;
        }
        // state: [0] mode (0 gap, 1 ID, 2 data), [1] count, [2] id track, [3] id sector,
        // [4] pending data sector
        int[] st = writeTrackState;
        switch (st[0]) {
            case 0 -> {
                if (b == 0xFE) {
                    st[0] = 1;
                    st[1] = 0;
                } else if (b == 0xFB && st[3] > 0) {
                    st[0] = 2;
                    st[1] = 0;
                    sectorData = new byte[DS_DD_3_5.SECTOR_SIZE];
                }
            }
            case 1 -> {
                if (st[1] == 0) st[2] = b;
                if (st[1] == 2) st[3] = b;
                if (++st[1] == 4) st[0] = 0;
            }
            case 2 -> {
                if (st[1] < sectorData.length) sectorData[st[1]] = (byte) b;
                if (++st[1] == sectorData.length) {
                    st[0] = 0;
                    if (disk instanceof DS_DD_3_5 d35) {
                        int c = Math.max(0, Math.min(79, d35.track_number));
                        d35.idTrack[c][d35.head & 1] = st[2];
                        d35.putSector(c, d35.head & 1, st[3], sectorData);
                    }
                    st[3] = 0;
                }
            }
            default -> st[0] = 0;
        }
    }

    private byte[] sectorData;

    private byte[] syntheticTrack() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < 60; i++) out.write(0x4E);
        if (disk instanceof DS_DD_3_5 d35) {
            int c = Math.max(0, Math.min(79, d35.track_number));
            int h = d35.head & 1;
            for (int id = 1; id <= DS_DD_3_5.SECTORS; id++) {
                byte[] s = d35.sectors[c][h][id - 1];
                if (s == null) continue;
                for (int i = 0; i < 12; i++) out.write(0);
                for (int i = 0; i < 3; i++) out.write(0xA1);
                out.write(0xFE);
                out.write(d35.idTrack[c][h]);
                out.write(h);
                out.write(id);
                out.write(2);
                out.write(0xF7);
                out.write(0xF7);
                for (int i = 0; i < 22; i++) out.write(0x4E);
                for (int i = 0; i < 12; i++) out.write(0);
                for (int i = 0; i < 3; i++) out.write(0xA1);
                out.write(0xFB);
                out.write(s, 0, s.length);
                out.write(0xF7);
                out.write(0xF7);
                for (int i = 0; i < 22; i++) out.write(0x4E);
            }
        }
        while (out.size() < 6250) out.write(0x4E);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ 5.25" MFM (1571)

    private static boolean isA1(DiskSurfaceHalfTracks sf, int tr, byte[] d, int p, int size) {
        p %= size;
        return (d[p] & 0xFF) == 0xA1 && sf.isMark(tr, p);
    }

    /**
     * The next ID field on the head track, searched for one turn from a byte position.
     *
     * @return {track, side, sector, size code, CRC good (1/0), position after the CRC, bytes from
     * the start position to there}, or null when the track holds none.
     */
    private int[] mfmNextId(DiskSurfaceHalfTracks sf, int from) {
        int tr = sf.getTrack(), size = sf.trackSize(tr);
        if (size < 16) return null;
        byte[] d = sf.trackData(tr);
        for (int k = 0; k < size; k++) {
            int p = (from + k) % size;
            if (!isA1(sf, tr, d, p, size) || !isA1(sf, tr, d, p + 1, size) || !isA1(sf, tr, d, p + 2, size)
                    || (d[(p + 3) % size] & 0xFF) != 0xFE) continue;
            int crc = 0xFFFF;
            for (int i = 0; i < 8; i++) crc = crc16(crc, d[(p + i) % size] & 0xFF);
            int stored = (d[(p + 8) % size] & 0xFF) << 8 | (d[(p + 9) % size] & 0xFF);
            return new int[]{d[(p + 4) % size] & 0xFF, d[(p + 5) % size] & 0xFF, d[(p + 6) % size] & 0xFF,
                    d[(p + 7) % size] & 0xFF, crc == stored ? 1 : 0, (p + 10) % size, k + 10};
        }
        return null;
    }

    /**
     * Finds the ID field of the track and sector registers within a turn, then (read) its data
     * field within 43 bytes.
     *
     * @return A copy of the data field (read) or a buffer of its size (write); null if not found.
     */
    private byte[] mfmLocate(boolean write) {
        DiskSurfaceHalfTracks sf = surface();
        int tr = sf.getTrack(), size = sf.trackSize(tr);
        byte[] d = sf.trackData(tr);
        int pos = mfmPos, skipped = 0;
        while (skipped < size) {
            int[] id = mfmNextId(sf, pos);
            if (id == null) return null;
            skipped += id[6];
            pos = id[5];
            if (id[0] != track || id[2] != sector) continue;
            if (id[4] == 0) {
                status |= 0x08;
                continue;
            }
            status &= ~0x08;
            int len = 128 << (id[3] & 3);
            mfmTrack = tr;
            mfmSkip = skipped;
            if (write) {
                mfmDataPos = pos + 22;
                return new byte[len];
            }
            for (int j = 0; j < 43; j++) {
                int q = pos + j;
                int type = d[(q + 3) % size] & 0xFF;
                if (isA1(sf, tr, d, q, size) && isA1(sf, tr, d, q + 1, size) && isA1(sf, tr, d, q + 2, size)
                        && (type == 0xFB || type == 0xF8)) {
                    if (type == 0xF8) status |= 0x20;
                    int crc = 0xFFFF;
                    for (int i = 0; i < 4; i++) crc = crc16(crc, d[(q + i) % size] & 0xFF);
                    byte[] out = new byte[len];
                    for (int i = 0; i < len; i++) {
                        out[i] = d[(q + 4 + i) % size];
                        crc = crc16(crc, out[i] & 0xFF);
                    }
                    int stored = (d[(q + 4 + len) % size] & 0xFF) << 8 | (d[(q + 5 + len) % size] & 0xFF);
                    mfmDataCrcOk = crc == stored;
                    mfmSkip = skipped + j + 4;
                    return out;
                }
            }
        }
        return null;
    }

    /**
     * Write sector: the data field goes 22 bytes after the ID field.
     */
    private void mfmWriteData() {
        DiskSurfaceHalfTracks sf = disk.rawData;
        int p = mfmDataPos;
        for (int i = 0; i < 12; i++) sf.writeMFM(mfmTrack, p++, 0, false);
        int crc = 0xFFFF;
        for (int i = 0; i < 3; i++) {
            sf.writeMFM(mfmTrack, p++, 0xA1, true);
            crc = crc16(crc, 0xA1);
        }
        int type = (command & 1) != 0 ? 0xF8 : 0xFB;
        sf.writeMFM(mfmTrack, p++, type, false);
        crc = crc16(crc, type);
        for (byte b : buffer) {
            sf.writeMFM(mfmTrack, p++, b & 0xFF, false);
            crc = crc16(crc, b & 0xFF);
        }
        sf.writeMFM(mfmTrack, p++, crc >> 8, false);
        sf.writeMFM(mfmTrack, p++, crc & 0xFF, false);
        sf.writeMFM(mfmTrack, p, 0x4E, false);
        disk.changed = disk.imageUpdated = true;
    }

    /**
     * Write track on the 5.25" surface: F5 writes an A1 mark (the first of a run presets the CRC),
     * F6 a C2 mark, F7 the two CRC bytes, any other byte itself.
     */
    private void mfmFormatByte(DiskSurfaceHalfTracks sf, int b) {
        switch (b) {
            case 0xF5 -> {
                if (!mfmLastMark) mfmCrc = 0xFFFF;
                mfmCrc = crc16(mfmCrc, 0xA1);
                mfmPut(sf, 0xA1, true);
            }
            case 0xF6 -> mfmPut(sf, 0xC2, true);
            case 0xF7 -> {
                int c = mfmCrc;
                mfmPut(sf, c >> 8, false);
                mfmPut(sf, c & 0xFF, false);
            }
            default -> {
                mfmCrc = crc16(mfmCrc, b);
                mfmPut(sf, b, false);
            }
        }
        mfmLastMark = b == 0xF5;
    }

    private void mfmPut(DiskSurfaceHalfTracks sf, int value, boolean mark) {
        if (mfmWritePos < sf.trackSize(mfmTrack)) sf.writeMFM(mfmTrack, mfmWritePos++, value & 0xFF, mark);
    }
}
