package pcb.signal;

public abstract class Interrupt extends Input {
    /**
     * Internal signal
     */
    public int newFlag;

    /**
     * Clears the given signal bits and signals a state change if the pending
     * flags differ from the current ones.
     *
     * @param isr_signal The signal mask to be cleared.
     */
    @Override
    public void setState(int isr_signal) {
        // Changes only the pending newFlag. flags stays as it is until update() applies it.
        newFlag &= ~isr_signal;
        if (newFlag != flags) stateChange();
    }

    /**
     * Sets the given signal bits and signals a state change if the pending
     * flags differ from the current ones.
     *
     * @param isr_signal The signal mask to be set.
     */
    @Override
    public void clearState(int isr_signal) {
        newFlag |= isr_signal;
        // Notifies each time pending differs from current, so repeated calls can notify
        // repeatedly.
        if (newFlag != flags) stateChange();
    }

    /**
     * Updates the current interrupt state after changes made to active mask
     * states.
     */
    public abstract void update();

    @Override
    public void reset() {
        // Unlike Input.reset, stateChange is not called.
        flags = newFlag = 0;
        trigger = false;
    }
}
