/*
 * Turns a stream of palette-indexed pixels from a producer into displayable RGB images, tracking
 * sync timing to learn line length, line count and interlacing. The producer writes into a ring of
 * four frame buffers. hSync counts lines and measures the line period, and each vSync closes the
 * current buffer, publishes it as the frame to render and returns the next free buffer. On the
 * display side, cropImage settles timing, applies any requested renderer change, then copies the
 * visible window of renderFrame (and, when deinterlacing, its predecessor) into a RescaledImage
 * through the packed color table. Frames pass between the two sides only through the available and
 * lockedForRendering flags and the locked field.
 */
package ui.video;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class VideoSignal {

    public final DefaultMutableTreeNode settingsNode = new DefaultMutableTreeNode();
    public boolean updateStatus;

    /**
     * Every frame buffer holds this many palette indices, one per position counted up to vSync.
     */
    private static final int maxFrameSize = 819200;
    private int frameIdCounter = 0;
    /**
     * renderFrame is the last completed frame the display side reads; currentFrame is the buffer
     * the producer is filling.
     */
    private FrameInformation renderFrame, currentFrame;
    int display_width, display_height;
    public int[] color = new int[0];

    private final ButtonGroup renderer_group = new ButtonGroup();
    final JPanel deinterlace_mode;
    /**
     * Set by the radio buttons, boundary changes and stabilise; the next cropImage recomputes the
     * crop geometry and clears it.
     */
    public volatile boolean changeRenderer = true;
    private RenderType requestRenderer;
    private final FrameInformation[] frames;
    private static final int maxFrames = 4;

    private Renderer render;
    private final Renderer simple, interlace, blend, crt;
    private volatile boolean locked;

    /**
     * Line period confirmed by two equal hSync periods in a row; crop uses it as the stride of one
     * scan line in a frame buffer.
     */
    private int lockedHSync;
    int sx, sy;

    public int scanLines = 0;

    /**
     * syncLost goes true on a vSync assertion while in sync and clears only after two vSync calls
     * in a row with set false, the first of which arms validSync.
     */
    private boolean syncLost, validSync = false;
    private int lastVSync = 0;
    /**
     * Line counts of the last fields seen one line longer and one line shorter than their
     * predecessor; interlace is declared once fields alternate between them.
     */
    private int oddLines, evenLines;
    /**
     * Countdown consumed by stabilise: 4 after an unstable frame, at least 2 after an hSync period
     * change.
     */
    private int stableCount = 0;
    private boolean interlaceON;
    private int hSyncOffset;

    public final ScreenDimensions sd;

    public enum RenderType {
        NONE,
        WEAVING,
        CRT,
        BLENDING
    }

    private static final Luma_Coefficents[] luma_coefficients;
    private int current_luma_coefficient;

    static {

        luma_coefficients = new Luma_Coefficents[3];
        // Each entry pairs a label with that standard's red and blue luma weights.
        luma_coefficients[0] = new Luma_Coefficents("Rec. 601 ", 0.299, 0.114);
        luma_coefficients[1] = new Luma_Coefficents("Rec. 709 ", 0.2126, 0.0722);
        luma_coefficients[2] = new Luma_Coefficents("Rec. 2020", 0.2627, 0.0593);
    }

    private int dotClock;
    Palette palette;
    private boolean interlace_set;

    final Color_component[] RGB;
    final Color_component contrast = new Color_component("Contrast", 0.8f, 1);
    final Color_component saturationControl = new Color_component("Saturation", 0.5f, 2);
    final Color_component brightnessControl = new Color_component("Brightness", 0.5f, 1);
    final Color_component gammaControl = new Color_component("Gamma", 0.55f, 4);
    Luma_Coefficents luma;
    double con, saturation;
    int bri;
    double gamma_dest;

    /**
     * Runs on each falling edge: besides period and pulse width it flags period changes for
     * stabilise, confirms lockedHSync and counts the scan line.
     */
    public final Signal hSync = new Signal("HSYNC") {
        @Override
        public void reset(int pos) {
            final int newperiod = pos - lastReset;
            if (newperiod > 0) {
                if (pos - clockTick != cyclesOn) {
                    cyclesOn = pos - clockTick;
                }
                if (period != newperiod) {
                    period = newperiod;
                    // Raises but never lowers the countdown, so a pending 4 from vSync is kept.
                    if (stableCount < 2) {
                        stableCount = 2;
                    }
                } else {
                    // Only an unchanged period is trusted as the buffer stride.
                    lockedHSync = period;
                }
            }
            lastReset = pos;
            scanLines++;
        }
    };

    public boolean checkInvalid(int maxLines) {
        // && binds tighter than ||, so more than 600 lines is invalid even while in sync.
        return syncLost && scanLines > maxLines || scanLines > 600;
    }

    class FrameInformation {

        private final int id;
        private int lastSyncPos;
        /**
         * Cleared while the producer writes the frame or it is held as a render source; set again
         * once it is two frames old or after rendering.
         */
        private volatile boolean available = true;
        private FrameInformation previous;
        private volatile boolean lockedForRendering;
        /**
         * Holds palette indices, not colors; renderers map them through color[].
         */
        final int[] pixelData = new int[maxFrameSize];
        private int numberOfLines;

        FrameInformation() {
            // frameIdCounter belongs to the outer instance, so the four buffers get ids 0 to 3.
            id = frameIdCounter++;
        }

        private void clear() {
            // Only the part written up to the last vSync can be non-zero, so zeroing stops there.
            for (int i = 0; i < lastSyncPos; i++) {
                pixelData[i] = 0;
            }
        }
    }

    public VideoSignal() {

        RGB = new Color_component[3];

        sd = new ScreenDimensions() {
            @Override
            public void applyBoundaries() {
                changeRenderer = true;
            }
        };

        // Links the buffers into a ring through previous, with frames[0] wrapping to frames[3], so
        // every frame has a predecessor for weaving and blending.
        frames = new FrameInformation[maxFrames];
        frames[0] = new FrameInformation();
        for (int i = 1; i < maxFrames; i++) {
            frames[i] = new FrameInformation();
            frames[i].previous = frames[i - 1];

        }
        renderFrame = frames[0].previous = frames[maxFrames - 1];
        currentFrame = frames[0];

        // The producer writes here first, so getAvailableFrame must not hand it out.
        currentFrame.available = false;

        // The panel must exist before any Renderer is built, since each constructor adds its
        // button to it.
        deinterlace_mode = new JPanel();
        deinterlace_mode.setLayout(new BoxLayout(deinterlace_mode, BoxLayout.PAGE_AXIS));
        deinterlace_mode.setBorder(BorderFactory.createTitledBorder("Deinterlacing"));

        render = simple = new Renderer("None", true, RenderType.NONE);

        interlace = new Weave_Renderer();
        blend = new Blend_Renderer();
        crt = new CRT_Renderer();
        requestRenderer = RenderType.NONE;

        RGB[0] = new Color_component("R", 0.5f, 2);
        RGB[1] = new Color_component("G", 0.5f, 2);
        RGB[2] = new Color_component("B", 0.5f, 2);

        set_luma_coefficients(0);
        setSaturation();
        setBrightness();
        setContrast();
        setGamma();

        // Shown until stabilise first records "period,lines".
        status = "????,???";
        allowDynamicResize = false;
    }

    public void switchPalette(Palette palette) {

        this.palette = palette;

        createColors();
    }

    /**
     * dotClock is the numerator of the frequencies the renderers report.
     */
    public void setDotClock(int dotClock) {
        this.dotClock = dotClock;

        sd.refresh();
    }

    void setSaturation() {

        // value * 80 / 40 equals value * 2; a value of 0.5 gives saturation 1.0.
        saturation = (saturationControl.value * 80f) / 40d;

    }

    void setContrast() {
        // Offset by 0.2 and rounded to three decimals; 0.8 gives 1.0.
        con = Math.round((contrast.value + 0.2) * 1000.0) / 1000.0;
    }

    void setBrightness() {
        // Centres brightness on zero: 0.5 gives 0, 0 gives -50, 1 gives 50.
        bri = (int) ((brightnessControl.value * 100f) - 50f);
    }

    void setGamma() {
        // Scales to 0..4 at three decimals; 0.55 gives 2.2.
        gamma_dest = Math.round(gammaControl.value * 4000.0) / 1000.0;
    }

    void createColors() {

        palette.updateRGB(this);

        final int colorCount = palette.processed_rgb.length;

        // The table is reused when the palette size is unchanged.
        if (color.length != colorCount) {
            color = new int[colorCount];
        }

        final int[][] colors = palette.processed_rgb;

        for (int loop = 0; loop < colorCount; loop++) {
            // Packs each channel into 0xRRGGBB, keeping only its low 8 bits; {255,128,0} becomes
            // 0xFF8000.
            color[loop] = (colors[loop][0] << 16) & 0xff0000 | (colors[loop][1] << 8) & 0xff00 | colors[loop][2] & 0xff;
        }
    }

    boolean cropImage(RescaledImage image) {

        stabilise();

        if (changeRenderer) {
            changeRenderer(image);
        }

        // Renderers that pair fields can decline, and then nothing is drawn this call.
        final boolean ready = render.ready();

        if (ready) {

            // Locking both fields keeps getAvailableFrame from giving them out, and `locked`, set
            // under the same monitor as vSync's move, keeps renderFrame still until it is cleared.
            synchronized (this) {
                locked = renderFrame.previous.lockedForRendering = renderFrame.lockedForRendering = true;
            }

            crop(sx, sy, display_width, image);

            // The older field is no longer needed once its pixels are copied out.
            renderFrame.previous.available = true;
            locked = renderFrame.previous.lockedForRendering = renderFrame.lockedForRendering = false;

            // Called after the flags are released, so the producer can reuse buffers while the
            // image is shown.
            image.render();

        }
        return ready;
    }

    void crop(final int sx, final int sy, final int display_width, final RescaledImage image) {

        // Frame buffers are linear, lockedHSync positions per line; with stride 1024, sy 20 and sx
        // 100 the window starts at 20580, and a width of 800 leaves 224 positions to skip per
        // line.
        final int renderOffset = sy * lockedHSync + sx;
        final int renderOffsetAdjuster = lockedHSync - display_width;

        render.cropImage(image, renderOffset, renderOffsetAdjuster);
    }

    /**
     * The plain renderer copies one row of renderFrame per output row; the radio button ties it to
     * the deinterlace panel.
     */
    class Renderer {

        final RenderType type;
        final JRadioButton button;

        Renderer(final String title, final boolean selected, final RenderType type) {
            this.type = type;

            button = new JRadioButton(title, selected);
            // Any item state change of the button requests this renderer type and queues a
            // geometry refresh.
            button.addItemListener(e -> {
                changeRenderer = true;
                requestRenderer = type;
            });
            renderer_group.add(button);
            deinterlace_mode.add(button);
        }

        void cropImage(final RescaledImage image, int renderOffset, final int renderOffsetAdjuster) {

            final int start = renderOffset;

            final int[] croppedPixels = image.source;
            final int croppedPixelsSize = image.sourceSize;
            // Row width is taken from the image, not the computed display_width.
            int display_width = image.sourceImageWidth;
            int i = 0;

            final int[] pixels = renderFrame.pixelData;

            while (i < croppedPixelsSize) {
                final int end = i + display_width;
                // Stops at the first row that would read past the buffer, leaving the rest of the
                // image as it was.
                if (pixels.length < renderOffset + display_width) {
                    System.out.println("Overflow Error: " + syncLost + " " + start + " " + croppedPixelsSize + "," + pixels.length + " " + renderOffset + "+" + display_width + "=" + (renderOffset + display_width));
                    return;
                }
                while (i < end) {
                    croppedPixels[i++] = color[pixels[renderOffset++]];
                }
                renderOffset += renderOffsetAdjuster;
            }

        }

        double getHFreq() {
            // Positions per line turned into a rate, e.g. 16000000 / 1024 = 15625.
            return dotClock / (hSync.period * 1d);
        }

        double getVFreq() {
            // Positions per frame turned into a rate.
            return dotClock / (renderFrame.lastSyncPos * 1d);
        }

        boolean ready() {
            return true;
        }
    }

    /**
     * Weaves two fields into double-height output: each source line gives one row from the
     * previous field, then the same line from the current one.
     */
    private class Weave_Renderer extends Renderer {

        private boolean ready;

        Weave_Renderer() {
            super("Weaving", false, RenderType.WEAVING);
        }

        @Override
        void cropImage(final RescaledImage image, int renderOffset, final int renderOffsetAdjuster) {

            final int[] croppedPixels = image.source;
            final int croppedPixelsSize = image.sourceSize;
            int i = 0;

            final int[] pixels = renderFrame.previous.pixelData;
            final int[] pixels2 = renderFrame.pixelData;

            while (i < croppedPixelsSize) {
                // Uses the outer display_width, which changeRenderer set to the same width as the
                // image.
                int end = i + display_width;
                while (i < end) {
                    croppedPixels[i++] = color[pixels[renderOffset++]];
                }
                end += display_width;
                // Rewinds so the second row reads the same line offset from the other field.
                renderOffset -= display_width;
                while (i < end) {
                    croppedPixels[i++] = color[pixels2[renderOffset++]];
                }
                renderOffset += renderOffsetAdjuster;
            }
        }

        @Override
        protected double getVFreq() {
            // Both fields together form one full frame, so their lengths are summed.
            return dotClock / ((renderFrame.lastSyncPos + renderFrame.previous.lastSyncPos) * 1d);
        }

        @Override
        public boolean ready() {
            // With interlace, only a frame having the even field's line count is drawn, so each
            // field pair is shown once.
            if (interlaceON) {
                ready = renderFrame.numberOfLines == evenLines;
            } else {
                // Without interlace it alternates, drawing on every other call.
                ready = !ready;
            }
            return ready;
        }
    }

    /**
     * Averages each pixel of the current frame with the same position in the previous one, at
     * normal height.
     */
    private class Blend_Renderer extends Renderer {

        Blend_Renderer() {
            super("Blending", false, RenderType.BLENDING);
        }

        @Override
        void cropImage(final RescaledImage image, int renderOffset, final int renderOffsetAdjuster) {

            final int[] croppedPixels = image.source;
            final int croppedPixelsSize = image.sourceSize;
            int i = 0;

            final int[] pixels = renderFrame.previous.pixelData;
            final int[] pixels2 = renderFrame.pixelData;

            while (i < croppedPixelsSize) {
                int end = i + display_width;
                while (i < end) {
                    final int color1 = color[pixels[renderOffset]];
                    final int color2 = color[pixels2[renderOffset++]];
                    // Red and blue are averaged together in one masked sum, since each channel's
                    // 9-bit sum cannot reach its neighbour; green is done alone. Red 0xFF and 0x01
                    // give 0x80.
                    croppedPixels[i++] = (((color1 & 0xFF00FF) + (color2 & 0xFF00FF)) >> 1) & 0xFF00FF | (((color1 & 0xFF00) + (color2 & 0xFF00)) >> 1) & 0xFF00;
                }
                renderOffset += renderOffsetAdjuster;
            }
        }
    }

    private class CRT_Renderer extends Renderer {

        /**
         * Multiplying by 6 and shifting by 3 scales a channel to 3/4: 0xFF becomes 0xBF.
         */
        private final int interlaceMult = 6;
        private final int interlaceShift = 3;

        CRT_Renderer() {
            super("CRT", false, RenderType.CRT);
        }

        @Override
        void cropImage(final RescaledImage image, int renderOffset, final int renderOffsetAdjuster) {

            final int[] croppedPixels = image.source;
            final int croppedPixelsSize = image.sourceSize;
            int i = 0, pixel, colour, previous;

            final int[] pixels = renderFrame.pixelData;
            // Without interlace both sources are the same frame.
            final int[] pixels2 = interlaceON ? renderFrame.previous.pixelData : pixels;

            if (interlaceON) {
                // An even-count renderFrame goes on the lower row of each pair; otherwise it takes
                // the upper row. The other field fills the remaining row at 3/4 brightness.
                if (renderFrame.numberOfLines == evenLines) {
                    while (i < croppedPixelsSize) {
                        int end = i + display_width;
                        while (i < end) {
                            colour = color[pixels2[renderOffset++]];
                            croppedPixels[i++] = ((((colour & 0xFF00FF) * interlaceMult) >> interlaceShift) & 0xFF00FF) | ((((colour & 0xFF00) * interlaceMult) >> interlaceShift) & 0xFF00);
                        }
                        end += display_width;
                        renderOffset -= display_width;
                        while (i < end) {
                            croppedPixels[i++] = color[pixels[renderOffset++]];
                        }
                        renderOffset += renderOffsetAdjuster;
                    }
                } else {
                    while (i < croppedPixelsSize) {
                        int end = i + display_width;
                        while (i < end) {
                            croppedPixels[i++] = color[pixels[renderOffset++]];
                        }
                        end += display_width;
                        renderOffset -= display_width;
                        while (i < end) {
                            colour = color[pixels2[renderOffset++]];
                            croppedPixels[i++] = ((((colour & 0xFF00FF) * interlaceMult) >> interlaceShift) & 0xFF00FF) | ((((colour & 0xFF00) * interlaceMult) >> interlaceShift) & 0xFF00);
                        }
                        renderOffset += renderOffsetAdjuster;
                    }
                }
            } else {
                // The first line is written to both of its rows, giving the next line a row above
                // to blend with.
                while (i < display_width) {
                    croppedPixels[i + display_width] = croppedPixels[i++] = color[pixels[renderOffset++]];
                }
                renderOffset += renderOffsetAdjuster;
                i += display_width;

                // Stops one output pair early so the last line can be handled without writing past
                // the image.
                final int end = croppedPixelsSize - display_width * 2;
                while (i < end) {
                    int lineEnd = i + display_width;
                    while (i < lineEnd) {
                        pixel = color[pixels[renderOffset++]];
                        previous = croppedPixels[i - display_width];
                        // The row between two lines gets half their average, (a + b) / 4; two 0xFF
                        // channels give 0x7F.
                        croppedPixels[i - display_width] = (((pixel & 0xFF00FF) + (previous & 0xFF00FF)) >> 2) & 0xFF00FF | (((pixel & 0xFF00) + (previous & 0xFF00)) >> 2) & 0xFF00;
                        // Provisional copy below, replaced by the blend when the next line is
                        // processed.
                        croppedPixels[i + display_width] = pixel;
                        croppedPixels[i++] = pixel;
                    }
                    i += display_width;
                    renderOffset += renderOffsetAdjuster;
                }
                while (i < croppedPixelsSize - display_width) {
                    pixel = color[pixels[renderOffset++]];
                    previous = croppedPixels[i - display_width];
                    croppedPixels[i - display_width] = (((pixel & 0xFF00FF) + (previous & 0xFF00FF)) >> 2) & 0xFF00FF | (((pixel & 0xFF00) + (previous & 0xFF00)) >> 2) & 0xFF00;
                    // Nothing follows the last line, so its lower row is just the pixel at half
                    // brightness.
                    croppedPixels[i + display_width] = ((pixel & 0xFF00FF) >> 1) & 0xFF00FF | ((pixel & 0xFF00) >> 1) & 0xFF00;
                    croppedPixels[i++] = pixel;
                }
            }
        }
    }

    /**
     * Called at each vertical sync; pos is the number of positions written to the current buffer.
     * Returns the buffer to write the next frame into.
     */
    public int[] vSync(boolean set, int pos) {

        if (syncLost ^ set) {
            if (!set) {
                if (validSync) {
                    syncLost = false;
                }
                validSync = true;
            }
            if (set) {
                validSync = false;
                syncLost = true;
                // Losing sync wipes every buffer so stale frames are not shown.
                clear();
            }
        } else if (set) {
            validSync = false;
        }

        // Zeroes what a longer earlier frame left beyond pos in this buffer.
        if (pos < currentFrame.lastSyncPos) {
            for (int overflow = pos; overflow < currentFrame.lastSyncPos; overflow++) {
                currentFrame.pixelData[overflow] = 0;
            }
        }

        currentFrame.lastSyncPos = pos;
        final FrameInformation previousFrame = currentFrame.previous;
        // Frees the frame two back; only the newest two can be render sources.
        previousFrame.previous.available = true;

        if (previousFrame.numberOfLines == scanLines && pos == lastVSync) {
            //same line count and sync position as the previous frame: not interlaced
            if (interlaceON) {
                interlace(false);
            }
        } else {
            //frame timing differs from the previous frame
            if (previousFrame.numberOfLines == (scanLines - 1)) {
                // Fields alternating 313, 312, 313 lines first record oddLines 313, then evenLines
                // 312, and the third field matches both, switching interlace on.
                if (!interlaceON && previousFrame.numberOfLines == evenLines && scanLines == oddLines) {
                    //we got ourselves an interlaced display
                    interlace(true);
                } else if (scanLines != oddLines) {
                    //we got ourself an odd line count, could be a singular valid frame
                    interlace(false);
                    oddLines = scanLines;
                }
            } else if (previousFrame.numberOfLines == (scanLines + 1)) {
                //we got ourselves an even line count, could be a singular valid frame
                if (scanLines != evenLines) {
                    interlace(false);
                    evenLines = scanLines;
                }
            } else {
                //we have an unstable display, wait until the display becomes stable again
                stableCount = 4;
            }

            lastVSync = pos;
        }

        currentFrame.numberOfLines = scanLines;

        synchronized (this) {
            // While the display side is copying, the old renderFrame stays published and this
            // frame is not shown.
            if (!locked) {
                renderFrame = currentFrame;
            }
        }

        final FrameInformation nextFrame = getAvailableFrame();

        if (nextFrame != null) {
            // If no buffer is free the producer keeps overwriting currentFrame.
            nextFrame.previous = currentFrame;

            currentFrame.available = nextFrame.available = false;
            currentFrame = nextFrame;
        }
        // Ready for hSync to count the next frame's lines.
        scanLines = 0;
        return currentFrame.pixelData;
    }

    public void clear() {
        for (FrameInformation frame : frames) {
            frame.clear();
        }
    }

    private void interlace(final boolean set) {
        // Acts only on a change. Switching on moves from the plain renderer to weaving and
        // remembers it, so switching off restores the plain one. A manually chosen renderer is
        // left alone.
        if (interlaceON ^ set) {
            this.interlaceON = set;
            if (interlaceON && simple.button.isSelected()) {
                interlace.button.setSelected(true);
                interlace_set = true;
            } else {
                if (interlace_set) {
                    simple.button.setSelected(true);
                    interlace_set = false;
                }
            }
        }
    }

    public void setHSyncOffet(final int hSyncOffset) {
        this.hSyncOffset = hSyncOffset;
    }

    private void set_luma_coefficients(int coefficient) {

        luma = luma_coefficients[coefficient];

        current_luma_coefficient = coefficient;
    }

    /**
     * Returns a buffer not marked busy and not the one being filled.
     */
    private FrameInformation getAvailableFrame() {
        for (FrameInformation frame : frames) {
            if (frame.available && !frame.lockedForRendering && frame.id != currentFrame.id) {
                return frame;
            }
        }
        for (FrameInformation frame : frames) {
            // With none free, every flag is reset so the next vSync can find one; this call
            // returns null.
            frame.available = true;
            frame.lockedForRendering = false;
        }

        System.out.println("Frame not available!!");

        return null;
    }

    /**
     * Tracks one sync line by its edges: rising edges record the pulse start, falling edges
     * measure the pulse width and the period between falling edges.
     */
    public static class Signal {

        int lastReset;
        public boolean set;
        int period;
        int clockTick;
        int cyclesOn;
        final String name;

        Signal(String name) {
            this.name = name;
        }

        public void enable(final boolean set, final int pos) {
            // Repeated calls with the same level do nothing.
            if (this.set ^ set) {
                this.set = !this.set;
                if (set) {
                    set(pos);
                } else {
                    reset(pos);
                }
            }
        }

        void set(int pos) {
            clockTick = pos;
        }

        void reset(final int pos) {
            final int newperiod = pos - lastReset;
            // A pos at or before the last reset leaves period and cyclesOn unchanged, but
            // lastReset still moves.
            if (newperiod > 0) {
                if (pos - clockTick != cyclesOn) {
                    cyclesOn = pos - clockTick;
                }
                if (period != newperiod) {
                    period = newperiod;
                }
            }
            lastReset = pos;
        }
    }

    private boolean outOfSync;
    private int outOfSyncCount;
    private String status;
    public boolean allowDynamicResize;

    /**
     * Called once per cropImage. Counts stableCount down and, on the call that finds 1, records
     * status and forces a geometry refresh.
     */
    private void stabilise() {
        switch (stableCount) {
            case 1:
                updateStatus = true;
                status = hSync.period + "," + currentFrame.numberOfLines;
                System.out.println(": Interlace " + (interlaceON ? " ON " : "OFF ") + (interlaceON ? evenLines + "," + oddLines : currentFrame.numberOfLines) + " " + render.getVFreq() + "," + render.getHFreq());
                outOfSyncCount = 0;
                outOfSync = false;
                changeRenderer = true;
            // Case 1 falls through, so it also decrements to 0.
            case 2:
            case 3:
            case 4:
                stableCount--;
                //poss signal lost
                if (!outOfSync && outOfSyncCount++ > 10) {
                    System.out.println("SIGNAL LOST");
                    outOfSync = true;
                }
                break;
        }
    }

    public String status() {
        return status;
    }

    /**
     * Swaps the renderer if another type was requested, then derives the crop window from the line
     * period and the render frame's line count.
     */
    private void changeRenderer(final RescaledImage image) {

        changeRenderer = false;

        if (render.type != requestRenderer) {
            switch (requestRenderer) {
                case NONE:
                    render = simple;
                    break;

                case WEAVING:
                    render = interlace;
                    break;

                case BLENDING:
                    render = blend;
                    break;

                case CRT:
                    render = crt;
            }
        }

        // With period 1000, left 0.1, horizontal size 0.8 and offset 0, the window starts at 100
        // and is 800 wide.
        sx = (int) (hSync.period * sd.screenComponent.left) + hSyncOffset;
        display_width = (int) (hSync.period * sd.screenComponent.getHSize());

        sy = (int) (renderFrame.numberOfLines * sd.screenComponent.top);
        display_height = (int) (renderFrame.numberOfLines * sd.screenComponent.getVSize());

        // Weaving and CRT output two rows per source line, so the image is twice as tall.
        if (render.type == RenderType.WEAVING || render.type == RenderType.CRT) {
            display_height <<= 1;
        }
        image.setScreenDimensions(display_width, display_height);
    }
}
