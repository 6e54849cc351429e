package model.commodore128;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The C128 started as a user does (portal.Z64K c128 ...): a PRG runs in C128 mode, and -go64 runs
 * the C64 stand-ins; the program's debug-cart byte ($D7FF) is the exit code.
 */
class StartC128Test {

    private static int run(Path dir, byte[] prg, String... options) throws Exception {
        File program = dir.resolve("t.prg").toFile();
        Files.write(program.toPath(), prg);
        String[] command = new String[options.length + 9];
        int i = 0;
        for (String s : new String[] {"java", "-cp", System.getProperty("java.class.path"), "portal.Z64K", "c128"})
            command[i++] = s;
        for (String s : options) command[i++] = s;
        for (String s : new String[] {"-debugcart", "-limitcycles", "30000000", program.getPath()})
            command[i++] = s;
        Process run = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        assertTrue(run.waitFor(60, TimeUnit.SECONDS), "the run ends");
        return run.exitValue();
    }

    /** 10 SYS n, then at n: a mark on screen line 10 and the given byte to $D7FF. */
    private static byte[] prg(int load, int code) {
        int sys = load + 12;
        String digits = Integer.toString(sys);
        return new byte[] {(byte) load, (byte) (load >> 8), (byte) (load + 10), (byte) ((load + 10) >> 8), 0x0a, 0x00,
                (byte) 0x9e, (byte) digits.charAt(0), (byte) digits.charAt(1), (byte) digits.charAt(2),
                (byte) digits.charAt(3), 0x00, 0x00, 0x00,
                (byte) 0xa9, 0x08, (byte) 0x8d, (byte) 0x90, 0x05, (byte) 0xa9, (byte) code,
                (byte) 0x8d, (byte) 0xff, (byte) 0xd7, 0x4c, (byte) (sys + 10), (byte) ((sys + 10) >> 8)};
    }

    @Test
    void aPrgRunsInC128Mode(@TempDir Path dir) throws Exception {
        assertEquals(42, run(dir, prg(0x1C01, 42)));
    }

    @Test
    void go64RunsTheC64StandIns(@TempDir Path dir) throws Exception {
        assertEquals(64, run(dir, prg(0x0801, 64), "-go64"));
    }
}
