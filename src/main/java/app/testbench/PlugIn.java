package app.testbench;

import app.Application;

import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

/**
 * Runs a test list on one emulator, either in this process (MicroComputer.plugIn) or as external
 * processes (EmulatorPlugin). The hook chosen in the test bench decides the command line.
 */
public abstract class PlugIn {
    protected final TestBench testBench;
    /**
     * The hooks this plug-in can run, e.g. "z64kc64".
     */
    final String[] hookIds;
    protected Hook hook;
    protected TestProgramResult currentTest;
    protected Iterator<TestProgramResult> tests;
    protected volatile boolean isRunning;
    /**
     * Take a screenshot after every test, not just after screenshot tests.
     */
    protected boolean forceScreenShot;
    protected long startTime;

    public PlugIn(TestBench testBench, String[] hookIds) {
        this.testBench = testBench;
        this.hookIds = hookIds;
        if (hookIds.length > 0) hook = Hooks.getHook(hookIds[0]);
    }

    /**
     * Selects the hook by id; unknown ids keep the current one.
     */
    void setHook(String id) {
        Hook h = Hooks.getHook(id);
        if (h != null) hook = h;
    }

    public abstract byte[] getScreenshot(TestProgramResult testProgram);

    /**
     * Marks every test pending and starts iterating over them in key order.
     */
    protected void start(TreeMap<String, TestProgramResult> executePrograms) {
        for (TestProgramResult result : executePrograms.values()) result.initialise();
        tests = executePrograms.values().iterator();
        currentTest = null;
        isRunning = true;
        startTime = System.nanoTime();
        SwingUtilities.invokeLater(() -> testBench.tree.repaint());
    }

    protected void stop() {
        isRunning = false;
    }

    /**
     * Marks the current test as playing and shows it.
     */
    protected void prepareTest() {
        final TestProgramResult test = currentTest;
        test.status = TestProgramResult.Status.playing;
        SwingUtilities.invokeLater(() -> {
            ((DefaultTreeModel) testBench.tree.getModel()).nodeChanged(test.node);
            testBench.update(true);
        });
        updateNav();
    }

    /**
     * Shows the current test in the tree and its screenshot.
     */
    protected void updateNav() {
        final TestProgramResult test = currentTest;
        if (test != null) SwingUtilities.invokeLater(() -> testBench.showTest(test));
    }

    /**
     * Total and current test time.
     */
    public void updateStatus() {
        long now = System.nanoTime();
        int runningSeconds = (int) ((now - startTime) / 1000000000L);
        int testTime = currentTest == null ? 0 : (int) ((now - currentTest.startTime) / 1000000000L);
        testBench.statusLine.setText("total: " + Application.timerOutput(runningSeconds, true) + "  current: " + Application.timerOutput(testTime, true));
    }
}
