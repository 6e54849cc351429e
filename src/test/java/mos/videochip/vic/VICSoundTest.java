package mos.videochip.vic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;

import input.CBMKeyboard;

import model.vic20.VIC20PLA;

import org.junit.jupiter.api.Test;

/**
 * The VIC's sound through the VIC 20 (PAL, the stand-in ROMs) and its audio plugin, as StartVIC20
 * joins them.
 */
class VICSoundTest {

    static final int PAL = 1108405;

    static void run(VIC20PLA pla, int cycles) {
        for (int i = 0; i < cycles; i++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
        }
    }

    /**
     * A tone program (SYS from BASIC) switches the soprano voice on at value 64 and volume 15: the
     * plugin's samples are a square wave of PAL / (2 * 32 * (128 - 64)) = 270.6 Hz (its rising
     * edges counted over one second); volume 0 silences it.
     */
    @Test
    void toneProgramSoundsAtTheVoiceFrequency() {
        final VIC20PLA pla = new VIC20PLA("vic20");
        pla.vic.connectVDU(ui.Components.getVDU("primary"));
        pla.setMemory(0);
        pla.switchVideo(true);
        pla.updateGameLoop();
        GameLoopController.scheduler.connectAudio(pla.vic.audio.audioplugin);
        pla.hardReset();
        final AUDIOPLUGIN plugin = pla.vic.audio.audioplugin;
        assertTrue(plugin.ON);
        run(pla, 2_000_000);
        // $1C00: lda #15, sta $900E, lda #$C0, sta $900C, rts; $1C0B: lda #0, sta $900E, rts
        final int[] code = {0xA9, 0x0F, 0x8D, 0x0E, 0x90, 0xA9, 0xC0, 0x8D, 0x0C, 0x90, 0x60,
                0xA9, 0x00, 0x8D, 0x0E, 0x90, 0x60};
        for (int i = 0; i < code.length; i++)
            pla.updateRAM(0x1C00 + i, code[i]);
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("SYS7168\r"), true);
        for (int i = 0; i < 40 && !pla.vic.audio.osc[2].on; i++)
            run(pla, 50_000);
        run(pla, 50_000);
        assertEquals(15, pla.vic.audio.volume);

        final int[] s = samples(pla, plugin, PAL);
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int v : s) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        assertTrue(max - min > 2000, min + " " + max);
        final int mid = (min + max) / 2;
        int rises = 0;
        for (int i = 1; i < s.length; i++)
            if (s[i - 1] < mid && s[i] >= mid) rises++;
        assertEquals(44100, s.length, 30);
        assertEquals(PAL / (2.0 * 32 * 64), rises, 1.5);

        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("SYS7179\r"), true);
        for (int i = 0; i < 40 && pla.vic.audio.volume != 0; i++)
            run(pla, 50_000);
        run(pla, 5_000);
        final int[] quiet = samples(pla, plugin, 100_000);
        for (int v : quiet)
            assertEquals(quiet[0], v);
    }

    /** The samples the plugin writes to its buffer while the machine runs the given cycles. */
    static int[] samples(VIC20PLA pla, AUDIOPLUGIN plugin, int cycles) {
        final int[] s = new int[cycles / 20];
        int n = 0, prev = plugin.index;
        for (int i = 0; i < cycles; i++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
            if (plugin.index != prev) {
                final int pos = (plugin.index == 0 ? plugin.buffer.length : plugin.index) - 2;
                s[n++] = (short) (plugin.buffer[pos] << 8 | plugin.buffer[pos + 1] & 0xff);
                prev = plugin.index;
            }
        }
        return java.util.Arrays.copyOf(s, n);
    }
}
