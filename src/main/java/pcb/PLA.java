package pcb;

import config.SnapshotModule;

import debug.ConsoleWindow;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import mos.cpu.Assemble6502;
import mos.cpu.Decode6502;

/**
 * PLA (Programmable Logic Array) motherboard
 */
public abstract class PLA extends SnapshotModule {
    /**
     * Peek bank configured for alternate read operations
     */
    protected int peekBank = 0;
    /**
     * Array containing the available addressable banks
     */
    final String[] availableBanks;
    /**
     * Master Clock
     */
    public MasterClock masterClock;
    /**
     * Address Bus
     */
    public int AB;
    /**
     * Data Bus
     */
    public int DATA;
    /**
     * Debugger address to peek / poke
     */
    public int peekAddress;
    /**
     * Bitmap of memory breakpoint addresses
     */
    private final boolean[] breakpoints = new boolean[65536];
    /**
     * CPU chip to install on this motherboard
     */
    public Microprocessor cpu;
    /**
     * Instruction cycle count, used by the disassembler function.
     */
    protected int cycle_count;

    /**
     * PLA constructor.
     */
    public PLA() {
        // initialiseClock and getAvailableBanks are overridable and run before subclass field
        // initialisers.
        masterClock = initialiseClock(); // creates the master clock with initial tick scheduled
        availableBanks = getAvailableBanks();
        cycle_count = 0;
    }

    /**
     * Sets an 8-bit unsigned integer to the current board address.
     *
     * @param value The value to write to the current board address.
     */
    public void poke(int value) {
    }

    /**
     * Peeks an 8-bit unsigned integer from the current board address; each board
     * then moves the address on by one, so md reads successive bytes.
     *
     * @return The 8-bit unsigned integer at the current board address.
     */
    public abstract int peek();

    public abstract int getDATA();

    public abstract void setDATA();

    public String disassemble(boolean fetchCycle) {
        return Decode6502.disassemble(this, fetchCycle);
    }

    /**
     * Peeks the given number of times from the current board address.
     *
     * @param numberOfBytes The number of values to read.
     * @return The 8-bit unsigned integers read.
     */
    public int[] md(int numberOfBytes) {
        // This loop never changes peekAddress, so whether values come from successive addresses
        // depends on the subclass peek. 0 gives an empty array and a negative count throws
        // NegativeArraySizeException.
        int[] m = new int[numberOfBytes];
        for (int i = 0; i < numberOfBytes; i++) {
            m[i] = peek();
        }
        return m;
    }

    /**
     * Returns an array of names corresponding to the list of readable banks by
     * the CPU.
     *
     * @return An array of bank names.
     */
    protected String[] getAvailableBanks() {
        // The default of no banks makes banksAvailable false and setBank always false.
        return new String[0];
    }

    /**
     * Returns the current PC (Program Counter).
     *
     * @return The current PC value.
     */
    public int getCurrentPC() {
        // Requires cpu to be installed, otherwise a NullPointerException is thrown.
        return cpu.currentPC;
    }

    /**
     * Returns a breakpoint boolean value mapping from the address bus.
     *
     * @param address The board address to get.
     * @return True if the breakpoint is set, false otherwise.
     */
    public boolean getBreakpoint(int address) {
        // The mask folds any int into the 65536 entries, e.g. 0x1C000 maps to 0xC000 and -1 to
        // 0xFFFF.
        return breakpoints[address & 0xFFFF];
    }

    /**
     * Toggles the breakpoint at the specified address.
     *
     * @param address The board address to toggle.
     */
    public void toggleBreakpoint(int address) {
        breakpoints[address & 0xFFFF] = !breakpoints[address & 0xFFFF];
    }

    /**
     * Returns the required input and output signal labels for debugging trace
     * purposes.
     *
     * @return A formatted String of labels.
     */
    public String getStateLabels() {

        // 12 spaces match pad(10) plus ": " in getStateValues, so the labels line up over the
        // values.
        return "            " + cpu.getStateLabels();
    }

    /**
     * Returns the cycle-by-cycle result as a String of current values.
     *
     * @return A formatted String of signal values.
     */
    public String getStateValues() {
        return pad(10, masterClock.getTick()) + ": " + cpu.getStateValues();
    }

    /**
     * Left-pads with spaces and never truncates, e.g. pad(10, 42) gives 8 spaces then "42". A
     * number longer than size is returned whole.
     */
    public static String pad(int size, int number) {
        StringBuilder pad = new StringBuilder("" + number);
        while (pad.length() < size) {
            pad.insert(0, " ");
        }
        return pad.toString();
    }

    /**
     * Initializes the master clock.
     *
     * @return A new master clock instance.
     */
    protected abstract MasterClock initialiseClock();

    /**
     * Enables operation of variable clock speed.
     *
     * @param target_speed New clock speed.
     */
    public abstract void setClockSpeed(int target_speed);

    protected abstract int idleAddress();

    /**
     * Executes a single clock cycle, giving up after a limited number of
     * attempts.
     */
    public void executeCycle() {
        // Runs until the tick has advanced onto a valid cycle, at most 10 times. It returns
        // quietly if that is never reached.
        int clockTick = masterClock.getTick();
        int timeout = 0;
        while ((masterClock.getTick() == clockTick || !masterClock.validCycle()) && timeout++ < 10)
            GameLoopController.scheduler.clock_cycle.execute();
    }

    /**
     * Default adds no cycle column. fetchCycles is the position of the cycle within the current
     * instruction.
     */
    protected String cycleCount(int fetchCycles) {
        return "";
    }

    /**
     * assembles an opcode statement at the current runtime address.
     *
     * @param opcodeLine A disassembled opcode statement, includes opcode and
     *                   addressing mode.
     * @return The number of bytes including operand required for the
     * instruction.
     */
    public int assembleLine(String opcodeLine) {
        return Assemble6502.assemble(this, opcodeLine);
    }

    /**
     * Writes a new byte to the current address and then increments the address.
     *
     * @param newValue Value to write.
     */
    public void writeByte(int newValue) {
        // Writes at peekAddress, then advances it and wraps 0xFFFF to 0 so the address stays
        // inside the breakpoint table range.
        poke(newValue);
        peekAddress++;
        peekAddress &= 0xFFFF;
    }

    /**
     * Retrieves the next cycle trace for the debugger or logging purposes.
     *
     * @return A cycle trace log.
     */
    public String debugCycle(boolean fetchCycleOnly) {
        boolean fetchCycle;
        // With a pre-decrement, at most 99 cycles are run while seeking a fetch cycle.
        int timeout = 100;
        // seek the next fetch cycle
        if (fetchCycleOnly)
            while (!cpu.isFetchCycle() && --timeout > 0) {
                executeCycle();
            }
        // The tick is left-aligned in a field of at least 10 characters before the ':'.
        StringBuilder s = new StringBuilder("" + masterClock.tick);
        while (s.length() < 10)
            s.append(' ');
        s.append(':');
        // Points the disassembler at the instruction now executing.
        peekAddress = getCurrentPC();
        // Counts cycles within an instruction: a fetch cycle resets it to 1, so the following
        // cycles read 2, 3, and so on.
        cycle_count++;
        fetchCycle = cpu.isFetchCycle();
        if (fetchCycle)
            cycle_count = 1;
        s.append(cycleCount(cycle_count)).append(disassemble(fetchCycle).toUpperCase());
        s.append(cpu.get_internal_bus_values()).append("  ");
        s.append(cpu.getStateValues());
        s.append(debugExtra());
        // The trace is built before this call, so it shows the state before the cycle runs.
        executeCycle();
        return s.toString();
    }

    public String debugExtra() {
        return "";
    }

    public void setBreakpoint(int address, boolean flag) {
        breakpoints[address & 0xFFFF] = flag;
    }

    public void hardReset() {
    }

    /***
     * Switches to the specified bank.
     *
     * @param bankName The name of the bank to switch to.
     * @return Boolean, returns true if the name of the bank has been resolved,
     *         otherwise returns false.
     */
    public boolean setBank(String bankName) {
        // Exact, case-sensitive match, and the first match wins. An unknown name leaves peekBank
        // unchanged, and a null name throws.
        for (int bank = 0; bank < availableBanks.length; bank++)
            if (bankName.equals(availableBanks[bank])) {
                peekBank = bank;
                return true;
            }
        return false;
    }

    public void setDefaultBank() {
    }

    /**
     * Checks if any memory banks are configured.
     *
     * @return True if banks are available, otherwise false.
     */
    public boolean banksAvailable() {
        return availableBanks.length > 0;
    }

    /**
     * Returns a String listing all banks available to the microprocessor with
     * the current one enabled for reading marked with an asterisk.
     *
     * @return A formatted String of available banks.
     */
    public String showBanks() {
        // E.g. banks {"ram","rom"} with peekBank 1 give " ram *rom".
        StringBuilder s = new StringBuilder();
        for (int bank = 0; bank < availableBanks.length; bank++) {
            s.append(' ');
            if (bank == peekBank)
                s.append('*');
            s.append(availableBanks[bank]);
        }
        return s.toString();
    }


    /***
     * Runs a command through the debugger module.
     *
     * @param command The command line string.
     * @param console The debugger console window.
     */
    public int command(String[] command, ConsoleWindow console) {
        // Default returns 1 without using the console.
        return 1;
    }
}
