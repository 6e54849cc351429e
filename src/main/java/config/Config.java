/*
 * Base for a machine configuration. It keeps two bit words, status (applied) and requestedStatus
 * (wanted), plus a one-shot action flag. Callers change requestedStatus under Lock, and
 * getConfigDifferences applies it and returns the bits that changed. Action bits build up until
 * getActionFlag reads and clears them. It also caches disk images and file formats per key in the
 * component map. As a snapshot module, it saves the requested status with a screenshot.
 */
package config;

import app.Application;

import files.DiskImageFormat;
import files.FileFormat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import media.CBMDISK35;
import media.CBMDISK525;

import model.commodore64.cartridge.CartridgeImage;

import ui.Components;
import ui.video.VDU;

public abstract class Config extends SnapshotModule {

    /**
     * Only holds values here; nothing in this class reads them.
     */
    public boolean requestScreenShotOnExit = false;
    public String exitScreenShot;
    public boolean debugCartON = false;
    protected final Object Lock = new Object();
    /**
     * Shared cache for this config and its UI subclasses, keyed by strings such as
     * "diskImagecbm_8" or "ff_prg".
     */
    protected final Map<String, Object> component;

    public abstract void shutDown();

    public static final String globalSettingsFile = Application.jarDir + File.separator + "config" + File.separator + "default.zsf";
    public static SnapshotHandler globalSettings = new SnapshotHandler();
    public boolean active;


    protected int defaultState;
    protected volatile int status;
    protected volatile int requestedStatus;

    private int actionFlag;


    public Config() {
        // getDefaultState is called from the constructor, so an override runs before subclass
        // fields are set.
        defaultState = status = requestedStatus = getDefaultState();

        component = new HashMap<>();
        active = false;
        screenshot = new byte[0];
    }

    /**
     * Records the applied status as the default, and restoreState asks for that default back.
     */
    public void saveState() {
        synchronized (Lock) {
            defaultState = status;
        }
    }

    public void restoreState() {
        synchronized (Lock) {
            requestedStatus = defaultState;
        }
    }

    /**
     * XOR flips each masked bit: a mask of 4 sets bit 4 if it was clear and clears it if it was
     * set.
     */
    protected void toggleConfigFlagMask(int mask) {
        synchronized (Lock) {
            this.requestedStatus ^= mask;
        }
    }

    public void clearConfigFlagMask(int mask) {
        synchronized (Lock) {
            requestedStatus &= ~mask;
        }
    }

    public void setConfigFlagMask(int mask) {
        synchronized (Lock) {

            this.requestedStatus |= mask;
        }

    }

    /**
     * Example: a mask of 4 with true on a value of 1 gives 5, and with false on 5 gives 1.
     */
    public void setConfigFlagMask(int mask, boolean value) {
        synchronized (Lock) {
            if (value) this.requestedStatus |= mask;
            else this.requestedStatus &= ~mask;
            System.out.println("Config applied " + mask + " " + value);
        }

    }

    public void loadCartridge(CartridgeImage str) {
    }


    // replaces the requested status with value
    // and returns the bits that have changed
    public int setConfigFlagMaskValue(int value) {
        synchronized (Lock) {
            int temp = requestedStatus;
            requestedStatus = value;
            return requestedStatus ^ temp;
        }
    }

    public void command(String[] args) {
    }

    // applies the requested status
    // and returns the bits that differ from the previous status
    protected int getConfigDifferences() {

        synchronized (Lock) {
            int temp = status;
            status = requestedStatus;
            return status ^ temp;
        }
    }

    /**
     * Bits are ORed in and stay until getActionFlag consumes them.
     */
    public void setActionFlagMask(int value) {
        synchronized (Lock) {
            actionFlag |= value;
        }
    }

    public int getActionFlag() {
        int temp;

        synchronized (Lock) {

            temp = actionFlag;
            actionFlag = 0;
        }

        return temp;
    }

    public abstract void createSettingsUI(boolean b);

    public void fileAction(String str, int device, int action, int selectedFile) {
    }

    /**
     * One image is made for each type and device pair: "cbm10" gives a CBMDISK35, and any other
     * type gives a CBMDISK525.
     */
    public DiskImageFormat getDiskImageFormat(String type, int device) {
        String ref = "diskImage" + type + "_" + device;
        if (component.containsKey(ref)) return (DiskImageFormat) component.get(ref);

        DiskImageFormat dos = type.equals("cbm10") ? new CBMDISK35() : new CBMDISK525();

        component.put(ref, dos);

        return dos;
    }

    /**
     * Calls createFileFormat at most once for each type string and then returns the cached object.
     */
    public FileFormat getFileFormat(String type) {

        String ref = "ff_" + type;
        if (component.containsKey(ref)) return (FileFormat) component.get(ref);

        FileFormat ff = createFileFormat(type);

        component.put(ref, ff);

        return ff;
    }

    protected abstract FileFormat createFileFormat(String type);

    /**
     * A hard reset ORs in HARDRESET as well as RESETPENDING.
     */
    public void reset(boolean hard) {
        setActionFlagMask(hard ? ConfigConstants.RESETPENDING | ConfigConstants.HARDRESET : ConfigConstants.RESETPENDING);
    }

    public void autokey(int[] str) {

    }

    protected int getDefaultState() {
        return 0;
    }

    /**
     * Writes requestedStatus, then the screenshot length and then its bytes; restoreState must
     * read them in the same order. The VDU screenshot is requested at 400 by 300 first.
     */
    @Override
    protected void createState() {


        ssw(3, requestedStatus);


        VDU vdu = Components.getVDU("primary");
        vdu.requestScreenshot(400, 300);


        screenshot = vdu.screenshot;
        ssw(3, screenshot.length);

        ssw(screenshot);

    }

    @Override
    public byte[] getItem(String param) {
        switch (param) {
            case "screenshot":
                return screenshot;
            default:
                return new byte[0];
        }

    }


    @Override
    public void restoreState(byte[] state) {

        ss_pos = 0;
        snapshot = state;
        int requestedStatus = ssr(3);
        // The saved status replaces the request, so bits set now but not saved are cleared.
        setConfigFlagMaskValue(requestedStatus);

        int l = ssr(3);

        // If the stated length runs past the data, the old screenshot is kept and only the status
        // is restored.
        if (l + ss_pos > state.length) return;

        screenshot = new byte[l];
        ssr(screenshot);
    }

    @Override
    public boolean include() {
        return true;
    }

    byte[] screenshot;
}
