/*
 * Emulates a 6502 processor one bus cycle at a time: clockCycle runs the step named by cpuState,
 * which updates registers, sets AB and DL and names the next state, then performs the read, write
 * or stop that cpuMode selects. fetch points AB at PC, fetchInstruction decodes the byte read into
 * DL and picks the addressing states, and most instruction states end by calling fetch, so their
 * work overlaps the next opcode read. checkIRQ polls the IRQ and NMI objects and sends the next
 * fetch into a sequence that pushes PC and P and loads PC through irqVector. createState and
 * restoreState pack the whole cycle state so execution can resume mid-instruction.
 */
package mos.cpu;

import static mos.cpu.CODES.*;

import config.Snapshot;

import gameloop.Scheduler;

import pcb.Microprocessor;
import pcb.PLA;
import pcb.signal.Interrupt;
import pcb.signal.MaskableInterrupt;

public class Core6502 extends Microprocessor implements Snapshot {

    /**
     * Applied to AB at the end of every cycle before the bus access, so higher address bits are
     * dropped; with a mask of 0x1fff, AB 0xfffc goes out as 0x1ffc.
     */
    private final int mask;

    public final MaskableInterrupt IRQ;
    public final Interrupt NMI;

    /**
     * Run from state INTERRUPT at the start of each hardware interrupt sequence; BRK does not pass
     * through that state.
     */
    private Runnable irqTrigger = Scheduler.nullCommand;

    private int AC;
    private int X;
    private int Y;
    private int SP;
    private int PC;
    /**
     * Status bits NV-BDIZC from bit 7 down to bit 0; bit 5 starts set, and byteFlag only ORs into
     * bits 4 and 5, never clearing them.
     */
    int P = 0b00100000;
    private Decode6502.OPCODE opcode;
    /**
     * Holds the byte read at the end of the last read cycle, or the byte the current write cycle
     * stores.
     */
    int DL;

    private int cpuState = RESET;
    private int halt;
    /**
     * Scratch byte for an operand's low byte, a branch offset or a pulled PC low byte; after
     * indexing it can exceed 255, and SB > 255 is then read as the page-carry signal.
     */
    private int SB;
    /**
     * X or Y, chosen by fetchInstruction or INDIRECT_INDEXED_2 for the indexed modes.
     */
    private int index;
    private int fetchType;
    /**
     * Address of the low vector byte read in state BRK_3: 0xfffc after defaultState, then 0xfffe,
     * and 0xfffa when BRK_2 finds an NMI pending. Only bits 1 and 2 ever change, which is why the
     * snapshot stores just those.
     */
    private int irqVector = 0xfffc;
    private int cpuMode;
    /**
     * Copy of RDY taken in the indexed address cycle that precedes a write or RMW;
     * writeInstruction reads it.
     */
    private boolean RDYState = true;
    private boolean irqChecked;

    /**
     * Cleared by stop() and set by start(); checkIRQr and the indexed address states sample it.
     */
    public boolean RDY = true;

    /**
     * Field initializers and the instance initializer run before this body, so IRQ and NMI already
     * exist when defaultState resets them.
     */
    public Core6502(PLA memory, int mask) {
        super(memory);
        this.mask = mask;
        defaultState();
    }

    /**
     * Defers sampling of both lines: the cpuMode switch at the end of clockCycle sees bit 2,
     * performs the cycle's bus access, then clears the bit and calls update on IRQ and NMI.
     */
    public void updateIRQ() {
        cpuMode |= 0b100;
    }

    @Override
    public void clockCycle() {
        // Each case is one cycle's internal work: it sets AB and DL for the bus access done after
        // this switch and names the state for the next cycle.
        switch (cpuState) {
            case ADC -> {
                // The carry flag is the carry-in; ALU.execute sets N, V, Z, C and AC, with decimal
                // correction when D is set.
                adc.execute(P & 1);
                fetch();
            }
            case ALR -> {
                AC &= DL;
                // Java evaluates arguments left to right, so the carry test reads bit 0 before the
                // shift: an AND result of 0x03 leaves AC 0x01 with carry set.
                setNZC((AC & 1) == 1, AC >>= 1);
                fetch();
            }
            case ARR -> {
                AC &= DL;
                // DL is cut to bits 0 and 4, which execute adds to the two nibbles for its decimal
                // checks; the next line puts the old carry in bit 8 of AC for the rotate in
                // arr.setSB.
                DL &= 0x11;
                AC |= (P & 1) << 8;
                arr.execute(0);
                fetch();
            }
            case ANC -> {
                // The carry copies bit 7 of the AND result, tested before AC changes; AC 0xf0 and
                // DL 0x81 give carry set and AC 0x80.
                setNZC((AC & DL & 0x80) == 0x80, AC &= DL);
                fetch();
            }
            case AND -> {
                setNZ(AC &= DL);
                fetch();
            }
            case ANE -> {
                setNZ(AC = (AC | 0xef) & X & DL);
                fetch();
            }
            case BEQ -> branch((P & 2) == 2); case BIT -> {
                // Z comes from AC AND DL, while N and V copy bits 7 and 6 of the operand itself;
                // AC is not changed.
                P &= ~0xc2;
                if ((AC & DL) == 0) P |= 2;
                P |= DL & 0xc0;
                fetch();
            }
            case BNE -> branch((P & 2) == 0);
            case BRK -> {
                // PC is advanced once more than in state INTERRUPT_1 before the push, so the return
                // address skips the byte after the opcode.
                PC++;
                // Clearing bit 0 makes this cycle and the two pushes after it write cycles, high
                // byte of PC first; BRK_3 sets the read bit again.
                cpuMode &= ~1;
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = BRK_1;
            }
            case INTERRUPT_1 -> {
                cpuMode &= ~1;
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = BRK_1;
            }
            case RESET -> { /* reset !!!*/
                // Runs the same three-push sequence as an interrupt; with SP 0 from defaultState
                // the pushes leave SP at 0xfd, and BRK_3 then reads the vector at 0xfffc.
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = BRK_1;
            }
            case BMI -> branch((P & 0x80) == 0x80); case BPL -> branch((P & 0x80) == 0); case BVC -> branch((P & 0x40) == 0);
            case BVS -> branch((P & 0x40) == 0x40); case BCC -> branch((P & 1) == 0);
            case BCS -> branch((P & 1) == 1); case CLC -> {
                P &= ~1;
                fetch();
            }
            case CLD -> {
                P &= ~8;
                fetch();
            }
            case CLI -> {
                P &= ~4;
                IRQ.allowTrigger = true;
                // trigger is recomputed from the latched flags, so an IRQ line already held active
                // becomes pending at once for the next checkIRQ.
                IRQ.trigger = IRQ.flags != 0;
                fetch();
            }
            case CLV -> {
                P &= ~0x40;
                fetch();
            }
            case CMP -> {
                compare(AC);
                fetch();
            }
            case CPX -> {
                compare(X);
                fetch();
            }
            case CPY -> {
                compare(Y);
                fetch();
            }
            case DEX -> {
                X--;
                // X is an int, so it can reach -1 or 256 before the mask; 0x00 minus one gives
                // 0xff.
                setNZ(X &= 0xff);
                fetch();
            }
            case DEY -> {
                Y--;
                setNZ(Y &= 0xff);
                fetch();
            }
            case EOR -> {
                setNZ(AC ^= DL);
                fetch();
            }
            case INX -> {
                X++;
                setNZ(X &= 0xff);
                fetch();
            }
            case INY -> {
                Y++;
                setNZ(Y &= 0xff);
                fetch();
            }
            case JSR -> {
                // The pushed return address points at the last operand byte, since
                // fetchInstruction and this state each advance PC once; state RTS_3 adds the
                // missing one after the pull.
                SB = DL;
                // This cycle reads the stack at SP without moving it; JSR_1 then pushes to that
                // same address.
                AB = 0x100 | SP;
                PC++;
                cpuState = JSR_1;
            }
            case LAS -> {
                SP &= DL;
                X = SP;
                AC = SP;
                setNZ(SP);
                fetch();
            }
            case LAX -> {
                X = DL;
                AC = X;
                setNZ(X);
                fetch();
            }
            case LDA -> {
                setNZ(AC = DL);
                fetch();
            }
            case LDX -> {
                setNZ(X = DL);
                fetch();
            }
            case LDY -> {
                setNZ(Y = DL);
                fetch();
            }
            case LXA -> {
                AC |= 0xee;
                AC &= DL;
                X = AC;
                setNZ(AC);
                fetch();
            }
            case NOP -> {
                // Sets the read bit again, so this state closes the write sequences of PHA, PHP,
                // RMW and stores, and spends the extra cycle of a page-crossing branch or of RTS.
                cpuMode |= 1;
                fetch();
            }
            case ORA -> {
                setNZ(AC |= DL);
                fetch();
            }
            case PHA -> {
                pushStack();
                DL = AC;
                checkIRQ();
                // This cycle writes; state NOP switches back to reading and fetches.
                cpuState = NOP;
                cpuMode &= ~1;
            }
            case PHP -> {
                pushStack();
                // Bit 4 is set only in the pushed copy; P keeps its own bit 4.
                DL = 0x10 | P;
                checkIRQ();
                cpuState = NOP;
                cpuMode &= ~1;
            }
            case PLA -> {
                // The first cycle reads at SP as a dummy and moves SP up; PLA_2 reads the new top
                // by bumping only AB's low byte, so SP 0xfa reads 0x1fa, then 0x1fb, and ends at
                // 0xfb.
                pullStack();
                cpuState = PLA_2;
            }
            case PLP -> {
                pullStack();
                cpuState = PLP_2;
            }
            case RTI -> {
                pullStack();
                PC++;
                cpuState = RTI_1;
            }
            case RTS -> {
                // With SP 0xfb the three pull cycles read 0x1fb (discarded), 0x1fc (low byte) and
                // 0x1fd (high byte), leaving SP at 0xfd.
                pullStack();
                PC++;
                cpuState = RTS_1;
            }
            case SBC -> {
                // The inverted carry is the borrow, so with C set nothing extra is subtracted.
                sbc.execute(~P & 1);
                fetch();
            }
            case SBX -> {
                // X AND AC minus the operand can go negative as an int, and the carry is set only
                // when it does not: 0x10 minus 0x20 gives -0x10, carry clear, X 0xf0.
                X &= AC;
                X -= DL;
                setNZC(X >= 0, X &= 0xff);
                fetch();
            }
            case SEC -> {
                P |= 1;
                fetch();
            }
            case SED -> {
                P |= 8;
                fetch();
            }
            case SEI -> {
                P |= 4;
                // fetchType is left as it is, so an interrupt that an earlier poll already
                // selected is still taken after this instruction.
                IRQ.allowTrigger = false;
                IRQ.trigger = false;
                fetch();
            }
            case TAX -> {
                setNZ(X = AC);
                fetch();
            }
            case TAY -> {
                setNZ(Y = AC);
                fetch();
            }
            case TSX -> {
                setNZ(X = SP);
                fetch();
            }
            case TXA -> {
                setNZ(AC = X);
                fetch();
            }
            case TXS -> {
                SP = X;
                fetch();
            }
            case TYA -> {
                setNZ(AC = Y);
                fetch();
            }
            case ABSOLUTE -> {
                // DL holds the low operand byte read in the decode cycle; this cycle reads the
                // high byte, and PC then steps past it so the mode state need not.
                SB = DL;
                PC++;
                AB = PC;
                cpuState = opcode.mode;
                PC++;
            }
            case INDIRECT -> { // Absolute
                SB = DL;
                PC++;
                AB = PC;
                cpuState = INDIRECT_3;
            }
            case ABSOLUTE_X -> {
                SB = DL;
                PC++;
                AB = PC;
                // Only read instructions may skip the page-carry cycle; the others go through
                // ABSOLUTE_I_3, which reads the unadjusted address first.
                cpuState = opcode.readInstruction ? ABSOLUTE_I_3_R : ABSOLUTE_I_3;
            }
            case ABSOLUTE_Y -> {
                SB = DL;
                PC++;
                AB = PC;
                cpuState = opcode.readInstruction ? ABSOLUTE_I_3_R : ABSOLUTE_I_3;
            }
            case ZERO_PAGE_X -> {
                // Reads the unindexed zero-page address as a dummy; the ZERO_PAGE_I states add the
                // index next cycle.
                AB = DL;
                cpuState = opcode.mode;
                PC++;
            }
            case ZERO_PAGE_Y -> {
                AB = DL;
                cpuState = opcode.mode;
                PC++;
            }
            case INDEXED_INDIRECT -> {
                PC++;
                // Dummy read of the pointer address before INDEXED_INDIRECT_3 adds X.
                AB = DL;
                cpuState = INDEXED_INDIRECT_3;
            }
            case INDIRECT_INDEXED -> { // (Indirect),y
                PC++;
                AB = DL;
                cpuState = INDIRECT_INDEXED_2;
            }
            // Accumulator
            case ASL_A -> {
                AC <<= 1;
                // The carry test sees bit 8 before the mask drops it: 0x81 shifts to 0x102, giving
                // carry set and AC 0x02.
                setNZC((AC > 0xff), AC &= 0xff);
                fetch();
            }
            case ROL_A -> {
                AC <<= 1;
                AC |= P & 1;
                setNZC((AC > 0xff), AC &= 0xff);
                fetch();
            }
            case ROR_A -> {
                // The old carry enters as bit 8, so the shift moves it into bit 7 while bit 0
                // becomes the new carry.
                AC |= (P & 1) << 8;
                setNZC((AC & 1) == 1, AC >>= 1);
                fetch();
            }
            case LSR_A -> {
                setNZC((AC & 1) == 1, AC >>= 1);
                fetch();
            }
            case BRK_3 -> { // interrupt routine
                // Reads the vector's low byte; setting bits 1 and 2 afterwards makes later
                // sequences use 0xfffe unless BRK_2 picks 0xfffa, and restoring FETCH lets later
                // polls start a new sequence.
                AB = irqVector;
                irqVector |= 6;
                cpuState = BRK_4;
                fetchType = FETCH;
                cpuMode |= 1;
            }
            case BRK_4 -> { // interrupt routine 2
                P |= 4;
                IRQ.allowTrigger = false;
                IRQ.trigger = false;
                SB = DL;
                // The high vector byte comes from the next address in the same page: 0xfffe gives
                // 0xffff.
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = PC_FETCH;
            }
            case JSR_1 -> {
                // PC now points at the high operand byte, which JSR_3 reads after both pushes.
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = JSR_2;
                cpuMode &= ~1;
            }
            case JSR_2 -> {
                DL = PC & 0xff;
                pushStack();
                cpuState = JSR_3;
            }
            case JSR_3 -> {
                // Reads the high target byte; PC_FETCH joins it with the low byte saved in SB.
                AB = PC;
                cpuState = PC_FETCH;
                checkIRQr();
                cpuMode |= 1;
            }
            case RTS_1 -> {
                pullStack();
                cpuState = RTS_2;
            }
            case RTS_2 -> {
                SB = DL;
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = RTS_3;
            }
            case RTS_3 -> {
                // Pulled address plus one, matching what states JSR_1 and JSR_2 pushed.
                PC = DL << 8 | SB;
                PC++;
                // This cycle reads at the return address as a dummy, and NOP fetches from it next.
                AB = PC;
                cpuState = NOP;
                checkIRQr();
            }
            case PLA_2 -> { // IT1
                // The increment stays within page 1, so 0x1ff wraps to 0x100.
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                // LDA then sets AC, N and Z from the pulled byte and fetches, as for an immediate
                // load.
                cpuState = LDA;
                checkIRQr();
            }
            case PLP_2 -> { // IT2
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = PLP_3;
                checkIRQr();
            }
            case PLP_3 -> { // IT3
                byteFlag(DL);
                fetch();
            }
            case PC_FETCH -> { // IF3
                // Joins the high byte just read with the low byte that JMP, JSR, RTI or the
                // interrupt sequence left in SB.
                PC = DL << 8 | SB;
                fetch();
            }
            case FETCH -> fetchInstruction();
            case ABSOLUTE_JMP -> { // Absolute
                SB = DL;
                PC++;
                AB = PC;
                cpuState = PC_FETCH;
                checkIRQr();
            }
            case ABSOLUTE_I_3 -> {
                PC++;
                // SB keeps the full sum, so a later state or writeInstruction can see from SB >
                // 255 that the index carried into the high byte.
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                cpuState = opcode.mode;
                RDYState = RDY;
            }
            case INDIRECT_INDEXED_3 -> {
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                cpuState = opcode.mode;
                RDYState = RDY;
            }
            // Only the low byte is added first, and the address keeps the unadjusted high byte. A
            // carry (SB > 255) costs state ABSOLUTE_I_R, which adds 256: base 0x12f0 with index
            // 0x20 reads 0x1210, then 0x1310. Without a carry, a read finishes a cycle early.
            case ABSOLUTE_I_3_R -> {
                PC++;
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                if (SB > 255) {
                    cpuState = ABSOLUTE_I_R;
                } else {
                    cpuState = opcode.instruction;
                    checkIRQr();
                }
            }
            case INDIRECT_INDEXED_3_R -> {
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                if (SB > 255) {
                    cpuState = ABSOLUTE_I_R;
                } else {
                    cpuState = opcode.instruction;
                    checkIRQr();
                }
            }
            case INDIRECT_INDEXED_2 -> { // (Indirect),y
                SB = DL;
                // The pointer's high byte comes from the next zero-page address, so a pointer at
                // 0xff takes it from 0x00.
                AB++;
                AB &= 0xff;
                cpuState = opcode.readInstruction ? INDIRECT_INDEXED_3_R : INDIRECT_INDEXED_3;
                index = Y;
            }
            case BRANCH_1 -> { //Relative
                // The cast sign-extends the offset, so 0xfe gives -2. AB still holds the old PC,
                // so a change of high byte (0x10f0 + 0x20 = 0x1110) costs an extra cycle through
                // state NOP.
                PC += (byte) SB;
                if (((PC ^ AB) & 0xff00) == 0) {
                    fetch();
                } else {
                    cpuState = NOP;
                    checkIRQr();
                }
            }
            case INDIRECT_3 -> {
                PC++;
                // Reads the target through the pointer DL:SB. State RTI_3 takes the high byte from
                // the next address within the same page, so pointer 0x10ff reads it from 0x1000.
                // RTI also passes through RTI_3, with AB on the stack page.
                AB = DL << 8 | SB;
                cpuState = RTI_3;
            }
            case RTI_3 -> {
                SB = DL;
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = PC_FETCH;
                checkIRQr();
            }
            // Clearing the read bit makes this cycle write the unmodified value back before RMW_1
            // writes the result.
            case RMW -> {
                cpuState = RMW_1;
                cpuMode &= ~1;
            }
            case RMW_1 -> rmwInstruction();
            // IRQ
            case INTERRUPT -> {
                cpuState = INTERRUPT_1;
                // B is cleared here for the push in state BRK_2, and the callback runs once for
                // each interrupt sequence entered this way.
                P &= ~0x10;
                irqTrigger.run();
            }
            case BRK_1 -> { // IRQ #1
                DL = PC & 0xff;
                pushStack();
                cpuState = BRK_2;
            }
            // P is pushed as it stands. State INTERRUPT clears B before a hardware interrupt, and
            // B is set again only after this push.
            case BRK_2 -> { // IRQ #2
                DL = P;
                pushStack();
                // An NMI pending at this push takes over the sequence, even one begun by BRK or
                // IRQ: 0xfffe AND 0xfffa gives 0xfffa, and the NMI trigger is consumed.
                if (NMI.trigger) {
                    NMI.trigger = false;
                    irqVector &= 0xfffa;
                }
                cpuState = BRK_3;
                P |= 0x10;
            }
            case RTI_1 -> { // RTI 1
                // Reads the pulled P at the end of this cycle; RTI_2 loads it through byteFlag and
                // then reads PC's low byte.
                pullStack();
                cpuState = RTI_2;
            }
            case RTI_2 -> { // RTI 2
                byteFlag(DL);
                pullStack();
                cpuState = RTI_3;
            }
            case INDEXED_INDIRECT_3 -> { // (Indirect,X)
                // Adding X wraps within zero page: pointer 0xf0 with X 0x20 reads from 0x10.
                AB = (AB + X) & 0xff;
                cpuState = INDEXED_INDIRECT_4;
            }
            case INDEXED_INDIRECT_4 -> { // (Indirect,X) +1
                // opcode.mode then joins the high byte read here with SB, as the absolute mode
                // states do.
                SB = DL;
                AB++;
                AB &= 0xff;
                cpuState = opcode.mode;
            }
            case RESTART -> { //halt recovery
                if (halt == SEI || halt == CLI) {
                    IRQ.allowTrigger = halt == CLI;
                    if (IRQ.allowTrigger) {
                        P &= ~0x4;
                    } else {
                        P |= 4;
                    }
                    IRQ.trigger = IRQ.allowTrigger && IRQ.flags != 0;
                    cpuState = NOP;
                    checkIRQ();
                    irqChecked = false;
                } else {
                    cpuState = halt;
                    // Repeats a poll that checkIRQr flagged as made while RDY was low.
                    if (irqChecked) {
                        checkIRQ();
                        irqChecked = false;
                    }
                }
            }
            case ABSOLUTE_R -> { // absolute
                // checkIRQr polls in the cycle that reads the operand; the instruction state that
                // follows calls fetch, so this poll decides what that fetch becomes.
                AB = DL << 8 | SB;
                cpuState = opcode.instruction;
                checkIRQr();
            }
            case ABSOLUTE_RMW -> { // Absolute
                AB = DL << 8 | SB;
                cpuState = RMW;
            }
            case ABSOLUTE_W -> { // Absolute
                AB = DL << 8 | SB;
                writeInstruction();
            }
            case ABSOLUTE_I_R -> { // indirect y
                // Entered only after a carry, so 256 is added without a test.
                AB += 256;
                cpuState = opcode.instruction;
                checkIRQr();
            }
            case ABSOLUTE_I_RMW -> { // indirect y
                // RMW and write modes always spend this cycle, adding 256 only when the index
                // carried.
                if (SB > 255) {
                    AB += 256;
                }
                cpuState = RMW;
            }
            case ABSOLUTE_I_W -> { // indirect y
                if (SB > 255) {
                    AB += 256;
                }
                writeInstruction();
            }
            case ZERO_PAGE_R -> { // zero page
                // DL still holds the zero-page address read in the decode cycle; PC steps past
                // that operand here.
                AB = DL;
                cpuState = opcode.instruction;
                checkIRQr();
                PC++;
            }
            case ZERO_PAGE_RMW -> { //zero page
                AB = DL;
                cpuState = RMW;
                PC++;
            }
            case ZERO_PAGE_W -> { //zero page
                AB = DL;
                PC++;
                writeInstruction();
            }
            case ZERO_PAGE_I_R -> {
                // Indexing wraps within zero page: 0xf0 plus 0x20 reads 0x10, not 0x110.
                AB = (AB + index) & 0xff;
                cpuState = opcode.instruction;
                checkIRQr();
            }
            case ZERO_PAGE_I_RMW -> {
                AB = (AB + index) & 0xff;
                cpuState = RMW;
            }
            case ZERO_PAGE_I_W -> {
                AB = (AB + index) & 0xff;
                writeInstruction();
            }

        }
        memory.AB = AB & mask;
        // cpuMode bit 0 selects a read (1) or a write (0), bit 1 is set while stopped, and bit 2
        // asks for the interrupt lines to be sampled after this bus cycle. A stop only takes hold
        // on a read cycle (modes 3 and 7), so write cycles still go out. The state to resume is
        // kept in halt, and the core idles in state STOP, which has no case above.
        switch (cpuMode) {
            case 0, 2 -> write();
            case 1 -> read();
            case 3 -> {
                // Only the first idle cycle saves the state; later ones would overwrite halt with
                // STOP.
                if (cpuState != STOP) {
                    halt = cpuState;
                    cpuState = STOP;
                }
            }
            case 4, 6 -> {
                write();
                cpuMode &= ~0b100;
                IRQ.update();
                NMI.update();
            }
            case 5 -> {
                read();
                cpuMode &= ~0b100;
                IRQ.update();
                NMI.update();
            }
            case 7 -> {
                if (cpuState != STOP) {
                    halt = cpuState;
                    cpuState = STOP;
                }
                cpuMode &= ~0b100;
                IRQ.update();
                NMI.update();
            }
        }
    }

    protected void read() {
        DL = memory.getDATA();
    }

    /**
     * Replaces the default no-op command run from state INTERRUPT.
     */
    public void setIRQTriggeredAction(Runnable irqTrigger) {
        this.irqTrigger = irqTrigger;
    }

    /**
     * Only bit 1 is set here; the core stops at the next read cycle and records where to resume in
     * halt.
     */
    public void stop() {
        cpuMode |= 2;
        RDY = false;
    }

    /**
     * Has no effect unless stop() ran first. If a read cycle came in between, the core sits in
     * STOP and resumes through RESTART; otherwise clearing bit 1 is enough and nothing was saved.
     */
    public void start() {
        if (!RDY) {
            cpuMode &= ~2;
            RDY = true;
            if (cpuState == STOP) {
                cpuState = RESTART;
            }
        }
    }

    /**
     * DL holds the opcode read at the end of the previous cycle; PC moves to the first operand
     * byte, which this cycle reads. Modes without a case below, such as ABSOLUTE or INDIRECT, stay
     * as the next state.
     */
    private void fetchInstruction() {
        opcode = Decode6502.OPCODES[DL];
        PC++;
        AB = PC;
        cpuState = opcode.addressingMode;
        switch (cpuState) {
            // The operand is read this cycle, so the instruction state runs next with it in DL; PC
            // steps past it and the interrupt poll happens here.
            case IMMEDIATE, RELATIVE -> {
                PC++;
                checkIRQr();
                cpuState = opcode.instruction;
            }
            // PC is left alone, so this cycle's read of the next byte is discarded.
            case IMPLIED -> {
                checkIRQr();
                cpuState = opcode.instruction;
            }
            // Stack instructions and JSR skip the poll here.
            case STACK, ABSOLUTE_JSR -> cpuState = opcode.instruction;
            case ZERO_PAGE -> cpuState = opcode.mode;
            // Indexed modes keep their addressing state and only record which register to add.
            case ABSOLUTE_X, ZERO_PAGE_X -> index = X;
            case ABSOLUTE_Y, ZERO_PAGE_Y -> index = Y;
        }
    }

    /**
     * Every store path ends here: the poll runs, the read bit is cleared so this cycle writes DL
     * to AB, and NOP follows to fetch.
     */
    private void writeInstruction() {
        checkIRQ();
        cpuState = NOP;
        cpuMode &= ~1;
        switch (opcode.instruction) {
            case ASX -> {
                DL = AC & X;
                return;
            }
            case SHA -> DL = AC & X; case SHS -> DL = SP = AC & X; case SHX -> DL = X;
            case SHY -> DL = Y;
            case STA -> {
                DL = AC;
                return;
            }
            case STX -> {
                DL = X;
                return;
            }
            case STY -> {
                DL = Y;
                return;
            }
        }
        // Apart from ASX, STA, STX and STY, the stored value is ANDed with the target high byte
        // plus one; AB 0x12f0 gives a mask of 0x13. When the index carried, the high address byte
        // is itself ANDed with the value. The mask is skipped when RDY was low at the sampling
        // cycle.
        int AD = AB >> 8;
        // With a carry the high address byte is ANDed with the value before DL itself is masked,
        // and AD needs no increment because the carry already added one: AB 0x1310 and DL 0x05
        // give AB 0x0110 and, with RDYState set, a stored 0x01.
        if (SB <= 255) {
            AD++;
        } else {
            AB &= (DL << 8) | 0xff;
        }
        if (RDYState) {
            DL &= AD;
        }
    }

    private void rmwInstruction() {
        // Several cases pair a shift, increment or decrement with a second step on AC (ASO, DCP,
        // ISB, LSE, RLA, RRA). DL must end in 0..255, because it is written back and indexes the
        // nz table.
        switch (opcode.instruction) {
            case ASL -> setNZC((DL <<= 1) > 0xff, DL &= 0xff);
            case ASO -> {
                DL <<= 1;
                P &= ~1;
                // Bit 8 of the shifted value becomes the carry before the mask.
                P |= DL >> 8;
                DL &= 0xff;
                setNZ(AC |= DL);
            }
            case DCP -> {
                --DL;
                DL &= 0xff;
                // compare takes the decremented byte: AC 0x10 against memory 0x11 gives Z and C
                // set.
                compare(AC);
            }
            case DEC -> setNZ(DL = (DL - 1) & 0xff);
            case INC -> setNZ(DL = (DL + 1) & 0xff);
            case ISB -> {
                DL++;
                DL &= 0xff;
                // sbc subtracts the incremented byte in DL from AC; that same byte is written
                // back.
                sbc.execute(~P & 1);
            }
            case LSE -> {
                // The carry is taken from bit 0 before the shift; N and Z follow AC after the
                // exclusive OR.
                boolean c = (DL & 1) == 1;
                DL >>= 1;
                setNZC(c, AC ^= DL);
            }
            case ROR -> {
                DL |= (P & 1) << 8;
                setNZC((DL & 1) == 1, DL >>= 1);
            }
            case LSR -> setNZC((DL & 1) == 1, DL >>= 1);
            case RLA -> {
                DL <<= 1;
                DL |= P & 1;
                P &= ~1;
                P |= DL >> 8;
                DL &= 0xff;
                setNZ(AC &= DL);
            }
            case ROL -> {
                DL <<= 1;
                DL |= P & 1;
                setNZC(DL > 0xff, DL &= 0xff);
            }
            case RRA -> { // RRA
                DL |= (P & 1) << 8;
                // Bit 0 of the rotated value is only the carry-in for adc, which then sets C from
                // the addition.
                int c = DL & 1;
                DL >>= 1;
                adc.execute(c);
            }
        }
        // The result in DL is written in this cycle, because RMW left the read bit clear; NOP then
        // fetches.
        checkIRQ();
        cpuState = NOP;
    }

    private void byteFlag(int flags) {
        P &= 0b00110000;
        P |= flags;
        IRQ.allowTrigger = (flags & 0x04) == 0;
        IRQ.trigger = IRQ.allowTrigger && IRQ.flags != 0;
    }

    void write() {
        memory.DATA = DL;
        memory.setDATA();
    }

    /**
     * A pending IRQ or NMI sends the next fetch() into state INTERRUPT instead of an opcode fetch;
     * state BRK_3 puts FETCH back.
     */
    private void checkIRQ() {
        if (IRQ.trigger || NMI.trigger)
            fetchType = INTERRUPT;
    }

    /**
     * Records that the poll ran while RDY was low, so state RESTART repeats it on resume.
     */
    private void checkIRQr() {
        checkIRQ();
        irqChecked = !RDY;
    }

    /**
     * Runs in the cycle after the offset was read. Not taken, the instruction ends and fetches
     * now; taken, AB gets the PC after the operand so BRANCH_1 can compare pages, and this cycle
     * reads there as a dummy.
     */
    private void branch(boolean branch) {
        if (branch) {
            SB = DL;
            AB = PC;
            cpuState = BRANCH_1;
        } else {
            fetch();
        }
    }

    /**
     * N and Z come from the 8-bit difference and C from an unsigned comparison: AC 0x10 against
     * 0x20 gives 0xf0, so N set and C clear.
     */
    private void compare(int value) {
        P &= ~0x83;
        P |= Decode6502.nz[(value - DL) & 0xff];
        if (value >= DL)
            P |= 1;
    }

    /**
     * value must be 0..255 because it indexes the nz table; callers mask it first.
     */
    private void setNZ(int value) {
        P &= ~0x82;
        P |= Decode6502.nz[value];
    }

    private void setNZC(boolean carry, int value) {
        P &= ~0x83;
        P |= Decode6502.nz[value];
        if (carry) P |= 1;
    }

    /**
     * AB gets the stack address before SP moves, so a pull reads at the old SP; the byte above is
     * reached by incrementing AB's low byte, as PLA_2, RTS_2 and RTI_3 do.
     */
    private void pullStack() {
        AB = 0x100 | SP;
        SP++;
        SP &= 0xff;
    }

    /**
     * DL is written at the end of the cycle, so a state may set DL after calling this.
     */
    private void pushStack() {
        AB = 0x100 | SP;
        SP--;
        SP &= 0xff;
    }

    /**
     * fetchType decides whether the next cycle decodes the byte read here or starts the interrupt
     * sequence; currentPC and the breakpoint check see the address being fetched.
     */
    private void fetch() {
        currentPC = AB = PC;
        cpuState = fetchType;
        if (memory.getBreakpoint(AB)) breakpoint();
    }

    /**
     * Adds with decimal threshold 9; invert of all ones makes setVC test overflow and carry (bound
     * 0x100) for addition.
     */
    private final ALU adc = new ALU(0x9, 1, -1);

    /**
     * Subtracts with threshold 0xf: a low nibble that went negative shows bit 4 in lb & 0x1f, as 0
     * minus 1 gives 0x1f. invert 0 makes C mean that SB did not go below zero.
     */
    private final ALU sbc = new ALU(0xf, -1, 0);

    /**
     * Reuses execute for ARR with threshold 5; the overrides rotate instead of add and take C and
     * V from the result's upper bits.
     */
    private final ALU arr = new ALU(0x5, 1, -1) {
        @Override
        protected void setSB() {
            // AC arrives from state ARR with the old carry in bit 8, so this shift rotates it into
            // bit 7.
            AC = AC >> 1;
            if (AC == 0) P |= 2;
            SB = AC;
        }

        @Override
        protected void fixlo() {
            // Adds 6 to the low nibble but, unlike ALU.fixlo, leaves the high nibble alone.
            SB = (SB & 0xf0) | (SB + loAdjust & 0xf);
        }

        @Override
        protected void setVC() {
            // V is bit 5 of AC XOR bit 6 of SB, moved into bit 6, and C copies bit 6 of SB.
            P |= ((AC ^ (SB >> 1)) & 0x20) << 1;
            if ((SB & 0x40) == 0x40) P |= 1;
            // In decimal mode the high correction is judged on hb, the unrotated nibble sum, not
            // on the result.
            if ((P & 8) == 8) Dhi(hb);
        }
    };

    /**
     * Splits an add or subtract into a low nibble sum lb and a high nibble sum hb so decimal
     * correction can test each: 0x50 plus 0x50 with D set gives SB 0xa0, and Dhi adds 0x60 to make
     * 0x100, so AC 0x00 with carry set.
     */
    class ALU {
        final int base, sign, invert, loAdjust, hiAdjust, hiCarryAdjust;
        int lb;
        int hb;

        ALU(int base, int sign, int invert) {
            this.base = base;
            this.sign = sign;
            this.invert = invert;
            loAdjust = 6 * sign;
            hiAdjust = 0x10 * sign;
            hiCarryAdjust = loAdjust << 4;
        }

        /**
         * N, V, Z and C are cleared first, so each comes only from this operation. Z is judged on
         * the binary sum in setSB, before any decimal change, while N is taken after the low
         * correction.
         */
        void execute(int carry) {
            P &= ~0xc3;
            lb = AC & 0xf;
            lb += ((DL & 0xf) + carry) * sign;
            hb = AC & 0xf0;
            hb += (DL & 0xf0) * sign;
            setSB();
            if ((P & 8) == 8 && (lb & 0x1f) > base) {
                fixlo();
            }
            P |= SB & 0x80;
            setVC();
            AC = SB & 0xff;
        }

        void setSB() {
            SB = hb + lb;
            if ((SB & 0xff) == 0) P |= 2;
        }

        void fixlo() {
            // For subtraction hiAdjust is -0x10, so the low nibble's borrow comes off hb: 0x00
            // minus 0x01 gives lb -1 and SB -0x10 OR 9, which is -7.
            SB = hb + hiAdjust | (SB + loAdjust) & 0xf;
        }

        void Dhi(int hb) {
            // Continuing that subtraction, SB -7 has bits 4 to 8 set, above 0xf0, so 0x60 comes
            // off and AC becomes 0x99. Only addition sets C here; for subtraction setVC has
            // already left C clear because SB is negative.
            if ((hb & 0x1f0) > base << 4) {
                SB += hiCarryAdjust;
                if (sign == 1) P |= 1;
            }
        }

        void setVC() {
            // Overflow for addition needs operands of equal sign and a result of the other sign;
            // invert 0 makes subtraction need operands of differing sign. C compares SB with 0x100
            // for addition and with 0 for subtraction.
            P |= ((AC ^ SB) & (AC ^ DL ^ invert) & 0x80) >> 1;
            if (SB >= (0x100 & invert)) P |= 1;
            if ((P & 8) == 8) Dhi(SB);
        }
    }

    @Override
    public void defaultState() {
        // Only SP, the vector, the state and the two lines are reset; P, AC, X, Y and cpuMode keep
        // their values.
        SP = 0;
        irqVector = 0xfffc;
        cpuState = RESET;
        IRQ.reset();
        NMI.reset();
    }

    @Override
    public String getStateLabels() {
        return "  PC  AC XR YR SP  NV-BDIZC  ";
    }

    @Override
    public String getStateValues() {
        // Columns line up with getStateLabels; PC is masked to 16 bits because increments and
        // branches can carry it past that range in the int.
        return " " +
                Decode6502.hex(4, PC & 0xffff) +
                " " +
                Decode6502.hex(2, AC) +
                " " +
                Decode6502.hex(2, X) +
                " " +
                Decode6502.hex(2, Y) +
                " " +
                Decode6502.hex(2, SP) +
                "  " +
                Decode6502.bool(8, P, 0) +
                "  ";
    }

    @Override
    public String get_internal_bus_values() {
        return Decode6502.hex(4, AB) + ' ' + Decode6502.hex(2, DL);
    }

    @Override
    public void enable() {
        IRQ.allowTrigger = (P & 0x4) == 0;
        IRQ.update();
        NMI.update();
    }

    @Override
    public boolean isFetchCycle() {
        // cpuState is FETCH after a cycle that called fetch() with no interrupt pending, the cycle
        // whose read brought in the next opcode.
        return cpuState == FETCH;
    }

    @Override
    public void restoreState(byte[] state) {
        int flags;
        ss_pos = 0;
        // Fields are read in the order createState writes them. A 12-byte snapshot holds only the
        // registers and DL, so the core resumes by decoding the byte in DL as an opcode.
        snapshot = state;
        if (state.length == 12) ssr(3);
        AC = ssr(0);
        X = ssr(0);
        Y = ssr(0);
        SP = ssr(0);
        PC = ssr(1);
        P = ssr(0);
        byteFlag(P);
        DL = ssr(0);
        if (state.length == 12) {
            cpuState = FETCH;
            return;
        }
        opcode = Decode6502.OPCODES[ssr(0)];
        AB = ssr(1);
        cpuState = ssr(0);
        halt = ssr(0);
        SB = ssr(0);
        index = ssr(0);
        flags = ssr(0);
        // The packed byte holds fetchType in bit 0, irqVector's bits 1 and 2, and cpuMode in bits
        // 4 to 6; irqVector 0xfffa is stored as 2 and restored as 0xfff8 OR 2. RDY is rebuilt from
        // cpuMode bit 1.
        fetchType = (flags & 1) == 1 ? INTERRUPT : FETCH;
        irqVector &= ~6;
        irqVector |= (flags & 6);
        cpuMode = (flags >> 4) & 7;
        RDY = (cpuMode & 2) == 0;
        flags = ssr(0);
        RDYState = (flags & 1) == 1;
        irqChecked = (flags & 2) == 2;
        IRQ.trigger = (flags & 4) == 4;
        NMI.trigger = (flags & 8) == 8;
        IRQ.flags = ssr(0);
        IRQ.newFlag = ssr(0);
        NMI.flags = ssr(0);
        NMI.newFlag = ssr(0);
    }

    @Override
    public boolean include() {
        return true;
    }

    @Override
    protected void createState() {
        ssw(0, AC);
        ssw(0, X);
        ssw(0, Y);
        ssw(0, SP);
        ssw(1, PC);
        ssw(0, P);
        int flags;
        ssw(0, DL);
        ssw(0, opcode.id);
        ssw(1, AB);
        ssw(0, cpuState);
        ssw(0, halt);
        ssw(0, SB);
        ssw(0, index);
        flags = fetchType == INTERRUPT ? 1 : 0;
        flags |= irqVector & 6;
        flags |= cpuMode << 4;
        ssw(0, flags);
        // The second flags byte holds RDYState, irqChecked and the two triggers in bits 0 to 3.
        flags = RDYState ? 1 : 0;
        if(irqChecked) flags |= 2;
        if(IRQ.trigger) flags |= 4;
        if(NMI.trigger) flags |= 8;
        ssw(0, flags);
        ssw(0, IRQ.flags);
        ssw(0, IRQ.newFlag);
        ssw(0, NMI.flags);
        ssw(0, NMI.newFlag);
    }

    {
        IRQ = new MaskableInterrupt() {
            @Override
            public void stateChange() {
                // A new line level applies at once, or, when slow is set, waits for the end of a
                // later bus cycle through updateIRQ.
                if (slow) updateIRQ();
                else update();
            }

            @Override
            public void update() {
                // trigger stays set while any flag is latched and allowTrigger is true.
                flags = newFlag;
                trigger = allowTrigger && flags != 0;
            }

            @Override
            public void reset() {
                super.reset();
                // IRQ stays blocked after reset until allowTrigger is set again, as CLI, byteFlag
                // and enable do.
                allowTrigger = false;
            }
        };
        NMI = new Interrupt() {
            @Override
            public void stateChange() {
                if (slow)
                    updateIRQ();
                else
                    update();
            }

            @Override
            public void update() {
                // NMI triggers on an edge: trigger rises only when flags go from zero to nonzero,
                // and it stays set until state BRK_2 takes it.
                trigger |= flags == 0 & newFlag != 0;
                flags = newFlag;
            }
        };
    }
}
