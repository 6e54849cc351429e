/*
 * Builds and caches the Swing parts that show Commodore disk drives: the model selectors, the
 * drive widgets with their LEDs, the serial panel and the disk file loader. Each part is created
 * once and stored under a string key in the shared component map. A selector's execute calls
 * setDiskType, which prints the directory and passes the model to CBMConfig.setDriveModel.
 * updateDriveUI is driven from CBMConfig.applyDriveAction and reflects track, LED, status and
 * directory changes from the disk images. updateWidgets rebuilds the panel of drive widgets.
 */
package config;

import files.DiskImageFormat;

import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import media.DiskFileLoader;
import media.DiskViewer;
import media.FloppyDisk;

import peripheral.diskdrive.DriveWidget;
import peripheral.diskdrive.LED;

import ui.Components;
import ui.GroupedButtons;
import ui.PetsciiDisplay;
import ui.video.VDU;

public abstract class CBMConfigUI extends ConfigUI {

    private final static String[] driveTypes = {"none", "1541", "1571", "1581"};

    final CBMConfig cbmConfig;


    public CBMConfigUI(CBMConfig cbmConfig) {
        this.cbmConfig = cbmConfig;
    }

    /**
     * drive is a device number from 8 to 11 and diskType an index into driveTypes. The viewer is
     * updated before the model is stored, and setDriveModel ignores a model that is unchanged.
     */
    public void setDiskType(int drive, int diskType) {
        DiskViewer viewer = getDiskViewer("drive" + drive);
        switch (diskType) {

            case 0:
                viewer.setActive(false);
                break;
            case 1:
            case 2:
                viewer.printDirectory(cbmConfig.getDiskImageFormat("cbm", drive));
                break;
            case 3:
                viewer.printDirectory(cbmConfig.getDiskImageFormat("cbm10", drive));
                break;
        }

        cbmConfig.setDriveModel(drive - 8, diskType);
    }

    /**
     * Only "drive8" to "drive11" get a selector; any other id yields null.
     */
    @Override
    protected GroupedButtons createGroupedButtons(String driveID) {

        GroupedButtons gb;
        switch (driveID) {
            case "drive8":
                gb = createDriveSelector(8);
                break;
            case "drive9":
                gb = createDriveSelector(9);
                break;
            case "drive10":
                gb = createDriveSelector(10);
                break;
            case "drive11":
                gb = createDriveSelector(11);
                break;
            default:
                return null;
        }
        return gb;
    }

    /**
     * The selected button index is used directly as the driveType value, so the button order must
     * match CBMConfig.driveID.
     */
    private GroupedButtons createDriveSelector(final int drive) {

        return new GroupedButtons(driveTypes) {
            @Override
            public void execute() {
                CBMConfigUI.this.setDiskType(drive, selected);
            }
        };
    }

    /**
     * Each drive and LED pair is created once under the key "led_<drive>_<led>". LED 0 gets 0 as
     * its first colour value and any other LED gets 255.
     */
    public LED getLED(int drive, int led) {

        String ref = "led_" + drive + "_" + led;

        if (component.containsKey(ref)) return (LED) component.get(ref);

        //TODO LED Colours
        final LED led2 = new LED(led == 0 ? 0 : 255, 255, 0);

        component.put(ref, led2);

        return led2;
    }

    /**
     * Cached under "dw_<drive>". Clicking the widget selects the drive at index drive-8 in the
     * serial panel's list and enables the "drivecontrols" settings.
     */
    DriveWidget getDriveWidget(int drive) {

        String ref = "dw_" + drive;
        if (component.containsKey(ref)) return (DriveWidget) component.get(ref);

        final DriveWidget widget = new DriveWidget(drive, this.getLED(drive, 0), this.getLED(drive, 1));

        widget.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                getSerialUI().drives.setSelectedIndex(drive - 8);
                SettingsUI.enable(cbmConfig.hostID, "drivecontrols");
            }
        });

        component.put(ref, widget);

        return widget;
    }

    public SerialUI getSerialUI() {

        String ref = "serialUI";
        if (component.containsKey(ref)) return (SerialUI) component.get(ref);

        SerialUI widget = new SerialUI(cbmConfig.hostID);

        component.put(ref, widget);

        return widget;
    }


    /**
     * Last track number shown for each drive slot, so a widget's text is redrawn only when the
     * head moves.
     */
    private final int[] tracknumbers = new int[4];


    public DiskFileLoader getDiskFileLoader() {

        String ref = "diskfileloader";
        if (component.containsKey(ref)) return (DiskFileLoader) component.get(ref);

        DiskFileLoader diskfileloader = new DiskFileLoader(cbmConfig.hostID);

        component.put(ref, diskfileloader);
        return diskfileloader;
    }

    /**
     * For each drive with a model, it shows a new track or otherwise updates the LEDs from the
     * disk clock. Then it prints the status buffer or redraws the directory when their flags are
     * set. Each flag is cleared before it is handled, so a change that arrives during handling is
     * seen on the next call.
     */
    public void updateDriveUI() {

        for (int driveNumber = 0; driveNumber < cbmConfig.driveType.length; driveNumber++) {

            if (cbmConfig.driveType[driveNumber] != 0) {
                DiskImageFormat dos = getConfig().getDiskImageFormat(cbmConfig.driveType[driveNumber] == 3 ? "cbm10" : "cbm", driveNumber + 8);
                FloppyDisk disk = dos.disk;
                DriveWidget widget = this.getDriveWidget(driveNumber + 8);
                if (disk.track_number != tracknumbers[driveNumber]) {
                    tracknumbers[driveNumber] = disk.track_number;
                    widget.setText(disk.getTrack());
                    widget.repaint();
                } else widget.updateLEDS(disk.clock.tick);

                if (dos.statusChanged) {
                    dos.statusChanged = false;
                    PetsciiDisplay display = getPetsciiDisplay("driveStatus" + (driveNumber + 8));
                    display.printPETSCII(dos.errBuf, 0, 0);
                    display.refresh();
                }

                if (dos.disk.dirChanged) {
                    dos.disk.dirChanged = false;
                    dos.updateDirTrack();

                    getDiskViewer("drive" + (driveNumber + 8)).printDirectory(dos);

                }
            }
        }

    }

    /**
     * Empties and refills the VDU's right panel in a 2 by 2 grid. With no drives, it shows the
     * drive 8 widget with empty text; otherwise it shows one widget for each drive with a model,
     * in device order.
     */
    public void updateWidgets() {

        VDU vdu = Components.getVDU("primary");

        vdu.rightPanel.removeAll();
        int drives = 0;
        for (int driveModel : cbmConfig.driveType) if (driveModel != 0) drives++;

        JPanel container = new JPanel(new GridLayout(drives > 2 ? 2 : 2, drives == 1 ? 2 : 2));

        vdu.rightPanel.add(container);
        if (drives == 0) {
            DriveWidget widget = getDriveWidget(8);
            widget.setText("");
            widget.setVisible(true);
            container.add(widget);
        } else {

            for (int driveNumber = 0; driveNumber < cbmConfig.driveType.length; driveNumber++) {
                if (cbmConfig.driveType[driveNumber] != 0) {

                    container.add(getDriveWidget(driveNumber + 8));

                }
            }
        }
        vdu.repack();
    }
}
