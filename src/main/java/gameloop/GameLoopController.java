package gameloop;

import app.Application;
import app.ApplicationManager;

import config.ConfigManager;
import config.SnapshotFileLoader;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import model.MicroComputer;

import ui.Components;

/**
 * Owns the one Scheduler and its loop thread for the running machine. Every stop goes through
 * scheduler.pause(true) and finishes in releaseScheduler(), called by the loop thread as it ends;
 * the action waiting for the stop then runs on the event thread.
 */
public class GameLoopController {
    public static final Scheduler scheduler = new Scheduler();
    /**
     * Short name of the running machine, e.g. "c64".
     */
    public static String hostID;
    public static MicroComputer microComputer;
    /**
     * Pause / resume button, shown at the west end of the primary screen's header.
     */
    public static final JToolBar toolBar = new JToolBar();
    private static final JButton pauseButton = new JButton(Application.pauseIcon);

    /**
     * Emulated seconds a temporary warp lasts: long enough for a disk load.
     */
    private static final int TEMP_WARP_SECONDS = 60;

    private static final Object lock = new Object();
    /**
     * A loop thread exists (from start() until releaseScheduler()).
     */
    private static boolean running;
    /**
     * A stop has been requested and the loop thread has not ended yet.
     */
    private static boolean stopping;
    private static boolean restartAfterStop;
    private static boolean paused;
    private static Runnable afterStop;

    private static boolean permanentWarp;
    private static boolean tempWarp;
    private static int tempWarpStart;

    static {
        toolBar.setFloatable(false);
        pauseButton.setFocusable(false);
        pauseButton.setToolTipText("Pause / resume");
        pauseButton.addActionListener(e -> togglePause());
        toolBar.add(pauseButton);
    }

    public static void setComputer(MicroComputer computer) {
        microComputer = computer;
    }

    /**
     * Runs on the loop thread between frames: applies the machine's queued actions (resets, PRG
     * loads, typed keys, drive and cartridge changes).
     */
    public static void applySystemChanges() {
        if (microComputer == null) return;
        if (tempWarp) {
            final int time = microComputer.getTime();
            if (time - tempWarpStart >= TEMP_WARP_SECONDS || time < tempWarpStart) {
                tempWarp = false;
                scheduler.limitSpeed(!permanentWarp);
            }
        }
        microComputer.refreshMachineState();
    }

    /**
     * Starts the loop thread unless one is running. Pending changes are applied first, so a
     * machine's queued reset sets up its RAM before the first frame.
     */
    public static void start() {
        synchronized (lock) {
            if (running) {
                // A stop is on its way: start again once it has finished.
                if (stopping) restartAfterStop = true;
                return;
            }
            running = true;
            paused = false;
        }
        if (hostID != null) ConfigManager.getConfig(hostID).active = true;
        applySystemChanges();
        updatePauseButton();
        // pause(false) also clears a stop request left over from an earlier run.
        scheduler.pause(false);
    }

    /**
     * Called by the loop thread as it ends.
     */
    public static void releaseScheduler() {
        final Runnable then;
        final boolean restart;
        synchronized (lock) {
            running = false;
            stopping = false;
            then = afterStop;
            afterStop = null;
            restart = restartAfterStop;
            restartAfterStop = false;
        }
        updatePauseButton();
        if (then != null || restart)
            SwingUtilities.invokeLater(() -> {
                if (then != null) then.run();
                if (restart) start();
            });
    }

    /**
     * Stops the loop at the end of the current frame and then runs the action on the event
     * thread; with no loop running the action runs at once.
     */
    private static void stopThen(Runnable then) {
        stopThen(then, false);
    }

    /**
     * As stopThen(then); with resume the loop starts again after the action, unless another
     * request in the meantime asked it to stay stopped.
     */
    private static void stopThen(Runnable then, boolean resume) {
        synchronized (lock) {
            if (running) {
                final Runnable earlier = afterStop;
                afterStop = earlier == null ? then : () -> {
                    earlier.run();
                    then.run();
                };
                if (!stopping) {
                    stopping = true;
                    restartAfterStop = resume;
                    scheduler.pause(true);
                } else if (!resume) restartAfterStop = false;
                return;
            }
        }
        then.run();
    }

    private static boolean isRunning() {
        synchronized (lock) {
            return running && !stopping;
        }
    }

    /**
     * File > Suspend: stop the loop and go back to the portal.
     */
    public static void exit() {
        stopThen(() -> ApplicationManager.startApp("portal", new String[0]));
    }

    /**
     * Main window closed, debug cartridge or -limitcycles: stop the loop, then save the settings,
     * shut every application down (exit screenshot) and exit with Scheduler.exitCode.
     */
    public static void shutDown() {
        final boolean wasRunning = isRunning();
        stopThen(ApplicationManager::shutDown);
        if (wasRunning && SwingUtilities.isEventDispatchThread()) {
            // Exit anyway if the loop thread has died and will never release the scheduler.
            final Timer fallback = new Timer(3000, e -> ApplicationManager.shutDown());
            fallback.setRepeats(false);
            fallback.start();
        }
    }

    public static void togglePause() {
        if (isRunning())
            stopThen(() -> paused = true);
        else if (paused)
            start();
    }

    private static void updatePauseButton() {
        SwingUtilities.invokeLater(() -> pauseButton.setIcon(isRunning() ? Application.pauseIcon : Application.playIcon));
    }

    /**
     * true: run unthrottled and silent; false: real time. Ends a temporary warp.
     */
    public static void setWarpMode(boolean warp) {
        permanentWarp = warp;
        tempWarp = false;
        scheduler.limitSpeed(!warp);
    }

    public static void toggleWarp() {
        setWarpMode(Scheduler.limit_speed);
    }

    /**
     * Warp while a file loads. It ends by itself after TEMP_WARP_SECONDS of emulated time (or a
     * reset), returning to the permanent warp setting.
     */
    public static void setTempWarpMode(boolean warp) {
        if (warp) {
            tempWarpStart = microComputer == null ? 0 : microComputer.getTime();
            tempWarp = true;
            scheduler.limitSpeed(false);
        } else if (tempWarp) {
            tempWarp = false;
            scheduler.limitSpeed(!permanentWarp);
        }
    }

    /**
     * The runnable is called about once a second on the loop thread.
     */
    public static void setStatus(Runnable refreshStatus) {
        scheduler.refreshStatus = refreshStatus;
    }

    public static String status() {
        return scheduler.status();
    }

    /**
     * A new item on each call, since one menu item cannot sit in two menu bars.
     */
    public static JMenuItem startDebuggerMenuItem() {
        final JMenuItem debugger = new JMenuItem("Debugger");
        debugger.addActionListener(e -> stopThen(() -> Components.getDebugger().startUp(new String[0])));
        return debugger;
    }

    /**
     * A CPU breakpoint, on the loop thread inside a batch: stop right after this cycle and open
     * the monitor. While the monitor is stepping (no loop running) it is ignored.
     */
    public static void breakpoint(String[] args) {
        synchronized (lock) {
            if (!running || stopping) return;
            stopping = true;
            restartAfterStop = false;
            afterStop = () -> Components.getDebugger().startUp(args);
            scheduler.pause(true);
        }
        // Ends the running batch after the current cycle.
        scheduler.executeCommand(Scheduler.nullCommand, false);
    }

    /**
     * Runs r with the loop stopped (on the event thread when a loop was running) and then resumes
     * the loop if it was running.
     */
    static void whileStopped(Runnable r) {
        stopThen(r, true);
    }

    /**
     * File > Snapshot > Save: take the snapshot with the loop stopped, then ask for the file name.
     */
    public static void createSnapshot() {
        whileStopped(() -> {
            final SnapshotFileLoader loader = Components.getSnapshotFileLoader();
            loader.createSnapshot();
            // The chooser is modal; on approval it writes the snapshot just taken.
            loader.popupSaveSelector();
        });
    }

    /**
     * File > Snapshot > Load, after the file was chosen: restore it with the loop stopped.
     */
    public static void loadSnapshot() {
        whileStopped(() -> Components.getSnapshotFileLoader().restoreSnapshot(microComputer));
    }
}
