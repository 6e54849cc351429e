package pcb.signal;

/**
 * Physical external input
 *
 */
public class Input {
    /**
     * The trigger is activated when a change of state is detected on any input.
     */
    public boolean trigger;
    /**
     * Active high - true=1
     */
    public int flags;
    /**
     * Bitmask of the state bits already handed out by getStateNumber.
     */
    private int allocated_states;
    private final int internalMask;

    /**
     * Constructor
     */
    public Input() {
        // Taken first, so the internal mask is always bit 1.
        internalMask = getStateNumber();
    }

    /**
     * creates a state number, up to a maximum of 8 service states.
     *
     * @return A new service state bit.
     */
    public int getStateNumber() {
        // Counts the trailing set bits to find the lowest free bit, e.g. allocated 0b0111 yields
        // 0b1000.
        int state_number = 0;
        int find_empty = allocated_states;
        while ((find_empty & 1) == 1) {
            state_number++;
            find_empty = find_empty >> 1;
        }
        if (state_number > 7) System.out.println("State Number Overflow error");
        state_number = 1 << state_number;
        allocated_states |= state_number;
        return state_number;
    }

    /**
     * Sets the current trigger state. Default to (true=1).
     *
     * @param newTrigger The new trigger state (false=0, true=1).
     */
    public void setState(boolean newTrigger) {
        // true sets the internal flag bit (through clearState) and false clears it.
        if (newTrigger) clearState(internalMask);
        else setState(internalMask);
    }

    /**
     * If appropriate. Logically clears the flag corresponding to the subscribed
     * state number.
     *
     * @param serviceState A bit pattern indicating which flags to clear.
     */
    public void setState(int serviceState) {
        // The trigger drops only when every flag is clear. stateChange fires only on that
        // transition.
        flags &= ~serviceState;
        if (trigger && flags == 0) {
            trigger = false;
            stateChange();
        }
    }

    /**
     * If appropriate. Logically sets the flag corresponding to the subscribed
     * state number.
     *
     * @param serviceState A bit pattern indicating which flags to set.
     */
    public void clearState(int serviceState) {
        // Any set flag raises the trigger. stateChange fires only when it was low before.
        flags |= serviceState;
        if (!trigger) {
            trigger = true;
            stateChange();
        }
    }

    /**
     * Triggered externally or on a change of Input state depending from the
     * nature of the external signal.
     */
    public void trigger() {
        // Can raise the trigger but never lowers it, and always notifies.
        trigger |= flags == 0;
        stateChange();
    }

    /**
     * Empty method, intended to be used as a trigger and delegated.
     */
    public void stateChange() {
    }

    /**
     * Default reset method.
     */
    public void reset() {
        // Allocated state bits are kept, so masks handed out earlier remain valid.
        flags = 0;
        trigger = false;
        stateChange();
    }
}
