package gameloop;

/**
 * A sound chip's output stage. The chip's clock calls clockCycle() every cycle; the subclass adds
 * sampleincrement to sample and, each time it passes 1, getWaveform() appends one frame of 16-bit
 * signed big-endian samples to buffer. When buffer is full it calls Scheduler.audioOut(), which
 * hands it to the AudioDriver and resets index.
 * No member here is called gain: subclasses read their chip's AUDIO.gain.
 */
public abstract class AUDIOPLUGIN {
    public final int channels;
    public volatile boolean ON;
    public byte[] buffer;
    public int index;
    public double sample;
    public double sampleincrement;
    private final MasterClock sourceClock;
    private float outputRate = 44100f;
    private int bufferMs = 50;

    public AUDIOPLUGIN(boolean stereo, MasterClock clock) {
        channels = stereo ? 2 : 1;
        sourceClock = clock;
        resizeBuffer();
    }

    public abstract void clockCycle();

    public abstract void getWaveform();

    public void setSampleRate(float sampleRate) {
        outputRate = sampleRate;
    }

    /**
     * The latency goal in milliseconds; the buffer handed to the driver is a fifth of it.
     */
    public void setBufferSize(int milliseconds) {
        bufferMs = milliseconds;
        resizeBuffer();
    }

    /**
     * Samples per clock cycle. Runs again after every clock change.
     */
    public void applySampleRate() {
        if (sourceClock != null && sourceClock.cycles_per_second > 0)
            sampleincrement = outputRate / sourceClock.cycles_per_second;
        resizeBuffer();
    }

    /**
     * The flush test is index == buffer.length, so the length is a whole number of frames of
     * 2 bytes per channel. Only called while the chip is not being clocked.
     */
    private void resizeBuffer() {
        final int frameBytes = 2 * channels;
        final int chunkMs = Math.max(5, Math.min(20, bufferMs / 5));
        final int frames = Math.max(1, Math.round(outputRate * chunkMs / 1000f));
        index = 0;
        if (buffer == null || buffer.length != frames * frameBytes)
            buffer = new byte[frames * frameBytes];
    }
}
