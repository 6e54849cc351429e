package mos.sid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import org.junit.jupiter.api.Test;

/**
 * The SID on its own and through the C64's SIDCHIP audio plugin, clocked at the PAL rate.
 */
class SIDTest {

    static final int PAL = 985248;

    static MasterClock palClock() {
        final MasterClock clock = new MasterClock() {
            @Override
            public void clockCycle() {
            }
        };
        clock.cycles_per_second = PAL;
        return clock;
    }

    /** Clocks the SID and the clock's tick together. */
    static void run(SID sid, MasterClock clock, int cycles) {
        for (int i = 0; i < cycles; i++) {
            sid.clockCycle();
            clock.tick++;
        }
    }

    /** Voice 1 sawtooth, full volume, attack 0 and sustain 15, as a BASIC tone program would. */
    static void sawtoothTone(java.util.function.BiConsumer<Integer, Integer> poke, int base, int freq) {
        poke.accept(base + 0x18, 0x0f);
        poke.accept(base + 0x05, 0x00);
        poke.accept(base + 0x06, 0xf0);
        poke.accept(base + 0x00, freq & 0xff);
        poke.accept(base + 0x01, freq >> 8);
        poke.accept(base + 0x04, 0x21);
    }

    /**
     * The C64's way: SIDCHIP's plugin connected to the game loop's scheduler (no sound device
     * here, so the driver is silent), samples taken from the plugin's buffer at 44.1 kHz. The
     * tone's period, counted by its sawtooth drops, matches the frequency register; warp mode
     * stops the samples.
     */
    @Test
    void toneReachesAudioPluginAtRegisterFrequencyAndWarpIsSilent() {
        final MasterClock clock = palClock();
        final SIDCHIP chip = new SIDCHIP(clock, null);
        GameLoopController.scheduler.connectAudio(chip.audioplugin);
        final AUDIOPLUGIN plugin = chip.audioplugin;
        assertTrue(plugin.ON);
        // 0x1cd6 * 985248 / 2^24 = 433.5 Hz
        sawtoothTone(chip.sidIO::setByte, 0xd400, 0x1cd6);
        final int seconds2 = PAL / 2;
        int prev = plugin.index, samples = 0, drops = 0, last = 0;
        for (int i = 0; i < seconds2; i++) {
            plugin.clockCycle();
            clock.tick++;
            if (plugin.index != prev) {
                final int pos = (plugin.index == 0 ? plugin.buffer.length : plugin.index) - 2;
                final int s = (short) (plugin.buffer[pos] << 8 | plugin.buffer[pos + 1] & 0xff);
                if (samples++ > 0 && last - s > 4000) drops++;
                last = s;
                prev = plugin.index;
            }
        }
        assertEquals(22050, samples, 30);
        assertEquals(433.5 / 2, drops, 2);

        GameLoopController.setWarpMode(true);
        try {
            assertTrue(!plugin.ON);
            final int index = plugin.index;
            for (int i = 0; i < 10000; i++) plugin.clockCycle();
            assertEquals(index, plugin.index);
        } finally {
            GameLoopController.setWarpMode(false);
        }
        assertTrue(plugin.ON);
    }

    /**
     * Oscillator: OSC3 reads voice 3's sawtooth (upper 8 bits of the accumulator), whose period is
     * 2^24 / frequency cycles; the test bit holds it at 0; combined saw+triangle is neither of its
     * parts, and the 8580 gives it more set bits than the 6581.
     */
    @Test
    void oscillatorPeriodTestBitAndCombinedWaveforms() {
        final MasterClock clock = palClock();
        final SID sid = new SID(clock);
        sid.setByte(0xd40e, 0x00);
        sid.setByte(0xd40f, 0x10); // 0x1000: one period every 4096 cycles
        sid.setByte(0xd412, 0x20);
        int wraps = 0, last = sid.getByte(0xd41b);
        for (int i = 0; i < 4096 * 10; i++) {
            run(sid, clock, 1);
            final int v = sid.getByte(0xd41b);
            if (v < last) wraps++;
            last = v;
        }
        assertEquals(10, wraps);
        sid.setByte(0xd412, 0x28);
        run(sid, clock, 500);
        assertEquals(0, sid.getByte(0xd41b));

        final int[] bits = new int[2];
        for (int type = 0; type < 2; type++) {
            sid.switch_type(type);
            sid.setByte(0xd412, 0x30);
            int differsFromSaw = 0;
            for (int i = 0; i < 4096; i++) {
                run(sid, clock, 1);
                final int v = sid.getByte(0xd41b);
                bits[type] += Integer.bitCount(v);
                sid.setByte(0xd412, 0x20);
                if (sid.getByte(0xd41b) != v) differsFromSaw++;
                sid.setByte(0xd412, 0x30);
            }
            assertTrue(differsFromSaw > 2000);
        }
        assertTrue(bits[1] > bits[0] && bits[0] > 0, bits[0] + " " + bits[1]);
    }

    /**
     * Envelope: attack rate 2 steps every 63 cycles to 0xff; decay stops at the sustain level
     * (8 -> 0x88); release ends at 0 and stays there (read through ENV3).
     */
    @Test
    void envelopeFollowsRateCounters() {
        final MasterClock clock = palClock();
        final SID sid = new SID(clock);
        sid.setByte(0xd413, 0x20); // attack 2, decay 0
        sid.setByte(0xd414, 0x80); // sustain 8, release 0
        sid.setByte(0xd412, 0x01);
        int cycles = 0;
        while (sid.getByte(0xd41c) != 0xff && cycles < 100000) {
            run(sid, clock, 1);
            cycles++;
        }
        assertEquals(255 * 63, cycles, 63);
        run(sid, clock, 100000);
        assertEquals(0x88, sid.getByte(0xd41c));
        sid.setByte(0xd412, 0x00);
        run(sid, clock, 200000);
        assertEquals(0, sid.getByte(0xd41c));
        run(sid, clock, 40000);
        assertEquals(0, sid.getByte(0xd41c));
    }

    /**
     * Low-pass filter at FC 0x200 on a 3 kHz triangle: the 6581's cutoff there is far lower than
     * the 8580's, so it attenuates far more; with the voice not routed to the filter the output is
     * unchanged by the filter settings.
     */
    @Test
    void lowPassAttenuationDependsOnChipType() {
        final double[] ratio = new double[2];
        for (int type = 0; type < 2; type++) {
            final double direct = rms(type, 0x00);
            final double filtered = rms(type, 0x01);
            ratio[type] = filtered / direct;
        }
        assertTrue(ratio[0] < 0.1, "6581 " + ratio[0]);
        assertTrue(ratio[1] > 0.3, "8580 " + ratio[1]);
    }

    static double rms(int type, int filt) {
        final MasterClock clock = palClock();
        final SID sid = new SID(clock);
        sid.switch_type(type);
        sid.setByte(0xd415, 0x00);
        sid.setByte(0xd416, 0x40); // FC 0x200
        sid.setByte(0xd417, filt);
        sid.setByte(0xd418, 0x1f); // low pass, volume 15
        sid.setByte(0xd406, 0xf0);
        final int freq = (int) (3000.0 * (1 << 24) / PAL);
        sid.setByte(0xd400, freq & 0xff);
        sid.setByte(0xd401, freq >> 8);
        sid.setByte(0xd404, 0x11);
        final int n = 4000;
        final double[] s = new double[n];
        for (int i = 0; i < 8000 + n; i++) {
            run(sid, clock, 22);
            final int v = sid.output();
            if (i >= 8000) s[i - 8000] = v;
        }
        double mean = 0, sum = 0;
        for (double v : s) mean += v / n;
        for (double v : s) sum += (v - mean) * (v - mean);
        return Math.sqrt(sum / n);
    }

    /**
     * Write-only registers read back the last value written until the bus latch fades: after two
     * frames on the 6581, much later on the 8580. POTX without a mouse reads 0xff.
     */
    @Test
    void writeOnlyLatchFades() {
        final SID sid = new SID(palClock());
        sid.setByte(0xd400, 0x5a);
        assertEquals(0x5a, sid.getByte(0xd400));
        assertEquals(0x5a, sid.getByte(0xd418));
        sid.updateBus();
        assertEquals(0x5a, sid.getByte(0xd400));
        sid.updateBus();
        assertEquals(0, sid.getByte(0xd400));
        assertEquals(0xff, sid.getByte(0xd419));

        sid.switch_type(1);
        sid.setByte(0xd401, 0xa5);
        for (int i = 0; i < 10; i++) sid.updateBus();
        assertEquals(0xa5, sid.getByte(0xd401));
    }

    /**
     * A second SID mapped at $D420 (as the SID player maps one) takes the writes to its block
     * through SIDCHIP's I/O and sounds on the second channel of the stereo plugin it switches
     * to, while the first SID stays silent.
     */
    @Test
    void secondSidAtD420SoundsOnSecondChannel() {
        final MasterClock clock = palClock();
        final SIDCHIP chip = new SIDCHIP(clock, null);
        GameLoopController.scheduler.connectAudio(chip.audioplugin);
        chip.setSID2Address(0xd420);
        chip.enableSecondSid(true);
        final AUDIOPLUGIN plugin = chip.audioplugin;
        assertEquals(2, plugin.channels);
        assertTrue(plugin.ON);
        sawtoothTone(chip.sidIO::setByte, 0xd420, 0x1000);
        final int[] min = new int[2], max = new int[2];
        int prev = plugin.index;
        for (int i = 0; i < 40000; i++) {
            plugin.clockCycle();
            clock.tick++;
            if (plugin.index != prev) {
                final int pos = (plugin.index == 0 ? plugin.buffer.length : plugin.index) - 4;
                for (int c = 0; c < 2; c++) {
                    final int s = (short) (plugin.buffer[pos + 2 * c] << 8 | plugin.buffer[pos + 2 * c + 1] & 0xff);
                    min[c] = Math.min(min[c], s);
                    max[c] = Math.max(max[c], s);
                }
                prev = plugin.index;
            }
        }
        assertEquals(0, max[0] - min[0]);
        assertTrue(max[1] - min[1] > 4000, min[1] + " " + max[1]);
    }

    /**
     * SIDController maps each register address to one SID: a taken address is refused, an
     * unmapped SID's address comes free, and an unmapped SID can be mapped again.
     */
    @Test
    void eachSidAddressHoldsOneSid() {
        final SIDController sids = new SIDController(null, palClock());
        final java.util.function.IntUnaryOperator at = n -> sids.sid.containsKey(n) ? sids.sid.get(n).register_address : -1;
        sids.setSID(1, 5);
        sids.setSID(2, 5);
        assertEquals(5, at.applyAsInt(1));
        assertEquals(-1, at.applyAsInt(2), "5 is taken");
        sids.setSID(1, -1);
        sids.setSID(1, 6);
        sids.setSID(2, 5);
        assertEquals(6, at.applyAsInt(1));
        assertEquals(5, at.applyAsInt(2), "5 came free");
    }
}
