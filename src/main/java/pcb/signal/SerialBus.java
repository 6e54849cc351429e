package pcb.signal;

public class SerialBus {
    /**
     * Serial data device mask - shifts per device (active low)
     */
    private int devicemask = 1;

    /**
     * Built by an overridable method during field initialisation, before a subclass's own fields
     * are set.
     */
    public final Input DATA = getDATA();
    /**
     * Attention line - active when high.
     */
    public boolean ATN;
    /**
     * Serial Clock line - active when high.
     */
    public boolean CLK;
    /**
     * One bit per device holding CLK low. CLK is high only while this is 0.
     */
    private int CLKFeed;

    /**
     * Device Attention Service Request line - active when HIGH.
     */
    public final Input SRQIN = getSRQIN();

    public SerialBus() {
    }

    /**
     * set a CLK feed
     *
     * @param deviceMask The expected device mask
     */
    public void setCLK(int deviceMask) {
        // Releases this device's hold. CLK goes high only when no other device still holds it.
        CLKFeed &= ~deviceMask;
        CLK = CLKFeed == 0;
    }

    /**
     * clear a CLK feed
     *
     * @param deviceMask The expected device mask
     */
    public void clrCLK(int deviceMask) {
        // Any single device pulls CLK low at once.
        CLKFeed |= deviceMask;
        CLK = false;
    }

    public void reset() {
        // Releases all lines: ATN and CLK high, DATA flags cleared and no CLK holds.
        ATN = CLK = true;
        DATA.reset();
        CLKFeed = 0;
    }

    /**
     * Serial Bus data predicate.
     * <pre>
     * Negates the DATA input trigger.
     * </pre>
     *
     * @return The DATA signal.
     */
    public boolean get_DATA() {
        // True while no DATA flag is set, since Input lowers its trigger only when all flags are
        // clear.
        return !DATA.trigger;
    }


    /**
     * Device mask
     * <pre>
     * Creates a new device mask for a single device.
     * Device masks are active low.
     * </pre>
     *
     * @return The device mask bit flag.
     */
    public int getDeviceMask() {
        // Masks are handed out as 1, 2, 4 and so on, e.g. the third call returns 4.
        int currentDeviceMask = devicemask;
        devicemask <<= 1;
        return currentDeviceMask;
    }


    /**
     * Returns formatted status message.
     *
     * @return A formatted string.
     */
    public String status() {
        return "CLK=" + CLK + ", DATA=" + DATA.flags + " " + DATA.trigger + "," + DATA.trigger +
                ", ATN=" + ATN + ", SRQIN=" + SRQIN.trigger + " SRQflag=" +
                SRQIN.flags + "  connected=";
    }

    /**
     * Returns a new object.
     *
     * @return Input for fast DATA variable access.
     */
    protected Input getDATA() {
        return new Input();
    }

    /**
     * Returns a new object.
     *
     * @return Input for fast public access to the SRQIN variable.
     */
    protected Input getSRQIN() {
        return new Input();
    }
}
