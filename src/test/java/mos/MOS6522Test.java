package mos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pcb.signal.Input;

/**
 * The 6522 VIA's rules: timers, interrupt flags and enables, PCR control lines, shift register.
 */
class MOS6522Test {

    private static final int ORB = 0, ORA = 1, DDRB = 2, T1CL = 4, T1CH = 5, T2CL = 8, T2CH = 9, SR = 10,
            ACR = 11, PCR = 12, IFR = 13, IER = 14, ORA_NH = 15;

    private final Input irq = new Input();
    private final MOS6522 via = new MOS6522(irq);

    private void run(int cycles) {
        for (int i = 0; i < cycles; i++) via.clockcycle();
    }

    private boolean irqLow() {
        return irq.flags != 0;
    }

    /**
     * T1 one-shot flags once, latch + 2 cycles after the write to T1C-H; free-running it flags
     * every latch + 2 cycles and toggles PB7 when ACR bit 7 routes it there. Reading T1C-L clears
     * the flag.
     */
    @Test
    void timer1() {
        via.setByte(T1CL, 10);
        via.setByte(T1CH, 0);
        run(11);
        assertEquals(0, via.getByte(IFR) & 0x40);
        run(1);
        assertEquals(0x40, via.getByte(IFR) & 0x40);
        via.getByte(T1CL);
        assertEquals(0, via.getByte(IFR) & 0x40);
        run(100000);
        assertEquals(0, via.getByte(IFR) & 0x40, "one-shot flags only once");

        via.setByte(DDRB, 0x80);
        via.setByte(ACR, 0xC0);
        via.setByte(T1CL, 20);
        via.setByte(T1CH, 0);
        assertEquals(0, via.PB.readPortLines() & 0x80, "PB7 low while T1 counts");
        run(22);
        assertEquals(0x40, via.getByte(IFR) & 0x40);
        assertEquals(0x80, via.PB.readPortLines() & 0x80);
        via.setByte(IFR, 0x40);
        run(21);
        assertEquals(0, via.getByte(IFR) & 0x40);
        run(1);
        assertEquals(0x40, via.getByte(IFR) & 0x40, "free-running period latch + 2");
        assertEquals(0, via.PB.readPortLines() & 0x80);
    }

    /**
     * T2 one-shot flags once; in pulse-counting mode it counts falling PB6 edges only.
     */
    @Test
    void timer2() {
        via.setByte(T2CL, 5);
        via.setByte(T2CH, 0);
        run(6);
        assertEquals(0, via.getByte(IFR) & 0x20);
        run(1);
        assertEquals(0x20, via.getByte(IFR) & 0x20);
        via.getByte(T2CL);
        run(70000);
        assertEquals(0, via.getByte(IFR) & 0x20, "one-shot flags only once");

        via.setByte(ACR, 0x20);
        via.setByte(T2CL, 2);
        via.setByte(T2CH, 0);
        run(1000);
        assertEquals(2, via.getByte(T2CL), "no count without PB6 pulses");
        for (int i = 0; i < 3; i++) {
            via.PB.device.value &= ~0x40;
            run(1);
            via.PB.device.value |= 0x40;
            run(1);
        }
        assertEquals(0x20, via.getByte(IFR) & 0x20);
    }

    /**
     * IFR bit 7 and the IRQ line follow flags AND enables; IER writes set or clear by bit 7; IFR
     * writes clear the flags written as 1.
     */
    @Test
    void interruptFlagsAndEnables() {
        via.setByte(T2CL, 1);
        via.setByte(T2CH, 0);
        run(5);
        assertEquals(0x20, via.getByte(IFR));
        assertFalse(irqLow());
        via.setByte(IER, 0xA0);
        assertEquals(0xA0, via.getByte(IFR));
        assertEquals(0xA0, via.getByte(IER));
        assertTrue(irqLow());
        via.setByte(IER, 0x20);
        assertEquals(0x80, via.getByte(IER));
        assertFalse(irqLow());
        via.setByte(IER, 0xA0);
        assertTrue(irqLow());
        via.setByte(IFR, 0x40);
        assertTrue(irqLow(), "writing other bits keeps the flag");
        via.setByte(IFR, 0x20);
        assertEquals(0, via.getByte(IFR));
        assertFalse(irqLow());
    }

    /**
     * CA1 flags on the edge the PCR selects; reading ORA clears it, ORA without handshake does
     * not. CA2 as handshake output goes low on an ORA access and high on the next active CA1 edge;
     * in pulse mode it is low for one cycle; an independent CB2 interrupt survives an ORB read;
     * manual outputs set the line.
     */
    @Test
    void controlLines() {
        via.CA1.setState(false);
        assertEquals(0x02, via.getByte(IFR) & 0x02, "negative edge by default");
        via.getByte(ORA_NH);
        assertEquals(0x02, via.getByte(IFR) & 0x02);
        via.getByte(ORA);
        assertEquals(0, via.getByte(IFR) & 0x02);
        via.CA1.setState(true);
        assertEquals(0, via.getByte(IFR) & 0x02);

        via.setByte(PCR, 0x01);
        via.CA1.setState(false);
        assertEquals(0, via.getByte(IFR) & 0x02);
        via.CA1.setState(true);
        assertEquals(0x02, via.getByte(IFR) & 0x02, "positive edge with PCR bit 0");

        via.setByte(PCR, 0x09);
        assertTrue(via.CA2.trigger);
        via.getByte(ORA);
        assertFalse(via.CA2.trigger, "handshake: low after reading ORA");
        via.CA1.setState(false);
        via.CA1.setState(true);
        assertTrue(via.CA2.trigger, "handshake: high on the active CA1 edge");

        List<Boolean> levels = new ArrayList<>();
        via.PA.stateChangeCL2 = () -> levels.add(via.CA2.trigger);
        via.setByte(PCR, 0x0A);
        via.setByte(ORA, 0x55);
        assertFalse(via.CA2.trigger);
        run(1);
        assertTrue(via.CA2.trigger);
        assertEquals(List.of(false, true), levels, "pulse mode: one low pulse");
        via.setByte(PCR, 0x0C);
        assertFalse(via.CA2.trigger);
        via.setByte(PCR, 0x0E);
        assertTrue(via.CA2.trigger);

        via.setByte(PCR, 0x20);
        via.CB2.setState(false);
        via.CB2.setState(true);
        assertEquals(0x08, via.getByte(IFR) & 0x08, "CB2 positive edge");
        via.getByte(ORB);
        assertEquals(0x08, via.getByte(IFR) & 0x08, "independent interrupt: ORB read keeps it");
    }

    /**
     * Shift out under phi2 sends the byte MSB first on CB2 with eight CB1 clocks and flags SR;
     * shift in under an external CB1 clock takes CB2 on rising edges; free-running output never
     * flags.
     */
    @Test
    void shiftRegister() {
        List<Boolean> out = new ArrayList<>();
        int[] clocks = {0};
        via.setByte(ACR, 0x18);
        via.setByte(SR, 0xA6);
        boolean lastCb1 = via.CB1.trigger;
        for (int i = 0; i < 40; i++) {
            via.clockcycle();
            if (via.CB1.trigger && !lastCb1) {
                clocks[0]++;
                out.add(via.CB2.trigger);
            }
            lastCb1 = via.CB1.trigger;
        }
        assertEquals(8, clocks[0]);
        assertEquals(List.of(true, false, true, false, false, true, true, false), out);
        assertEquals(0x04, via.getByte(IFR) & 0x04);

        via.setByte(ACR, 0x0C);
        via.getByte(SR);
        assertEquals(0, via.getByte(IFR) & 0x04, "reading SR clears the flag and starts");
        int in = 0x3C;
        for (int bit = 7; bit >= 0; bit--) {
            via.CB2.setState(((in >> bit) & 1) != 0);
            via.CB1.setState(false);
            via.CB1.setState(true);
            if (bit > 0) assertEquals(0, via.getByte(IFR) & 0x04);
        }
        assertEquals(0x04, via.getByte(IFR) & 0x04);
        assertEquals(in, via.getByte(SR));

        via.setByte(T2CL, 0);
        via.setByte(ACR, 0x10);
        via.setByte(SR, 0x81);
        run(200);
        assertEquals(0, via.getByte(IFR) & 0x04, "free-running shift out never flags");
    }
}
