package mos.cpu;

import config.Snapshot;

import gameloop.Scheduler;

import pcb.Microprocessor;
import pcb.PLA;
import pcb.signal.Interrupt;
import pcb.signal.MaskableInterrupt;

public class Core6502 extends Microprocessor implements Snapshot {

    private final int mask;

    public final MaskableInterrupt IRQ;
    public final Interrupt NMI;

    private Runnable irqTrigger = Scheduler.nullCommand;

    private int AC;
    private int X;
    private int Y;
    private int SP;
    private int PC;
    int P = 0b00100000;
    private Decode6502.OPCODE opcode;
    int DL;

    private int cpuState = 94;
    private int halt;
    private int SB;
    private int index;
    private int fetchType;
    private int irqVector = 0xfffc;
    private int cpuMode;
    private boolean RDYState = true;
    private boolean irqChecked;

    public boolean RDY = true;

    public Core6502(PLA memory, int mask) {
        super(memory);
        this.mask = mask;
        defaultState();
    }

    public void updateIRQ() {
        cpuMode |= 0b100;
    }

    @Override
    public void clockCycle() {
        switch (cpuState) {
            case 0 -> {
                adc.execute(P & 1);
                fetch();
            }
            case 1 -> {
                AC &= DL;
                // Arguments evaluate left to right, so the carry is tested before the shift.
                setNZC((AC & 1) == 1, AC >>= 1);
                fetch();
            }
            case 2 -> {
                AC &= DL;
                DL &= 0x11;
                AC |= (P & 1) << 8;
                arr.execute(0);
                fetch();
            }
            case 3 -> {
                setNZC((AC & DL & 0x80) == 0x80, AC &= DL);
                fetch();
            }
            case 4 -> {
                setNZ(AC &= DL);
                fetch();
            }
            case 5 -> {
                setNZ(AC = (AC | 0xef) & X & DL);
                fetch();
            }
            case 9 -> branch((P & 2) == 2); case 10 -> {
                P &= ~0xc2;
                if ((AC & DL) == 0) P |= 2;
                P |= DL & 0xc0;
                fetch();
            }
            case 11 -> branch((P & 2) == 0);
            case 12 -> {
                // PC is advanced once more than in state 121 before the push, so the return
                // address skips the byte after the opcode.
                PC++;
                cpuMode &= ~1;
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = 122;
            }
            case 121 -> {
                cpuMode &= ~1;
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = 122;
            }
            // Reset runs the same three pushes as an interrupt and uses vector 0xfffc. From SP 0,
            // set in defaultState, they leave SP at 0xfd.
            case 94 -> { /* reset !!!*/
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = 122;
            }
            case 13 -> branch((P & 0x80) == 0x80); case 14 -> branch((P & 0x80) == 0); case 15 -> branch((P & 0x40) == 0);
            case 16 -> branch((P & 0x40) == 0x40); case 17 -> branch((P & 1) == 0);
            case 18 -> branch((P & 1) == 1); case 19 -> {
                P &= ~1;
                fetch();
            }
            case 20 -> {
                P &= ~8;
                fetch();
            }
            case 21 -> {
                P &= ~4;
                IRQ.allowTrigger = true;
                IRQ.trigger = IRQ.flags != 0;
                fetch();
            }
            case 22 -> {
                P &= ~0x40;
                fetch();
            }
            case 23 -> {
                compare(AC);
                fetch();
            }
            case 24 -> {
                compare(X);
                fetch();
            }
            case 25 -> {
                compare(Y);
                fetch();
            }
            case 28 -> {
                X--;
                setNZ(X &= 0xff);
                fetch();
            }
            case 29 -> {
                Y--;
                setNZ(Y &= 0xff);
                fetch();
            }
            case 30 -> {
                setNZ(AC ^= DL);
                fetch();
            }
            case 33 -> {
                X++;
                setNZ(X &= 0xff);
                fetch();
            }
            case 34 -> {
                Y++;
                setNZ(Y &= 0xff);
                fetch();
            }
            case 37 -> {
                // The pushed return address points at the last operand byte, since
                // fetchInstruction and this state each advance PC once; state 102 adds the missing
                // one after the pull.
                SB = DL;
                AB = 0x100 | SP;
                PC++;
                cpuState = 97;
            }
            case 38 -> {
                SP &= DL;
                X = SP;
                AC = SP;
                setNZ(SP);
                fetch();
            }
            case 39 -> {
                X = DL;
                AC = X;
                setNZ(X);
                fetch();
            }
            case 40 -> {
                setNZ(AC = DL);
                fetch();
            }
            case 41 -> {
                setNZ(X = DL);
                fetch();
            }
            case 42 -> {
                setNZ(Y = DL);
                fetch();
            }
            case 45 -> {
                AC |= 0xee;
                AC &= DL;
                X = AC;
                setNZ(AC);
                fetch();
            }
            case 46 -> {
                cpuMode |= 1;
                fetch();
            }
            case 47 -> {
                setNZ(AC |= DL);
                fetch();
            }
            case 48 -> {
                pushStack();
                DL = AC;
                checkIRQ();
                // This cycle writes; state 46 switches back to reading and fetches.
                cpuState = 46;
                cpuMode &= ~1;
            }
            case 49 -> {
                pushStack();
                DL = 0x10 | P;
                checkIRQ();
                cpuState = 46;
                cpuMode &= ~1;
            }
            case 50 -> {
                pullStack();
                cpuState = 103;
            }
            case 51 -> {
                pullStack();
                cpuState = 104;
            }
            case 56 -> {
                pullStack();
                PC++;
                cpuState = 124;
            }
            case 57 -> {
                pullStack();
                PC++;
                cpuState = 100;
            }
            case 58 -> {
                sbc.execute(~P & 1);
                fetch();
            }
            case 59 -> {
                X &= AC;
                X -= DL;
                // X may go negative before masking; carry is set when no borrow occurred.
                setNZC(X >= 0, X &= 0xff);
                fetch();
            }
            case 60 -> {
                P |= 1;
                fetch();
            }
            case 61 -> {
                P |= 8;
                fetch();
            }
            case 62 -> {
                P |= 4;
                IRQ.allowTrigger = false;
                IRQ.trigger = false;
                fetch();
            }
            case 70 -> {
                setNZ(X = AC);
                fetch();
            }
            case 71 -> {
                setNZ(Y = AC);
                fetch();
            }
            case 72 -> {
                setNZ(X = SP);
                fetch();
            }
            case 73 -> {
                setNZ(AC = X);
                fetch();
            }
            case 74 -> {
                SP = X;
                fetch();
            }
            case 75 -> {
                setNZ(AC = Y);
                fetch();
            }
            case 79 -> {
                SB = DL;
                PC++;
                AB = PC;
                cpuState = opcode.mode;
                PC++;
            }
            case 81 -> { // Absolute
                SB = DL;
                PC++;
                AB = PC;
                cpuState = 116;
            }
            case 82 -> {
                SB = DL;
                PC++;
                AB = PC;
                cpuState = opcode.readInstruction ? 111 : 110;
            }
            case 83 -> {
                SB = DL;
                PC++;
                AB = PC;
                cpuState = opcode.readInstruction ? 111 : 110;
            }
            case 84 -> {
                AB = DL;
                cpuState = opcode.mode;
                PC++;
            }
            case 85 -> {
                AB = DL;
                cpuState = opcode.mode;
                PC++;
            }
            case 86 -> {
                PC++;
                AB = DL;
                cpuState = 126;
            }
            case 87 -> { // (Indirect),y
                PC++;
                AB = DL;
                cpuState = 112;
            }
            // Accumulator
            case 90 -> {
                AC <<= 1;
                setNZC((AC > 0xff), AC &= 0xff);
                fetch();
            }
            case 91 -> {
                AC <<= 1;
                AC |= P & 1;
                setNZC((AC > 0xff), AC &= 0xff);
                fetch();
            }
            case 93 -> {
                AC |= (P & 1) << 8;
                setNZC((AC & 1) == 1, AC >>= 1);
                fetch();
            }
            case 92 -> {
                setNZC((AC & 1) == 1, AC >>= 1);
                fetch();
            }
            case 95 -> { // interrupt routine
                AB = irqVector;
                // Once the low byte address is used, the vector falls back to 0xfffe for the next
                // interrupt: 0xfffc | 6 and 0xfffa | 6 both give 0xfffe.
                irqVector |= 6;
                cpuState = 96;
                fetchType = 107;
                cpuMode |= 1;
            }
            case 96 -> { // interrupt routine 2
                P |= 4;
                IRQ.allowTrigger = false;
                IRQ.trigger = false;
                SB = DL;
                // The low byte increments without carrying into the high byte, so 0xfffe reads its
                // high byte from 0xffff. The same form keeps stack pulls inside page 1.
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = 106;
            }
            case 97 -> {
                DL = (PC >> 8) & 0xff;
                pushStack();
                cpuState = 98;
                cpuMode &= ~1;
            }
            case 98 -> {
                DL = PC & 0xff;
                pushStack();
                cpuState = 99;
            }
            case 99 -> {
                AB = PC;
                cpuState = 106;
                checkIRQr();
                cpuMode |= 1;
            }
            case 100 -> {
                pullStack();
                cpuState = 101;
            }
            case 101 -> {
                SB = DL;
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = 102;
            }
            case 102 -> {
                // Pulled address plus one, matching what states 97 and 98 pushed.
                PC = DL << 8 | SB;
                PC++;
                AB = PC;
                cpuState = 46;
                checkIRQr();
            }
            case 103 -> { // IT1
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = 40;
                checkIRQr();
            }
            case 104 -> { // IT2
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = 105;
                checkIRQr();
            }
            case 105 -> { // IT3
                byteFlag(DL);
                fetch();
            }
            case 106 -> { // IF3
                PC = DL << 8 | SB;
                fetch();
            }
            case 107 -> fetchInstruction();
            case 108 -> { // Absolute
                SB = DL;
                PC++;
                AB = PC;
                cpuState = 106;
                checkIRQr();
            }
            // Write and read-modify-write forms always take the extra cycle. RDY is sampled here
            // for writeInstruction.
            case 110 -> {
                PC++;
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                cpuState = opcode.mode;
                RDYState = RDY;
            }
            case 113 -> {
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                cpuState = opcode.mode;
                RDYState = RDY;
            }
            // Only the low byte is added first, and the address keeps the unadjusted high byte. A
            // carry (SB > 255) costs state 133, which adds 256: base 0x12f0 with index 0x20 reads
            // 0x1210, then 0x1310. Without a carry, a read finishes a cycle early.
            case 111 -> {
                PC++;
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                if (SB > 255) {
                    cpuState = 133;
                } else {
                    cpuState = opcode.instruction;
                    checkIRQr();
                }
            }
            case 114 -> {
                SB += index;
                AB = DL << 8 | (SB & 0xff);
                if (SB > 255) {
                    cpuState = 133;
                } else {
                    cpuState = opcode.instruction;
                    checkIRQr();
                }
            }
            case 112 -> { // (Indirect),y
                SB = DL;
                // The pointer's high byte comes from the next zero-page byte, wrapping 0xff to
                // 0x00.
                AB++;
                AB &= 0xff;
                cpuState = opcode.readInstruction ? 114 : 113;
                index = Y;
            }
            case 115 -> { //Relative
                // The cast sign-extends the offset, so 0xfe gives -2. AB still holds the old PC,
                // so a change of high byte (0x10f0 + 0x20 = 0x1110) costs an extra cycle through
                // state 46.
                PC += (byte) SB;
                if (((PC ^ AB) & 0xff00) == 0) {
                    fetch();
                } else {
                    cpuState = 46;
                    checkIRQr();
                }
            }
            case 116 -> { // JSR
                PC++;
                // Reads the target through the pointer DL:SB. State 117 takes the high byte from
                // the next address within the same page, so pointer 0x10ff reads it from 0x1000.
                // RTI also passes through 117, with AB on the stack page.
                AB = DL << 8 | SB;
                cpuState = 117;
            }
            case 117 -> { // JSR
                SB = DL;
                AB = AB & 0xff00 | ((AB + 1) & 0xff);
                cpuState = 106;
                checkIRQr();
            }
            // Clearing the read bit makes this cycle write the unmodified value back before 119
            // writes the result.
            case 118 -> {
                cpuState = 119;
                cpuMode &= ~1;
            }
            case 119 -> rmwInstruction();
            // IRQ
            case 120 -> {
                cpuState = 121;
                // B is cleared here for the push in state 123, and the callback runs once for each
                // interrupt sequence entered this way.
                P &= ~0x10;
                irqTrigger.run();
            }
            case 122 -> { // IRQ #1
                DL = PC & 0xff;
                pushStack();
                cpuState = 123;
            }
            // P is pushed as it stands. State 120 clears B before a hardware interrupt, and B is
            // set again only after this push.
            case 123 -> { // IRQ #2
                DL = P;
                pushStack();
                if (NMI.trigger) {
                    NMI.trigger = false;
                    // An NMI pending at this cycle takes over the vector even in a sequence that
                    // did not start for it: 0xfffe & 0xfffa = 0xfffa.
                    irqVector &= 0xfffa;
                }
                cpuState = 95;
                P |= 0x10;
            }
            case 124 -> { // RTI 1
                pullStack();
                cpuState = 125;
            }
            case 125 -> { // RTI 2
                byteFlag(DL);
                pullStack();
                cpuState = 117;
            }
            case 126 -> { // (Indirect,X)
                // The index wraps within zero page: 0xf0 + 0x20 gives 0x10.
                AB = (AB + X) & 0xff;
                cpuState = 127;
            }
            case 127 -> { // (Indirect,X) +1
                SB = DL;
                AB++;
                AB &= 0xff;
                cpuState = opcode.mode;
            }
            case 129 -> { //halt recovery
                if (halt == 62 || halt == 21) {
                    IRQ.allowTrigger = halt == 21;
                    if (IRQ.allowTrigger) {
                        P &= ~0x4;
                    } else {
                        P |= 4;
                    }
                    IRQ.trigger = IRQ.allowTrigger && IRQ.flags != 0;
                    cpuState = 46;
                    checkIRQ();
                    irqChecked = false;
                } else {
                    cpuState = halt;
                    if (irqChecked) {
                        checkIRQ();
                        irqChecked = false;
                    }
                }
            }
            case 130 -> { // absolute
                AB = DL << 8 | SB;
                cpuState = opcode.instruction;
                checkIRQr();
            }
            case 131 -> { // Absolute
                AB = DL << 8 | SB;
                cpuState = 118;
            }
            case 132 -> { // Absolute
                AB = DL << 8 | SB;
                writeInstruction();
            }
            case 133 -> { // indirect y
                AB += 256;
                cpuState = opcode.instruction;
                checkIRQr();
            }
            case 134 -> { // indirect y
                if (SB > 255) {
                    AB += 256;
                }
                cpuState = 118;
            }
            case 135 -> { // indirect y
                if (SB > 255) {
                    AB += 256;
                }
                writeInstruction();
            }
            case 136 -> { // zero page
                AB = DL;
                cpuState = opcode.instruction;
                checkIRQr();
                PC++;
            }
            case 137 -> { //zero page
                AB = DL;
                cpuState = 118;
                PC++;
            }
            case 138 -> { //zero page
                AB = DL;
                PC++;
                writeInstruction();
            }
            case 139 -> {
                AB = (AB + index) & 0xff;
                cpuState = opcode.instruction;
                checkIRQr();
            }
            case 140 -> {
                AB = (AB + index) & 0xff;
                cpuState = 118;
            }
            case 141 -> {
                AB = (AB + index) & 0xff;
                writeInstruction();
            }

        }
        // The address is masked to the width given at construction before every bus cycle.
        memory.AB = AB & mask;
        // cpuMode bit 0 selects a read (1) or a write (0), bit 1 is set while stopped, and bit 2
        // asks for the interrupt lines to be sampled after this bus cycle. A stop only takes hold
        // on a read cycle (modes 3 and 7), so write cycles still go out. The state to resume is
        // kept in halt, and the core idles in state 128, which has no case above.
        switch (cpuMode) {
            case 0, 2 -> write();
            case 1 -> read();
            case 3 -> {
                // Only the first idle cycle saves the state; later ones would overwrite halt with
                // 128.
                if (cpuState != 128) {
                    halt = cpuState;
                    cpuState = 128;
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
                if (cpuState != 128) {
                    halt = cpuState;
                    cpuState = 128;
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

    public void setIRQTriggeredAction(Runnable irqTrigger) {
        this.irqTrigger = irqTrigger;
    }

    public void stop() {
        cpuMode |= 2;
        RDY = false;
    }

    public void start() {
        if (!RDY) {
            cpuMode &= ~2;
            RDY = true;
            if (cpuState == 128) {
                cpuState = 129;
            }
        }
    }

    private void fetchInstruction() {
        opcode = Decode6502.OPCODES[DL];
        PC++;
        AB = PC;
        cpuState = opcode.addressingMode;
        switch (cpuState) {
            case 76, 78 -> {
                PC++;
                checkIRQr();
                cpuState = opcode.instruction;
            }
            case 77 -> {
                checkIRQr();
                cpuState = opcode.instruction;
            }
            case 89, 109 -> cpuState = opcode.instruction;
            case 80 -> cpuState = opcode.mode;
            case 82, 84 -> index = X;
            case 83, 85 -> index = Y;
        }
    }

    private void writeInstruction() {
        checkIRQ();
        cpuState = 46;
        cpuMode &= ~1;
        switch (opcode.instruction) {
            case 8 -> {
                DL = AC & X;
                return;
            }
            case 63 -> DL = AC & X; case 64 -> DL = SP = AC & X; case 65 -> DL = X;
            case 66 -> DL = Y;
            case 67 -> {
                DL = AC;
                return;
            }
            case 68 -> {
                DL = X;
                return;
            }
            case 69 -> {
                DL = Y;
                return;
            }
        }
        // Apart from 8 and 67 to 69, the stored value is ANDed with the target high byte plus one;
        // AB 0x12f0 gives a mask of 0x13. When the index carried, the high address byte is itself
        // ANDed with the value. The mask is skipped when RDY was low at the sampling cycle.
        int AD = AB >> 8;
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
        // Several cases pair a shift, increment or decrement with a second step on AC (7, 26, 35,
        // 43, 52, 55). DL must end in 0..255, because it is written back and indexes the nz table.
        switch (opcode.instruction) {
            case 6 -> setNZC((DL <<= 1) > 0xff, DL &= 0xff);
            case 7 -> {
                DL <<= 1;
                P &= ~1;
                P |= DL >> 8;
                DL &= 0xff;
                setNZ(AC |= DL);
            }
            case 26 -> {
                --DL;
                DL &= 0xff;
                compare(AC);
            }
            case 27 -> setNZ(DL = (DL - 1) & 0xff);
            case 32 -> setNZ(DL = (DL + 1) & 0xff);
            case 35 -> {
                DL++;
                DL &= 0xff;
                sbc.execute(~P & 1);
            }
            case 43 -> {
                boolean c = (DL & 1) == 1;
                DL >>= 1;
                setNZC(c, AC ^= DL);
            }
            case 54 -> {
                DL |= (P & 1) << 8;
                setNZC((DL & 1) == 1, DL >>= 1);
            }
            case 44 -> setNZC((DL & 1) == 1, DL >>= 1);
            case 52 -> {
                DL <<= 1;
                DL |= P & 1;
                P &= ~1;
                P |= DL >> 8;
                DL &= 0xff;
                setNZ(AC &= DL);
            }
            case 53 -> {
                DL <<= 1;
                DL |= P & 1;
                setNZC(DL > 0xff, DL &= 0xff);
            }
            case 55 -> { // RRA
                DL |= (P & 1) << 8;
                int c = DL & 1;
                DL >>= 1;
                adc.execute(c);
            }
        }
        checkIRQ();
        cpuState = 46;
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
     * A pending IRQ or NMI sends the next fetch() into state 120 instead of an opcode fetch; state
     * 95 puts 107 back.
     */
    private void checkIRQ() {
        if (IRQ.trigger || NMI.trigger)
            fetchType = 120;
    }

    /**
     * Records that the poll ran while RDY was low, so state 129 repeats it on resume.
     */
    private void checkIRQr() {
        checkIRQ();
        irqChecked = !RDY;
    }

    private void branch(boolean branch) {
        if (branch) {
            SB = DL;
            AB = PC;
            cpuState = 115;
        } else {
            fetch();
        }
    }

    private void compare(int value) {
        P &= ~0x83;
        // N and Z come from the 8-bit difference; C is set when value >= DL unsigned.
        P |= Decode6502.nz[(value - DL) & 0xff];
        if (value >= DL)
            P |= 1;
    }

    /**
     * value must be 0..255 because it indexes the nz table.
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
     * The address is taken before SP moves, so the first pull of a sequence reads the current slot
     * and later pulls read each next one. A push writes at SP and then decrements, leaving SP on
     * the next free slot.
     */
    private void pullStack() {
        AB = 0x100 | SP;
        SP++;
        SP &= 0xff;
    }

    private void pushStack() {
        AB = 0x100 | SP;
        SP--;
        SP &= 0xff;
    }

    private void fetch() {
        currentPC = AB = PC;
        cpuState = fetchType;
        if (memory.getBreakpoint(AB)) breakpoint();
    }

    private final ALU adc = new ALU(0x9, 1, -1);

    private final ALU sbc = new ALU(0xf, -1, 0);

    private final ALU arr = new ALU(0x5, 1, -1) {
        @Override
        protected void setSB() {
            // AC arrives from state 2 with the old carry in bit 8, so this shift rotates it into
            // bit 7.
            AC = AC >> 1;
            if (AC == 0) P |= 2;
            SB = AC;
        }

        @Override
        protected void fixlo() {
            SB = (SB & 0xf0) | (SB + loAdjust & 0xf);
        }

        @Override
        protected void setVC() {
            // V is bit 6 xor bit 5 of the result, and C is bit 6.
            P |= ((AC ^ (SB >> 1)) & 0x20) << 1;
            if ((SB & 0x40) == 0x40) P |= 1;
            if ((P & 8) == 8) Dhi(hb);
        }
    };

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
         * Works nibble by nibble. sign is +1 for adc and -1 for sbc, and carry is the amount to
         * add or the borrow to subtract.
         */
        void execute(int carry) {
            P &= ~0xc3;
            lb = AC & 0xf;
            lb += ((DL & 0xf) + carry) * sign;
            hb = AC & 0xf0;
            hb += (DL & 0xf0) * sign;
            setSB();
            // The decimal low fix applies when the low nibble passes base. For subtraction, a
            // borrow makes lb negative, and & 0x1f is then at least 0x10. For example, 0x09 + 0x01
            // gives lb 0x0a; fixlo adds 6 and carries 0x10 into the high part, giving 0x10.
            if ((P & 8) == 8 && (lb & 0x1f) > base) {
                fixlo();
            }
            // N is taken after the low fix but before the high fix, and Z comes from the binary
            // sum in setSB, so in decimal mode they can differ from the final AC.
            P |= SB & 0x80;
            setVC();
            AC = SB & 0xff;
        }

        void setSB() {
            SB = hb + lb;
            if ((SB & 0xff) == 0) P |= 2;
        }

        void fixlo() {
            SB = hb + hiAdjust | (SB + loAdjust) & 0xf;
        }

        void Dhi(int hb) {
            // 0x90 + 0x10 = 0xa0 exceeds 0x90, so 0x60 is added to give 0x100. AC becomes 0x00,
            // with carry set for adc only.
            if ((hb & 0x1f0) > base << 4) {
                SB += hiCarryAdjust;
                if (sign == 1) P |= 1;
            }
        }

        void setVC() {
            // invert flips the sign test: for adc, V is set when both inputs share a sign the
            // result lacks; for sbc, when the inputs differ. Carry compares against 0x100 for adc
            // and 0 for sbc (no borrow).
            P |= ((AC ^ SB) & (AC ^ DL ^ invert) & 0x80) >> 1;
            if (SB >= (0x100 & invert)) P |= 1;
            if ((P & 8) == 8) Dhi(SB);
        }
    }

    @Override
    public void defaultState() {
        SP = 0;
        irqVector = 0xfffc;
        cpuState = 94;
        IRQ.reset();
        NMI.reset();
    }

    @Override
    public String getStateLabels() {
        return "  PC  AC XR YR SP  NV-BDIZC  ";
    }

    @Override
    public String getStateValues() {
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
        return cpuState == 107;
    }

    @Override
    public void restoreState(byte[] state) {
        int flags;
        ss_pos = 0;
        snapshot = state;
        // A 12-byte state holds only registers and resumes at an opcode fetch. Longer states must
        // follow the order written by createState.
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
            cpuState = 107;
            return;
        }
        opcode = Decode6502.OPCODES[ssr(0)];
        AB = ssr(1);
        cpuState = ssr(0);
        halt = ssr(0);
        SB = ssr(0);
        index = ssr(0);
        flags = ssr(0);
        fetchType = (flags & 1) == 1 ? 120 : 107;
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
        // First flags byte: bit 0 is a pending interrupt fetch, bits 1-2 are vector bits, bits 4-6
        // are cpuMode. The second byte holds RDYState, irqChecked, and the IRQ and NMI triggers in
        // bits 0-3.
        flags = fetchType == 120 ? 1 : 0;
        flags |= irqVector & 6;
        flags |= cpuMode << 4;
        ssw(0, flags);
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
        // This initializer runs before the constructor body, so IRQ and NMI exist when
        // defaultState resets them.
        IRQ = new MaskableInterrupt() {
            @Override
            public void stateChange() {
                // With slow set, the new line state is applied after the next bus cycle, via
                // cpuMode bit 2.
                if (slow) updateIRQ();
                else update();
            }

            @Override
            public void update() {
                // IRQ triggers on level: it stays pending while any flag is set and the gate is
                // open.
                flags = newFlag;
                trigger = allowTrigger && flags != 0;
            }

            @Override
            public void reset() {
                super.reset();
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
                // and it stays set until state 123 takes it.
                trigger |= flags == 0 & newFlag != 0;
                flags = newFlag;
            }
        };
    }
}
