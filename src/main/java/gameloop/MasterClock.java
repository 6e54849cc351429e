package gameloop;

/**
 * A clock domain. clockCycle() steps every chip on this clock once, in a fixed order; the
 * Scheduler advances tick. powerCycle() runs once per frame on the master clock.
 */
public abstract class MasterClock {
    /**
     * Cycles since the last reset.
     */
    public int tick;
    /**
     * Frequency in Hz. Machines set their own; the default keeps the Scheduler's frame length and
     * the audio sample increment finite until they do.
     */
    public int cycles_per_second = 1000000;
    /**
     * Scales the reported speed, e.g. 0.5 for a 2 MHz clock that reports 1 MHz cycles.
     */
    public double reportable_shift = 1;
    /**
     * False for a slave clock whose speed is not shown in the status line.
     */
    public boolean isReportable = true;
    private int lastReported;

    public abstract void clockCycle();

    /**
     * Once per frame: time-of-day clocks, bus updates, drive mechanics.
     */
    public void powerCycle() {
    }

    /**
     * False on cycles the debugger should not stop on, e.g. a stolen CPU cycle.
     */
    public boolean validCycle() {
        return true;
    }

    public int getTick() {
        return tick;
    }

    public void reset() {
        tick = 0;
        lastReported = 0;
    }

    public void adjust(double shift) {
        reportable_shift = shift;
    }

    /**
     * Cycles run since the previous call, scaled by reportable_shift. Called about once a second,
     * so it reads as the effective cycles per second. After a tick reset it counts from 0.
     */
    public long get_reportable() {
        final int now = tick;
        // int subtraction also spans a wrap of tick; a negative difference means a reset.
        int cycles = now - lastReported;
        if (cycles < 0) cycles = Math.max(now, 0);
        lastReported = now;
        return Math.round(cycles * reportable_shift);
    }
}
