/*
 * Boots the C64 application and watches the shared MasterClock tick count: the first toolbar
 * button must freeze and resume it while its icon swaps between play and pause, and toggling warp
 * must lift the measured rate above real time. Rates are sampled over 1.5-second windows against
 * the PAL rate.
 */
package gameloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.Application;
import app.ApplicationManager;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ui.Find;

/**
 * Pause (the toolbar button) and warp (Alt+W) on a running C64.
 */
class GameLoopControllerTest {
    /**
     * Cycles per second of the PAL machine; real time may exceed it by at most 10%, and warp must
     * beat it by 30%.
     */
    private static final int PAL = 985248;

    @Test
    void pauseStopsAndResumesTheMachineAndWarpLiftsTheRealTimeLimit() throws Exception {
        ApplicationManager.initialise();
        ApplicationManager.getApp("c64").startUp(new String[0]);
        MasterClock clock = GameLoopController.microComputer.getPLA("c:").masterClock;
        Find.waitFor(() -> clock.tick > 200_000);

        AbstractButton pause = (AbstractButton) GameLoopController.toolBar.getComponent(0);
        SwingUtilities.invokeAndWait(pause::doClick);
        // This gives the pause time to take effect before the tick is sampled, so the 300 ms check
        // sees a stopped count.
        Thread.sleep(200);
        int tick = clock.tick;
        Thread.sleep(300);
        assertEquals(tick, clock.tick, "paused");
        Find.waitFor(() -> pause.getIcon() == Application.playIcon);
        SwingUtilities.invokeAndWait(pause::doClick);
        Find.waitFor(() -> clock.tick > tick + 50_000 && pause.getIcon() == Application.pauseIcon);

        double realTime = cyclesPerSecond(clock);
        assertTrue(realTime < PAL * 1.1, "real time: " + realTime);
        GameLoopController.toggleWarp();
        double warp = cyclesPerSecond(clock);
        GameLoopController.toggleWarp();
        assertTrue(cyclesPerSecond(clock) < PAL * 1.1, "real time again");
        // A host too busy to keep real time cannot show warp being faster.
        assumeTrue(realTime > PAL * 0.9, "real time not reached: " + realTime);
        assertTrue(warp > PAL * 1.3, "warp " + warp);
    }

    private static double cyclesPerSecond(MasterClock clock) throws InterruptedException {
        long t0 = System.nanoTime();
        int tick0 = clock.tick;
        Thread.sleep(1500);
        // Ticks over elapsed nanoseconds, scaled to seconds: 1,477,872 ticks in 1.5e9 ns gives
        // 985,248 per second.
        return (clock.tick - tick0) * 1e9 / (System.nanoTime() - t0);
    }
}
