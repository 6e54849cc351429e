/*
 * Runs CPU tests over a flat 64K RAM array, with no other chips. peek, getDATA and setDATA read or
 * write ram directly at the CPU's addresses. The clock's clockCycle steps only the installed CPU,
 * so run advances it one cycle per pass while bumping tick. The speed, state and inclusion hooks
 * do nothing.
 */
package pcb;

import gameloop.MasterClock;

/**
 * A board of 64K plain RAM for CPU tests; its clock clocks the CPU the subclass installs.
 */
public abstract class RamBoard extends PLA {
    public final int[] ram = new int[0x10000];

    /**
     * Copies bytes into RAM from the address on.
     */
    public void put(int address, int... bytes) {
        for (int i = 0; i < bytes.length; i++) ram[address + i] = bytes[i];
    }

    public void run(int cycles) {
        for (int i = 0; i < cycles; i++) {
            masterClock.clockCycle();
            masterClock.tick++;
        }
    }

    @Override
    public int peek() {
        // The mask wraps the fetch address past $FFFF back to 0, and peekAddress moves on after
        // each read.
        return ram[peekAddress++ & 0xFFFF];
    }

    @Override
    public int getDATA() {
        return DATA = ram[AB];
    }

    @Override
    public void setDATA() {
        ram[AB] = DATA;
    }

    @Override
    protected MasterClock initialiseClock() {
        return new MasterClock() {
            @Override
            public void clockCycle() {
                // Only the CPU is clocked here; no video or other chip takes a step.
                cpu.clockCycle();
            }
        };
    }

    @Override
    public void setClockSpeed(int target_speed) {
    }

    @Override
    protected int idleAddress() {
        return 0;
    }

    @Override
    protected void createState() {
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public void restoreState(byte[] state) {
    }
}
