package mos.videochip.vic;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import pcb.AUDIO;

/**
 * The VIC's sound generator: three square-wave voices an octave apart (registers $900A-$900C),
 * a noise voice ($900D) and a 4-bit master volume ($900E). Clocked once per CPU cycle.
 * <p>
 * Each voice steps an up-counter once every 128, 64, 32 or 16 cycles (bass, alto, soprano,
 * noise); when it passes 127 it is reloaded from bits 0-6 of its register and the output toggles
 * (the noise voice shifts its random generator instead). Bit 7 switches the voice on.
 */
public class VICSound extends AUDIO {
    public final Oscillator[] osc = {new Oscillator(128), new Oscillator(64), new Oscillator(32), new Oscillator(16)};
    public int volume;
    public final AUDIOPLUGIN audioplugin;
    private int noise = 0x7FFF;
    private int lowpass;

    public VICSound(MasterClock clock) {
        audioplugin = new AUDIOPLUGIN(false, clock) {
            @Override
            public void clockCycle() {
                for (int i = 0; i < 3; i++) osc[i].clock(false);
                osc[3].clock(true);
                if (ON) {
                    sample += sampleincrement;
                    if (sample > 1) {
                        sample -= 1;
                        getWaveform();
                    }
                }
            }

            @Override
            public void getWaveform() {
                int level = 0;
                for (int i = 0; i < 3; i++)
                    if (osc[i].on && osc[i].out) level++;
                if (osc[3].on && (noise & 1) != 0) level++;
                // a gentle low pass against the hard edges of the square waves
                int target = level * volume * 500 - 15000;
                lowpass += (target - lowpass) >> 1;
                int o = (int) (lowpass * gain);
                buffer[index++] = (byte) ((o & 0xFF00) >> 8);
                buffer[index++] = (byte) (o & 0x00FF);
                if (index == buffer.length) {
                    GameLoopController.scheduler.audioOut();
                }
            }
        };
    }

    public void reset() {
        for (Oscillator o : osc) o.set(0);
        volume = 0;
        noise = 0x7FFF;
    }

    public class Oscillator {
        private final int prescale;
        private int prescaler, counter, reload;
        boolean on, out;

        Oscillator(int prescale) {
            this.prescale = prescale;
        }

        /**
         * Register write: bit 7 switches the voice on, bits 0-6 give the frequency value.
         */
        public void set(int value) {
            on = (value & 0x80) != 0;
            reload = value & 0x7F;
            if (!on) out = false;
        }

        void clock(boolean isNoise) {
            if (++prescaler < prescale) return;
            prescaler = 0;
            if (++counter > 127) {
                counter = reload;
                if (!on) return;
                if (isNoise) {
                    int bit = (noise ^ (noise >> 1)) & 1;
                    noise = (noise >> 1) | bit << 14;
                } else out = !out;
            }
        }
    }
}
