package model.commodore64.cartridge;

import app.Acme;

import config.ConfigManager;

import gameloop.GameLoopController;
import gameloop.Scheduler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import model.commodore64.C64PLA;
import model.commodore64.config.C64Config;

import pcb.ComputerPLA;

import ui.Components;

/**
 * A C64 built as the program builds it (C64PLA and its settings), clocked by the test on the
 * stand-in ROMs. Cartridges go in through the settings (File > Cartridge, expansion switches)
 * and the hard reset that follows; a program ends by writing its result to $D7FF.
 */
public class C64Rig implements AutoCloseable {

    public final C64PLA pla = new C64PLA("c64");
    public final C64Config config = (C64Config) ConfigManager.getConfig("c64");
    private final Runnable debugExit = ComputerPLA.testbenchCartridge;
    private final int exitCode = Scheduler.exitCode;
    private boolean exited;

    public C64Rig() {
        pla.vicii.connectVDU(Components.getVDU("primary"));
        pla.vicii.start();
        GameLoopController.scheduler.initialise_clocks(pla.masterClock, 50);
    }

    /** File > Cartridge with the image, then the hard reset it asks for. */
    void loadCartridge(Path dir, byte[] crt) throws IOException {
        Path file = dir.resolve("t.crt");
        Files.write(file, crt);
        config.getFileFormat("crt").loadFile(file.toString());
        hardReset();
    }

    /** Pending settings and a hard reset, applied as the game loop does; $D7FF armed again. */
    public void hardReset() {
        config.reset(true);
        config.applyAction(pla);
        pla.testBenchON = true;
        ComputerPLA.testbenchCartridge = () -> exited = true;
        exited = false;
    }

    /**
     * Runs the machine until a program writes $D7FF.
     *
     * @return the byte written, or -1 if none was within the given cycles
     */
    public int run(int cycles) {
        for (int i = 0; i < cycles && !exited; i++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
        }
        return exited ? Scheduler.exitCode : -1;
    }

    /** Runs until $D7FF is written or the time is up (for programs waiting on the network). */
    public int runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        int code;
        while ((code = run(20000)) < 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return code;
    }

    /**
     * Boots to the KERNAL's idle loop, then installs the code (assembled at $C000) as the next
     * IRQ handler through the RAM vector at $0314.
     */
    public void startFromRam(Path dir, String source) throws Exception {
        run(400000);
        byte[] code = asm(dir, 0, "* = $c000\n" + source);
        for (int i = 0; i < code.length; i++) pla.updateRAM(0xc000 + i, code[i] & 0xff);
        pla.updateRAM(0x0314, 0x00);
        pla.updateRAM(0x0315, 0xc0);
    }

    /** Assembles with ACME; padded with $FF to size. */
    public static byte[] asm(Path dir, int size, String source) throws Exception {
        byte[] code = Files.readAllBytes(Acme.assemble(dir.resolve("code" + source.hashCode()), source));
        if (code.length >= size) return code;
        byte[] rom = Arrays.copyOf(code, size);
        Arrays.fill(rom, code.length, size, (byte) 0xff);
        return rom;
    }

    /** A CRT image: the 64-byte header, then one CHIP packet per chip. */
    static final class Crt {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Crt(int type, int exrom, int game, String name) throws IOException {
            out.writeBytes("C64 CARTRIDGE   ");
            out.writeInt(0x40);
            out.writeShort(0x0100);
            out.writeShort(type);
            out.writeByte(exrom);
            out.writeByte(game);
            out.write(new byte[6]);
            out.write(Arrays.copyOf(name.getBytes(), 32));
        }

        Crt chip(int bank, int address, byte[] data) throws IOException {
            out.writeBytes("CHIP");
            out.writeInt(0x10 + data.length);
            out.writeShort(0);
            out.writeShort(bank);
            out.writeShort(address);
            out.writeShort(data.length);
            out.write(data);
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    /** Unplugs everything, so the shared settings leave the next machine as it was. */
    @Override
    public void close() {
        config.cartridgeManager.clearALL();
        config.cartridgeManager.apply(pla);
        pla.rsuser.enable(false, false);
        ComputerPLA.testbenchCartridge = debugExit;
        Scheduler.exitCode = exitCode;
    }
}
