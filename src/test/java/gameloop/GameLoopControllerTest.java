package gameloop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import app.Application;
import app.ApplicationManager;

import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import model.commodore64.StartC64;

import org.junit.jupiter.api.Test;

/**
 * Pause (the toolbar button) and warp (Alt+W) on a running C64.
 */
class GameLoopControllerTest {

    @Test
    void pauseStopsAndResumesTheMachineAndWarpLiftsTheRealTimeLimit() throws Exception {
        ApplicationManager.initialise();
        StartC64 c64 = (StartC64) ApplicationManager.getApp("c64");
        c64.startUp(new String[0]);
        MasterClock clock = c64.getPLA("c:").masterClock;
        waitFor(() -> clock.tick > 200_000);

        AbstractButton pause = (AbstractButton) GameLoopController.toolBar.getComponent(0);
        SwingUtilities.invokeAndWait(pause::doClick);
        Thread.sleep(200);
        int tick = clock.tick;
        Thread.sleep(300);
        assertEquals(tick, clock.tick, "paused");
        SwingUtilities.invokeAndWait(() -> assertSame(Application.playIcon, pause.getIcon()));
        SwingUtilities.invokeAndWait(pause::doClick);
        waitFor(() -> clock.tick > tick + 50_000);
        SwingUtilities.invokeAndWait(() -> assertSame(Application.pauseIcon, pause.getIcon()));

        double realTime = cyclesPerSecond(clock);
        assertTrue(realTime < 985248 * 1.1, "real time: " + realTime);
        GameLoopController.toggleWarp();
        double warp = cyclesPerSecond(clock);
        // A host too busy to keep real time cannot show warp being faster.
        assumeTrue(realTime > 985248 * 0.9, "real time not reached: " + realTime);
        assertTrue(warp > 985248 * 1.3, "warp " + warp + " against " + realTime);
        GameLoopController.toggleWarp();
        assertTrue(cyclesPerSecond(clock) < 985248 * 1.1, "real time again");
    }

    private static double cyclesPerSecond(MasterClock clock) throws InterruptedException {
        long t0 = System.nanoTime();
        int tick0 = clock.tick;
        Thread.sleep(1500);
        return (clock.tick - tick0) * 1e9 / (System.nanoTime() - t0);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call(), "waited 15 s");
    }
}
