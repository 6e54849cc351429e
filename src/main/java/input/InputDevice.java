package input;

import pcb.signal.IO;

/**
 * Something plugged into a port: a joystick, a mouse, a keyboard or an empty socket.
 * The lines are active low, so 0xFF (every line released) is the idle state. Joystick bits: up 1,
 * down 2, left 4, right 8, fire 16.
 */
public class InputDevice {
    /**
     * Line levels, active low.
     */
    public int value = 0xFF;
    /**
     * The two ports of the chip this device is connected to (MOS6526.connectdevice), or null.
     */
    public IO[] port;

    public int getValue() {
        return value;
    }

    /**
     * Level of the lines of the first port, as seen through this device.
     */
    public int port0() {
        return port == null ? getValue() : port[0].read();
    }

    /**
     * Level of the lines of the second port, as seen through this device.
     */
    public int port1() {
        return port == null ? getValue() : port[1].read();
    }
}
