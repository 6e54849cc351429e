package app.prinovia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Acme;
import app.ApplicationManager;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import model.MicroComputer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tunes played on the "vsid" machine as the player starts them: a PSID's init gets the sub-tune
 * and its play runs once a frame; an RSID gets init only and runs its own interrupts.
 */
class PrinoViaTest {
    private static final int PAL = 985248;

    @TempDir
    Path dir;

    /**
     * Init puts the sub-tune's pitch on voice 1 (sawtooth, full sustain) and notes its A at
     * $C001; play counts at $C000.
     */
    private static final String PSID = """
            *= 0
                    !text "PSID"
                    !be16 2, $7C, 0, init, play, 2, 1
                    !be32 0
                    !fill 96, 0
                    !be16 $0004             ; PAL
                    !byte 0, 0, 0, 0
                    !word $1000             ; load address, in the data
            !pseudopc $1000 {
            init    tax
                    stx $C001
                    lda #0
                    sta $C000
                    sta $D405
                    sta $D400
                    lda fhi,x
                    sta $D401
                    lda #$F0
                    sta $D406
                    lda #$0F
                    sta $D418
                    lda #$21
                    sta $D404
                    rts
            play    inc $C000
                    rts
            fhi     !byte $10, $40
            }
            """;

    /**
     * Init marks $C002, hooks the IRQ through $0314 and asks for a raster interrupt;
     * the interrupt counts at $C000 and leaves through the KERNAL's exit at $EA81.
     */
    private static final String RSID = """
            *= 0
                    !text "RSID"
                    !be16 2, $7C, 0, init, 0, 1, 1
                    !be32 0
                    !fill 96, 0
                    !be16 $0004
                    !byte 0, 0, 0, 0
                    !word $1000
            !pseudopc $1000 {
            init    sei
                    lda #$A5
                    sta $C002
                    lda #0
                    sta $C000
                    lda #<irq
                    sta $0314
                    lda #>irq
                    sta $0315
                    lda #$7F
                    sta $DC0D
                    lda $DC0D
                    lda #$1B
                    sta $D011
                    lda #$30
                    sta $D012
                    lda #$01
                    sta $D01A
                    cli
                    rts
            irq     lda #$FF
                    sta $D019
                    inc $C000
                    jmp $EA81
            }
            """;

    private static MicroComputer vsid() {
        MicroComputer computer = (MicroComputer) ApplicationManager.getApp("vsid");
        ((SIDPLA) computer.getPLA("c:")).updateGameLoop();
        return computer;
    }

    /**
     * Runs the machine for the given cycles between two of its refreshes, as the game loop does,
     * and returns the samples of its sound output.
     */
    private static short[] run(MicroComputer computer, int cycles) {
        SIDPLA pla = (SIDPLA) computer.getPLA("c:");
        computer.refreshMachineState();
        AUDIOPLUGIN audio = pla.sidController.audioplugin;
        GameLoopController.scheduler.connectAudio(audio);
        audio.ON = true;
        List<Short> samples = new ArrayList<>();
        int last = audio.index;
        for (int i = 0; i < cycles; i++) {
            GameLoopController.scheduler.clock_cycle.execute();
            int index = audio.index;
            if (index < last) {
                // A full buffer was handed to the driver: all of it is new.
                for (int b = 0; b < audio.buffer.length; b += 2) samples.add((short) (audio.buffer[b] << 8 | audio.buffer[b + 1] & 0xFF));
            }
            last = index;
        }
        short[] out = new short[samples.size()];
        for (int i = 0; i < out.length; i++) out[i] = samples.get(i);
        return out;
    }

    /**
     * Rises through the middle of the output's range per second: the tone's frequency for a
     * sawtooth. A rise counts once the output has been below the lower quarter.
     */
    private static double frequency(short[] s, int cycles) {
        assertTrue(s.length > 1000, "no samples");
        // The second half only: the envelope has settled there.
        int from = s.length / 2;
        int min = Short.MAX_VALUE, max = Short.MIN_VALUE;
        for (int i = from; i < s.length; i++) {
            min = Math.min(min, s[i]);
            max = Math.max(max, s[i]);
        }
        assertTrue(max - min > 1000, "silent: " + min + ".." + max);
        int low = min + (max - min) / 4, high = max - (max - min) / 4;
        int rises = 0;
        boolean armed = false;
        for (int i = from; i < s.length; i++) {
            if (s[i] < low) armed = true;
            else if (armed && s[i] > high) {
                rises++;
                armed = false;
            }
        }
        return rises / ((double) cycles / PAL / 2);
    }

    private static void click(Container c, String text) throws Exception {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton b && text.equals(b.getText())) {
                SwingUtilities.invokeAndWait(b::doClick);
                return;
            }
            if (child instanceof Container inner) {
                try {
                    click(inner, text);
                    return;
                } catch (AssertionError e) {
                    // not in here
                }
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    void psidPlaysItsSubTunesWithPlayOncePerFrame() throws Exception {
        Path tune = Acme.assemble(dir.resolve("two.sid"), PSID);
        MicroComputer computer = vsid();
        SIDPLA pla = (SIDPLA) computer.getPLA("c:");
        PrinoVia player = (PrinoVia) ApplicationManager.getApp("prinovia");
        player.loadTune(tune.toFile(), "vsid");

        short[] samples = run(computer, PAL / 2);
        assertEquals(0, pla.getRAM(0xC001), "init gets sub-tune 1 as A=0");
        int frames = pla.getRAM(0xC000);
        assertTrue(frames >= 24 && frames <= 25, "play calls in half a second: " + frames);
        // Frequency register $1000: $1000 * 985248 / 2^24 = 240.5 Hz.
        assertEquals(240.5, frequency(samples, PAL / 2), 8, "tone of sub-tune 1");

        click(player.panel, ">");
        samples = run(computer, PAL / 2);
        assertEquals(1, pla.getRAM(0xC001), "init gets sub-tune 2 as A=1");
        assertEquals(962, frequency(samples, PAL / 2), 12, "tone of sub-tune 2");
    }

    @Test
    void rsidGetsInitOnlyAndRunsItsOwnInterrupts() throws Exception {
        Path tune = Acme.assemble(dir.resolve("own.sid"), RSID);
        MicroComputer computer = vsid();
        SIDPLA pla = (SIDPLA) computer.getPLA("c:");
        PrinoVia player = (PrinoVia) ApplicationManager.getApp("prinovia");
        player.loadTune(tune.toFile(), "vsid");

        // The KERNAL starts up first; the tune is started at its idle loop.
        run(computer, PAL / 2);
        assertEquals(0xA5, pla.getRAM(0xC002), "init ran");
        int more = pla.getRAM(0xC000);
        run(computer, PAL / 5);
        more = pla.getRAM(0xC000) - more & 0xFF;
        assertTrue(more >= 9 && more <= 11, "one interrupt a frame: " + more);
    }
}
