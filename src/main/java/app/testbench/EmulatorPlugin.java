/*
 * Runs each queued test program in an external emulator process and turns the process's exit code
 * into the test result. start takes tests from the iterator inherited from PlugIn. For each one it
 * builds a command from the plugin's executable, the directory chosen in the selector and the
 * hook's line, runs it while reading all merged output, then passes the exit code to
 * processResult. stop destroys the running process. getScreenshot reads the file whose path
 * createTest stored in the test program.
 */
package app.testbench;

import app.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.TreeMap;

import javax.swing.tree.DefaultTreeModel;

import ui.FileSelector;
import ui.JLabelGroup;

public class EmulatorPlugin extends PlugIn {
    private Process process;
    private final String executable;
    FileSelector fileSelector;

    /**
     * Static, so every plugin instance places its header label in the same group.
     */
    private static final JLabelGroup labelGroup = new JLabelGroup();
    EmulatorPlugin(TestBench testBench, String plugInHeader, String executable, String[] hookIds) {
        super(testBench, hookIds);
        fileSelector = new FileSelector(labelGroup.getLabel(plugInHeader.toUpperCase()+":"), true);
        this.executable = executable;
    }
    @Override
    public byte[] getScreenshot(TestProgramResult testProgram) {
        byte[] compressed_byte = Application.readFile(new File(testProgram.testProgram.screenshotLocation));
        // An empty read falls back to the shared blank image.
        if (compressed_byte.length == 0) {
            compressed_byte = TestBench.blank_compressed;
        }
        return compressed_byte;
    }

    @Override
    protected void prepareTest() {
        currentTest.status = TestProgramResult.Status.playing;
        DefaultTreeModel model = (DefaultTreeModel) testBench.tree.getModel();
        // The node is marked changed so the tree redraws it with the playing status.
        model.nodeChanged(currentTest.node);
        testBench.update(true);
    }
    @Override
    protected void stop() {
        super.stop();
        // process is null until the first test has started.
        if(process != null)
            process.destroy();
    }

    @Override
    protected void start(TreeMap<String, TestProgramResult> map) {
        BufferedReader reader;
        super.start(map);
        int returnCode;
        // With this set, createTest puts the hook's executable at the start of its line and gives
        // screenshot tests a file path that getScreenshot reads back.
        hook.externalScreenShots = true;
        while (isRunning && tests.hasNext()) {
            currentTest = tests.next();
            System.out.println(currentTest.testProgram.path.toFile());
            // A missing program is not run; it is reported with return code 2.
            if (currentTest.testProgram.path.toFile().exists()) {
                // The command is the executable, then the directory chosen in the file selector
                // (quoted, so a space in it stays in one argument), then the hook's command line.
                String command = executable + '"' + fileSelector.textField.getText() + File.separator + '"' + hook.createTest(currentTest);
                System.out.println(command);
                prepareTest();
                updateNav();
                try {
                    currentTest.startTime = System.nanoTime();
                    // split keeps quoted paths as single arguments and strips the quotes.
                    process = new ProcessBuilder(Hook.split(command)).redirectErrorStream(true).start();
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    // drain the emulator output and error output (merged) so it cannot block
                    while (reader.readLine() != null) ;
                    reader.close();
                    process.waitFor();
                    returnCode = process.exitValue();
                } catch (Exception ex) {
                    // Any failure to start or read the process cancels the current test and ends
                    // the whole run instead of going on to the next test.
                    System.out.println("PlugIn not ready!!");
                    currentTest.status = TestProgramResult.Status.cancel;
                    testBench.endTests();
                    return;
                }
            } else
                returnCode = 2;
            currentTest.processResult(returnCode, this);
            updateNav();
        }
        testBench.endTests();
    }
    @Override
    public void updateStatus() {
        long  now = System.nanoTime();
        // Nanosecond differences are turned into whole seconds by integer division, which drops
        // any fraction.
        int runningSeconds = (int) ((now - startTime) / 1000000000L);
        int testTime = (int)((now - currentTest.startTime)/1000000000L);
        testBench.statusLine.setText("total: "+Application.timerOutput(runningSeconds,true)+"  current: "+Application.timerOutput(testTime,true));
    }
}
