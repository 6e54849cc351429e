package gameloop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The Scheduler's batches: one frame of the fastest clock each, a TTL ending on its exact tick,
 * and a slower clock interleaved by skipped ticks.
 */
class SchedulerTest {

    static class CountingClock extends MasterClock {
        int cycles;
        int frames;

        CountingClock(int cycles_per_second) {
            this.cycles_per_second = cycles_per_second;
        }

        @Override
        public void clockCycle() {
            cycles++;
        }

        @Override
        public void powerCycle() {
            frames++;
        }
    }

    @Test
    void ttlEndsOnItsTickAndPowerCycleRunsOncePerFrame() {
        Scheduler scheduler = new Scheduler();
        CountingClock master = new CountingClock(1000);
        scheduler.initialise_clocks(master, 50);
        int[] firedAt = {-1};
        scheduler.set_TTL(45, () -> firedAt[0] = master.cycles);
        // Outside the loop thread each execute() runs a single cycle.
        for (int i = 0; i < 100; i++) scheduler.clock_cycle.execute();
        assertEquals(45, firedAt[0]);
        assertEquals(100, master.tick);
        // Frames of 1000/50 = 20 ticks start at 20, 40, 60, 80 and 100 (reached, not yet run).
        assertEquals(4, master.frames);
    }

    @Test
    void ttlEndingOnAFrameBoundaryOrInsideTheFirstBatchLetsFramesGoOn() {
        for (int ttl : new int[] {40, 10}) {
            Scheduler scheduler = new Scheduler();
            CountingClock master = new CountingClock(1000);
            scheduler.initialise_clocks(master, 50);
            scheduler.set_TTL(ttl, Scheduler.nullCommand);
            for (int i = 0; i < 100; i++) scheduler.clock_cycle.execute();
            assertEquals(4, master.frames, "TTL " + ttl);
        }
    }

    @Test
    void slowMasterIsInterleavedWithTheFastSlave() {
        Scheduler scheduler = new Scheduler();
        CountingClock master = new CountingClock(1000);
        CountingClock slave = new CountingClock(3000);
        scheduler.initialise_clocks(master, slave, 50);
        for (int i = 0; i < 3000; i++) scheduler.clock_cycle.execute();
        assertEquals(3000, slave.cycles);
        // One slow tick in three fast ones, the first on fast tick 0.
        assertEquals(1001, master.cycles);
        assertEquals(master.cycles, master.tick);
    }

    @Test
    void slaveOfEqualSpeedTicksWithTheMaster() {
        Scheduler scheduler = new Scheduler();
        CountingClock master = new CountingClock(1000);
        CountingClock slave = new CountingClock(1000);
        scheduler.initialise_clocks(master, slave, 50);
        for (int i = 0; i < 100; i++) scheduler.clock_cycle.execute();
        assertEquals(100, slave.cycles);
        // Drives read their clock's tick for timing.
        assertEquals(100, slave.tick);
    }
}
