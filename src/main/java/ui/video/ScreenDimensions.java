package ui.video;

/**
 * The user's choice of how much of a screen is shown. refresh() applies it to the current
 * chip's ScreenComponent and then calls applyBoundaries(), so the display can pick up the new
 * geometry.
 */
public abstract class ScreenDimensions {

    /**
     * The chip's screen geometry; set when a GPU is connected, null before that.
     */
    public ScreenComponent screenComponent;
    /**
     * Fraction of the chip's visible area cut from each side (0 = the chip's full borders).
     */
    double crop = 0.0;

    public abstract void applyBoundaries();

    public void refresh() {
        if (screenComponent != null) {
            screenComponent.crop(crop);
        }
        applyBoundaries();
    }
}
