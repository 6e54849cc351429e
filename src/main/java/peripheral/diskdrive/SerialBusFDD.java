/*
 * Represents one serial-bus device slot whose drive model can be switched at run time. Each model
 * object is built on first use and cached per MODEL, so switching back reuses it. The 1541 and
 * 1571 share the 5.25-inch disk from the "cbm" image format, and the 1581 uses the 3.5-inch disk
 * from "cbm10". changeModel resets the bus lines, LEDs and disks and hard-resets the chosen model.
 * updateDriveMechanics, forwarded from DiskDriveController, refreshes status and disk state and
 * types an autoload command when one is pending.
 */
package peripheral.diskdrive;

import config.CBMConfigUI;
import config.ConfigManager;

import files.DiskImageFormat;

import gameloop.MasterClock;
import gameloop.Scheduler;

import java.util.HashMap;
import java.util.Map;

import media.DS_DD_3_5;
import media.DS_DD_5_25;

import pcb.signal.SerialBus;

public abstract class SerialBusFDD {

    public enum MODEL {
        NONE,
        C1541,
        C1571,
        C1581,
    }

    /**
     * Hook set by DiskDriveController.executeFile; starts as Scheduler.nullCommand.
     */
    Runnable executeOnDiskInsert = Scheduler.nullCommand;
    /**
     * currentModel starts at NONE, so the first changeModel to any real model always proceeds.
     */
    MODEL requestedModel, currentModel = MODEL.NONE;
    FloppyDrive currentDriveModel;
    final int driveNumber;

    private final int deviceMask;
    private final int atnaMask;
    private final int fsMask;
    private final SerialBus serialBus;
    private final Map<MODEL, FloppyDrive> drives = new HashMap<>();
    private final DS_DD_3_5 floppyDisk35;
    private final DS_DD_5_25 floppyDisk525;
    private DiskImageFormat currentDOS;
    private final DiskImageFormat cbm_dos;
    private final DiskImageFormat cbmDOS10;

    private final String hostId;

    SerialBusFDD(int driveNumber, SerialBus serialBus, String hostId) {
        this.driveNumber = driveNumber;
        this.hostId = hostId;

        // Each mask comes from its own getDeviceMask call on the bus.
        this.deviceMask = serialBus.getDeviceMask();
        this.atnaMask = serialBus.getDeviceMask();
        this.fsMask = serialBus.getDeviceMask();
        this.serialBus = serialBus;
        currentDOS = cbm_dos = ConfigManager.getConfig(hostId).getDiskImageFormat("cbm", driveNumber);
        // The casts require the "cbm" format to carry a 5.25-inch disk and "cbm10" a 3.5-inch one;
        // otherwise construction throws ClassCastException.
        floppyDisk525 = (DS_DD_5_25) cbm_dos.disk;
        cbmDOS10 = ConfigManager.getConfig(hostId).getDiskImageFormat("cbm10", driveNumber);
        floppyDisk35 = (DS_DD_3_5) cbmDOS10.disk;
    }

    public abstract void updateModel(MODEL model);

    /**
     * Does nothing when the model is unchanged, so repeating a command does not reset the drive.
     */
    void changeModel(MODEL model) {
        if (currentModel != model) {
            currentModel = model;
            LED led = ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).getLED(driveNumber, 0);
            LED powerLED = ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).getLED(driveNumber, 1);

            // Both LEDs are powered on for any real model and off for NONE.
            led.power(powerLED.power = (model != MODEL.NONE), 0);
            powerLED.power(powerLED.power = (model != MODEL.NONE), 0);
            floppyDisk525.prepareForNewDevice();
            floppyDisk35.prepareForNewDevice();
            serialBus.setCLK(deviceMask);
            serialBus.DATA.setState(deviceMask | atnaMask | fsMask);
            serialBus.SRQIN.setState(deviceMask);
            // The switch runs only for a model not yet cached; NONE is never stored, so it always
            // reaches the default branch.
            if (drives.containsKey(model)) {
                currentDriveModel = drives.get(model);
            } else {
                switch (model) {
                    case C1541:
                        currentDriveModel = new CBM1541(driveNumber, deviceMask, atnaMask, serialBus, floppyDisk525, led, hostId);
                        break;
                    case C1571:
                        currentDriveModel = new CBM1571(driveNumber, deviceMask, atnaMask, fsMask, serialBus, floppyDisk525, led, hostId);
                        break;
                    case C1581:
                        currentDriveModel = new CBM1581(driveNumber, deviceMask, serialBus, floppyDisk35, powerLED, led, hostId);
                        break;
                    // NONE keeps the previous model object in currentDriveModel and skips
                    // connection and reset; the code here and in DiskDriveController checks
                    // currentModel before using currentDriveModel.
                    default:
                        currentDriveModel.floppyDisk.dirChanged = false;
                        return;
                }
                drives.put(model, currentDriveModel);
            }
            // Runs for both new and cached models, so returning to an earlier model hard-resets it
            // and calls change_disk again.
            currentDOS = currentModel == MODEL.C1581 ? cbmDOS10 : cbm_dos;
            currentDriveModel.connect_disk();
            currentDriveModel.hardReset();
            currentDriveModel.floppyDisk.change_disk();
            currentDOS.resetStatus();
        }
    }

    void setReferenceClock(MasterClock referenceClock) {
        // Both disks share the one clock, whichever model is active.
        floppyDisk35.clock = floppyDisk525.clock = referenceClock;
        System.out.println("Reference clock set");
    }

    void updateDriveMechanics() {
        if (currentModel == MODEL.NONE) return;
        currentDOS.statusChanged(currentDriveModel.getRAM());
        currentDriveModel.floppyDisk.updateDisk();
        if (currentDOS.autoload && currentDriveModel.floppyDisk.inserted) {
            // The flag is cleared before the keys are built, so each request types the command
            // once.
            currentDOS.autoload = false;
            // key sequence for: LOAD"<name>",<drive>,1 RETURN RUN RETURN
            int[] start = new int[]{76, 79, 65, 68, 34};
            // Device digits are built as in DiskDriveController.executeFile.
            int[] end = driveNumber > 9 ? new int[]{34, 44, 49, 38 + driveNumber, 44, 49, 13, 82, 85, 78, 13}
                    : new int[]{34, 44, 48 + driveNumber, 44, 49, 13, 82, 85, 78, 13};

            // The file typed is the directory entry at selectedFile.
            String name = currentDOS.dirEntries[currentDOS.selectedFile].name;

            int[] loadStringBuffer = new int[start.length + name.length() + end.length];
            int pos = 0;
            for (int aStart : start) loadStringBuffer[pos++] = aStart;
            for (int i = 0; i < name.length(); i++) loadStringBuffer[pos++] = name.charAt(i);
            for (int anEnd : end) loadStringBuffer[pos++] = anEnd;
            ConfigManager.getConfig(hostId).autokey(loadStringBuffer);
        }
    }

    /**
     * Only the 5.25-inch disk takes this flag; the 3.5-inch one is unaffected.
     */
    void allowClockReporting(boolean set) {
        floppyDisk525.allowClockReporting = set;
    }
}
