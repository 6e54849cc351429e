package pcb.signal;

import input.InputDevice;

/**
 * An 8-bit I/O port: output latch, data-direction mask (1 = output) and the device driving the
 * input lines.
 */
public class IO {
    public int output;
    public int mask;
    public InputDevice device = new InputDevice();

    /**
     * Output bits read back the latch, input bits read the device.
     */
    public int read() {
        return (output & mask) | (device.getValue() & ~mask);
    }

    public void write(int data) {
        output = data;
    }

    public void reset() {
        output = 0;
        mask = 0;
    }
}
