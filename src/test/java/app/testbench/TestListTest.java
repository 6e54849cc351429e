/*
 * Writes a c64 test list into a temporary folder, has Hooks parse it, and checks what comes out.
 * The first test checks the parsed tests: their order, duplicates, dropped lines and trimmed
 * options. The second checks the command line one emulator hook builds from each test. Hooks keeps
 * what it parsed in static state (Hooks.machines, Hooks.getHook), so each test calls createTests
 * on its own folder before reading anything back.
 */
package app.testbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading "&lt;machine&gt;-testlist.in" and turning a test into the emulator's command line.
 */
class TestListTest {
    /**
     * JUnit gives each test a fresh folder, so the list written there is the only one createTests
     * can find.
     */
    @TempDir
    Path dir;

    @Test
    void testListLines() throws Exception {
        // Each line probes one parsing case: a whole-line comment, a trailing comment, a blank
        // line, a folder ending in "/", an option padded with spaces, a repeated program, a line
        // with two fields, an unknown type and a timeout that is not a number.
        Files.writeString(dir.resolve("c64-testlist.in"), """
                # comment line
                tests/cia,irq.prg,exitcode,1000 # trailing comment

                tests/vic/,border.prg,screenshot,2000, vicii-pal ,mountd64:disk.d64
                tests/cia,irq.prg,exitcode,3000,cia-old
                bad,line
                tests/x,odd.prg,nonsense,10
                tests/x,slow.prg,exitcode,soon
                """);
        assertTrue(Hooks.createTests(dir));
        Map<String, TestProgram> tests = Hooks.machines.get("c64").getTests();
        // Keys join folder and program with one slash even when the folder ends in "/". The second
        // irq.prg is kept under a " (2)" suffix rather than replacing the first. "bad,line" and
        // the "nonsense" type are dropped, while the "soon" timeout does not drop its line.
        assertEquals(List.of("tests/cia/irq.prg", "tests/vic/border.prg", "tests/cia/irq.prg (2)", "tests/x/slow.prg"),
                new ArrayList<>(tests.keySet()), "file order; bad lines and unknown types are left out");

        TestProgram irq = tests.get("tests/cia/irq.prg");
        assertEquals(TestProgram.TestType.exitcode, irq.type);
        assertEquals(1000, irq.timeout);
        assertEquals("irq.prg", irq.testprog);
        assertEquals(dir.resolve("tests/cia/irq.prg"), irq.fullPath);
        // The first irq line has nothing after its timeout, so its option list is empty.
        assertFalse(irq.options.iterator().hasNext());
        assertEquals(List.of("cia-old"), list(tests.get("tests/cia/irq.prg (2)").options));

        TestProgram border = tests.get("tests/vic/border.prg");
        assertEquals(TestProgram.TestType.screenshot, border.type);
        // " vicii-pal " is expected back trimmed, and the mount option keeps its colon and file
        // name as one option.
        assertEquals(List.of("vicii-pal", "mountd64:disk.d64"), list(border.options));
        assertEquals(0, tests.get("tests/x/slow.prg").timeout, "no number: no cycle limit");

        // The tests subfolder holds no c64-testlist.in, so createTests reports false.
        assertFalse(Hooks.createTests(dir.resolve("tests")), "no test list in the folder");
    }

    @Test
    void commandLines() throws Exception {
        Files.writeString(dir.resolve("c64-testlist.in"), """
                t,a.prg,exitcode,5000,vicii-ntsc,mountd64:disk.d64
                t,b.prg,screenshot,0,vicii-new
                t,c.prg,exitcode,100,plus60k
                """);
        // Its result is not checked here; testListLines covers the parsing.
        Hooks.createTests(dir);
        Hook hook = Hooks.getHook("z64kc64");
        Map<String, TestProgramResult> tests = hook.getTests();
        // plus60k is the only option of c.prg, so an option the hook cannot map removes the whole
        // test from its map.
        assertFalse(tests.containsKey("t/c.prg"), "options this emulator lacks exclude the test");
        // The folder is made after parsing; the disk, program and screenshot paths below are all
        // expected to resolve inside it.
        Path t = Files.createDirectory(dir.resolve("t"));

        // Line a is built with this false and is expected to have no executable in front. Line b
        // is built with it true and is expected to start with the jar and the machine name.
        hook.externalScreenShots = false;
        String a = hook.createTest(tests.get("t/a.prg"));
        assertTrue(a.startsWith(" -default "), "in this process the line has no executable: " + a);
        // Worked mapping for a.prg: vicii-ntsc gives -ntsc, mountd64:disk.d64 gives -8 with the
        // quoted disk path in the test's folder, and timeout 5000 gives -limitcycles 5000, all
        // after -debugcart -console.
        assertTrue(a.contains(" -debugcart -console -ntsc -8 \"" + t.resolve("disk.d64") + "\" -limitcycles 5000 "), a);
        // The quoted program path is expected last on the line.
        assertTrue(a.endsWith(" \"" + t.resolve("a.prg") + '"'), a);

        hook.externalScreenShots = true;
        String b = hook.createTest(tests.get("t/b.prg"));
        assertTrue(b.startsWith("Z64K.jar c64 -default "), b);
        // No video standard before vicii-new: PAL's new chip.
        assertTrue(b.contains(" -VICIImodel 8565 "), b);
        // A timeout of 0 adds no cycle limit at all.
        assertFalse(b.contains("-limitcycles"), b);
        // Expected screenshot path: <test folder>/.testbench/<program>-<hook id>.png.
        String shot = t.resolve(".testbench").resolve("b.prg-z64kc64.png").toString();
        assertTrue(b.contains(" -exitscreenshot \"" + shot + "\" "), b);
        // Building the line is expected to create the .testbench folder for the screenshot.
        assertTrue(Files.isDirectory(t.resolve(".testbench")));
    }

    /**
     * Options come as an Iterable; copying them into a List lets assertEquals compare them with
     * List.of.
     */
    private static List<String> list(Iterable<String> options) {
        List<String> out = new ArrayList<>();
        options.forEach(out::add);
        return out;
    }
}
