package ui.video;

import java.nio.ByteBuffer;

/**
 * The visible part of one video chip's picture, as fractions of a line (left, horizontal size)
 * and of a field (top, vertical size), plus the window size used for that chip's screen.
 */
public class ScreenComponent {

    /**
     * Start of the visible area: fraction of the line and of the field.
     */
    double left, top;
    private double hSize = 1.0, vSize = 1.0;

    /**
     * The chip's own borders, as set by setDefaultWidth / setDefaultHeight.
     */
    private double defaultLeft, defaultTop, defaultHSize = 1.0, defaultVSize = 1.0;
    private int defaultHeight;

    /**
     * Mode the screen was in when its renderer stopped.
     */
    VDU.SCREENMODE mode = VDU.SCREENMODE.NONE;

    /**
     * Window size kept while the screen is not windowed; 0 until first saved or restored.
     */
    private int windowWidth, windowHeight;

    /**
     * @param sx            first visible pixel of a line
     * @param width         number of visible pixels
     * @param pixelsPerLine pixels in a whole line
     */
    public void setDefaultWidth(int sx, int width, int pixelsPerLine) {
        if (pixelsPerLine <= 0) return;
        left = defaultLeft = sx / (double) pixelsPerLine;
        hSize = defaultHSize = width / (double) pixelsPerLine;
    }

    /**
     * @param sy     first visible line of a field
     * @param height number of visible lines
     * @param lines  lines in a whole field
     */
    public void setDefaultHeight(int sy, int height, int lines) {
        if (lines <= 0) return;
        top = defaultTop = sy / (double) lines;
        vSize = defaultVSize = height / (double) lines;
        defaultHeight = height;
    }

    double getHSize() {
        return hSize;
    }

    double getVSize() {
        return vSize;
    }

    /**
     * Cuts the given fraction (0 to less than 0.5) of the default area off each side.
     */
    void crop(double fraction) {
        fraction = Math.max(0.0, Math.min(0.45, fraction));
        left = defaultLeft + defaultHSize * fraction;
        hSize = defaultHSize * (1.0 - 2.0 * fraction);
        top = defaultTop + defaultVSize * fraction;
        vSize = defaultVSize * (1.0 - 2.0 * fraction);
    }

    /**
     * Keeps the window size of vdu.
     */
    void saveState(VDU vdu) {
        if (vdu.screenWidth > 0 && vdu.screenHeight > 0) {
            windowWidth = vdu.screenWidth;
            windowHeight = vdu.screenHeight;
        }
    }

    /**
     * Gives vdu the kept window size; the first time, a 4:3 size of twice the visible lines.
     */
    void restoreState(VDU vdu) {
        if (windowWidth <= 0 || windowHeight <= 0) {
            windowHeight = defaultHeight > 0 ? Math.max(300, defaultHeight * 2) : 544;
            windowWidth = windowHeight * 4 / 3;
        }
        vdu.screenWidth = windowWidth;
        vdu.screenHeight = windowHeight;
    }

    /**
     * Window width and height, 4 bytes each.
     */
    byte[] getState() {
        return ByteBuffer.allocate(8).putInt(windowWidth).putInt(windowHeight).array();
    }

    void restoreState(byte[] state) {
        if (state == null || state.length < 8) return;
        final ByteBuffer b = ByteBuffer.wrap(state);
        final int w = b.getInt();
        final int h = b.getInt();
        if (w > 0 && h > 0) {
            windowWidth = w;
            windowHeight = h;
        }
    }
}
