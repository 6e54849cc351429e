package peripheral.diskdrive;

import gameloop.MasterClock;

import media.FloppyDisk;

import pcb.PLA;

/**
 * A disk drive board: a PLA with its own clock that holds one medium and answers the serial bus
 * through the FloppyDriveController calls (ATN, SRQ and DATA stay with each model).
 */
public abstract class FloppyDrive extends PLA implements FloppyDriveController {

    /**
     * The medium in this drive; shared with the DiskImageFormat that loads and saves it.
     */
    public final FloppyDisk floppyDisk;

    protected FloppyDrive(FloppyDisk disk) {
        this.floppyDisk = disk;
    }

    /**
     * @return The drive RAM, read by the status line (DOS error channel).
     */
    public abstract int[] getRAM();

    /**
     * Joins the medium's signals (sync, byte ready, write protect, index...) to this board's chips.
     */
    public abstract void connect_disk();

    @Override
    public void resetDrive() {
        hardReset();
    }

    @Override
    public MasterClock getClock() {
        return masterClock;
    }
}
