/*
 * Tracks the outcome of one test program run in the test bench: its status, the start time and a
 * compressed screenshot, plus the tree node that shows it. The constructor and initialise both set
 * the screenshot to the shared blank image, and initialise also marks the run pending.
 * processResult turns the plugin's numeric result into a Status. For screenshot-type tests it
 * captures an image and compares it pixel by pixel with the program's reference, and that
 * comparison decides the outcome.
 */
package app.testbench;

import app.Application;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class TestProgramResult {

    final TestProgram testProgram;

    public enum Status {
        /**
         * Each constant loads its 16-pixel icon once, when the enum is first used, from the assets
         * path built from the given name.
         */
        idle("exclamation"),
        pending("pending"),
        playing("play"),
        passed("tick"),
        failed("cross"),
        fileNotFound("warning"),
        timeOut("timeout"),
        cancel("cancel");

        final ImageIcon icon;

        Status(String name) {
            icon = Application.getAppIcon("assets/images/size16/" + name + ".png");
        }
    }

    /**
     * Stays 0 until something outside this class sets it.
     */
    public long startTime = 0;
    /**
     * Holds encoded image bytes that ImageIO can read; it starts as the shared blank image, not
     * null.
     */
    byte[] screenshot;
    Status status = Status.idle;
    final TestBenchTreeNode node;

    public TestProgramResult(TestProgram testProgram) {
        this.testProgram = testProgram;
        screenshot = TestBench.blank_compressed;
        this.node = new TestBenchTreeNode(testProgram.path.getFileName().toString(), this);

    }

    /**
     * Once the status is cancel, later results are ignored. For screenshot tests the plugin's code
     * is thrown away: a plugin result of 1 with matching images becomes 0, so passed. Codes
     * outside 255, 1, 2, 0 and -1 only print and leave the status unchanged.
     */
    public void processResult(int result, PlugIn plugin) {

        if (status != Status.cancel) {
            if (screenshotRequired()) {
                screenshot = plugin.getScreenshot(this);
                result = bufferedImagesEqual() ? 0 : 0xff;
            } else if (plugin.forceScreenShot) screenshot = plugin.getScreenshot(this);
            switch (result) {
                case 255:
                    status = Status.failed;
                    break;
                case 1:
                    status = Status.timeOut;
                    break;
                case 2:
                    status = Status.fileNotFound;
                    break;
                case 0:
                    status = Status.passed;
                    break;
                case -1:
                    status = Status.cancel;
                    break;
                default:
                    System.out.println("Test failed :" + result);
            }
        }
    }

    public boolean screenshotRequired() {
        return testProgram.type == TestProgram.TestType.screenshot;
    }

    /**
     * True when either the relative path or the full path names an existing file.
     */
    public boolean fileExists() {
        return (testProgram.path.toFile().exists() || testProgram.fullPath.toFile().exists());
    }

    /**
     * Decodes both images, counts every pixel whose RGB value differs and returns true only when
     * that count is zero.
     */
    private boolean bufferedImagesEqual() {
        int differences = 0;
        BufferedImage img1;
        BufferedImage img2;
        try {

            img1 = ImageIO.read(new ByteArrayInputStream(screenshot));

            img2 = ImageIO.read(new ByteArrayInputStream(testProgram.getReference()));
            // A size mismatch or an IOException counts as a failed comparison, and so does a
            // missing or unreadable image.
            if (img1 == null || img2 == null) return false;
            if (img1.getWidth() != img2.getWidth() ||
                    img1.getHeight() != img2.getHeight()) return false;

            for (int x = 0; x < img1.getWidth(); x++) {
                for (int y = 0; y < img2.getHeight(); y++) {
                    if (img1.getRGB(x, y) != img2.getRGB(x, y)) differences++;
                }
            }
            if (differences > 0) System.out.println("differences=" + differences);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return differences == 0;
    }

    /**
     * Puts the result back to pending with a blank screenshot before a new run.
     */
    void initialise() {
        status = Status.pending;
        screenshot = TestBench.blank_compressed;

    }

}
