/*
 * Manages up to four serial-bus disk drive slots, numbered 8 to 11, and presents the active ones
 * to the rest of the machine as one FloppyDriveController with one clock. getDrive creates slots
 * on first use and keeps them in a map. setDriveModel changes a slot's model, and updateDrives
 * must then be called to rebuild the combined controller, the reference clocks and driveClock from
 * the slots whose model is not NONE. Reset and bus signals are forwarded to the drives only while
 * at least one drive is active. executeFile builds the keystrokes for a LOAD and RUN and passes
 * them to autoLoad at once or through the slot's executeOnDiskInsert hook.
 */
package peripheral.diskdrive;

import config.CBMConfig;
import config.ConfigManager;

import gameloop.MasterClock;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenu;

import pcb.PLA;
import pcb.signal.SerialBus;

public abstract class DiskDriveController {

    /**
     * Clock given by setReferenceClock; updateDrives hands it to the slots only when externalClock
     * is set.
     */
    private MasterClock referenceClock;
    /**
     * Combined controller built by updateDrives; it keeps its old value when no drive is active,
     * so the forwarding methods check driveAvailable first.
     */
    private FloppyDriveController drive;
    private boolean driveAvailable = false;
    /**
     * Clock that advances all active drives; set by updateDrives and left unchanged when no drive
     * is active.
     */
    public MasterClock driveClock;

    /**
     * Slots keyed "device08" to "device11"; the zero padding makes the TreeMap's string order
     * match device order, so iteration and validDrives[0] start at the lowest-numbered slot. It
     * holds at most four entries because every caller of getDrive rejects numbers outside 8 to 11.
     */
    private final Map<String, SerialBusFDD> devices = new TreeMap<>();
    private final SerialBus serialBus;
    private boolean externalClock;

    private final String hostName;
    private boolean updateDrives;

    protected DiskDriveController(SerialBus serialBus, String id) {
        this.serialBus = serialBus;
        this.hostName = id;
    }

    public JMenu getMenu() {
        JMenu disk = new JMenu("Disk");

        return disk;
    }

    /**
     * Returns the slot for a device number, creating and storing it on first use, so repeated
     * calls give the same object. An out-of-range number is only logged; the callers in this class
     * check the range beforehand.
     */
    private SerialBusFDD getDrive(int deviceNumber) {

        if (deviceNumber<8 || deviceNumber>11)
            System.out.println("Device number Error:"+ deviceNumber);
        // Example: 8 gives "device08", 10 gives "device10".
        String id = "device" + (deviceNumber < 10 ? "0" : "") + deviceNumber;

        if (devices.containsKey(id))
            return devices.get(id);

        // Each slot's updateModel applies the model at once through changeModel; the combined
        // controller is not rebuilt here and waits for updateDrives.
        SerialBusFDD drive = new SerialBusFDD(deviceNumber, serialBus, hostName) {
            @Override
            public void updateModel(MODEL model) {
                this.requestedModel = model;
                changeModel(requestedModel);
                updateDrives = true;
            }
        };
        devices.put(id, drive);
        return drive;
    }

    /**
     * Returns the active drive model of a slot as a PLA, or null when the slot was never created
     * or its model is NONE. Unlike getDrive it never creates a slot.
     */
    public PLA getDrivePLA(int deviceNumber) {
        if (deviceNumber<8 || deviceNumber>11)
            System.out.println("Device number Error:"+ deviceNumber);
        String id = "device" + (deviceNumber < 10 ? "0" : "") + deviceNumber;

        if (devices.containsKey(id)) {
            SerialBusFDD sbfdd = devices.get(id);
            if (sbfdd.currentModel != SerialBusFDD.MODEL.NONE) {
                return sbfdd.currentDriveModel;
            }
        }
        return null;
    }

    /**
     * Takes a drive configuration command and sets the corresponding drive model for the given device.
     *
     * @param device  device number (8 to 11)
     * @param command drive model name ("none", "1541", "1571" or "1581")
     */
    public void setDriveModel(int device, String command) {
        if (device<8 || device>11) {
            return;
        }

        // The slot is created before the command is checked, so an unrecognised command still
        // leaves a slot in the map with its model unchanged.
        SerialBusFDD drive = getDrive(device);

        // Matching is case-insensitive; a command outside the four names matches no case and
        // changes nothing.
        switch (command.toLowerCase()) {
            case "none":
                drive.updateModel(SerialBusFDD.MODEL.NONE);
                break;
            case "1541":
                drive.updateModel(SerialBusFDD.MODEL.C1541);
                break;
            case "1571":
                drive.updateModel(SerialBusFDD.MODEL.C1571);
                break;
            case "1581":
                drive.updateModel(SerialBusFDD.MODEL.C1581);
                break;
        }
    }

    /**
     * Takes effect only at the next updateDrives, which then gives this clock to every slot
     * instead of the drives' own combined clock.
     */
    public void setReferenceClock(final MasterClock clock) {
        externalClock = true;
        referenceClock = clock;
    }

    /**
     * Rebuilds the controller and clocks from the slots whose model is not NONE, in device order.
     * Clock reporting is first turned off on each active slot; getDriveController then turns it
     * back on for the first one only, so exactly one slot reports.
     */
    public void updateDrives() {
        int count = 0;
        for (Map.Entry<String, SerialBusFDD> d : devices.entrySet()) {
            SerialBusFDD drive = d.getValue();
            if (drive.currentModel != SerialBusFDD.MODEL.NONE) {
                count++;
                drive.allowClockReporting(false);
            }
        }
        ((CBMConfig) ConfigManager.getConfig(hostName)).updateWidgets();
        // With no active drive nothing below runs, and drive and driveClock keep their old values.
        driveAvailable = (count > 0);
        if (driveAvailable) {
            // The second pass walks the map in the same order as the count, so the array is filled
            // exactly.
            SerialBusFDD[] validDrives = new SerialBusFDD[count];

            count = 0;
            for (Map.Entry<String, SerialBusFDD> d : devices.entrySet()) {
                SerialBusFDD drive = d.getValue();
                if (drive.currentModel != SerialBusFDD.MODEL.NONE) {
                    validDrives[count++] = drive;
                }
            }
            drive = getDriveController(validDrives);
            MasterClock clock = drive.getClock();
            if (externalClock) {
                for (Map.Entry<String, SerialBusFDD> d : devices.entrySet()) {
                    // Every slot, including those with model NONE, gets the external clock.
                    d.getValue().setReferenceClock(referenceClock);
                }
                // When the combined clock runs at 1,000,000 cycles per second it is wrapped so
                // only every second driveClock tick reaches it: execute = !execute flips the flag
                // and tests the new value, so calls 1, 3, 5 and so on are forwarded. Any other
                // rate is used directly.
                driveClock = clock.cycles_per_second == 1000000 ? new MasterClock() {
                    private boolean execute;

                    @Override
                    public void clockCycle() {
                        if (execute = !execute)
                            clock.clockCycle();
                    }
                } : clock;
            } else {
                // Without an external clock the combined drive clock itself becomes every slot's
                // reference clock.
                driveClock = clock;
                for (Map.Entry<String, SerialBusFDD> d : devices.entrySet()) {
                    d.getValue().setReferenceClock(clock);
                }
            }
        }
    }

    public boolean drivesAvailable() {
        return driveAvailable;
    }

    /**
     * Wraps the active slots in one controller. A single drive is returned as its own model; two
     * to four drives are wrapped in MultipleDrives, whose getClock merges their clocks. Drives at
     * exactly 2,000,000 cycles per second count as fast and all others as slow. The array is never
     * empty here because updateDrives calls this only when count is above zero.
     */
    private FloppyDriveController getDriveController(SerialBusFDD[] validDrives) {

        validDrives[0].allowClockReporting(true);
        FloppyDriveController drive;
        switch (validDrives.length) {
            case 2:
                drive = new MultipleDrives(validDrives) {

                    @Override
                    public MasterClock getClock() {
                        // One fast and one slow drive: the merged clock declares 2,000,000 cycles
                        // per second, ticks the fast drive on each call and the slow one on every
                        // second call. Example: four calls give the fast drive four cycles and the
                        // slow drive two. adjust(0.5) is applied when drives[0], the
                        // lowest-numbered active slot, is the slow one.
                        if (fastDrives.length == 1) {
                            final MasterClock c0 = fastDrives[0].masterClock;
                            final MasterClock c1 = slowDrives[0].masterClock;
                            return new MasterClock() {
                                private boolean execute;

                                {
                                    this.cycles_per_second = 2000000;
                                    if (drives[0].masterClock.cycles_per_second == 1000000) {
                                        adjust(0.5);
                                    }
                                }

                                @Override
                                public void clockCycle() {
                                    c0.clockCycle();
                                    if (execute = !execute)
                                        c1.clockCycle();

                                }
                            };
                        } else {
                            // Both drives have the same speed, both fast or both slow, so each
                            // call ticks both and the merged clock takes the first drive's rate.
                            final MasterClock c0 = drives[0].masterClock;
                            final MasterClock c1 = drives[1].masterClock;
                            return new MasterClock() {
                                {
                                    this.cycles_per_second = c0.cycles_per_second;
                                }

                                @Override
                                public void clockCycle() {
                                    c0.clockCycle();
                                    c1.clockCycle();
                                }
                            };
                        }
                    }
                };
                break;
            case 3:
                drive = new MultipleDrives(validDrives) {

                    @Override
                    public MasterClock getClock() {
                        // Mixed speeds follow the two-drive pattern: fast drives tick on every
                        // call, slow drives together on every second call. Case 1 has one fast and
                        // two slow drives, case 2 two fast and one slow.
                        switch (fastDrives.length) {
                            case 1: {
                                final MasterClock c0 = fastDrives[0].masterClock;
                                final MasterClock c1 = slowDrives[0].masterClock;
                                final MasterClock c2 = slowDrives[1].masterClock;
                                return new MasterClock() {
                                    private boolean execute;

                                    {
                                        this.cycles_per_second = 2000000;
                                        if (drives[0].masterClock.cycles_per_second == 1000000) {
                                            adjust(0.5);
                                        }
                                    }

                                    @Override
                                    public void clockCycle() {
                                        c0.clockCycle();
                                        if (execute = !execute) {
                                            c1.clockCycle();
                                            c2.clockCycle();
                                        }
                                    }
                                };
                            }
                            case 2: {
                                final MasterClock c0 = fastDrives[0].masterClock;
                                final MasterClock c1 = fastDrives[1].masterClock;
                                final MasterClock c2 = slowDrives[0].masterClock;
                                return new MasterClock() {
                                    private boolean execute;

                                    {
                                        this.cycles_per_second = 2000000;
                                        if (drives[0].masterClock.cycles_per_second == 1000000) {
                                            adjust(0.5);
                                        }
                                    }

                                    @Override
                                    public void clockCycle() {
                                        c0.clockCycle();
                                        c1.clockCycle();
                                        if (execute = !execute) {
                                            c2.clockCycle();
                                        }
                                    }
                                };

                            }
                            // Reached when all three drives share one speed, with no fast drive or
                            // three, so all tick on every call.
                            default: {
                                final MasterClock c0 = drives[0].masterClock;
                                final MasterClock c1 = drives[1].masterClock;
                                final MasterClock c2 = drives[2].masterClock;
                                return new MasterClock() {
                                    {
                                        this.cycles_per_second = c0.cycles_per_second;
                                    }

                                    @Override
                                    public void clockCycle() {
                                        c0.clockCycle();
                                        c1.clockCycle();
                                        c2.clockCycle();
                                    }
                                };
                            }
                        }
                    }
                };
                break;
            case 4:
                drive = new MultipleDrives(validDrives) {

                    @Override
                    public MasterClock getClock() {
                        // Cases 1 to 3 cover one, two or three fast drives among four; the slow
                        // group always ticks together on every second call.
                        switch (fastDrives.length) {
                            case 1: {
                                final MasterClock c0 = fastDrives[0].masterClock;
                                final MasterClock c1 = slowDrives[0].masterClock;
                                final MasterClock c2 = slowDrives[1].masterClock;
                                final MasterClock c3 = slowDrives[2].masterClock;
                                return new MasterClock() {
                                    private boolean execute;

                                    {
                                        this.cycles_per_second = 2000000;
                                        if (drives[0].masterClock.cycles_per_second == 1000000) {
                                            adjust(0.5);
                                        }
                                    }

                                    @Override
                                    public void clockCycle() {
                                        c0.clockCycle();
                                        if (execute = !execute) {
                                            c1.clockCycle();
                                            c2.clockCycle();
                                            c3.clockCycle();
                                        }
                                    }
                                };
                            }
                            case 2: {
                                final MasterClock c0 = fastDrives[0].masterClock;
                                final MasterClock c1 = fastDrives[1].masterClock;
                                final MasterClock c2 = slowDrives[0].masterClock;
                                final MasterClock c3 = slowDrives[1].masterClock;
                                return new MasterClock() {
                                    private boolean execute;

                                    {
                                        this.cycles_per_second = 2000000;
                                        if (drives[0].masterClock.cycles_per_second == 1000000) {
                                            adjust(0.5);
                                        }
                                    }

                                    @Override
                                    public void clockCycle() {
                                        c0.clockCycle();
                                        c1.clockCycle();
                                        if (execute = !execute) {
                                            c2.clockCycle();
                                            c3.clockCycle();
                                        }
                                    }
                                };

                            }
                            case 3: {
                                final MasterClock c0 = fastDrives[0].masterClock;
                                final MasterClock c1 = fastDrives[1].masterClock;
                                final MasterClock c2 = fastDrives[2].masterClock;
                                final MasterClock c3 = slowDrives[0].masterClock;
                                return new MasterClock() {
                                    private boolean execute;

                                    {
                                        this.cycles_per_second = 2000000;
                                        if (drives[0].masterClock.cycles_per_second == 1000000) {
                                            adjust(0.5);
                                        }
                                    }

                                    @Override
                                    public void clockCycle() {
                                        c0.clockCycle();
                                        c1.clockCycle();
                                        c2.clockCycle();
                                        if (execute = !execute)
                                            c3.clockCycle();
                                    }
                                };

                            }
                            // All four drives share one speed, either none fast or all four.
                            default: {
                                final MasterClock c0 = drives[0].masterClock;
                                final MasterClock c1 = drives[1].masterClock;
                                final MasterClock c2 = drives[2].masterClock;
                                final MasterClock c3 = drives[3].masterClock;
                                return new MasterClock() {
                                    {
                                        this.cycles_per_second = c0.cycles_per_second;
                                    }

                                    @Override
                                    public void clockCycle() {
                                        c0.clockCycle();
                                        c1.clockCycle();
                                        c2.clockCycle();
                                        c3.clockCycle();
                                    }
                                };
                            }
                        }
                    }
                };
                break;
            // One active drive: its model is the controller, and updateDrives uses that model's
            // own getClock.
            default:
                drive = validDrives[0].currentDriveModel;
                break;
        }
        return drive;

    }

    /**
     * Reset and the three bus-line methods forward to the combined controller only while a drive
     * is active; otherwise they do nothing.
     */
    public void reset() {
        if (driveAvailable) drive.resetDrive();
    }

    public void ATN() {
        if (driveAvailable) drive.ATN();
    }

    public void SRQ() {
        if (driveAvailable) drive.SRQ();
    }

    public void DATA() {
        if (driveAvailable) drive.DATA();
    }

    /**
     * Runs on every slot; slots with model NONE return at once inside
     * SerialBusFDD.updateDriveMechanics.
     */
    public void updateDriveMechanics() {
        for (Map.Entry<String, SerialBusFDD> d : devices.entrySet()) {
            d.getValue().updateDriveMechanics();
        }
    }

    /**
     * Receives the key codes built by executeFile, one int per key.
     */
    protected abstract void autoLoad(int[] key);

    /**
     * Shared between executeFile and executeOnDiskInsert; a pending hook types whatever buffer is
     * present when it runs, so a later executeFile call replaces the keys of an earlier one still
     * waiting.
     */
    private int[] loadStringBuffer;

    /**
     * Builds the key sequence for loading and running fileName from a device and sends it to
     * autoLoad, either now or through the slot's executeOnDiskInsert hook when waitForDiskLoad is
     * set. Numbers outside 8 to 11 are ignored.
     */
    public void executeFile(int deviceNumber, String fileName, boolean waitForDiskLoad) {
        if (deviceNumber < 8 || deviceNumber > 11) return;
        // key sequence for: LOAD"<fileName>",<device>,1 RETURN RUN RETURN
        int[] start = new int[]{76, 79, 65, 68, 34};
        // The device is typed as decimal digits: for 8 or 9 one code 48 + number, so 8 gives 56;
        // for 10 or 11 the code 49 followed by 38 + number, so 11 gives 49, 49, the text "11".
        int[] end = deviceNumber > 9 ? new int[]{34, 44, 49, 38 + deviceNumber, 44, 49, 13,
                82, 85, 78, 13} : new int[]{34, 44, 48 + deviceNumber, 44, 49,
                13, 82, 85, 78, 13};

        // Length is the fixed prefix, one code per character of the name, and the suffix, so the
        // three loops fill it exactly.
        loadStringBuffer = new int[start.length + fileName.length() + end.length];
        int pos = 0;
        for (int aStart : start) loadStringBuffer[pos++] = aStart;
        // Each char is stored as its numeric value unchanged.
        for (int i = 0; i < fileName.length(); i++) loadStringBuffer[pos++] = fileName.charAt(i);
        for (int anEnd : end) loadStringBuffer[pos++] = anEnd;

        if (waitForDiskLoad) {
            SerialBusFDD d = getDrive(deviceNumber);
            // Creates the slot if needed and installs the shared Runnable as its insert hook.
            d.executeOnDiskInsert = executeOnDiskInsert;
        } else {
            executeOnDiskInsert.run();
        }
    }

    /**
     * Only validates the device number and creates its slot if missing.
     */
    public void loadFileIndex(int deviceNumber, int number) {
        if (deviceNumber < 8 || deviceNumber > 11) {
            System.out.println("Invalid drive");
            return;
        }
        System.out.println("Valid drive");
        getDrive(deviceNumber);
    }

    /**
     * Reads loadStringBuffer when it runs, not when the hook is installed.
     */
    private final Runnable executeOnDiskInsert = new Runnable(){

        @Override
        public void run() {
            autoLoad(loadStringBuffer);
        }
    };

    /**
     * Holds two to four active drives in device order and also splits them into fast (exactly
     * 2,000,000 cycles per second) and slow groups, each keeping that order; subclasses build the
     * merged clock from these arrays.
     */
    private static abstract class MultipleDrives implements FloppyDriveController {
        final FloppyDrive[] drives;
        final FloppyDrive[] slowDrives;
        final FloppyDrive[] fastDrives;

        MultipleDrives(final SerialBusFDD[] validDrives) {
            drives = new FloppyDrive[validDrives.length];
            int fast = 0;
            for (int i = 0; i < validDrives.length; i++) {
                this.drives[i] = validDrives[i].currentDriveModel;
                // The first pass only counts the fast drives so both group arrays can be sized
                // before the second pass fills them.
                if (drives[i].masterClock.cycles_per_second == 2000000)
                    fast++;
            }
            fastDrives = new FloppyDrive[fast];
            slowDrives = new FloppyDrive[validDrives.length - fast];
            int slowCount = 0;
            int fastCount = 0;
            for (FloppyDrive drive : drives) {
                if (drive.masterClock.cycles_per_second == 2000000)
                    fastDrives[fastCount++] = drive;
                else slowDrives[slowCount++] = drive;
            }
        }

        /**
         * Reset and each bus signal are sent to every drive in device order.
         */
        @Override
        public void resetDrive() {
            for (FloppyDrive drive : drives)
                drive.resetDrive();
        }

        @Override
        public void ATN() {
            for (FloppyDrive drive : drives)
                drive.ATN();
        }

        @Override
        public void SRQ() {
            for (FloppyDrive drive : drives)
                drive.SRQ();
        }

        @Override
        public void DATA() {
            for (FloppyDrive drive : drives)
                drive.DATA();
        }
    }
}
