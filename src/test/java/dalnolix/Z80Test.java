package dalnolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import pcb.RamBoard;
import pcb.signal.Interrupt;
import pcb.signal.MaskableInterrupt;

/**
 * Short hand-assembled programs, one per group of instructions, run through the Z80 on a board
 * with 64K of RAM and a few ports. Results are stored to memory by the programs themselves.
 */
class Z80Test {

    /** 64K of RAM; port $xx20 reads $A0, $A1, ...; a write to port $xxFE acknowledges the IRQ. */
    static class Z80Board extends RamBoard {
        final List<Integer> portsRead = new ArrayList<>();
        final MaskableInterrupt irq = new MaskableInterrupt() {
            @Override
            public void update() {
            }
        };
        final Interrupt nmi = new Interrupt() {
            @Override
            public void update() {
            }
        };
        final Z80 z80;

        Z80Board(int... program) {
            put(0, program);
            cpu = z80 = new Z80(this, irq, nmi) {
                @Override
                protected boolean readPort() {
                    portsRead.add(AB);
                    DATA = 0xA0 + portsRead.size() - 1;
                    return true;
                }

                @Override
                protected void writePort() {
                    if ((AB & 0xFF) == 0xFE) irq.setState(2);
                }
            };
        }

        /** Runs until the CPU sits on a HALT. */
        void runToHalt() {
            for (int i = 0; i < 10000 && !z80.getStateValues().endsWith("HALT"); i++) run(1);
            assertTrue(z80.getStateValues().endsWith("HALT"), z80.getStateValues());
        }
    }

    @Test
    void arithmeticFlagsAndDaa() {
        Z80Board board = new Z80Board(
                0x31, 0x00, 0xFF,               // LD SP,$FF00
                0x3E, 0x7F, 0xC6, 0x01,         // LD A,$7F; ADD A,1
                0xF5, 0xC1, 0xED, 0x43, 0x00, 0x80, // PUSH AF; POP BC; LD ($8000),BC
                0x3E, 0x00, 0xD6, 0x01,         // LD A,0; SUB 1
                0xF5, 0xC1, 0xED, 0x43, 0x02, 0x80,
                0x3E, 0x15, 0xC6, 0x27, 0x27,   // LD A,$15; ADD A,$27; DAA
                0xF5, 0xC1, 0xED, 0x43, 0x04, 0x80,
                0xD6, 0x15, 0x27,               // SUB $15; DAA
                0xF5, 0xC1, 0xED, 0x43, 0x06, 0x80,
                0x21, 0x00, 0x80, 0x11, 0x01, 0x00, // LD HL,$8000; LD DE,1
                0xB7, 0xED, 0x52,               // OR A; SBC HL,DE
                0xF5, 0xC1, 0xED, 0x43, 0x08, 0x80,
                0x22, 0x0A, 0x80,               // LD ($800A),HL
                0x76);                          // HALT
        board.runToHalt();
        // F then A of each result
        assertEquals(0x94, board.ram[0x8000], "$7F+1: S H V");
        assertEquals(0x80, board.ram[0x8001]);
        assertEquals(0xBB, board.ram[0x8002], "0-1: S 5 H 3 N C");
        assertEquals(0xFF, board.ram[0x8003]);
        assertEquals(0x14, board.ram[0x8004], "DAA after add: H P");
        assertEquals(0x42, board.ram[0x8005]);
        assertEquals(0x26, board.ram[0x8006], "DAA after subtract: 5 P N");
        assertEquals(0x27, board.ram[0x8007]);
        assertEquals(0x3E, board.ram[0x8008], "$8000-1: 5 H 3 V N");
        assertEquals(0x7FFF, board.ram[0x800A] | board.ram[0x800B] << 8);
    }

    @Test
    void blockMovesSearchAndInput() {
        Z80Board board = new Z80Board(
                0x31, 0x00, 0xFF,
                0x21, 0x00, 0x90, 0x11, 0x00, 0x91, 0x01, 0x05, 0x00, // HL=$9000 DE=$9100 BC=5
                0xED, 0xB0,                     // LDIR
                0x22, 0x00, 0x80, 0xED, 0x53, 0x02, 0x80, 0xED, 0x43, 0x04, 0x80,
                0xF5, 0xC1, 0xED, 0x43, 0x06, 0x80,
                0x21, 0x00, 0x90, 0x01, 0x05, 0x00, 0x3E, 0x33, // HL=$9000 BC=5 A=$33
                0xED, 0xB1,                     // CPIR
                0x22, 0x08, 0x80, 0xED, 0x43, 0x0A, 0x80,
                0xF5, 0xC1, 0xED, 0x43, 0x0C, 0x80,
                0x21, 0x00, 0x92, 0x01, 0x20, 0x03, // HL=$9200 B=3 C=$20
                0xED, 0xB2,                     // INIR
                0xED, 0x43, 0x0E, 0x80,
                0x76);
        board.put(0x9000, 0x11, 0x22, 0x33, 0x44, 0x55);
        board.runToHalt();
        for (int i = 0; i < 5; i++) assertEquals(board.ram[0x9000 + i], board.ram[0x9100 + i]);
        assertEquals(0x9005, board.ram[0x8000] | board.ram[0x8001] << 8, "HL after LDIR");
        assertEquals(0x9105, board.ram[0x8002] | board.ram[0x8003] << 8, "DE after LDIR");
        assertEquals(0, board.ram[0x8004] | board.ram[0x8005] << 8, "BC after LDIR");
        assertEquals(0, board.ram[0x8006] & 0x16, "LDIR ends with H, P/V and N clear");
        assertEquals(0x9003, board.ram[0x8008] | board.ram[0x8009] << 8, "CPIR stops past the match");
        assertEquals(2, board.ram[0x800A] | board.ram[0x800B] << 8);
        assertEquals(0x46, board.ram[0x800C] & 0x46, "CPIR found: Z, P/V (BC not 0), N");
        assertEquals(List.of(0x0320, 0x0220, 0x0120), board.portsRead, "INIR: port BC before B counts down");
        assertEquals(0xA0, board.ram[0x9200]);
        assertEquals(0xA2, board.ram[0x9202]);
        assertEquals(0x0020, board.ram[0x800E] | board.ram[0x800F] << 8);
    }

    @Test
    void indexRegistersWithSignedOffsets() {
        Z80Board board = new Z80Board(
                0x31, 0x00, 0xFF,
                0xDD, 0x21, 0x00, 0x92,         // LD IX,$9200
                0xDD, 0x36, 0x05, 0xAA,         // LD (IX+5),$AA
                0xDD, 0x36, 0xFE, 0x55,         // LD (IX-2),$55
                0xDD, 0x7E, 0x05,               // LD A,(IX+5)
                0xDD, 0x34, 0x05,               // INC (IX+5)
                0xFD, 0x21, 0x00, 0x93,         // LD IY,$9300
                0xFD, 0x77, 0x7F,               // LD (IY+127),A
                0xFD, 0x86, 0x7F,               // ADD A,(IY+127)
                0x32, 0x00, 0x80,               // LD ($8000),A
                0xDD, 0xCB, 0xFE, 0xDE,         // SET 3,(IX-2)
                0xFD, 0x36, 0x80, 0x01,         // LD (IY-128),1
                0xDD, 0xE5, 0xE1,               // PUSH IX; POP HL
                0x22, 0x02, 0x80,               // LD ($8002),HL
                0x76);
        board.runToHalt();
        assertEquals(0xAB, board.ram[0x9205]);
        assertEquals(0x5D, board.ram[0x91FE]);
        assertEquals(0xAA, board.ram[0x937F]);
        assertEquals(0x54, board.ram[0x8000]);
        assertEquals(0x01, board.ram[0x9280]);
        assertEquals(0x9200, board.ram[0x8002] | board.ram[0x8003] << 8);
    }

    @Test
    void maskableModesOneAndTwoAndNmi() {
        Z80Board board = new Z80Board(
                0x31, 0x00, 0xFF,               // LD SP,$FF00
                0xED, 0x56, 0xFB, 0x76,         // IM 1; EI; HALT
                0x3E, 0xA0, 0xED, 0x47,         // LD A,$A0; LD I,A
                0xED, 0x5E, 0xFB, 0x76,         // IM 2; EI; HALT
                0xF3, 0x76,                     // DI; HALT
                0xED, 0x57, 0x32, 0x03, 0x80,   // LD A,I; LD ($8003),A
                0x76);
        // the IM 1 handler at $38, the IM 2 handler at $50 (vector at $A0FF), the NMI at $66
        board.put(0x38, 0x21, 0x00, 0x80, 0x34, 0xD3, 0xFE, 0xFB, 0xED, 0x4D); // INC ($8000); ack; EI; RETI
        board.put(0x50, 0x21, 0x01, 0x80, 0x34, 0xD3, 0xFE, 0xFB, 0xED, 0x4D); // INC ($8001); ack; EI; RETI
        board.put(0x66, 0x3E, 0x33, 0x32, 0x02, 0x80, 0xED, 0x45);             // LD ($8002),$33; RETN
        board.put(0xA0FF, 0x50, 0x00);

        board.runToHalt();
        board.run(100);
        assertEquals(0, board.ram[0x8000], "HALT waits");
        board.irq.clearState(2);
        board.run(10);
        board.runToHalt();
        assertEquals(1, board.ram[0x8000], "mode 1: RST $38, once per acknowledged request");
        assertEquals(0, board.ram[0x8001]);

        board.irq.clearState(2);
        board.run(10);
        board.runToHalt();
        assertEquals(1, board.ram[0x8001], "mode 2: through the vector at I*256+$FF");

        board.irq.clearState(2);
        board.run(200);
        assertEquals(1, board.ram[0x8000], "DI masks the request");
        assertEquals(1, board.ram[0x8001], "DI masks the request");
        board.irq.setState(2);
        board.nmi.clearState(2);
        board.run(10);
        board.runToHalt();
        assertEquals(0x33, board.ram[0x8002], "NMI at $66 even under DI");
        assertEquals(0xA0, board.ram[0x8003], "back from RETN to the LD A,I after the HALT");
    }
}
