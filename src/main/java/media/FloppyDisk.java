package media;

import gameloop.MasterClock;

/**
 * A floppy disk in a drive: head position, rotation state, the signals the drive board connects
 * (Runnables, no-op by default) and the eject/insert sequence of a disk change.
 * <p>
 * track_number counts head steps from the outermost position (5.25": half-tracks, 34 = track 18;
 * 3.5": cylinders). move_head_OUT adds one step and move_head_IN takes one away, as the 1541's
 * stepper phase arithmetic (CBMDriveCore) expects.
 */
public abstract class FloppyDisk {

    private static final Runnable NOTHING = () -> {
    };

    /**
     * Bit surface of a GCR disk (null for media without one).
     */
    public DiskSurfaceHalfTracks rawData;

    /**
     * Reference clock of the drive; replaced by the drive controller. The default keeps reads safe
     * before the first updateDrives.
     */
    public MasterClock clock = new MasterClock() {
        {
            cycles_per_second = 1000000;
        }

        @Override
        public void clockCycle() {
        }
    };

    public boolean inserted;
    public int track_number;
    public int directoryTrack;
    public boolean dirTrack, dirChanged, writeON, changed, imageUpdated;
    public int stepper = 32, stepper_count, stepper_interval = 8;
    public boolean RPM_valid, RPM_valid_next;
    public int current_cycles_per_second, last_RPM_check;
    public boolean diskChanged;
    public boolean write_protected;
    public int head;

    public Runnable ip = NOTHING;
    public Runnable SYNC_set = NOTHING;
    public Runnable SYNC_reset = NOTHING;
    public Runnable BYTE_set = NOTHING;
    public Runnable BYTE_reset = NOTHING;
    public Runnable WP_set = NOTHING;
    public Runnable WP_reset = NOTHING;
    public Runnable action_track_0 = NOTHING;
    public Runnable action_exit_track_0 = NOTHING;

    /**
     * Head positions per side.
     */
    protected final int halfTracksPerSide;

    private boolean atTrack0;

    // disk change sequence: 0 idle, >0 frames left in the current phase
    private int changeState;
    private int changeFrames;
    private boolean changeRequested;

    /**
     * Must not call overridable methods: subclasses set rawData after super().
     */
    protected FloppyDisk(int halfTracksPerSide) {
        this.halfTracksPerSide = halfTracksPerSide;
    }

    /**
     * Selects the track under the head on the surface, updates dirTrack and the track 0 sensor.
     */
    public void set_track() {
        if (track_number < 0) track_number = 0;
        if (track_number >= halfTracksPerSide) track_number = halfTracksPerSide - 1;
        if (rawData != null) rawData.setTrack(head * halfTracksPerSide + track_number);
        dirTrack = (track_number == directoryTrack);
        boolean t0 = track_number == 0;
        if (t0 != atTrack0) {
            atTrack0 = t0;
            if (t0) action_track_0.run();
            else action_exit_track_0.run();
        }
    }

    /**
     * One step to the next higher track position (+1).
     */
    public void move_head_OUT() {
        if (track_number < halfTracksPerSide - 1) {
            track_number++;
            set_track();
        }
    }

    /**
     * One step to the next lower track position (-1), stopping at 0.
     */
    public void move_head_IN() {
        if (track_number > 0) {
            track_number--;
            set_track();
        }
    }

    /**
     * One drive cycle of rotation.
     *
     * @return true when a bit (or byte) passed the head.
     */
    public abstract boolean rotateDisk();

    public void set_SYNC(boolean SYNC) {
    }

    /**
     * The medium goes into a (new) drive: rotation and head state back to rest.
     */
    public void prepareForNewDevice() {
        stepper_count = 0;
        stepper_interval = 8;
        RPM_valid = RPM_valid_next = false;
        writeON = false;
        atTrack0 = false;
    }

    public void WRITE_PROTECT(boolean protect) {
        write_protected = protect;
        if (protect) WP_set.run();
        else WP_reset.run();
    }

    public void select_head(int head) {
        if (this.head != head) {
            this.head = head;
            set_track();
        }
    }

    /**
     * Starts a disk change: eject now, the new image goes in over the next frames (updateDisk).
     * Only a flag is set, so it is safe with no drive connected (the drive's first updateDisk
     * then runs the sequence) and from the Swing thread.
     */
    public void change_disk() {
        changeRequested = true;
    }

    /**
     * Once per frame: steps the eject / insert sequence so the drive DOS sees the write protect
     * sensor change as with a real disk swap.
     */
    public void updateDisk() {
        if (changeRequested) {
            changeRequested = false;
            // eject
            inserted = false;
            writeON = false;
            WP_set.run();
            diskChanged = true;
            changeState = 1;
            changeFrames = 10;
            return;
        }
        switch (changeState) {
            case 1:
                if (--changeFrames <= 0) {
                    loadFromDiskImage();
                    set_track();
                    inserted = true;
                    changeState = 2;
                    changeFrames = 10;
                }
                break;
            case 2:
                if (--changeFrames <= 0) {
                    changeState = 0;
                    if (write_protected) WP_set.run();
                    else WP_reset.run();
                }
                break;
            default:
        }
    }

    /**
     * Applies the pending image of the owning DiskImageFormat to this medium.
     */
    public void loadFromDiskImage() {
    }

    /**
     * @return The track under the head as text, e.g. "18" or "18.5".
     */
    public String getTrack() {
        int t = track_number / 2 + 1;
        return (track_number & 1) == 0 ? Integer.toString(t) : t + ".5";
    }
}
