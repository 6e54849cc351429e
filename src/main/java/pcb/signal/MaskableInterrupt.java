package pcb.signal;

/**
 * Adds only the allowTrigger flag to Interrupt.
 */
public abstract class MaskableInterrupt extends Interrupt {
    /**
     * Is triggered allowed to go through
     */
    public boolean allowTrigger;
}
