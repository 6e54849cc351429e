package pcb;

import config.SnapshotModule;

import gameloop.Scheduler;

import ui.video.Palette;
import ui.video.ScreenComponent;
import ui.video.VDU;
import ui.video.VideoSignal;

/***
 * GPU - Graphical Processing Unit
 * Base graphical processing unit that can be interfaced with a VDU display
 */
public abstract class GPU extends SnapshotModule {
    /**
     * Handed to videoSignal.sd in connectVDU so the display draws into it.
     */
    public final ScreenComponent screenComponent = new ScreenComponent();
    /**
     * Set by paintScreen and consumed by detectFrame, so each frame end is reported once.
     */
    private boolean frameDetected;
    /**
     * GPU's supported palettes
     */
    public Palette[] palettes;
    /**
     * Current palette in use
     */
    protected Palette currentPalette;
    /**
     * Viewport window that displays the current GPU's framebuffer output
     */
    public VDU vdu;
    /**
     * Current PAL / NTSC configuration
     */
    protected final VideoSignal videoSignal;
    /**
     * Cursor position to set pixel in the current frame buffer
     */
    protected int pos;
    /**
     * Current frame buffer to be displayed
     */
    protected int[] pixels;
    /**
     * Indicates if client is allowed to refresh the VDU
     */
    public boolean displayThisFrame;
    /**
     * Screen dimensions in pixels
     */
    protected int sx, displayWidth, sy, displayHeight;
    protected boolean switchModel = true;

    protected GPU() {
        // Called from the constructor, so a subclass override runs before the subclass's own field
        // initialisers.
        videoSignal = getVideoSignal();
    }

    protected GPU(String[] paletteNames) {
        videoSignal = getVideoSignal();
        palettes = new Palette[paletteNames.length];
        // Each name loads assets/palette/<get_name()>/<name>.vpl, and get_name is also called
        // before subclass fields are initialised.
        for (int index = 0; index < paletteNames.length; index++)
            // setup default palettes supported by the GPU
            palettes[index] = new Palette(paletteNames[index], Palette.readPalette(
                    "assets/palette/" + get_name() + "/" + paletteNames[index] + ".vpl"), 2.2);
        // The first name becomes the active palette. An empty name array throws
        // ArrayIndexOutOfBoundsException here.
        currentPalette = palettes[0];
    }

    protected abstract VideoSignal getVideoSignal();

    protected abstract String get_name();

    /**
     * Asks the GPU to end the current frame rendering and refresh the active VDU
     * immediately.
     *
     * @param vRetrace defines that the end of frame resulted from a vertical
     *                 retrace
     */
    protected void paintScreen(boolean vRetrace) {
        // pos is the number of pixels written this frame, passed before it is cleared.
        pixels = videoSignal.vSync(vRetrace, pos);
        pos = 0; // always reset frame buffer cursor to 0 to avoid overrun
        frameDetected = true;
        // Uses the decision made at the previous frame end. The assignment below decides for the
        // next frame.
        if (displayThisFrame && Scheduler.allowDisplayRefresh) vdu.refresh();
        displayThisFrame = Scheduler.limit_speed;
    }

    /**
     * Detects the end of the frame.
     *
     * @return true if the clock signal has reset to the top left of the screen.
     */
    boolean detectFrame() {
        // One-shot: a second call returns false until paintScreen runs again.
        if (frameDetected) {
            frameDetected = false;
            return true;
        } else return false;
    }

    /**
     * Switches the rendering model, adjusting the display size and pixel aspect
     * ratio as necessary.
     */
    protected abstract void switchModel();

    /**
     * Attaches a VDU to the GPU.
     *
     * @param vdu Video Display Unit object to be attached to the GPU.
     */
    public void connectVDU(VDU vdu) {
        // Assigned before paintScreen, because paintScreen may call vdu.refresh().
        this.vdu = vdu;
        vdu.videoSignal = videoSignal;
        videoSignal.sd.screenComponent = screenComponent;
        paintScreen(true);
        videoSignal.updateStatus = videoSignal.changeRenderer = true;
        // Runs after the update and renderer flags are raised, so the model switch rebuilds the
        // display.
        switchModel();
        System.out.println("VDU connected");
    }

    /**
     * Refreshes the VDU with the current palette and CRT renderer.
     */
    public void start() {
        prepareForDisplay();
        videoSignal.switchPalette(currentPalette);
        videoSignal.sd.refresh();
    }

    protected abstract void prepareForDisplay();

    public abstract void reset();

    static public class Simple_Color {
        public int value;
    }
}
