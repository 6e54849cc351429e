/*
 * Emulates a Z80 against a T-state clock. Each clockCycle() first repeats any pending port write
 * and counts down the wait left by the previous instruction. When that wait reaches zero, it takes
 * an interrupt or fetches and runs one instruction through step() and the execute methods. Each
 * decoded path adds its T-states to cycles, and clockCycle() turns that total into the wait. The
 * DD/FD prefix is kept in a field for the length of one instruction so the register helpers can
 * swap HL for IX or IY. A port read that is not ready sets retry, and clockCycle() then restores
 * PC and R so the whole instruction runs again.
 */
package dalnolix;

import pcb.Microprocessor;
import pcb.PLA;
import pcb.signal.Interrupt;
import pcb.signal.MaskableInterrupt;

/**
 * Zilog Z80 CPU.
 * <p>
 * Each instruction is decoded from the fields of its opcode (x = bits 6-7, y = bits 3-5,
 * z = bits 0-2) and carried out in the first clock cycle it is given; the CPU then waits out the
 * rest of the instruction's T-states, one per clockCycle(). Flags use DecodeZ80's szp table (sign,
 * zero and parity of a byte) plus the undocumented bits 3 and 5 of the result.
 * <p>
 * The bus: memory goes through memory.getDATA()/setDATA() with the address placed by setAB()
 * (memory.AB = AB by default, overridden for the CP/M cartridge's shifted bus). I/O puts the
 * 16-bit port address in AB and memory.AB and calls readPort() (false: not ready, the instruction
 * is retried on the next cycle) or writePort() with the byte in memory.DATA. A port write is
 * offered twice, on two consecutive cycles, because a board may accept I/O only on alternate
 * ticks (the C128 does); boards whose writePort acts on every call see the write twice.
 * <p>
 * Interrupts are sampled between instructions: the non-maskable input on a rising edge (to
 * $0066), the maskable input while it is held and IFF1 is set, in mode 0 and 1 as RST $38 and in
 * mode 2 through the table at I*256+$FF (the data bus reads $FF). HALT repeats until an interrupt.
 * <p>
 * Not finished yet: T-states of the DD/FD forms and of the interrupt responses are close to, not
 * exactly, the documented counts; the undocumented flag bits 3/5 of BIT n,(HL) and of the block
 * instructions are approximate.
 */
public class Z80 extends Microprocessor {

    /**
     * Bit masks of the F register: carry, add/subtract, parity/overflow, undocumented bit 3, half
     * carry, undocumented bit 5, zero and sign.
     */
    private static final int FC = 0x01, FN = 0x02, FPV = 0x04, F3 = 0x08, FH = 0x10, F5 = 0x20, FZ = 0x40, FS = 0x80;

    /**
     * Both lines are read only through newFlag, in interrupt(); a nonzero value means the line is
     * active.
     */
    private final MaskableInterrupt irq;
    private final Interrupt nmi;

    // registers
    private int A, F, B, C, D, E, H, L;
    /**
     * Shadow set, swapped with the main registers by EX AF,AF' and EXX; every 8-bit register holds
     * 0-255.
     */
    private int A_, F_, B_, C_, D_, E_, H_, L_;
    /**
     * IX, IY, SP and PC are kept within 0-65535 by masking on every update; R counts opcode
     * fetches in its low 7 bits.
     */
    private int IX, IY, SP, PC, I, R;
    /**
     * IFF1 gates maskable interrupts; IFF2 keeps the value IFF1 had before an NMI so RETN can
     * restore it.
     */
    private boolean IFF1, IFF2;
    private int IM;
    /**
     * Set by HALT while PC points back at the HALT opcode, so the instruction keeps re-executing.
     */
    private boolean halted;
    /**
     * Set by EI so that the instruction after EI runs before a maskable interrupt can be taken.
     */
    private boolean eiPending;
    /**
     * Level of the NMI line at the previous instruction boundary; only a change from inactive to
     * active triggers an NMI.
     */
    private boolean nmiLast;

    // instruction state
    private int wait;
    /**
     * T-states of the instruction being decoded; it starts at 4 for the opcode fetch and each path
     * adds the rest. The wait field holds how many of those cycles are still to be waited out.
     */
    private int cycles;
    private int prefix; // 0, 0xDD or 0xFD
    /**
     * Set by in() when the board is not ready; clockCycle() then rolls the instruction back.
     */
    private boolean retry;
    /**
     * PC and R at the start of the instruction, restored on retry so that prefix and opcode
     * fetches are not counted twice.
     */
    private int instructionPC, instructionR;
    /**
     * The last OUT's port and byte, offered to writePort() once more on the next clockCycle().
     */
    private boolean portWritePending;
    private int pendingPort, pendingData;

    /**
     * defaultState() puts the registers in their power-on values before the first cycle.
     */
    public Z80(PLA memory, MaskableInterrupt irq, Interrupt nmi) {
        super(memory);
        this.irq = irq;
        this.nmi = nmi;
        defaultState();
    }

    // ------------------------------------------------------------------ bus

    /**
     * Places AB on the board's address bus. Overridden by boards that map the Z80's addresses.
     */
    protected void setAB() {
        // Default mapping: the CPU address goes to the board unchanged.
        memory.AB = AB;
    }

    /**
     * Reads the I/O port in AB (also on memory.AB). Returns false when the board is not ready; the
     * instruction is then tried again on the next cycle. On true the byte is in memory.DATA.
     */
    protected boolean readPort() {
        // Default board with no I/O: every port reads as $FF and is always ready.
        memory.DATA = 0xFF;
        return true;
    }

    /**
     * Writes memory.DATA to the I/O port in AB (also on memory.AB).
     */
    protected void writePort() {
    }

    /**
     * Every memory read goes through AB and setAB(), so a board that overrides setAB() sees each
     * access; the address wraps at 16 bits.
     */
    private int read(int address) {
        AB = address & 0xFFFF;
        setAB();
        return memory.getDATA() & 0xFF;
    }

    /**
     * Same path as read(); only the low 8 bits of value reach the bus.
     */
    private void write(int address, int value) {
        AB = address & 0xFFFF;
        setAB();
        memory.DATA = value & 0xFF;
        memory.setDATA();
    }

    /**
     * I/O bypasses setAB(): the port number is put on memory.AB directly, so boards that remap
     * memory addresses do not remap ports.
     */
    private int in(int port) {
        AB = port & 0xFFFF;
        memory.AB = AB;
        // On a not-ready port the returned $FF is a placeholder; callers check retry before using
        // it.
        if (!readPort()) {
            retry = true;
            return 0xFF;
        }
        return memory.DATA & 0xFF;
    }

    /**
     * The first offer of the write happens here; the stored copy is repeated by the next
     * clockCycle().
     */
    private void out(int port, int value) {
        AB = port & 0xFFFF;
        memory.AB = AB;
        memory.DATA = value & 0xFF;
        writePort();
        portWritePending = true;
        pendingPort = AB;
        pendingData = value & 0xFF;
    }

    /**
     * PC wraps, so a fetch at $FFFF continues at $0000.
     */
    private int fetchByte() {
        int value = read(PC);
        PC = PC + 1 & 0xFFFF;
        return value;
    }

    /**
     * Operands are little-endian: for bytes 34 12 this returns $1234.
     */
    private int fetchWord() {
        int low = fetchByte();
        return fetchByte() << 8 | low;
    }

    private int opcodeFetch() {
        // Only the low 7 bits of R count; bit 7 is kept, so R=$FF becomes $80 and R=$7F becomes
        // $00.
        R = R & 0x80 | (R + 1) & 0x7F;
        return fetchByte();
    }

    /**
     * High byte first: with SP=$8000, pushing $1234 stores $12 at $7FFF and $34 at $7FFE, leaving
     * SP=$7FFE.
     */
    private void push(int value) {
        SP = SP - 1 & 0xFFFF;
        write(SP, value >> 8);
        SP = SP - 1 & 0xFFFF;
        write(SP, value);
    }

    /**
     * Reverses push(): low byte from SP, high byte from SP+1.
     */
    private int pop() {
        int low = read(SP);
        SP = SP + 1 & 0xFFFF;
        int high = read(SP);
        SP = SP + 1 & 0xFFFF;
        return high << 8 | low;
    }

    /**
     * read() masks the address, so a word at $FFFF takes its high byte from $0000.
     */
    private int readWord(int address) {
        return read(address) | read(address + 1) << 8;
    }

    private void writeWord(int address, int value) {
        write(address, value);
        write(address + 1, value >> 8);
    }

    // ------------------------------------------------------------------ Microprocessor

    @Override
    public void defaultState() {
        // A, F, IX, IY and SP start at $FF/$FFFF and PC at 0, with interrupts disabled and mode 0.
        A = F = 0xFF;
        B = C = D = E = H = L = 0;
        A_ = F_ = B_ = C_ = D_ = E_ = H_ = L_ = 0;
        IX = IY = 0xFFFF;
        SP = 0xFFFF;
        PC = 0;
        I = R = 0;
        IFF1 = IFF2 = false;
        IM = 0;
        halted = false;
        eiPending = false;
        wait = 0;
        prefix = 0;
        portWritePending = false;
        // currentPC is the value shown for the instruction being run; clockCycle() sets it at each
        // instruction start.
        currentPC = 0;
    }

    /**
     * Called when the board switches to this CPU: the next cycle starts a new instruction.
     */
    @Override
    public void enable() {
        // Any T-states left from an earlier instruction are dropped.
        wait = 0;
    }

    /**
     * The interrupt lines changed; they are sampled before the next instruction.
     */
    public void updateIRQ() {
    }

    @Override
    public boolean isFetchCycle() {
        // True when the next clockCycle() will start a new instruction or take an interrupt.
        return wait == 0;
    }

    @Override
    public String get_internal_bus_values() {
        return "";
    }

    @Override
    public String getStateLabels() {
        return " PC   AF   BC   DE   HL   IX   IY   SP  I  R  IFF IM";
    }

    @Override
    public String getStateValues() {
        // Registers are shown as pairs, IFF1 and IFF2 as two digits, and " HALT" is appended while
        // halted.
        return hex4(PC) + " " + hex4(A << 8 | F) + " " + hex4(B << 8 | C) + " " + hex4(D << 8 | E) + " "
                + hex4(H << 8 | L) + " " + hex4(IX) + " " + hex4(IY) + " " + hex4(SP) + " " + hex2(I) + " " + hex2(R)
                + " " + (IFF1 ? 1 : 0) + (IFF2 ? 1 : 0) + "  " + IM + (halted ? " HALT" : "");
    }

    /**
     * Masking keeps negative or oversized values at four hex digits.
     */
    private static String hex4(int v) {
        return String.format("%04X", v & 0xFFFF);
    }

    private static String hex2(int v) {
        return String.format("%02X", v & 0xFF);
    }

    /**
     * Each call is one T-state. An instruction runs fully in the call that starts it, and the
     * remaining cycles-1 calls only count down.
     */
    @Override
    public void clockCycle() {
        // The repeat comes before the wait check, so it happens on the very next tick even though
        // the OUT instruction is still counting down.
        if (portWritePending) {
            // offer the last port write a second time, on the following tick
            portWritePending = false;
            AB = pendingPort;
            memory.AB = AB;
            memory.DATA = pendingData;
            writePort();
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // The breakpoint check sees the address of the instruction about to run, before any prefix
        // byte is fetched.
        currentPC = PC;
        if (memory.getBreakpoint(PC)) {
            AB = PC;
            breakpoint();
        }
        instructionPC = PC;
        instructionR = R;
        retry = false;
        // Every path below adds to this opcode-fetch base.
        cycles = 4;
        // An interrupt replaces the instruction at this boundary; the instruction at PC runs on a
        // later boundary.
        if (!interrupt()) step();
        if (retry) {
            // a port was not ready: undo the fetches and try again on the next cycle
            PC = instructionPC;
            // Also resetting prefix and wait means the next tick fetches the same instruction
            // again from its first byte.
            R = instructionR;
            prefix = 0;
            wait = 0;
            return;
        }
        // The current tick counts as the first T-state: a NOP with 4 cycles leaves wait=3, so the
        // CPU takes 4 calls in all.
        wait = cycles - 1;
    }

    /**
     * Takes a pending interrupt between instructions. Returns true when one was taken.
     */
    private boolean interrupt() {
        boolean nmiLine = nmi.newFlag != 0;
        // Edge detection: a line held active causes one NMI, not one per instruction.
        boolean nmiEdge = nmiLine && !nmiLast;
        nmiLast = nmiLine;
        if (nmiEdge) {
            leaveHalt();
            // IFF1 is saved in IFF2 and then cleared, so RETN restores the state from before the
            // NMI.
            IFF2 = IFF1;
            IFF1 = false;
            R = R & 0x80 | (R + 1) & 0x7F;
            // leaveHalt() has already moved PC past the HALT, so the return address is the
            // instruction after it.
            push(PC);
            PC = 0x66;
            cycles = 11;
            return true;
        }
        // The boundary right after EI skips the maskable check once; an NMI is still taken, since
        // it is tested first.
        if (eiPending) {
            eiPending = false;
            return false;
        }
        // The maskable input is level-sensitive: it is taken at each boundary while active and
        // IFF1 is set.
        if (IFF1 && irq.newFlag != 0) {
            leaveHalt();
            IFF1 = IFF2 = false;
            R = R & 0x80 | (R + 1) & 0x7F;
            push(PC);
            if (IM == 2) {
                // Vector fetch: with I=$20 the new PC is read from $20FF (low byte) and $2100
                // (high byte).
                PC = readWord(I << 8 | 0xFF);
                cycles = 19;
            } else {
                PC = 0x38;
                cycles = 13;
            }
            return true;
        }
        return false;
    }

    /**
     * HALT leaves PC on its own opcode, so leaving the halt moves PC past it before the return
     * address is pushed.
     */
    private void leaveHalt() {
        if (halted) {
            halted = false;
            PC = PC + 1 & 0xFFFF;
        }
    }

    // ------------------------------------------------------------------ decoding

    private void step() {
        // The base 4 cycles cover this fetch; each prefix fetch below adds 4 more and increments
        // R.
        int op = opcodeFetch();
        prefix = 0;
        // Only the last of several DD/FD bytes counts: DD FD 21 nn nn acts as LD IY,nn.
        while (op == 0xDD || op == 0xFD) {
            prefix = op;
            cycles += 4;
            op = opcodeFetch();
        }
        switch (op) {
            case 0xCB:
                // DD CB and FD CB use the displaced-operand layout; a plain CB takes its second
                // opcode through an M1-style fetch that increments R.
                if (prefix != 0) executeIndexedCB();
                else executeCB(opcodeFetch());
                break;
            case 0xED:
                // ED instructions ignore a preceding DD/FD, so the prefix is dropped before
                // decoding.
                prefix = 0;
                executeED(opcodeFetch());
                break;
            default:
                execute(op);
        }
        // Cleared so that the register helpers see no prefix outside the instruction that set it.
        prefix = 0;
    }

    // 8-bit register access by code: 0 B, 1 C, 2 D, 3 E, 4 H, 5 L, 6 (HL), 7 A
    // H and L become IXH/IXL or IYH/IYL under a prefix (not when (IX+d) is also used).
    private int getReg(int r) {
        // Code 6, the (HL) operand, returns 0 here; the memory form is handled by the callers.
        switch (r) {
            case 0: return B;
            case 1: return C;
            case 2: return D;
            case 3: return E;
            // IX>>8 is the high byte because IX always stays within 16 bits.
            case 4: return prefix == 0xDD ? IX >> 8 : prefix == 0xFD ? IY >> 8 : H;
            case 5: return prefix == 0xDD ? IX & 0xFF : prefix == 0xFD ? IY & 0xFF : L;
            case 7: return A;
            default: return 0;
        }
    }

    private void setReg(int r, int v) {
        v &= 0xFF;
        switch (r) {
            case 0: B = v; break;
            case 1: C = v; break;
            case 2: D = v; break;
            case 3: E = v; break;
            case 4:
                // Only the selected byte of IX or IY changes: IX=$1234 with v=$AB gives $AB34.
                if (prefix == 0xDD) IX = IX & 0xFF | v << 8;
                else if (prefix == 0xFD) IY = IY & 0xFF | v << 8;
                else H = v;
                break;
            case 5:
                if (prefix == 0xDD) IX = IX & 0xFF00 | v;
                else if (prefix == 0xFD) IY = IY & 0xFF00 | v;
                else L = v;
                break;
            case 7: A = v; break;
            default: break;
        }
    }

    /**
     * Plain register access, ignoring any prefix (for LD r,(IX+d) and LD (IX+d),r).
     */
    private int getReg8(int r) {
        // The prefix is restored afterwards because the same instruction may still use it for the
        // (IX+d) address.
        int saved = prefix;
        prefix = 0;
        int v = getReg(r);
        prefix = saved;
        return v;
    }

    private void setReg8(int r, int v) {
        int saved = prefix;
        prefix = 0;
        setReg(r, v);
        prefix = saved;
    }

    /**
     * The 16-bit "HL" of the current instruction, which becomes IX or IY under a prefix.
     */
    private int HL() {
        return prefix == 0xDD ? IX : prefix == 0xFD ? IY : H << 8 | L;
    }

    /**
     * Under DD or FD, H and L are not changed.
     */
    private void setHL(int v) {
        v &= 0xFFFF;
        if (prefix == 0xDD) IX = v;
        else if (prefix == 0xFD) IY = v;
        else {
            H = v >> 8;
            L = v & 0xFF;
        }
    }

    /**
     * The address of the (HL) operand: (IX+d)/(IY+d) under a prefix, fetching d.
     */
    private int memoryOperand() {
        // Without a prefix the address is plain HL and no displacement byte is read.
        if (prefix == 0) return H << 8 | L;
        // The byte cast makes the displacement signed: $FE is -2, so IX=$1000 gives $0FFE.
        int d = (byte) fetchByte();
        // Covers the displacement fetch and address addition of the indexed forms.
        cycles += 8;
        return HL() + d & 0xFFFF;
    }

    // register pairs: 0 BC, 1 DE, 2 HL (IX/IY), 3 SP (or AF for PUSH/POP)
    private int getRP(int p) {
        switch (p) {
            case 0: return B << 8 | C;
            case 1: return D << 8 | E;
            case 2: return HL();
            // Code 3 means SP here; getRP2() makes it AF for PUSH and POP.
            default: return SP;
        }
    }

    private void setRP(int p, int v) {
        v &= 0xFFFF;
        switch (p) {
            case 0: B = v >> 8; C = v & 0xFF; break;
            case 1: D = v >> 8; E = v & 0xFF; break;
            case 2: setHL(v); break;
            default: SP = v;
        }
    }

    /**
     * PUSH AF and POP AF use code 3 for AF, with A as the high byte.
     */
    private int getRP2(int p) {
        return p == 3 ? A << 8 | F : getRP(p);
    }

    private void setRP2(int p, int v) {
        if (p == 3) {
            A = v >> 8 & 0xFF;
            F = v & 0xFF;
        } else setRP(p, v);
    }

    private boolean condition(int cc) {
        // cc: 0 NZ, 1 Z, 2 NC, 3 C, 4 PO, 5 PE, 6 P, 7 M.
        switch (cc) {
            case 0: return (F & FZ) == 0;
            case 1: return (F & FZ) != 0;
            case 2: return (F & FC) == 0;
            case 3: return (F & FC) != 0;
            case 4: return (F & FPV) == 0;
            case 5: return (F & FPV) != 0;
            case 6: return (F & FS) == 0;
            default: return (F & FS) != 0;
        }
    }

    private void execute(int op) {
        // Example: $78 (LD A,B) gives x=1, y=7, z=0; p and q split y for the register-pair forms.
        int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
        switch (x) {
            case 0:
                executeX0(op, y, z, p, q);
                break;
            case 1:
                // $76 would otherwise decode as LD (HL),(HL), so it is checked before the z==6 and
                // y==6 branches.
                if (op == 0x76) { // HALT: repeat until an interrupt
                    halted = true;
                    // PC goes back onto the HALT so each later boundary fetches it again, costing
                    // 4 T-states and an R increment each time.
                    PC = PC - 1 & 0xFFFF;
                } else if (z == 6) {
                    // The destination uses getReg8/setReg8 so LD H,(IX+d) loads H, not IXH.
                    int a = memoryOperand();
                    setReg8(y, read(a));
                    cycles += 3;
                } else if (y == 6) {
                    // LD (IX+d),H stores H itself, not IXH.
                    int a = memoryOperand();
                    write(a, getReg8(z));
                    cycles += 3;
                } else setReg(y, getReg(z));
                break;
            case 2:
                if (z == 6) {
                    // ALU with a memory operand: 7 T-states plain, 19 with (IX+d).
                    alu(y, read(memoryOperand()));
                    cycles += 3;
                } else alu(y, getReg(z));
                break;
            default:
                executeX3(op, y, z, p, q);
        }
    }

    /**
     * Row x=0: relative jumps, 16-bit loads and arithmetic, indirect loads, INC/DEC and the
     * accumulator ops.
     */
    private void executeX0(int op, int y, int z, int p, int q) {
        switch (z) {
            case 0:
                switch (y) {
                    case 0: break; // NOP
                    // Only A and F are swapped; the other registers need EXX.
                    case 1: { // EX AF,AF'
                        int t = A; A = A_; A_ = t;
                        t = F; F = F_; F_ = t;
                        break;
                    }
                    case 2: { // DJNZ
                        int d = (byte) fetchByte();
                        // DJNZ: 8 T-states when B reaches 0, 13 when the jump is taken; B wraps,
                        // so B=0 gives 255 and the jump is taken.
                        cycles = cycles + 4;
                        B = B - 1 & 0xFF;
                        if (B != 0) {
                            PC = PC + d & 0xFFFF;
                            cycles += 5;
                        }
                        break;
                    }
                    case 3: { // JR
                        int d = (byte) fetchByte();
                        PC = PC + d & 0xFFFF;
                        cycles += 8;
                        break;
                    }
                    // y=4..7 select NZ, Z, NC and C as condition codes 0..3.
                    default: { // JR cc
                        int d = (byte) fetchByte();
                        cycles += 3;
                        // 7 T-states when not taken, 12 when taken.
                        if (condition(y - 4)) {
                            PC = PC + d & 0xFFFF;
                            cycles += 5;
                        }
                    }
                }
                break;
            case 1:
                if (q == 0) {
                    // LD rp,nn: p=2 loads IX/IY under a prefix; 10 T-states.
                    setRP(p, fetchWord());
                    cycles += 6;
                } else { // ADD HL,rp
                    // ADD HL,rp leaves S, Z and P/V alone; under a prefix both operands may be IX
                    // or IY, as with ADD IX,IX.
                    setHL(add16(HL(), getRP(p)));
                    cycles += 7;
                }
                break;
            case 2:
                switch (y) {
                    // y picks the form: 0/1 LD (BC),A / LD A,(BC), 2/3 the DE forms, 4/5 LD
                    // (nn),HL / LD HL,(nn), 6/7 LD (nn),A / LD A,(nn).
                    case 0: write(B << 8 | C, A); cycles += 3; break;
                    case 1: A = read(B << 8 | C); cycles += 3; break;
                    case 2: write(D << 8 | E, A); cycles += 3; break;
                    case 3: A = read(D << 8 | E); cycles += 3; break;
                    case 4: writeWord(fetchWord(), HL()); cycles += 12; break;
                    case 5: setHL(readWord(fetchWord())); cycles += 12; break;
                    case 6: write(fetchWord(), A); cycles += 9; break;
                    default: A = read(fetchWord()); cycles += 9;
                }
                break;
            case 3:
                // INC/DEC rp: no flags change and the value wraps at 16 bits ($FFFF+1 = 0); 6
                // T-states.
                setRP(p, getRP(p) + (q == 0 ? 1 : -1));
                cycles += 2;
                break;
            case 4:
            case 5:
                // INC/DEC (HL) is a read-modify-write on one address, fetching the displacement
                // only once.
                if (y == 6) {
                    int a = memoryOperand();
                    write(a, z == 4 ? inc8(read(a)) : dec8(read(a)));
                    cycles += 7;
                } else setReg(y, z == 4 ? inc8(getReg(y)) : dec8(getReg(y)));
                break;
            case 6:
                if (y == 6) {
                    int a = memoryOperand();
                    // LD (IX+d),n fetches the displacement and the immediate in one overlapped
                    // step, so 3 of the 8 added cycles are removed, giving 19 T-states.
                    if (prefix != 0) cycles -= 3;
                    write(a, fetchByte());
                    cycles += 6;
                } else {
                    setReg(y, fetchByte());
                    cycles += 3;
                }
                break;
            default:
                accumulatorOp(y);
        }
    }

    /**
     * Row x=3: returns, POP/PUSH, jumps, calls, RST, I/O with an immediate port, exchanges and
     * DI/EI.
     */
    private void executeX3(int op, int y, int z, int p, int q) {
        switch (z) {
            case 0: // RET cc
                // RET cc: 5 T-states when not taken, 11 when taken.
                cycles += 1;
                if (condition(y)) {
                    PC = pop();
                    cycles += 6;
                }
                break;
            case 1:
                if (q == 0) {
                    // POP rp2: code 3 loads AF.
                    setRP2(p, pop());
                    cycles += 6;
                } else switch (p) {
                    case 0: PC = pop(); cycles += 6; break; // RET
                    // Swaps BC, DE and HL with the shadow set; IX, IY and AF stay.
                    case 1: { // EXX
                        int t;
                        t = B; B = B_; B_ = t;
                        t = C; C = C_; C_ = t;
                        t = D; D = D_; D_ = t;
                        t = E; E = E_; E_ = t;
                        t = H; H = H_; H_ = t;
                        t = L; L = L_; L_ = t;
                        break;
                    }
                    // JP (HL) jumps to the value of HL (or IX/IY), not to a word read from memory.
                    case 2: PC = HL(); break; // JP (HL)
                    default: SP = HL(); cycles += 2; // LD SP,HL
                }
                break;
            case 2: { // JP cc,nn
                // The address is fetched even when the jump is not taken, so PC always passes it;
                // 10 T-states either way.
                int nn = fetchWord();
                if (condition(y)) PC = nn;
                cycles += 6;
                break;
            }
            case 3:
                switch (y) {
                    case 0: PC = fetchWord(); cycles += 6; break;
                    // OUT (n),A: A supplies both the port's high byte and the data.
                    case 2: out(A << 8 | fetchByte(), A); cycles += 7; break;
                    case 3: {
                        // A changes only when the port was ready; on retry the whole instruction
                        // is undone.
                        int v = in(A << 8 | fetchByte());
                        if (!retry) A = v;
                        cycles += 7;
                        break;
                    }
                    case 4: { // EX (SP),HL
                        // 19 T-states in all; under a prefix it exchanges (SP) with IX or IY.
                        int v = readWord(SP);
                        writeWord(SP, HL());
                        setHL(v);
                        cycles += 15;
                        break;
                    }
                    case 5: { // EX DE,HL (never affected by a prefix)
                        // Swaps D/E with the real H/L even under a prefix, because it uses the
                        // fields directly.
                        int t = D; D = H; H = t;
                        t = E; E = L; L = t;
                        break;
                    }
                    case 6: IFF1 = IFF2 = false; break;
                    // eiPending delays the acceptance of a maskable interrupt until after the next
                    // instruction.
                    case 7: IFF1 = IFF2 = true; eiPending = true; break;
                    default: break; // CB handled by step()
                }
                break;
            case 4: { // CALL cc,nn
                // CALL cc: 10 T-states when not taken, 17 when taken, with the return address
                // after the operand.
                int nn = fetchWord();
                cycles += 6;
                if (condition(y)) {
                    push(PC);
                    PC = nn;
                    cycles += 7;
                }
                break;
            }
            case 5:
                if (q == 0) {
                    // PUSH rp2: 11 T-states; code 3 pushes AF.
                    push(getRP2(p));
                    cycles += 7;
                } else if (p == 0) { // CALL nn
                    // p=1..3 are the DD, ED and FD prefix bytes, which step() consumes before
                    // execute() is reached, so only CALL nn arrives here.
                    int nn = fetchWord();
                    push(PC);
                    PC = nn;
                    cycles += 13;
                }
                break;
            case 6:
                alu(y, fetchByte());
                cycles += 3;
                break;
            default: // RST
                push(PC);
                // RST: y times 8, so $FF (y=7) jumps to $0038.
                PC = y << 3;
                cycles += 7;
        }
    }

    // ------------------------------------------------------------------ arithmetic

    private void alu(int operation, int v) {
        // operation: 0 ADD, 1 ADC, 2 SUB, 3 SBC, 4 AND, 5 XOR, 6 OR, 7 CP.
        switch (operation) {
            case 0: add8(v, 0); break;
            case 1: add8(v, F & FC); break;
            case 2: sub8(v, 0, true); break;
            case 3: sub8(v, F & FC, true); break;
            // AND always sets H; the logical operations clear N and C because szp carries only
            // sign, zero and parity.
            case 4: A &= v; F = DecodeZ80.szp[A] | FH | A & (F3 | F5); break;
            case 5: A ^= v; F = DecodeZ80.szp[A] | A & (F3 | F5); break;
            case 6: A |= v; F = DecodeZ80.szp[A] | A & (F3 | F5); break;
            default: { // CP: flags 3/5 from the operand
                int a = A;
                sub8(v, 0, false);
                // CP compares without storing, then takes bits 3 and 5 from the operand instead of
                // the result.
                F = F & ~(F3 | F5) | v & (F3 | F5);
                A = a;
            }
        }
    }

    private void add8(int v, int carry) {
        int result = A + v + carry;
        // Bit 8 of the unmasked sum is the carry out of bit 7.
        int f = (result & 0x100) != 0 ? FC : 0;
        // Bit 4 of A^v^result is the carry into bit 4: $0F+$01 gives $10, so H is set.
        if (((A ^ v ^ result) & 0x10) != 0) f |= FH;
        // Overflow when the operands have the same sign and the result's sign differs: $7F+$01 =
        // $80 sets P/V.
        if (((A ^ ~v) & (A ^ result) & 0x80) != 0) f |= FPV;
        A = result & 0xFF;
        F = f | A & (FS | F3 | F5) | (A == 0 ? FZ : 0);
    }

    private void sub8(int v, int carry, boolean store) {
        int result = A - v - carry;
        // The difference goes negative on a borrow, so bit 8 is set: 0-1 = -1 sets C.
        int f = FN | ((result & 0x100) != 0 ? FC : 0);
        if (((A ^ v ^ result) & 0x10) != 0) f |= FH;
        // Overflow on subtraction needs operands of different sign: $80-$01 = $7F sets P/V.
        if (((A ^ v) & (A ^ result) & 0x80) != 0) f |= FPV;
        result &= 0xFF;
        F = f | result & (FS | F3 | F5) | (result == 0 ? FZ : 0);
        // With store false only F changes, which CP relies on.
        if (store) A = result;
    }

    private int inc8(int v) {
        int r = v + 1 & 0xFF;
        // C is kept; P/V is set only when $7F wraps to $80, and H when the low nibble rolls over
        // to 0.
        F = F & FC | r & (FS | F3 | F5) | (r == 0 ? FZ : 0) | ((r & 0x0F) == 0 ? FH : 0) | (v == 0x7F ? FPV : 0);
        return r;
    }

    private int dec8(int v) {
        int r = v - 1 & 0xFF;
        // H is set when the low nibble borrows (v ends in 0), and P/V when $80 becomes $7F.
        F = F & FC | FN | r & (FS | F3 | F5) | (r == 0 ? FZ : 0) | ((v & 0x0F) == 0 ? FH : 0) | (v == 0x80 ? FPV : 0);
        return r;
    }

    private int add16(int a, int b) {
        int r = a + b;
        // S, Z and P/V are kept; H is the carry out of bit 11 ($0FFF+1 sets it), and bits 3/5 come
        // from the result's high byte.
        F = F & (FS | FZ | FPV) | ((r & 0x10000) != 0 ? FC : 0) | (((a ^ b ^ r) & 0x1000) != 0 ? FH : 0) | r >> 8 & (F3 | F5);
        return r & 0xFFFF;
    }

    private int adc16(int a, int b) {
        int r = a + b + (F & FC);
        int f = ((r & 0x10000) != 0 ? FC : 0) | (((a ^ b ^ r) & 0x1000) != 0 ? FH : 0) | r >> 8 & (FS | F3 | F5);
        // Unlike ADD HL, ADC sets S, Z and P/V from the full 16-bit result: $7FFF+1 overflows to
        // $8000.
        if (((a ^ ~b) & (a ^ r) & 0x8000) != 0) f |= FPV;
        if ((r & 0xFFFF) == 0) f |= FZ;
        F = f;
        return r & 0xFFFF;
    }

    private int sbc16(int a, int b) {
        int r = a - b - (F & FC);
        int f = FN | ((r & 0x10000) != 0 ? FC : 0) | (((a ^ b ^ r) & 0x1000) != 0 ? FH : 0) | r >> 8 & (FS | F3 | F5);
        // Overflow when the operands' signs differ and the result's sign differs from a: $8000-1 =
        // $7FFF sets P/V.
        if (((a ^ b) & (a ^ r) & 0x8000) != 0) f |= FPV;
        if ((r & 0xFFFF) == 0) f |= FZ;
        F = f;
        return r & 0xFFFF;
    }

    /**
     * RLCA, RRCA, RLA, RRA, DAA, CPL, SCF, CCF.
     */
    private void accumulatorOp(int y) {
        // y: 0 RLCA, 1 RRCA, 2 RLA, 3 RRA, 4 DAA, 5 CPL, 6 SCF, 7 CCF; the rotates keep S, Z and
        // P/V.
        switch (y) {
            case 0: { // RLCA
                int c = A >> 7;
                A = (A << 1 | c) & 0xFF;
                F = F & (FS | FZ | FPV) | c | A & (F3 | F5);
                break;
            }
            case 1: { // RRCA
                int c = A & 1;
                A = A >> 1 | c << 7;
                F = F & (FS | FZ | FPV) | c | A & (F3 | F5);
                break;
            }
            case 2: { // RLA
                int c = A >> 7;
                // RLA shifts the old carry into bit 0 and puts bit 7 in the new carry: A=$80 with
                // C=0 gives A=0, C=1.
                A = (A << 1 | F & FC) & 0xFF;
                F = F & (FS | FZ | FPV) | c | A & (F3 | F5);
                break;
            }
            case 3: { // RRA
                int c = A & 1;
                A = A >> 1 | (F & FC) << 7;
                F = F & (FS | FZ | FPV) | c | A & (F3 | F5);
                break;
            }
            case 4: daa(); break;
            case 5: // CPL
                A ^= 0xFF;
                F = F & (FS | FZ | FPV | FC) | FH | FN | A & (F3 | F5);
                break;
            case 6: // SCF
                F = F & (FS | FZ | FPV) | FC | A & (F3 | F5);
                break;
            default: // CCF
                // H takes the old carry, then the XOR flips C: with C=1 the result has H=1 and
                // C=0.
                F = (F & (FS | FZ | FPV | FC) | ((F & FC) != 0 ? FH : 0) | A & (F3 | F5)) ^ FC;
        }
    }

    /**
     * Adjusts A to packed BCD after an add or a subtract, using the N, H and C flags left by that
     * instruction.
     */
    private void daa() {
        int correction = 0;
        int carry = F & FC;
        // A low digit above 9, or a half carry, needs 6 added to (or subtracted from) the low
        // digit.
        if ((F & FH) != 0 || (A & 0x0F) > 9) correction = 0x06;
        // A value above $99, or an earlier carry, needs $60 applied to the high digit and always
        // sets C: $9A becomes $00 with C, H and Z set.
        if (carry != 0 || A > 0x99) {
            correction |= 0x60;
            carry = FC;
        }
        int result;
        int half;
        // After a subtract (N set) the correction is taken away, and H stays only if the low
        // nibble was below 6.
        if ((F & FN) != 0) {
            half = (F & FH) != 0 && (A & 0x0F) < 6 ? FH : 0;
            result = A - correction & 0xFF;
        } else {
            half = (A & 0x0F) > 9 ? FH : 0;
            result = A + correction & 0xFF;
        }
        A = result;
        // N is kept from before; parity comes from szp.
        F = DecodeZ80.szp[A] | A & (F3 | F5) | F & FN | half | carry;
    }

    // ------------------------------------------------------------------ CB prefix

    private int shift(int operation, int v) {
        // operation: 0 RLC, 1 RRC, 2 RL, 3 RR, 4 SLA, 5 SRA, 6 SLL, 7 SRL; c is the bit shifted
        // out, and it becomes the carry.
        int c;
        switch (operation) {
            case 0: c = v >> 7; v = v << 1 | c; break; // RLC
            case 1: c = v & 1; v = v >> 1 | c << 7; break; // RRC
            case 2: c = v >> 7; v = v << 1 | F & FC; break; // RL
            case 3: c = v & 1; v = v >> 1 | (F & FC) << 7; break; // RR
            case 4: c = v >> 7; v = v << 1; break; // SLA
            // SRA keeps the sign bit: $81 becomes $C0 with C=1.
            case 5: c = v & 1; v = v >> 1 | v & 0x80; break; // SRA
            // SLL shifts in a 1: $80 becomes $01 with C=1.
            case 6: c = v >> 7; v = v << 1 | 1; break; // SLL (undocumented)
            default: c = v & 1; v = v >> 1; // SRL
        }
        v &= 0xFF;
        // Bits above 7 from the left shifts are masked off before the flags are set.
        F = DecodeZ80.szp[v] | v & (F3 | F5) | c;
        return v;
    }

    private void bit(int n, int v, int undocumented) {
        // r holds only bit n of v, so S is set only by BIT 7 on a set bit, and Z and P/V are set
        // when the bit is clear.
        int r = v & 1 << n;
        // Bits 3 and 5 come from the value passed as undocumented: the register for BIT n,r, the
        // address high byte for memory forms.
        F = F & FC | FH | (r == 0 ? FZ | FPV : 0) | r & FS | undocumented & (F3 | F5);
    }

    /**
     * x: 0 shift/rotate, 1 BIT, 2 RES, 3 SET; y is the shift type or bit number, z the operand.
     */
    private void executeCB(int op) {
        int x = op >> 6, y = op >> 3 & 7, z = op & 7;
        cycles += 4;
        if (z == 6) {
            // Plain CB always uses HL, since executeIndexedCB() handles the prefixed forms.
            int a = H << 8 | L;
            int v = read(a);
            if (x == 1) {
                // BIT n,(HL) only reads: 12 T-states, with no write back.
                bit(y, v, a >> 8);
                cycles += 4;
                return;
            }
            // Read-modify-write on (HL): 15 T-states.
            write(a, cbResult(x, y, v));
            cycles += 7;
        } else {
            int v = getReg(z);
            // Register forms take 8 T-states; under a prefix this path is not taken.
            if (x == 1) bit(y, v, v);
            else setReg(z, cbResult(x, y, v));
        }
    }

    private int cbResult(int x, int y, int v) {
        switch (x) {
            case 0: return shift(y, v);
            // RES clears bit y and SET sets it; neither changes F.
            case 2: return v & ~(1 << y);
            default: return v | 1 << y;
        }
    }

    /**
     * DD CB d op / FD CB d op: the operand is (IX+d); results other than BIT are also copied to
     * register z when z is not 6 (undocumented).
     */
    private void executeIndexedCB() {
        // In the DD CB d op layout the displacement comes before the opcode; both are read with
        // fetchByte(), so R counts only the two prefix bytes.
        int d = (byte) fetchByte();
        int op = fetchByte();
        // HL() is IX or IY here, since prefix is still set.
        int a = HL() + d & 0xFFFF;
        int x = op >> 6, y = op >> 3 & 7, z = op & 7;
        int v = read(a);
        if (x == 1) {
            bit(y, v, a >> 8);
            cycles += 12;
            return;
        }
        int r = cbResult(x, y, v);
        write(a, r);
        // The copy goes to the plain register through setReg8, so z=4 writes H, not IXH.
        if (z != 6) setReg8(z, r);
        // 23 T-states with the prefix and CB fetches; BIT takes 20.
        cycles += 15;
    }

    // ------------------------------------------------------------------ ED prefix

    private void executeED(int op) {
        // Only x=1 and the block group (x=2, y 4-7, z 0-3) do something; every ED instruction
        // costs at least 8 T-states.
        int x = op >> 6, y = op >> 3 & 7, z = op & 7, p = y >> 1, q = y & 1;
        cycles += 4;
        if (x == 1) {
            switch (z) {
                case 0: { // IN r,(C)
                    // B forms the port's high byte, so IN r,(C) reads port BC.
                    int v = in(B << 8 | C);
                    // On a not-ready port nothing is changed, and the instruction is repeated.
                    if (retry) return;
                    F = F & FC | DecodeZ80.szp[v] | v & (F3 | F5);
                    // y=6 only sets the flags from the input byte.
                    if (y != 6) setReg8(y, v);
                    cycles += 4;
                    break;
                }
                case 1: // OUT (C),r
                    // y=6 outputs 0.
                    out(B << 8 | C, y == 6 ? 0 : getReg8(y));
                    cycles += 4;
                    break;
                case 2: { // SBC HL,rp / ADC HL,rp
                    // step() cleared any DD/FD prefix: the ED table always means HL
                    int hl = H << 8 | L;
                    // SBC HL / ADC HL: 15 T-states, with the 16-bit flag rules of sbc16/adc16.
                    setHL(q == 0 ? sbc16(hl, getRP(p)) : adc16(hl, getRP(p)));
                    cycles += 7;
                    break;
                }
                case 3: {
                    int nn = fetchWord();
                    // q=0 stores the pair, q=1 loads it; the (nn) form takes 20 T-states.
                    if (q == 0) writeWord(nn, getRP(p));
                    else setRP(p, readWord(nn));
                    cycles += 12;
                    break;
                }
                case 4: { // NEG
                    // NEG computes 0 - A with the SUB flags: A=1 gives $FF with C and N set, and
                    // A=$80 stays $80 with P/V set.
                    int v = A;
                    A = 0;
                    sub8(v, 0, true);
                    break;
                }
                case 5: // RETN / RETI
                    PC = pop();
                    // RETN and RETI both copy IFF2 into IFF1, so an NMI handler returns with
                    // interrupts enabled as before.
                    IFF1 = IFF2;
                    cycles += 6;
                    break;
                case 6: // IM 0/1/2
                    // y&3: 0 and 1 select mode 0, 2 selects mode 1, 3 selects mode 2 ($46 IM 0,
                    // $56 IM 1, $5E IM 2).
                    IM = (y & 3) == 0 || (y & 3) == 1 ? 0 : (y & 3) - 1;
                    break;
                default:
                    switch (y) {
                        case 0: I = A; cycles += 1; break; // LD I,A
                        case 1: R = A; cycles += 1; break; // LD R,A
                        case 2: // LD A,I
                        case 3: // LD A,R
                            A = y == 2 ? I : R;
                            // P/V shows IFF2, so code can read the interrupt enable state this
                            // way.
                            F = F & FC | A & (FS | F3 | F5) | (A == 0 ? FZ : 0) | (IFF2 ? FPV : 0);
                            cycles += 1;
                            break;
                        case 4: rrd(); break;
                        case 5: rld(); break;
                        default: break; // NOP
                    }
            }
        } else if (x == 2 && z <= 3 && y >= 4) {
            // y 4/5 are the single-step forms and 6/7 the repeating ones; z selects load, compare,
            // input or output.
            blockInstruction(y, z);
        }
        // other ED codes act as NOPs
    }

    /**
     * Rotates digits right through A and (HL): A=$12 with (HL)=$34 gives (HL)=$23 and A=$14.
     */
    private void rrd() {
        int a = H << 8 | L;
        int v = read(a);
        // The low nibble of A becomes the high nibble of (HL), and (HL)'s high nibble moves to its
        // low nibble.
        write(a, (A << 4 | v >> 4) & 0xFF);
        A = A & 0xF0 | v & 0x0F;
        F = F & FC | DecodeZ80.szp[A] | A & (F3 | F5);
        cycles += 10;
    }

    /**
     * Rotates digits left: A=$12 with (HL)=$34 gives (HL)=$42 and A=$13; both take 18 T-states.
     */
    private void rld() {
        int a = H << 8 | L;
        int v = read(a);
        write(a, (v << 4 | A & 0x0F) & 0xFF);
        A = A & 0xF0 | v >> 4;
        F = F & FC | DecodeZ80.szp[A] | A & (F3 | F5);
        cycles += 10;
    }

    /**
     * LDI/LDD/LDIR/LDDR, CPI/CPD/CPIR/CPDR, INI/IND/INIR/INDR, OUTI/OUTD/OTIR/OTDR.
     * y: 4 increment, 5 decrement, 6 increment and repeat, 7 decrement and repeat.
     */
    private void blockInstruction(int y, int z) {
        // Bit 0 of y selects decrement (5 and 7) or increment (4 and 6).
        int step = (y & 1) == 0 ? 1 : -1;
        boolean repeat = y >= 6;
        int hl = H << 8 | L;
        int bc = B << 8 | C;
        int de = D << 8 | E;
        boolean again; // the repeating forms go on while this holds
        // One pass takes 16 T-states; a repeat that continues adds 5, for 21.
        cycles += 8;
        switch (z) {
            case 0: { // LDI/LDD
                int v = read(hl);
                write(de, v);
                hl += step;
                de += step;
                bc = bc - 1 & 0xFFFF;
                // n = byte + A: bit 3 of n gives F3, and bit 1 of n, shifted up four places, gives
                // F5; P/V stays set while BC is not 0.
                int n = v + A;
                F = F & (FS | FZ | FC) | (bc != 0 ? FPV : 0) | n & F3 | (n << 4) & F5;
                again = bc != 0;
                break;
            }
            case 1: { // CPI/CPD
                int v = read(hl);
                int r = A - v & 0xFF;
                int half = ((A ^ v ^ r) & 0x10) != 0 ? FH : 0;
                hl += step;
                bc = bc - 1 & 0xFFFF;
                // CPI's undocumented bits come from A-(HL)-H; S and Z come from the comparison,
                // and C is kept.
                int n = r - (half != 0 ? 1 : 0);
                F = F & FC | FN | half | (bc != 0 ? FPV : 0) | r & FS | (r == 0 ? FZ : 0) | n & F3 | (n << 4) & F5;
                // CPIR/CPDR stop on a match (r=0) or when BC reaches 0.
                again = bc != 0 && r != 0;
                break;
            }
            case 2: { // INI/IND
                // The port is BC before B is decremented; on retry nothing has changed yet.
                int v = in(bc);
                if (retry) return;
                write(hl, v);
                hl += step;
                B = B - 1 & 0xFF;
                // bc is rebuilt so the common write-back below keeps the new B and an unchanged C.
                bc = B << 8 | C;
                F = F & FC | FN | (B == 0 ? FZ : 0) | B & (FS | F3 | F5);
                again = B != 0;
                break;
            }
            default: { // OUTI/OUTD
                int v = read(hl);
                // OUTI/OTIR decrement B first, so the port's high byte is the new B.
                B = B - 1 & 0xFF;
                bc = B << 8 | C;
                // With OTIR each pass's byte is offered twice to writePort(), like any other OUT.
                out(bc, v);
                hl += step;
                F = F & FC | FN | (B == 0 ? FZ : 0) | B & (FS | F3 | F5);
                again = B != 0;
            }
        }
        if (repeat && again) {
            // Backing PC over the two ED bytes makes the next boundary run the same instruction,
            // so interrupts can be taken between passes.
            PC = PC - 2 & 0xFFFF;
            cycles += 5;
        }
        // hl and de can run past 16 bits; shifting and masking wraps them: $FFFF+1 gives H=L=0,
        // and -1 gives H=L=$FF.
        H = hl >> 8 & 0xFF;
        L = hl & 0xFF;
        B = bc >> 8 & 0xFF;
        C = bc & 0xFF;
        D = de >> 8 & 0xFF;
        E = de & 0xFF;
    }

    // ------------------------------------------------------------------ snapshot

    @Override
    protected void createState() {
        // The order here must match restoreState(): the 8-bit registers, I, R and IM, then IX, IY,
        // SP and PC, then a flags byte.
        for (int r : new int[]{A, F, B, C, D, E, H, L, A_, F_, B_, C_, D_, E_, H_, L_, I, R, IM})
            ssw(0, r);
        ssw(1, IX);
        ssw(1, IY);
        ssw(1, SP);
        ssw(1, PC);
        // Flags byte: bit 0 IFF1, bit 1 IFF2, bit 2 halted; eiPending, nmiLast, prefix and the
        // remaining wait are not saved.
        ssw(0, (IFF1 ? 1 : 0) | (IFF2 ? 2 : 0) | (halted ? 4 : 0));
    }

    @Override
    public void restoreState(byte[] state) {
        // Reads the state back field by field, each with the same first argument that
        // createState() used when writing it.
        snapshot = state;
        ss_pos = 0;
        A = ssr(0); F = ssr(0); B = ssr(0); C = ssr(0); D = ssr(0); E = ssr(0); H = ssr(0); L = ssr(0);
        A_ = ssr(0); F_ = ssr(0); B_ = ssr(0); C_ = ssr(0); D_ = ssr(0); E_ = ssr(0); H_ = ssr(0); L_ = ssr(0);
        I = ssr(0); R = ssr(0); IM = ssr(0);
        IX = ssr(1); IY = ssr(1); SP = ssr(1); PC = ssr(1);
        // Unpacks the flags byte written last by createState().
        int flags = ssr(0);
        IFF1 = (flags & 1) != 0;
        IFF2 = (flags & 2) != 0;
        halted = (flags & 4) != 0;
        // The next clockCycle() starts a new instruction at the restored PC.
        wait = 0;
    }

    @Override
    public boolean include() {
        // The CPU state is always part of a machine snapshot.
        return true;
    }
}
