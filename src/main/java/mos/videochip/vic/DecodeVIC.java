package mos.videochip.vic;

/**
 * State and model names used by the VIC (6560/6561) simulator.
 */
public class DecodeVIC {
    /**
     * Display and draw states of the VIC's fetch/draw state machines.
     */
    public enum STATE {
        IDLE, DONE, PENDING, DISPLAY, FETCH, FETCHSTART, FETCHMATRIXINIT, FETCHCHARGENSTART,
        FETCHMATRIXSTART, CHARGEN, FETCHMATRIX, COMPLETING, ENDDRAW
    }

    /**
     * The chip models: 6561 (PAL) and 6560 (NTSC).
     */
    public enum MODEL {
        PAL, NTSC
    }
}
