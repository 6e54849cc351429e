package input;

/**
 * A mouse in a control port. This one is unplugged: its POT lines read 0xFF and no button is
 * pressed. The buttons read as joystick lines (left = fire, right = up, as on the 1351).
 */
public class MouseDevice extends InputDevice {
    /**
     * True while the mouse is captured and mapped to a port.
     */
    public boolean enabled;

    public int getPOTX() {
        return 0xFF;
    }

    public int getPOTY() {
        return 0xFF;
    }

    /**
     * Samples the position into the POT values; called whenever the port is read.
     */
    protected void updatePOTs() {
    }

    /**
     * Forgets the motion so far and releases the buttons.
     */
    public void resetmice() {
        value = 0xFF;
    }

    @Override
    public int getValue() {
        updatePOTs();
        return enabled ? value : 0xFF;
    }
}
