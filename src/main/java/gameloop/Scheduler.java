/*
 * Runs one or two emulated clocks on a dedicated thread, in batches of ticks that end at each
 * power-frame boundary (POWER_FREQUENCY per second). It can pace real time to that rate and drive
 * an audio device. initialise_clocks must be called before start, because the loop executes
 * clock_cycle. When the two clocks differ in rate, the faster one drives each batch and the slower
 * one skips one tick in every few. A countdown (TTL) can shorten a batch so that a callback fires
 * on an exact tick, and other threads hand commands to the loop through the stop, executeCommand
 * and restart fields.
 */
package gameloop;

import java.text.DecimalFormat;

public class Scheduler {
    public static int exitCode;
    public Runnable defaultTTL = GameLoopController::shutDown;
    public static boolean limit_speed = true;
    public static boolean allowDisplayRefresh = true;
    private boolean running;
    private MasterClock master_clock;
    private MasterClock slave_clock;
    private boolean slow_master;
    private int clock_offset;
    private int end_of_cycles;
    private int next_power;
    private final double TARGET_FPS = 50;
    private double POWER_FREQUENCY = TARGET_FPS;
    /**
     * Nanoseconds per frame; at 50 per second this is 1,000,000,000 / 50 = 20,000,000 ns (20 ms).
     * updateClocks recomputes it from the configured frequency.
     */
    long OPTIMAL_TIME = (long) (1000000000 / POWER_FREQUENCY);
    public Cycle_Batch clock_cycle;
    public long now;
    private volatile boolean stop;
    private Runnable executeCommand;
    public Runnable refreshStatus;
    private boolean restart;
    private boolean TTL_active = false;
    private Runnable TTL_Cycle;
    public static final Runnable nullCommand = () -> {
    };
    private double clock_ratio = 1;
    private boolean reportableSlave;
    private long longTTL;
    private int last_check;
    private int lag;
    public final AudioDriver audioDriver = new AudioDriver();
    /**
     * The loop body runs one batch, then either handles a pending stop or paces to real time, and
     * then checks again for a stop that arrived late.
     */
    private final Runnable gameLoopTask = () -> {
        System.out.println("Thread start");
        startAudio(true);
        long lastFpsTime = 0;
        long refresh_screen = 0;        //when to rebuild the video screen
        long lastLoopTime = System.nanoTime();
        long next = lastLoopTime;
        boolean isRunning = true;
        while (isRunning) {
            // Each batch clears running when it ends, so it is set again before every batch. The
            // "in main loop" guards elsewhere therefore only block while a batch is executing.
            running = true;
            clock_cycle.execute();
            now = System.nanoTime();
            long updateLength = now - lastLoopTime;
            lastFpsTime += updateLength;
            // Subtracting one second, instead of zeroing, keeps the leftover time, so status
            // refreshes stay close to once per second over the long run.
            if (lastFpsTime >= 1000000000L) {
                refreshStatus.run();
                lastFpsTime -= 1000000000L;
            }
            lastLoopTime = now;
            // The queued command runs on this thread between batches. The loop goes on only if a
            // restart was requested, so a plain pause (nullCommand, restart false) ends the loop
            // here.
            if (stop) {
                stop = false;
                executeCommand.run();
                isRunning = restart;
                restart = false;
                executeCommand = nullCommand;
            } else if (limit_speed) {
                GameLoopController.applySystemChanges();
                // Only frame times from 0 to four frames (80 ms at 50 fps) are paced. A longer
                // stall, or a clock that goes backwards, resets the schedule instead of trying to
                // catch up.
                if (updateLength <= OPTIMAL_TIME << 2 & updateLength >= 0) {
                    // next advances by fixed steps, so an oversleep on one frame is made up by
                    // shorter sleeps on the following frames.
                    next += OPTIMAL_TIME;
                    long sleep_time = next - now;
                    // Sleeps only when more than half a frame is left (over 10 ms at 50 fps). The
                    // nanoseconds are converted to whole milliseconds, truncating.
                    if (sleep_time > OPTIMAL_TIME >> 1) {
                        try {
                            Thread.sleep((int) (sleep_time / 1000000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    next = now + OPTIMAL_TIME;
                }
                // Keeps the driver's latency for status(); startAudio sets it back to 0 when audio
                // stops.
                if (audioDriver.active()) lag = audioDriver.get_latency();
            } else {
                // Unthrottled, the batches run back to back, and system changes are applied only
                // once per frame's worth of real time.
                refresh_screen += updateLength;
                if (refresh_screen >= OPTIMAL_TIME) {
                    refresh_screen -= OPTIMAL_TIME;
                    GameLoopController.applySystemChanges();
                }
                // Keeping next current means a switch back to limited speed paces from now, not
                // from an old deadline.
                next = now + OPTIMAL_TIME;
            }
            // Catches a pause requested after the first check, for example during the sleep. A
            // command queued meanwhile keeps stop set for the first check after the next batch.
            if (stop && executeCommand == nullCommand) {
                stop = false;
                isRunning = false;
            }
        }

        startAudio(false);
        GameLoopController.releaseScheduler();
        System.out.println("Thread exit");
    };

    /**
     * The method references are stored once, so setSampleRate and setBufferSize can pass the same
     * Runnable to whileStopped.
     */
    public Scheduler() {
        refreshStatus = executeCommand = nullCommand;
        applySampleRate = this::updateAudioDriver;
        applyBufferSize = this::updateLatencyGoal;
    }

    /**
     * Each call makes a new thread, and pause(false) calls it to resume after the loop has exited.
     */
    public void start() {
        // Start the model thread
        Thread gameLoop = new Thread(gameLoopTask, "Game Loop");
        gameLoop.setPriority(Thread.MAX_PRIORITY);
        gameLoop.start();
    }

    // use in calling context which doesn't have a slave clock
    public void initialise_clocks(MasterClock master, double POWER_FREQUENCY) {
        master_clock = master;
        this.POWER_FREQUENCY = POWER_FREQUENCY;
        updateClocks(false);        //no slave clock available
    }

    public void initialise_clocks(MasterClock master, MasterClock slave, double POWER_FREQUENCY) {
        this.POWER_FREQUENCY = POWER_FREQUENCY;
        master_clock = master;
        slave_clock = slave;
        updateClocks(true);
    }

    /**
     * Rebuilds clock_cycle for the current clocks and frequency. It refuses to do this while a
     * batch is running.
     */
    private void updateClocks(boolean slaveAvailable) {
        if (running) {
            System.out.println("Can't update clocks while in main loop");
            return;
        }
        OPTIMAL_TIME = (long) (1000000000 / POWER_FREQUENCY);
        // A pending countdown held in fast-clock ticks is first divided back into master ticks;
        // calculateTTL at the end scales it again by the new ratio.
        if (TTL_active & slow_master) longTTL = (long) (longTTL / clock_ratio);
        if (slaveAvailable) {
            if (master_clock.cycles_per_second != slave_clock.cycles_per_second) {
                slow_master = master_clock.cycles_per_second < slave_clock.cycles_per_second;
                MasterClock fast = slow_master ? slave_clock : master_clock;
                MasterClock slow = slow_master ? master_clock : slave_clock;
                clock_ratio = fast.cycles_per_second / (slow.cycles_per_second * 1.0);
                // Example: slow 1,000,000 Hz and fast 1,250,000 Hz give 1,000,000 / 250,000 + 1 =
                // 5, so the slow clock misses one fast tick in five and gets 4 ticks per 5.
                CyclesToExecute clock_synchroniser = new CyclesToExecute(slow.cycles_per_second / ((fast.cycles_per_second - slow.cycles_per_second) * 1.0) + 1);
                // clock_offset is the fast tick on which the slow clock is next skipped.
                clock_offset = fast.tick;
                clock_offset += clock_synchroniser.next();
                clock_cycle = new Cycle_Batch(fast) {
                    @Override
                    protected void run() {
                        do {
                            clock.clockCycle();
                            // On the skip tick the slow clock is not stepped, and the next skip is
                            // scheduled; every other fast tick steps the slow clock once.
                            if (clock_offset == clock.tick) {
                                clock_offset += clock_synchroniser.next();
                            } else {
                                slow.clockCycle();
                                slow.tick++;
                            }
                        } while (running = running & ++clock.tick != end_of_cycles);
                    }

                    @Override
                    void reset() {
                        if (Scheduler.this.running) {
                            System.out.println("Can't reset clocks while in main loop");
                            return;
                        }
                        super.reset();
                        slow.reset();
                        clock_offset = clock_synchroniser.next();
                    }
                };
            } else {
                slow_master = false;
                clock_ratio = 1;
                // A local, not a field: Cycle_Batch's constructor calls reset() before fields of
                // this subclass are set.
                final MasterClock slow = slave_clock;
                clock_cycle = new Cycle_Batch(master_clock) {
                    @Override
                    protected void run() {
                        do {
                            clock.clockCycle();
                            slow.clockCycle();
                            slow.tick++;
                        } while (running = running & ++master_clock.tick != end_of_cycles);
                    }

                    @Override
                    void reset() {
                        super.reset();
                        slow.reset();
                    }
                };
            }
        } else {
            slow_master = false;
            clock_ratio = 1;
            clock_cycle = new Cycle_Batch(master_clock);
        }
        // The short-circuit on clock_ratio means slave_clock is not read when there is no slave,
        // or when both clocks run at the same rate.
        reportableSlave = clock_ratio != 1 && slave_clock.isReportable;
        if (sound_chip_available) audioPlugin.applySampleRate();
        if (TTL_active) calculateTTL(longTTL);
    }

    /**
     * Splits a fractional tick count into whole steps whose average matches it, using a
     * fixed-point remainder scaled by 1e9. Example: 3.25 gives 3, 3, 3, 4 and then repeats.
     */
    private static class CyclesToExecute {
        int cycle_correction;
        final int remainder;
        final int cycles_per_interval;
        private final int precision = 1000000000;

        CyclesToExecute(double cyclesExact) {
            cycles_per_interval = (int) (cyclesExact);
            remainder = (int) ((cyclesExact - cycles_per_interval) * precision);
        }

        int next() {
            if ((cycle_correction += remainder) >= precision) {
                cycle_correction -= precision;
                return cycles_per_interval + 1;
            } else return cycles_per_interval;
        }
    }

    public class Cycle_Batch {
        final MasterClock clock;
        private final CyclesToExecute cycles_per_frame;

        Cycle_Batch(MasterClock clock) {
            this.clock = clock;
            // Example: a 3,500,000 Hz clock at 50 frames per second gives 70,000 ticks per frame.
            // The value is read from POWER_FREQUENCY at construction, so updateClocks must set the
            // frequency before building the batch.
            cycles_per_frame = new CyclesToExecute(clock.cycles_per_second / POWER_FREQUENCY);
            reset();
        }

        public void execute() {
            // A new bound is computed only once the old one is reached. A batch cut short by
            // executeCommand resumes towards the same end on the next call.
            if (clock.tick == end_of_cycles) end_of_cycles = get_next_cycle_batch();
            run();
        }

        void run() {
            do {
                clock.clockCycle();
            } while (running = running & ++clock.tick != end_of_cycles);
        }

        int get_next_cycle_batch() {
            if (TTL_active) {
                // Due also when it ran out inside a batch that was not shortened for it (set
                // during that batch); it then fires at the batch's end.
                if (longTTL <= clock.tick - last_check) {
                    TTL_active = false;
                    TTL_Cycle.run();
                    TTL_Cycle = nullCommand;
                    // After the TTL fires, the rest of the current frame runs up to the power
                    // boundary; on the boundary itself the next frame starts below.
                    if (next_power != clock.tick) return next_power;
                }
                longTTL -= clock.tick - last_check;
                last_check = clock.tick;
            }
            // Advancing the frame boundary and calling powerCycle happen together, once per frame.
            // A TTL that fires mid-frame returns above without either of them.
            next_power += cycles_per_frame.next();
            master_clock.powerCycle();
            // Example: tick 1,000, next_power 21,000 and longTTL 500 make the batch end at 1,500.
            // longTTL is set to 0, so the check at the top fires on that tick.
            if (TTL_active & longTTL <= next_power - clock.tick) {
                int ret = (int) longTTL;
                longTTL = 0;
                return clock.tick + ret;
            }
            return next_power;
        }

        void reset() {
            clock.reset();
            end_of_cycles = next_power = clock.tick + cycles_per_frame.next();
        }

        /**
         * Moves the batch end back to the frame boundary, so a batch that was shortened for the
         * countdown runs on to the boundary.
         */
        void cancelTTL() {
            end_of_cycles = next_power;
        }
    }

    void pause(boolean pause) {
        if (pause) {
            stop = true;
        } else {
            stop = false;
            start();
        }
    }

    public void limitSpeed(boolean limitSpeed) {
        // Acts only on a change of setting.
        if (limitSpeed ^ limit_speed)         {
            limit_speed = limitSpeed;
            if (sound_chip_available) startAudio(limit_speed);
        }
    }

    public String status() {
        DecimalFormat formatter = new DecimalFormat("#,###");
        // "#,###" groups thousands, so 3500000 prints as "3,500,000". The lag follows in brackets.
        return formatter.format(master_clock.get_reportable()) + (reportableSlave ? " / " + formatter.format(slave_clock.get_reportable()) : "") +
                " (" + lag + ")";
    }

    /**
     * During a batch the command is queued, and clearing running makes the batch exit on its next
     * tick. Between batches running is already false, so the command runs at once on the caller's
     * thread.
     */
    public void executeCommand(Runnable executeCommand, boolean restart) {
        if (running) {
            this.executeCommand = executeCommand;
            this.restart = restart;
            stop = true;
            running = false;
        } else executeCommand.run();
    }

    public void set_TTL(long TTL, Runnable TTL_Cycle) {
        // A zero TTL is ignored and leaves any existing countdown in place.
        if (TTL == 0) return;
        this.TTL_Cycle = TTL_Cycle;
        TTL_active = true;
        calculateTTL(TTL);
    }

    private void calculateTTL(long TTL) {
        // When the master is the slower clock, batches count the slave's ticks, so the TTL is
        // scaled up. Example: ratio 1.25 and TTL 1,000 give 1,250.
        longTTL = (long) (slow_master ? TTL * clock_ratio : TTL);
        last_check = clock_cycle.clock.tick;
    }

    /**
     * True while the timer holds the default action (a -limitcycles limit or a test bench
     * check), which a load's fallback timer must not replace.
     */
    public boolean limitArmed() {
        return TTL_active && TTL_Cycle == defaultTTL;
    }

    public void cancelTTL() {
        TTL_Cycle = nullCommand;
        TTL_active = false;
        clock_cycle.cancelTTL();
    }

    public void reset() {
        clock_cycle.reset();
    }

    public int timeout() {
        MasterClock clock = slow_master ? slave_clock : master_clock;
        // Whole seconds left, truncated, measured in ticks of the clock that drives the batches.
        return (int) ((longTTL - (clock.tick - last_check)) / clock.cycles_per_second);
    }

// audio

    private AUDIOPLUGIN audioPlugin;
    private float sampleRate = 44100f;
    private int bufferSize = 50;
    private boolean sound_chip_available;
    private final Runnable applySampleRate;
    private final Runnable applyBufferSize;

    public void connectAudio(AUDIOPLUGIN audioPlugin) {
        if (running) {
            System.out.println("Can't update audio while in main loop");
            return;
        }
        startAudio(false);
        this.audioPlugin = audioPlugin;
        updateAudioDriver();
        startAudio(limit_speed);
    }

    private void updateAudioDriver() {
        sound_chip_available = false;
        // The plugin takes the rate that the driver holds after opening, rather than the requested
        // one. sound_chip_available stays false unless every step completes.
        audioDriver.open(sampleRate, audioPlugin.channels,bufferSize);
        audioPlugin.setSampleRate(audioDriver.sampleRate);
        audioPlugin.setBufferSize(bufferSize);
        audioPlugin.applySampleRate();
        sound_chip_available = true;
    }

    private void updateLatencyGoal() {
        audioPlugin.setBufferSize( bufferSize);
        audioDriver.setLatencyGoal(bufferSize);
    }

    public void audioOut() {
        // The index is reset even when audio is off, so the plugin's buffer refills from the start
        // either way.
        if (audioPlugin.ON) audioDriver.write(audioPlugin.buffer);
        audioPlugin.index = 0;
    }

    public void setSampleRate(float sampleRate) {
        if (this.sampleRate != sampleRate) {
            // Rates from 8,000 to 192,000 inclusive are accepted; any other rate is rejected and
            // leaves the current one unchanged.
            if (sampleRate < 8000 | sampleRate > 192000) {
                System.out.println("Sample rate out of range:" + sampleRate);
                return;
            }
            this.sampleRate = sampleRate;
            // Reopening the driver waits until the game loop has stopped, and the loop then
            // continues.
            if (sound_chip_available) GameLoopController.whileStopped(applySampleRate);
        }
    }

    public void setBufferSize(int milliseconds) {
        if(bufferSize!=milliseconds) {
            bufferSize = milliseconds;
            if (sound_chip_available) GameLoopController.whileStopped(applyBufferSize);
        }
    }

    private void startAudio(boolean start) {
        // Audio can run only while speed is limited, and nothing is done until a sound plugin has
        // been connected.
        start &= limit_speed;
        if (sound_chip_available && audioPlugin.ON != start) {
            audioPlugin.ON = start;
            if (!start) lag = 0;
            audioDriver.start(start);
        }
    }
}
