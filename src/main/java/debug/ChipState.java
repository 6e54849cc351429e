package debug;

/**
 * Debug view of a chip, with labels and current values returned as separate strings.
 */
public interface ChipState {

    String getStateLabels();
    String getStateValues();

    /**
     * Method to set the default initial state of a chip.
     * Best done at power on or after a reset
     */
    void defaultState();
}
