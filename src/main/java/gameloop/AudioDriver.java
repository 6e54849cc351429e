package gameloop;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * The host sound output: one SourceDataLine playing 16-bit signed big-endian PCM. Without a sound
 * device (or when the line cannot be opened) every method is a silent no-op.
 */
public class AudioDriver {
    /**
     * The rate actually obtained by open(); the requested rate when there is no line.
     */
    public float sampleRate = 44100f;
    private volatile SourceDataLine line;
    private volatile boolean started;
    private int bytesPerMs = 176;
    private int frameBytes = 4;
    private volatile int latencyGoal = 50;
    private float volume = 1f;

    /**
     * (Re)opens the line. bufferMs is the latency goal; the line itself gets room for several
     * times that, so write() never has to wait.
     */
    public synchronized void open(float rate, int channels, int bufferMs) {
        close();
        sampleRate = rate;
        latencyGoal = bufferMs;
        frameBytes = 2 * channels;
        final AudioFormat format = new AudioFormat(rate, 16, channels, true, true);
        try {
            final SourceDataLine newLine = AudioSystem.getSourceDataLine(format);
            bytesPerMs = Math.max(1, Math.round(rate * frameBytes / 1000f));
            final int size = bytesPerMs * Math.max(500, bufferMs * 4);
            newLine.open(format, size - size % frameBytes);
            sampleRate = newLine.getFormat().getSampleRate();
            line = newLine;
            applyVolume();
        } catch (Exception | LinkageError e) {
            // No device, no matching line, or no permission: stay silent.
            System.out.println("No audio output: " + e.getMessage());
            line = null;
        }
    }

    private void close() {
        final SourceDataLine l = line;
        line = null;
        started = false;
        if (l != null) {
            l.stop();
            l.flush();
            l.close();
        }
    }

    /**
     * Starts playback, primed with silence up to the latency goal, or stops it and drops what is
     * queued.
     */
    public synchronized void start(boolean start) {
        final SourceDataLine l = line;
        started = start && l != null;
        if (l == null) return;
        if (start) {
            l.flush();
            final int prime = Math.min(l.available(), latencyGoal * bytesPerMs);
            l.write(new byte[prime - prime % frameBytes], 0, prime - prime % frameBytes);
            l.start();
        } else {
            l.stop();
            l.flush();
        }
    }

    public boolean active() {
        return started;
    }

    /**
     * Queues one buffer from the game loop. It writes only what fits, and drops the buffer when
     * more than twice the latency goal is already queued, so the loop never blocks for long.
     */
    public void write(byte[] buffer) {
        final SourceDataLine l = line;
        if (l == null || !started) return;
        if (queuedBytes(l) > 2 * latencyGoal * bytesPerMs) return;
        int length = Math.min(buffer.length, l.available());
        length -= length % frameBytes;
        if (length > 0) l.write(buffer, 0, length);
    }

    private static int queuedBytes(SourceDataLine l) {
        return l.getBufferSize() - l.available();
    }

    /**
     * Milliseconds of sound queued in the line.
     */
    public int get_latency() {
        final SourceDataLine l = line;
        return l == null ? 0 : queuedBytes(l) / bytesPerMs;
    }

    public void setLatencyGoal(int milliseconds) {
        latencyGoal = milliseconds;
    }

    /**
     * 0 = silent, 1 = full. Kept for the next open() when there is no line yet.
     */
    public synchronized void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        applyVolume();
    }

    private void applyVolume() {
        final SourceDataLine l = line;
        if (l == null) return;
        if (l.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
            final FloatControl gain = (FloatControl) l.getControl(FloatControl.Type.MASTER_GAIN);
            final float dB = volume <= 0.0001f ? gain.getMinimum() : (float) (20 * Math.log10(volume));
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), dB)));
        } else if (l.isControlSupported(FloatControl.Type.VOLUME)) {
            final FloatControl vol = (FloatControl) l.getControl(FloatControl.Type.VOLUME);
            vol.setValue(vol.getMinimum() + (vol.getMaximum() - vol.getMinimum()) * volume);
        }
        if (l.isControlSupported(BooleanControl.Type.MUTE))
            ((BooleanControl) l.getControl(BooleanControl.Type.MUTE)).setValue(volume <= 0.0001f);
    }
}
