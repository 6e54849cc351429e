/*
 * Runs the C64 two ways: in this JVM through ApplicationManager, polling screen RAM in real time
 * for READY., and as a separate java process given a PRG, whose exit code and exit screenshot are
 * checked.
 */
package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The C64 on its stand-in ROMs: boot to READY, and a PRG run from the command line.
 */
class StartC64Test {

    @Test
    void bootsToReady() throws Exception {
        ApplicationManager.initialise();
        StartC64 c64 = (StartC64) ApplicationManager.getApp("c64");
        c64.startUp(new String[0]);
        // "READY." in screen codes, at the start of a screen line.
        int[] ready = {18, 5, 1, 4, 25, 46};
        boolean found = false;
        // Up to 600 polls 100 ms apart, about 60 seconds, for READY. at the start of any of the 25
        // rows.
        for (int wait = 0; wait < 600 && !found; wait++) {
            Thread.sleep(100);
            for (int line = 0; line < 25 && !found; line++) {
                found = true;
                for (int i = 0; i < ready.length; i++)
                    found &= c64.c64pla.getRAM(0x0400 + line * 40 + i) == ready[i];
            }
        }
        // The game loop's pause is toggled once polling ends, before the assertion, whether READY.
        // was found or not.
        GameLoopController.togglePause();
        assertTrue(found, "READY. on the screen");
    }

    @Test
    void prgRunsAndItsDebugCartByteIsTheExitCode(@TempDir Path dir) throws Exception {
        // 10 SYS2061: put "H" on screen line 10, then write 0 to $D7FF.
        byte[] prg = {
                0x01, 0x08, 0x0b, 0x08, 0x0a, 0x00, (byte) 0x9e, 0x32, 0x30, 0x36, 0x31, 0x00,
                0x00, 0x00, (byte) 0xa9, 0x08, (byte) 0x8d, (byte) 0x90, 0x05, (byte) 0xa9, 0x00,
                (byte) 0x8d, (byte) 0xff, (byte) 0xd7, 0x4c, 0x17, 0x08};
        // The PRG ends in JMP $0817, its own address ($0801 + 22), so it spins after the $D7FF
        // write.
        File program = dir.resolve("t.prg").toFile();
        Files.write(program.toPath(), prg);
        File screenshot = dir.resolve("exit.png").toFile();
        Process run = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "portal.Z64K",
                "c64", "-debugcart", "-warp", "-limitcycles", "30000000",
                "-exitscreenshot", screenshot.getPath(), program.getPath())
                .directory(dir.toFile()).inheritIO().start();
        // waitFor returns false if the process is still alive after 60 seconds, which fails the
        // test.
        assertTrue(run.waitFor(60, TimeUnit.SECONDS), "the run ends");
        assertEquals(0, run.exitValue());
        BufferedImage image = ImageIO.read(screenshot);
        assertEquals(384, image.getWidth());
        assertEquals(272, image.getHeight());
    }
}
