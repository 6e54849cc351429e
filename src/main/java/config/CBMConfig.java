/*
 * Holds the disk-drive state for a Commodore host, meaning the model chosen for each of devices 8
 * to 11, and loads, blanks, formats and saves disk images for those drives. UI and file actions
 * change driveType and set bits in a locked action flag. applyDriveAction later reads and clears
 * that flag, pushes changed models to the DiskDriveController and refreshes the drive UI. Disk
 * images are fetched per device from Config's component map: "cbm10" for 3.5-inch 1581 images and
 * "cbm" for 5.25-inch images. Program files and autokey input are passed on through Config's
 * separate action flag.
 */
package config;

import app.Application;

import files.DiskImageFormat;
import files.FileFormat;

import java.io.File;

import media.CBMDISK35;
import media.CBMDISK525;
import media.DiskFileLoader;

import peripheral.diskdrive.DiskDriveController;

import ui.GroupedButtons;

public abstract class CBMConfig extends Config {

    /**
     * Keeps the keys most recently passed to autokey until the AUTOKEY action is handled.
     */
    protected int autokey[];
    /**
     * Indexed by a driveType value: 0 means no drive, and 1, 2 and 3 name the drive models handed
     * to the DiskDriveController.
     */
    protected static final String[] driveID = {"none", "1541", "1571", "1581"};
    /**
     * Pending drive actions, using the DRIVE*MODEL and UPDATEDRIVEWIDGETS bits; it is only read or
     * written while holding driveLock.
     */
    private int driveActionFlag;
    private final Object driveLock = new Object();
    /**
     * Element i is the DRIVEnMODEL bit for device 8+i, so setDriveModel can flag exactly the drive
     * that changed.
     */
    private static final int[] driveModelMask = {1, 2, 4, 8};

    public final String hostID;

    /**
     * Index 0 to 3 stands for device 8 to 11, and each value is an index into driveID.
     */
    public int[] driveType = new int[4];


    /**
     * Remembers the 5.25-inch model a drive had before a .d81 switched it to 1581, so loading a
     * 5.25-inch image can restore it.
     */
    int last525model[] = new int[4];

    /**
     * Called from the constructor, so an override runs before subclass fields are set.
     */
    protected int default525() {
        return 1;
    }

    public CBMConfig(String hostId) {
        for (int i = 0; i < 4; i++) {
            last525model[i] = default525();
        }
        this.hostID = hostId;
    }

    @Override
    public void fileAction(String str, int device, int action, int selectedFile) {
        loadDisk(str, device, selectedFile);
    }

    /**
     * Does nothing if the model is unchanged. Otherwise it records the model, flags the drive for
     * applyDriveAction, clears its status display and enables loader actions 0 and 3 only while a
     * drive is present.
     */
    void setDriveModel(int drive, int model) {

        if (driveType[drive] != model) {
            DiskFileLoader diskFileLoader = ((CBMConfigUI) ConfigManager.getConfigUI(hostID)).getDiskFileLoader();
            driveType[drive] = model;
            setDriveActionFlagMask(driveModelMask[drive]);

            if (model == 0) {
                ConfigManager.getConfigUI(hostID).getPetsciiDisplay("driveStatus" + (drive + 8)).clear(0);
            } else {
                ConfigManager.getConfigUI(hostID).getPetsciiDisplay("driveStatus" + (drive + 8)).clear();
            }

            diskFileLoader.getAction(0, drive + 8).setEnabled(driveType[drive] != 0);
            diskFileLoader.getAction(3, drive + 8).setEnabled(driveType[drive] != 0);
        }
    }

    public void updateWidgets() {
        setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
    }

    /**
     * device is 8 to 11 and index is its slot in driveType. A .d81 switches the drive to 1581 and
     * remembers its old 5.25-inch model unless it had none. Other images go to the 5.25-inch image
     * and switch back from 1581 or none. Example: drive 8 as 1571 loads a.d81, so
     * last525model[0]=2 and the model becomes 3; loading b.d64 then restores model 2.
     */
    protected void loadDisk(String str, int device, int selectedFile) {
        CBMConfigUI ui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        int index = device - 8;
        GroupedButtons gb = ui.getGroupedButtons("drive" + device);

        DiskImageFormat dos;
        if (str.toLowerCase().endsWith(".d81")) {
            if (driveType[index] != 3) {
                if (driveType[index] != 0) last525model[index] = driveType[index];
                setDriveModel(index, 3);
            }
            CBMDISK35 dos10 = (CBMDISK35) getDiskImageFormat("cbm10", device);
            if (dos10.disk.imageUpdated) {
                System.out.println("Disk image update detected");

                dos10.disk.imageUpdated = false;
            }
            dos10.d81.prepareFileBuffer(Application.readFile(new File(str)));
            dos = dos10;
        } else {
            CBMDISK525 cbmdos = (CBMDISK525) getDiskImageFormat("cbm", device);
            if (cbmdos.disk.imageUpdated) {
                System.out.println("Disk image update detected");

                cbmdos.disk.imageUpdated = false;
            }

            if (str.toLowerCase().endsWith(".d64")) {
                cbmdos.d64.prepareFileBuffer(Application.readFile(new File(str)));
            } else if (str.toLowerCase().endsWith(".d71")) {
                cbmdos.d71.prepareFileBuffer(Application.readFile(new File(str)));
            } else if (str.toLowerCase().endsWith(".g64")) {
                cbmdos.g64.prepareFileBuffer(Application.readFile(new File(str)));
            } else {
                // Returning here leaves the drive model, the selector and the mounted disk
                // unchanged.
                System.out.println("Unsupported file format:" + str);
                return;
            }

            // If no .d81 was loaded before, last525model still holds default525(), so a drive with
            // no model gets that default.
            if (driveType[index] == 3 || driveType[index] == 0) setDriveModel(index, last525model[index]);

            dos = cbmdos;
        }


        // If the selector already shows the model, the directory is printed directly; otherwise
        // only the selector is moved to the model.
        if (gb.selected != driveType[index]) gb.setButton(driveType[index]);
        else ui.getDiskViewer("drive" + device).printDirectory(dos);
        dos.disk.change_disk();

        // A negative selectedFile means mount only; otherwise the chosen entry is autoloaded.
        if (selectedFile >= 0) {
            dos.selectedFile = selectedFile;
            dos.autoload();
            System.out.println("Autoload " + selectedFile);
        }
    }

    /**
     * Gives the current model an empty buffer and returns without any change when no drive is set
     * for the device.
     */
    public void blankDisk(int device) {

        CBMDISK525 cbmdos = (CBMDISK525) getDiskImageFormat("cbm", device);
        CBMDISK35 cbmdos10 = (CBMDISK35) getDiskImageFormat("cbm10", device);
        switch (driveType[device - 8]) {
            case 1:
                cbmdos.d64.prepareFileBuffer(new byte[0]);
                break;
            case 2:
                cbmdos.d71.prepareFileBuffer(new byte[0]);
                break;
            case 3:
                cbmdos10.d81.prepareFileBuffer(new byte[0]);
                break;
            default:
                return;
        }

        DiskImageFormat dos = getDiskImageFormat(driveType[device - 8] == 3 ? "cbm10" : "cbm", device);
        CBMConfigUI ui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        ui.getDiskViewer("drive" + device).printDirectory(dos);
        dos.disk.change_disk();
    }

    /**
     * Builds a new formatted image for the current model; the 1571 case passes true to format525
     * and the 1541 case passes false.
     */
    public void formatDisk(String diskName, String diskID, int device) {
        CBMDISK525 cbmdos = (CBMDISK525) getDiskImageFormat("cbm", device);
        CBMDISK35 cbmdos10 = (CBMDISK35) getDiskImageFormat("cbm10", device);

        switch (driveType[device - 8]) {
            case 1:
                cbmdos.d64.prepareFileBuffer(CBMDISK525.format525(diskName, diskID, false));
                break;
            case 2:
                cbmdos.d71.prepareFileBuffer(CBMDISK525.format525(diskName, diskID, true));
                break;
            case 3:
                cbmdos10.d81.prepareFileBuffer(CBMDISK35.format(diskName, diskID));
                break;
            default:
                return;
        }

        DiskImageFormat dos = getDiskImageFormat(driveType[device - 8] == 3 ? "cbm10" : "cbm", device);
        CBMConfigUI ui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        ui.getDiskViewer("drive" + device).printDirectory(dos);
        dos.disk.change_disk();
    }

    /**
     * Saves the 1581 image for model 3 and the 5.25-inch image for any other model.
     */
    public void saveDisk(String str, int device) {
        this.saveDisk(str, getDiskImageFormat(driveType[device - 8] == 3 ? "cbm10" : "cbm", device));
    }

    private void saveDisk(String str, DiskImageFormat diskImage) {
        diskImage.saveDisk(str);
    }

    /**
     * Reads and clears the pending drive flag, sends each flagged drive's model name to the
     * controller and calls updateDrives once if any were sent. The drive UI is refreshed on every
     * call, even when no flag was pending.
     */
    public void applyDriveAction(DiskDriveController diskDriveController) {

        int driveActionFlag = getDriveActionFlag();

        CBMConfigUI configUI = (CBMConfigUI) ConfigManager.getConfigUI(hostID);

        if (driveActionFlag != 0) {
            boolean updateDrives = false;

            if ((driveActionFlag & ConfigConstants.DRIVE8MODEL) != 0) {
                diskDriveController.setDriveModel(8, driveID[driveType[0]]);
                updateDrives = true;
            }

            if ((driveActionFlag & ConfigConstants.DRIVE9MODEL) != 0) {
                diskDriveController.setDriveModel(9, driveID[driveType[1]]);
                updateDrives = true;
            }

            if ((driveActionFlag & ConfigConstants.DRIVE10MODEL) != 0) {
                diskDriveController.setDriveModel(10, driveID[driveType[2]]);
                updateDrives = true;
            }

            if ((driveActionFlag & ConfigConstants.DRIVE11MODEL) != 0) {
                diskDriveController.setDriveModel(11, driveID[driveType[3]]);
                updateDrives = true;
            }

            if (updateDrives) diskDriveController.updateDrives();


            if ((driveActionFlag & ConfigConstants.UPDATEDRIVEWIDGETS) != 0) {
                configUI.updateWidgets();
            }
        }
        configUI.updateDriveUI();
    }

    /**
     * Bits build up by OR until getDriveActionFlag consumes them, so several changes between two
     * applyDriveAction calls are handled together.
     */
    public void setDriveActionFlagMask(int mask) {
        synchronized (driveLock) {
            driveActionFlag |= mask;
        }
    }


    /**
     * Reads and clears the flag in one locked step, so each bit set is handled once.
     */
    public int getDriveActionFlag() {
        int temp;
        synchronized (driveLock) {
            temp = driveActionFlag;
            driveActionFlag = 0;
        }
        return temp;
    }

    /**
     * Only "d64" gets a "d64" format with the base loading behaviour. Every other type, unknown
     * ones included, gets a "prg" format whose buffer is stored and then raises LOAD_PRG.
     */
    @Override
    protected FileFormat createFileFormat(String type) {

        switch (type) {
            case "d64":
                return new FileFormat("d64") {
                    @Override
                    public void loadFile(String path) {
                        super.loadFile(path);
                    }
                };

            case "d71":
            case "g64":
            case "prg":
            default:
                return new FileFormat("prg") {
                    @Override
                    public void prepareFileBuffer(byte[] fileBuffer) {
                        dataBuffer = fileBuffer;
                        CBMConfig.this.setActionFlagMask(ConfigConstants.LOAD_PRG);
                    }
                };
        }
    }

    /**
     * Stores the keys first and then raises AUTOKEY, so the keys are already there when the flag
     * is seen.
     */
    @Override
    public void autokey(int str[]) {

        this.autokey = str;
        this.setActionFlagMask(ConfigConstants.AUTOKEY);
    }

}
