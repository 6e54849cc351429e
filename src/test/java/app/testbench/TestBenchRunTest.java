/*
 * Tests the test bench window by driving it as a user would. programs() assembles three
 * BASIC-started programs into progs. Each case writes a testlist file naming the folder, program,
 * mode and cycle limit, starts the "testbench" app on it, waits for its window, and clicks Start.
 * run() polls the Start and Stop buttons until the run ends, then reads the results from the hook
 * by name, keyed by folder/program. The external cases build a jar holding only a manifest that
 * points at a chosen main class and this class path. They then select the external hook in the
 * combo box and type the jar's folder into its chooser.
 */
package app.testbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import app.Acme;
import app.ApplicationManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ui.FileSelector;

/**
 * A test folder of our own run from the test bench window: in this process on the C64, and
 * through the external hook running this program as its own process.
 */
class TestBenchRunTest {
    /**
     * Replaced by a spaced subfolder in two tests; programs() and external() always read the
     * current value, so that reassignment must come first.
     */
    @TempDir
    Path dir;

    private static final String BASIC = """
            *= $0801
            !word $080b, 10
            !byte $9e
            !text "2061", 0, 0, 0
            *= $080d
            """;

    private void programs() throws Exception {
        Path progs = Files.createDirectories(dir.resolve("progs"));
        // pass stores 0 and fail $ff at $d7ff and then loop; hang never stores anything.
        Acme.assemble(progs.resolve("pass.prg"), BASIC + "lda #0\nsta $d7ff\n- jmp -\n");
        Acme.assemble(progs.resolve("fail.prg"), BASIC + "lda #$ff\nsta $d7ff\n- jmp -\n");
        Acme.assemble(progs.resolve("hang.prg"), BASIC + "- jmp -\n");
    }

    private static Frame frame() throws Exception {
        // Polls every 100 ms for up to 60 s, because the window appears asynchronously after
        // startUp.
        for (int i = 0; i < 600; i++) {
            for (Frame f : Frame.getFrames()) if (f.isShowing() && "Z64K TestBench".equals(f.getTitle())) return f;
            Thread.sleep(100);
        }
        throw new AssertionError("no test bench window");
    }

    /**
     * Depth-first search; with text given, only a button with that exact text matches, and with
     * null the first component of the type is taken.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || child instanceof AbstractButton b && text.equals(b.getText())))
                return type.cast(child);
            if (child instanceof Container inner) {
                T found = find(inner, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks Start and waits until the run has ended (Start enabled again).
     */
    private static Map<String, TestProgramResult> run(Frame frame, String hook) throws Exception {
        AbstractButton start = find(frame, AbstractButton.class, "Start");
        SwingUtilities.invokeAndWait(start::doClick);
        // Waits up to 60 s for Start to be enabled with Stop disabled; the extra 300 ms and the
        // Stop check guard against a run that never ended.
        for (int i = 0; i < 600 && !(start.isEnabled() && !find(frame, AbstractButton.class, "Stop").isEnabled()); i++)
            Thread.sleep(100);
        Thread.sleep(300);
        assertFalse(find(frame, AbstractButton.class, "Stop").isEnabled(), "the run ended");
        return Hooks.getHook(hook).getTests();
    }

    @Test
    void inProcessOnTheC64() throws Exception {
        // A space in the folder stays inside each path argument.
        dir = Files.createDirectories(dir.resolve("a b"));
        programs();
        // hang.prg is listed twice; the second entry's result key gets " (2)", and missing.prg
        // does not exist.
        Files.writeString(dir.resolve("c64-testlist.in"), """
                progs,pass.prg,exitcode,5000000
                progs,fail.prg,exitcode,5000000
                progs,hang.prg,exitcode,1000000
                progs,missing.prg,exitcode,5000000
                progs,hang.prg,screenshot,1000000
                """);
        ApplicationManager.getApp("testbench").startUp(new String[]{"c64", dir.toString()});
        // Runs after the events startUp queued on the event thread, before the window is searched.
        SwingUtilities.invokeAndWait(() -> { });
        Frame frame = frame();
        Map<String, TestProgramResult> tests = run(frame, "z64kc64");
        assertEquals(TestProgramResult.Status.passed, tests.get("progs/pass.prg").status);
        assertEquals(TestProgramResult.Status.failed, tests.get("progs/fail.prg").status);
        assertEquals(TestProgramResult.Status.timeOut, tests.get("progs/hang.prg").status);
        assertEquals(TestProgramResult.Status.fileNotFound, tests.get("progs/missing.prg").status);
        TestProgramResult shot = tests.get("progs/hang.prg (2)");
        // No progs/references/hang.png exists yet, so the screenshot comparison fails.
        assertEquals(TestProgramResult.Status.failed, shot.status, "no reference yet");

        // Its screenshot becomes the reference: run again (on its own), it matches.
        Files.write(Files.createDirectories(dir.resolve("progs/references")).resolve("hang.png"), shot.screenshot);
        Path again = Files.createDirectories(dir.resolve("again"));
        // The folder is relative to "again", and the result key keeps the "../progs" form.
        Files.writeString(again.resolve("c64-testlist.in"), "../progs,hang.prg,screenshot,1000000\n");
        ApplicationManager.getApp("testbench").startUp(new String[]{"c64", again.toString()});
        SwingUtilities.invokeAndWait(() -> { });
        tests = run(frame, "z64kc64");
        assertEquals(TestProgramResult.Status.passed, tests.get("../progs/hang.prg").status);
    }

    /**
     * The Z64K hook runs "java -jar &lt;folder&gt;/Z64K.jar c64 ..."; here that jar is a launcher
     * for this build's classes.
     */
    @Test
    void externalHookRunsThisProgram() throws Exception {
        // portal.Z64K runs fail.prg in a separate process.
        assertEquals(TestProgramResult.Status.failed, external("portal.Z64K").status, "exit code 255 of the process");
    }

    /**
     * Noisy fills the error pipe, then passes only if its last argument, the program, is a file.
     */
    @Test
    void externalHookKeepsSpacedPathsWholeAndDrainsErrorOutput() throws Exception {
        dir = Files.createDirectories(dir.resolve("a b"));
        // Noisy passes only if the hook handed the spaced program path as one argument and read
        // all of its error output.
        assertEquals(TestProgramResult.Status.passed, external(Noisy.class.getName()).status);
    }

    public static class Noisy {
        public static void main(String[] args) {
            // One MiB on standard error, more than a pipe buffer usually holds, so the process
            // ends only if its error output is read.
            System.err.print("x".repeat(1 << 20));
            // Exit 0, a pass, only when the last argument names an existing file; otherwise 255.
            System.exit(new File(args[args.length - 1]).isFile() ? 0 : 255);
        }
    }

    private TestProgramResult external(String mainClass) throws Exception {
        programs();
        Path other = Files.createDirectories(dir.resolve("external"));
        Files.writeString(other.resolve("c64-testlist.in"), "../progs,fail.prg,exitcode,5000000\n");
        Path jarDir = Files.createDirectories(dir.resolve("jar"));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        // The test's class path, turned into space-separated URIs, so "java -jar" on this jar
        // finds this build's classes.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Arrays.stream(System.getProperty("java.class.path")
                .split(File.pathSeparator)).map(p -> new File(p).toURI().toString()).collect(Collectors.joining(" ")));
        // The stream writes the manifest when it is built; no entries are added, so the jar holds
        // only the manifest.
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(jarDir.resolve("Z64K.jar")), manifest)) {
            assertNotNull(out);
        }

        ApplicationManager.getApp("testbench").startUp(new String[]{"c64", other.toString()});
        SwingUtilities.invokeAndWait(() -> { });
        Frame frame = frame();
        @SuppressWarnings("unchecked")
        JComboBox<String> hooks = find(frame, JComboBox.class, null);
        // The hook is chosen by its display text; this shows the Z64K folder chooser looked up
        // next.
        SwingUtilities.invokeAndWait(() -> hooks.setSelectedItem("Z64K (external): z64kc64"));
        // The Z64K folder chooser shown for that hook.
        FileSelector folder = find(frame, FileSelector.class, null);
        SwingUtilities.invokeAndWait(() -> folder.textField.setText(jarDir.toString()));
        // Only the single fail.prg entry from the "external" list is returned.
        return run(frame, "z64kc64").get("../progs/fail.prg");
    }

}
