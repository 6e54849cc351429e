package pcb;

import app.Application;

import config.SnapshotModule;

import debug.ChipState;

import gameloop.GameLoopController;

/**
 * Microprocessor CHIP model
 *
 */
public abstract class Microprocessor extends SnapshotModule implements ChipState {
    /**
     * -1 means no custom breakpoint is armed. The other methods test for >= 0.
     */
    private int custom_breakpoint = -1;
    private Runnable custom_breakpoint_cycle = Application.nullCommand;
    private boolean oneshot_idle = true;
    /**
     * If true, the clock cycle is not toggled.
     */
    public boolean slow = true; // emulates fast oscillation
    /**
     * PLA pins
     */
    public int AB;
    /**
     * Reference to the PLA with which the CPU interacts.
     */
    protected final PLA memory;
    /**
     * Current PC
     * <i>This field is for constructing the cycle by cycle text-log of the CPU.
     * </i>
     */
    public int currentPC;

    protected Microprocessor(PLA memory) {
        this.memory = memory;
    }

    /**
     * Activated by a program breakpoint. Executes a custom command if set.
     */
    public void breakpoint() {
        // For a one-shot action, state and bitmap are cleared before the action runs, so an action
        // that calls execute_at_idle again stays armed.
        if (AB == custom_breakpoint) {
            if (oneshot_idle) {
                custom_breakpoint = -1;
                memory.setBreakpoint(AB, false);
            }
            custom_breakpoint_cycle.run();
        } else GameLoopController.breakpoint(new String[0]);
    }

    /**
     * Executes a custom command on the next idle cycle and returns.
     *
     * @param action  Command to be executed on the idle cycle.
     * @param oneshot If true, the custom_breakpoint will be cleared after
     *                activation.
     */
    public void execute_at_idle(Runnable action, boolean oneshot) {
        // Arms the PLA's current idle address and replaces any earlier action, address and oneshot
        // setting.
        disableExecuteAtIdle();
        custom_breakpoint = memory.idleAddress();
        memory.setBreakpoint(custom_breakpoint, true);
        custom_breakpoint_cycle = action;
        oneshot_idle = oneshot;
    }

    /**
     * Moves the conditional oneshot_idle to keep it on the next idle cycle.
     */
    public void updateCustomBreakPoint() {
        // Only when armed: moves the breakpoint bit to the idle address as it is now.
        if (custom_breakpoint >= 0) {
            memory.setBreakpoint(custom_breakpoint, false);
            custom_breakpoint = memory.idleAddress();
            memory.setBreakpoint(custom_breakpoint, true);
        }
    }

    /**
     * Disables the execute at idle functionality.
     */
    public void disableExecuteAtIdle() {
        // Clears the bitmap bit as well as the state, so the old address no longer stops
        // execution.
        if (custom_breakpoint >= 0) {
            memory.setBreakpoint(custom_breakpoint, false);
            custom_breakpoint = -1;
        }
    }

    /**
     * Executed during the master clock initialization, the CPU reads the next
     * instruction.
     */
    public abstract void enable();

    /**
     * Emulates a single CPU clock cycle.
     */
    public abstract void clockCycle();

    /**
     * Checks if the next clock cycle is a Fetch cycle.
     *
     * @return The next clock cycle is a Fetch cycle.
     */
    public abstract boolean isFetchCycle();

    public abstract String get_internal_bus_values();
}
