package mos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pcb.signal.Input;

/**
 * The 6526 CIA's rules: a timer counting CNT edges, the serial port shifting out.
 */
class MOS6526Test {

    private final MOS6526 cia = new MOS6526(new Input());

    private void run(int cycles) {
        for (int i = 0; i < cycles; i++) cia.clockCycle();
    }

    /** In CNT mode timer A counts rising edges on the CNT pin and underflows on the third of 3. */
    @Test
    void timerInCntModeCountsRisingEdges() {
        cia.reset();
        cia.setByte(4, 3);
        cia.setByte(5, 0);
        cia.setByte(0x0E, 0x31);
        run(10);
        for (int edge = 1; edge <= 3; edge++) {
            assertEquals(0, cia.peek(0x0D) & 1, "no underflow before edge " + edge);
            cia.CNT.input(false);
            run(2);
            cia.CNT.input(true);
            run(4);
            if (edge == 1) assertEquals(2, cia.getByte(4));
        }
        assertEquals(1, cia.peek(0x0D) & 1);
    }

    /**
     * In output mode the SDR goes out MSB first, a bit for two timer A underflows; a byte written
     * while the last bit is going out follows straight on.
     */
    @Test
    void aByteWrittenDuringTheLastBitIsSentNext() {
        cia.reset();
        final List<Boolean> bits = new ArrayList<>();
        cia.cnt_out = () -> {
            if (!cia.CNT.output) bits.add(cia.SP.output);
        };
        cia.setByte(4, 4);
        cia.setByte(5, 0);
        cia.setByte(0x0E, 0x51);
        cia.setByte(0x0C, 0x55);
        boolean written = false;
        for (int i = 0; i < 1000 && bits.size() < 16; i++) {
            run(1);
            if (!written && bits.size() == 7 && cia.CNT.output) {
                cia.setByte(0x0C, 0xA3);
                written = true;
            }
        }
        int sent = 0;
        for (boolean bit : bits) sent = sent << 1 | (bit ? 1 : 0);
        assertEquals(0x55A3, sent);
    }
}
