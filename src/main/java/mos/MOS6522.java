package mos;

import config.SnapshotModule;

import input.InputDevice;

import pcb.signal.IO;
import pcb.signal.Input;

/**
 * MOS 6522 VIA (Versatile Interface Adapter): two 8-bit ports with handshake lines CA1/CA2 and
 * CB1/CB2, timers T1 and T2, an 8-bit shift register and the IFR/IER interrupt logic.
 * <pre>
 * Registers (address &amp; 0x0F):
 *  0 ORB/IRB  1 ORA/IRA  2 DDRB  3 DDRA  4 T1C-L  5 T1C-H  6 T1L-L  7 T1L-H
 *  8 T2C-L    9 T2C-H   10 SR   11 ACR  12 PCR  13 IFR   14 IER   15 ORA (no handshake)
 * IFR bits: 0 CA2, 1 CA1, 2 SR, 3 CB2, 4 CB1, 5 T2, 6 T1, 7 any enabled flag.
 * </pre>
 * Timing: a counter loaded by a register write shows the latch on the next cycle and the timer
 * flag is set on the cycle the counter passes from 0 to 0xFFFF, so T1 in free-running mode has a
 * period of latch + 2 cycles.
 * Lines: an Input's trigger is its line level (true = high). The outside sets CA1, CA2 (input
 * modes), CB1 and CB2 (input modes) with setState(boolean); in output modes the VIA sets CA2/CB2
 * and runs the port's stateChangeCL2.
 */
public class MOS6522 extends SnapshotModule {

    private static final int IFR_CA2 = 0x01, IFR_CA1 = 0x02, IFR_SR = 0x04, IFR_CB2 = 0x08,
            IFR_CB1 = 0x10, IFR_T2 = 0x20, IFR_T1 = 0x40;

    private final Input irq;
    private final int irqNumber;
    private boolean irqAsserted;

    private int IFR, IER, ACR, PCR;

    // Timer 1
    private int t1Counter = 0xFFFF, t1LatchLo = 0xFF, t1LatchHi = 0xFF;
    private boolean t1Load, t1Armed, t1PB7 = true;
    // Timer 2
    private int t2Counter = 0xFFFF, t2LatchLo = 0xFF;
    private boolean t2Load, t2Armed;
    private boolean lastPB6 = true;

    // Shift register
    private int SR;
    private int srCount;          // bits still to shift, 0 = idle
    private boolean srRunning;
    private int srTimer;          // T2 low-byte divider for shift modes 1, 4 and 5
    private boolean srClockLevel = true; // internal CB1 clock level

    // Input latches
    private int paLatch = 0xFF, pbLatch = 0xFF;

    // Pulse output modes: cycles the line stays low
    private int ca2Pulse, cb2Pulse;

    private InputDevice device;

    /**
     * A VIA port: the IO register pair plus the hooks the boards connect.
     */
    public class Port extends IO {
        /**
         * Runs when line 2 of this port (CA2 for PA, CB2 for PB) changes in an output mode.
         */
        public Runnable stateChangeCL2 = () -> {
        };
        /**
         * Runs when the PCR turns line 2 of this port into an input.
         */
        public Runnable initialiseInput = () -> {
        };

        /**
         * Levels on the port pins as driven by the VIA: output bits give the output register,
         * input bits float high (internal pull-ups).
         *
         * @return The 8-bit pin levels.
         */
        public int readPortLines() {
            return ((output & mask) | ~mask) & 0xFF;
        }
    }

    /**
     * Control line: its trigger is the line level. Edges in input modes set the IFR.
     */
    public class ControlLine extends Input {
        private final int line; // 0 CA1, 1 CA2, 2 CB1, 3 CB2
        boolean driven;         // true while the VIA drives the line (output mode)
        private boolean level = false;

        ControlLine(int line) {
            this.line = line;
        }

        @Override
        public void stateChange() {
            if (trigger == level) return;
            level = trigger;
            // line 2 of a port: tell the board about every level change
            if (line == 1) PA.stateChangeCL2.run();
            else if (line == 3) PB.stateChangeCL2.run();
            if (!driven) edge(line, level);
        }

        /**
         * The VIA drives the line (output modes).
         */
        void drive(boolean newLevel) {
            setState(newLevel);
        }
    }

    public final Port PA;
    public final Port PB;
    public final ControlLine CA1 = new ControlLine(0);
    public final ControlLine CA2 = new ControlLine(1);
    public final ControlLine CB1 = new ControlLine(2);
    public final ControlLine CB2 = new ControlLine(3);

    public MOS6522(Input irq) {
        PA = new Port();
        PB = new Port() {
            @Override
            public int read() {
                return withPB7(super.read());
            }

            @Override
            public int readPortLines() {
                return withPB7(super.readPortLines());
            }
        };
        this.irq = irq;
        irqNumber = irq.getStateNumber();
        connectdevice(new InputDevice());
        // the lines idle high (pull-ups); PA and PB exist now for the CL2 callbacks
        CA1.setState(true);
        CA2.setState(true);
        CB1.setState(true);
        CB2.setState(true);
    }

    /**
     * With ACR bit 7 set, PB7 is the timer 1 output.
     */
    private int withPB7(int v) {
        return (ACR & 0x80) != 0 ? (v & 0x7F) | (t1PB7 ? 0x80 : 0) : v;
    }

    /**
     * Port A changed (ORA or DDRA written). Boards override it.
     */
    protected void portAUpdate() {
    }

    /**
     * Port B changed (ORB or DDRB written). Boards override it.
     */
    protected void portBUpdate() {
    }

    public void connectdevice(InputDevice device) {
        this.device = device;
        device.port = new IO[]{PA, PB};
    }

    // ---------------------------------------------------------------- control lines

    private void edge(int line, boolean rising) {
        switch (line) {
            case 0: // CA1
                if (rising == ((PCR & 0x01) != 0)) {
                    if ((ACR & 0x01) != 0) paLatch = device.port0();
                    setFlag(IFR_CA1);
                    // Handshake output: CA2 goes high again on the active CA1 edge.
                    if ((PCR & 0x0E) == 0x08) CA2.drive(true);
                }
                break;
            case 1: // CA2 input modes
                if ((PCR & 0x08) == 0 && rising == ((PCR & 0x04) != 0)) setFlag(IFR_CA2);
                break;
            case 2: // CB1
                if (rising == ((PCR & 0x10) != 0)) {
                    if ((ACR & 0x02) != 0) pbLatch = device.port1();
                    setFlag(IFR_CB1);
                    if ((PCR & 0xE0) == 0x80) CB2.drive(true);
                }
                // External clock shift modes 3 and 7 shift on the rising CB1 edge.
                int mode = (ACR >> 2) & 7;
                if ((mode == 3 || mode == 7) && rising && srRunning) shiftBit(mode);
                break;
            case 3: // CB2 input modes
                if ((PCR & 0x80) == 0 && rising == ((PCR & 0x40) != 0)) setFlag(IFR_CB2);
                break;
        }
    }

    /**
     * Sets CA2 and CB2 for the current PCR; runs initialiseInput when a line becomes an input.
     */
    private void applyPCR(int oldPCR) {
        boolean ca2WasOut = (oldPCR & 0x08) != 0;
        boolean ca2Out = (PCR & 0x08) != 0;
        CA2.driven = ca2Out;
        if (ca2Out) {
            switch (PCR & 0x0E) {
                case 0x0C -> CA2.drive(false);
                case 0x0E -> CA2.drive(true);
                default -> {
                    // handshake and pulse modes rest high
                    if (!ca2WasOut || (oldPCR & 0x0E) >= 0x0C) CA2.drive(true);
                }
            }
        } else if (ca2WasOut) {
            // an input floats high (pull-up) until something outside drives it
            CA2.setState(true);
            PA.initialiseInput.run();
        }

        boolean cb2WasOut = (oldPCR & 0x80) != 0;
        boolean cb2Out = (PCR & 0x80) != 0;
        // In shift-out modes the shift register owns CB2.
        CB2.driven = cb2Out || srOutMode();
        if (cb2Out) {
            switch (PCR & 0xE0) {
                case 0xC0 -> CB2.drive(false);
                case 0xE0 -> CB2.drive(true);
                default -> {
                    if (!cb2WasOut || (oldPCR & 0xE0) >= 0xC0) CB2.drive(true);
                }
            }
        } else if (cb2WasOut && !srOutMode()) {
            CB2.setState(true);
            PB.initialiseInput.run();
        }
    }

    private boolean srOutMode() {
        return (ACR & 0x10) != 0;
    }

    // ---------------------------------------------------------------- interrupts

    private void setFlag(int flag) {
        IFR |= flag;
        updateIRQ();
    }

    private void clearFlag(int flag) {
        IFR &= ~flag;
        updateIRQ();
    }

    private void updateIRQ() {
        boolean active = (IFR & IER & 0x7F) != 0;
        if (active != irqAsserted) {
            irqAsserted = active;
            if (active) irq.clearState(irqNumber);
            else irq.setState(irqNumber);
        }
    }

    private int readIFR() {
        return (IFR & 0x7F) | ((IFR & IER & 0x7F) != 0 ? 0x80 : 0);
    }

    // ---------------------------------------------------------------- clock

    /**
     * One phi2 cycle: timers, shift register and pulse outputs.
     */
    public void clockcycle() {
        // Timer 1
        if (t1Load) {
            t1Load = false;
            t1Counter = t1LatchLo | (t1LatchHi << 8);
        } else if (t1Counter == 0) {
            t1Counter = 0xFFFF;
            if ((ACR & 0x40) != 0) {
                // free-running: flag every time, reload next cycle, PB7 toggles
                setFlag(IFR_T1);
                t1Load = true;
                t1PB7 = !t1PB7;
                if ((ACR & 0x80) != 0) portBUpdate();
            } else if (t1Armed) {
                t1Armed = false;
                setFlag(IFR_T1);
                if (!t1PB7) {
                    t1PB7 = true;
                    if ((ACR & 0x80) != 0) portBUpdate();
                }
            }
        } else {
            t1Counter--;
        }

        // Timer 2
        if (t2Load) {
            t2Load = false;
        } else if ((ACR & 0x20) == 0) {
            t2Tick();
        } else {
            // pulse counting on falling PB6 edges
            boolean pb6 = (PB.read() & 0x40) != 0;
            if (lastPB6 && !pb6) t2Tick();
            lastPB6 = pb6;
        }

        // Shift register
        int mode = (ACR >> 2) & 7;
        if (mode != 0) shiftCycle(mode);

        // Pulse outputs end after one cycle
        if (ca2Pulse > 0 && --ca2Pulse == 0) CA2.drive(true);
        if (cb2Pulse > 0 && --cb2Pulse == 0) CB2.drive(true);
    }

    private void t2Tick() {
        if (t2Counter == 0) {
            t2Counter = 0xFFFF;
            if (t2Armed) {
                t2Armed = false;
                setFlag(IFR_T2);
            }
        } else t2Counter--;
    }

    private void shiftCycle(int mode) {
        switch (mode) {
            case 1, 4, 5 -> {
                // T2 low byte sets the rate: CB1 toggles every (T2L-L + 2) cycles.
                if (!srRunning && mode != 4) return;
                if (srTimer-- <= 0) {
                    srTimer = t2LatchLo + 1;
                    toggleShiftClock(mode);
                }
            }
            case 2, 6 -> {
                if (!srRunning) return;
                toggleShiftClock(mode);
            }
            default -> {
                // external clock: shifting happens on CB1 edges
            }
        }
    }

    private void toggleShiftClock(int mode) {
        srClockLevel = !srClockLevel;
        CB1.driven = true;
        CB1.setState(srClockLevel);
        CB1.driven = false;
        // data moves on the rising edge
        if (srClockLevel) shiftBit(mode);
    }

    private void shiftBit(int mode) {
        if (mode >= 4) {
            int bit = (SR >> 7) & 1;
            SR = ((SR << 1) | bit) & 0xFF;
            CB2.drive(bit == 1);
        } else {
            SR = ((SR << 1) | (CB2.trigger ? 1 : 0)) & 0xFF;
        }
        if (mode == 4) return; // free-running output: no count, no interrupt
        if (--srCount <= 0) {
            srRunning = false;
            srCount = 0;
            setFlag(IFR_SR);
        }
    }

    /**
     * An SR access clears its flag and, with the shift register on, starts 8 bits.
     */
    private void startShift() {
        clearFlag(IFR_SR);
        if (((ACR >> 2) & 7) == 0) return;
        srCount = 8;
        srRunning = true;
        srTimer = t2LatchLo + 1;
    }

    // ---------------------------------------------------------------- registers

    private void handshakeA(boolean handshake) {
        // Clears the CA1 flag, and the CA2 flag unless CA2 is an independent interrupt input.
        int clear = IFR_CA1;
        if ((PCR & 0x0A) != 0x02) clear |= IFR_CA2;
        clearFlag(clear);
        if (!handshake) return;
        switch (PCR & 0x0E) {
            case 0x08 -> CA2.drive(false);
            case 0x0A -> {
                CA2.drive(false);
                ca2Pulse = 1;
            }
            default -> {
            }
        }
    }

    private void handshakeB(boolean write) {
        int clear = IFR_CB1;
        if ((PCR & 0xA0) != 0x20) clear |= IFR_CB2;
        clearFlag(clear);
        if (!write) return;
        switch (PCR & 0xE0) {
            case 0x80 -> CB2.drive(false);
            case 0xA0 -> {
                CB2.drive(false);
                cb2Pulse = 1;
            }
            default -> {
            }
        }
    }

    public int getByte(int address) {
        switch (address & 0x0F) {
            case 0x00: {
                handshakeB(false);
                int in = (ACR & 0x02) != 0 ? pbLatch : device.port1();
                return withPB7((PB.output & PB.mask) | (in & ~PB.mask & 0xFF)) & 0xFF;
            }
            case 0x01:
                handshakeA(true);
                return ((ACR & 0x01) != 0 ? paLatch : device.port0()) & 0xFF;
            case 0x02:
                return PB.mask;
            case 0x03:
                return PA.mask;
            case 0x04:
                clearFlag(IFR_T1);
                return t1Counter & 0xFF;
            case 0x05:
                return t1Counter >> 8;
            case 0x06:
                return t1LatchLo;
            case 0x07:
                return t1LatchHi;
            case 0x08:
                clearFlag(IFR_T2);
                return t2Counter & 0xFF;
            case 0x09:
                return t2Counter >> 8;
            case 0x0A:
                startShift();
                return SR;
            case 0x0B:
                return ACR;
            case 0x0C:
                return PCR;
            case 0x0D:
                return readIFR();
            case 0x0E:
                return IER | 0x80;
            default: // 0x0F
                return ((ACR & 0x01) != 0 ? paLatch : device.port0()) & 0xFF;
        }
    }

    public void setByte(int address, int data) {
        data &= 0xFF;
        switch (address & 0x0F) {
            case 0x00:
                PB.write(data);
                handshakeB(true);
                portBUpdate();
                break;
            case 0x01:
                PA.write(data);
                handshakeA(true);
                portAUpdate();
                break;
            case 0x02:
                PB.mask = data;
                portBUpdate();
                break;
            case 0x03:
                PA.mask = data;
                portAUpdate();
                break;
            case 0x04:
            case 0x06:
                t1LatchLo = data;
                break;
            case 0x05:
                t1LatchHi = data;
                clearFlag(IFR_T1);
                t1Load = true;
                t1Armed = true;
                if ((ACR & 0x80) != 0 && t1PB7) {
                    t1PB7 = false;
                    portBUpdate();
                } else t1PB7 = false;
                break;
            case 0x07:
                t1LatchHi = data;
                clearFlag(IFR_T1);
                break;
            case 0x08:
                t2LatchLo = data;
                break;
            case 0x09:
                t2Counter = t2LatchLo | (data << 8);
                t2Load = true;
                t2Armed = true;
                clearFlag(IFR_T2);
                break;
            case 0x0A:
                SR = data;
                startShift();
                break;
            case 0x0B: {
                int old = ACR;
                ACR = data;
                if (((old ^ ACR) & 0x1C) != 0) {
                    CB2.driven = (PCR & 0x80) != 0 || srOutMode();
                    if (((ACR >> 2) & 7) == 4) srRunning = true;
                }
                if (((old ^ ACR) & 0x80) != 0) portBUpdate();
                break;
            }
            case 0x0C: {
                int old = PCR;
                PCR = data;
                applyPCR(old);
                break;
            }
            case 0x0D:
                IFR &= ~(data & 0x7F);
                updateIRQ();
                break;
            case 0x0E:
                if ((data & 0x80) != 0) IER |= data & 0x7F;
                else IER &= ~data & 0x7F;
                updateIRQ();
                break;
            case 0x0F:
                PA.write(data);
                portAUpdate();
                break;
        }
    }

    /**
     * Hardware reset: registers cleared (ports inputs, timers stopped, interrupts off). The port
     * hooks are not called: the boards set their lines themselves after a reset.
     */
    public void reset() {
        PA.reset();
        PB.reset();
        int oldPCR = PCR;
        IFR = IER = ACR = PCR = 0;
        t1Load = t2Load = t1Armed = t2Armed = false;
        t1PB7 = true;
        SR = srCount = 0;
        srRunning = false;
        srClockLevel = true;
        ca2Pulse = cb2Pulse = 0;
        paLatch = pbLatch = 0xFF;
        CA2.driven = false;
        CB2.driven = false;
        CB1.driven = false;
        // inputs float high
        CA2.setState(true);
        CB2.setState(true);
        if ((oldPCR & 0x08) != 0) PA.initialiseInput.run();
        if ((oldPCR & 0x80) != 0) PB.initialiseInput.run();
        irqAsserted = true;
        updateIRQ();
    }

    @Override
    protected void createState() {
        ssw(0, PA.output);
        ssw(0, PB.output);
        ssw(0, PA.mask);
        ssw(0, PB.mask);
        ssw(1, t1Counter);
        ssw(0, t1LatchLo);
        ssw(0, t1LatchHi);
        ssw(1, t2Counter);
        ssw(0, t2LatchLo);
        ssw(0, SR);
        ssw(0, ACR);
        ssw(0, PCR);
        ssw(0, IFR);
        ssw(0, IER);
        ssw(0, (t1Armed ? 1 : 0) | (t2Armed ? 2 : 0) | (t1PB7 ? 4 : 0));
    }

    @Override
    public void restoreState(byte[] state) {
        ss_pos = 0;
        snapshot = state;
        PA.output = ssr(0);
        PB.output = ssr(0);
        PA.mask = ssr(0);
        PB.mask = ssr(0);
        t1Counter = ssr(1);
        t1LatchLo = ssr(0);
        t1LatchHi = ssr(0);
        t2Counter = ssr(1);
        t2LatchLo = ssr(0);
        SR = ssr(0);
        ACR = ssr(0);
        int pcr = ssr(0);
        IFR = ssr(0);
        IER = ssr(0);
        int f = ssr(0);
        t1Armed = (f & 1) != 0;
        t2Armed = (f & 2) != 0;
        t1PB7 = (f & 4) != 0;
        int old = PCR;
        PCR = pcr;
        applyPCR(old);
        updateIRQ();
    }

    @Override
    public boolean include() {
        return true;
    }
}
