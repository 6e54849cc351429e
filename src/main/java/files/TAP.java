package files;

import app.Application;

import java.io.File;

/**
 * TAP tape image: "C64-TAPE-RAW", version at 0x0C, data size (LE32) at 0x10, pulses from 0x14.
 * A pulse byte n != 0 is 8 * n cycles; 0 is followed (version 1) by a 24-bit LE cycle count, or
 * (version 0) stands for an overflow of 256 * 8 cycles.
 */
public class TAP extends FileFormat {

    public static final int HEADER = 0x14;
    /**
     * Length of the tape in cycles (sum of all pulses).
     */
    public long total_time;

    public TAP() {
        super("tap");
    }

    @Override
    public void prepareFileBuffer(byte[] buffer) {
        super.prepareFileBuffer(buffer);
        update_total_time();
    }

    @Override
    public void reset() {
        p = HEADER;
        eoi = dataBuffer.length <= HEADER;
    }

    private int tapVersion() {
        return dataBuffer.length > 0x0C ? dataBuffer[0x0C] & 0xFF : 1;
    }

    /**
     * @return Cycles to the next pulse; at the end of the tape eoi is set and a long gap returned.
     */
    public int get_next_pulse() {
        if (p >= dataBuffer.length) {
            eoi = true;
            return 20000;
        }
        int b = dataBuffer[p++] & 0xFF;
        if (b != 0) return b << 3;
        if (tapVersion() == 0) return 256 << 3;
        if (p + 3 > dataBuffer.length) {
            p = dataBuffer.length;
            eoi = true;
            return 20000;
        }
        int v = (dataBuffer[p] & 0xFF) | ((dataBuffer[p + 1] & 0xFF) << 8) | ((dataBuffer[p + 2] & 0xFF) << 16);
        p += 3;
        return Math.max(v, 8);
    }

    private void update_total_time() {
        total_time = 0;
        int save = p;
        boolean saveEoi = eoi;
        p = HEADER;
        while (p < dataBuffer.length) total_time += get_next_pulse();
        p = save;
        eoi = saveEoi;
    }

    /**
     * Rewrites the header (signature, version 1, size) and the total time after recording.
     */
    public void update_tape_info() {
        if (dataBuffer.length < HEADER) {
            byte[] b = new byte[HEADER];
            System.arraycopy(dataBuffer, 0, b, 0, dataBuffer.length);
            dataBuffer = b;
        }
        byte[] sig = "C64-TAPE-RAW".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(sig, 0, dataBuffer, 0, sig.length);
        dataBuffer[0x0C] = 1;
        int size = dataBuffer.length - HEADER;
        dataBuffer[0x10] = (byte) size;
        dataBuffer[0x11] = (byte) (size >> 8);
        dataBuffer[0x12] = (byte) (size >> 16);
        dataBuffer[0x13] = (byte) (size >> 24);
        update_total_time();
    }

    @Override
    public void write(String filename) {
        update_tape_info();
        if (!filename.toLowerCase().endsWith(".tap")) filename = filename + ".tap";
        Application.writeFile(new File(filename), dataBuffer);
    }
}
