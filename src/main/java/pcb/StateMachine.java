package pcb;

/**
 * Anything the master clock steps once per cycle, e.g. the cartridge port's current cartridge.
 */
@FunctionalInterface
public interface StateMachine {
    void clockCycle();
}
