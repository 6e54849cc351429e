/*
 * Builds a TestProgramResult for t.prg in a temporary folder and feeds processResult either exit
 * codes or screenshots. The screenshots come through a PlugIn whose getScreenshot returns the
 * field shot. initialise is called before each judged run because a status, once set, is kept, as
 * the cancel check shows. Screenshot tests compare the returned image with references/t.png, which
 * the second test creates only after checking the case with no reference.
 */
package app.testbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How a finished test is judged: the debug cart's exit code, or for a screenshot test the
 * screenshot against references/&lt;name&gt;.png.
 */
class TestProgramResultTest {
    @TempDir
    Path dir;

    /**
     * Read by the plugin at each call, so assigning a new picture changes what the next
     * processResult judges.
     */
    private byte[] shot = new byte[0];

    /**
     * Only getScreenshot is overridden, so no emulator is needed to produce a picture.
     */
    private final PlugIn plugin = new PlugIn(new TestBench(), new String[0]) {
        @Override
        public byte[] getScreenshot(TestProgramResult testProgram) {
            return shot;
        }
    };

    /**
     * Every pixel is black except (0,0), so two pictures made here differ only in size or in that
     * one pixel.
     */
    private static byte[] png(int w, int h, int rgbAt00) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgbAt00);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", out);
        return out.toByteArray();
    }

    private TestProgramResult result(TestProgram.TestType type) {
        // Timeout 0 and no options. The reference is looked up by the program name without .prg,
        // so t.prg pairs with references/t.png.
        TestProgramResult r = new TestProgramResult(new TestProgram(dir.resolve("t.prg"), "t.prg", type, 0, List.of()));
        r.initialise();
        return r;
    }

    @Test
    void exitCodes() {
        TestProgramResult r = result(TestProgram.TestType.exitcode);
        // Expected mapping, index by index: 0 passed, 255 failed, 1 timeOut, 2 fileNotFound, -1
        // cancel.
        int[] codes = {0, 255, 1, 2, -1};
        TestProgramResult.Status[] status = {TestProgramResult.Status.passed, TestProgramResult.Status.failed,
                TestProgramResult.Status.timeOut, TestProgramResult.Status.fileNotFound, TestProgramResult.Status.cancel};
        for (int i = 0; i < codes.length; i++) {
            r.initialise();
            r.processResult(codes[i], plugin);
            assertEquals(status[i], r.status, "code " + codes[i]);
        }
        // No initialise first, so the cancel set by -1 stays in place.
        r.processResult(0, plugin);
        assertEquals(TestProgramResult.Status.cancel, r.status, "a cancelled test keeps its status");
        r.initialise();
        r.processResult(7, plugin);
        assertEquals(TestProgramResult.Status.pending, r.status, "other codes leave it");
    }

    @Test
    void screenshotAgainstReference() throws Exception {
        TestProgramResult r = result(TestProgram.TestType.screenshot);
        shot = png(8, 4, 0x123456);
        r.processResult(0, plugin);
        assertEquals(TestProgramResult.Status.failed, r.status, "no reference");

        Path references = Files.createDirectories(dir.resolve("references"));
        Files.write(references.resolve("t.png"), png(8, 4, 0x123456));
        r.initialise();
        // 255 would fail an exitcode test, but a screenshot test judges only the picture.
        r.processResult(255, plugin);
        assertEquals(TestProgramResult.Status.passed, r.status, "the same picture passes, whatever the code");
        // assertEquals on arrays compares identity here, so the very array returned by the plugin
        // is expected to be kept.
        assertEquals(shot, r.screenshot);

        // 0x123457 differs from 0x123456 only in the lowest blue bit of pixel (0,0).
        shot = png(8, 4, 0x123457);
        r.initialise();
        r.processResult(0, plugin);
        assertEquals(TestProgramResult.Status.failed, r.status, "one pixel differs");

        shot = png(8, 5, 0x123456);
        r.initialise();
        r.processResult(0, plugin);
        assertEquals(TestProgramResult.Status.failed, r.status, "another size");
    }
}
