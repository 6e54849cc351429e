package mos.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs short programs through the 6502 core on a board with 64K of plain RAM.
 */
class MOS6502Test {

    static class RamBoard extends pcb.RamBoard {
        RamBoard(int origin, int... program) {
            put(origin, program);
            put(0xFFFC, origin & 0xFF, origin >> 8);
            cpu = new MOS6502(this);
        }
    }

    @Test
    void loopSubroutineAndDecimalAdd() {
        RamBoard board = new RamBoard(0x0200,
                0xA2, 0x0A,             // LDX #10
                0xA9, 0x00,             // LDA #0
                0x18,                   // CLC
                0x86, 0x11,             // loop: STX $11
                0x65, 0x11,             // ADC $11
                0xCA,                   // DEX
                0xD0, 0xF9,             // BNE loop
                0x85, 0x10,             // STA $10
                0x20, 0x20, 0x02,       // JSR $0220
                0x85, 0x12,             // STA $12
                0x4C, 0x13, 0x02);      // JMP *
        int[] subroutine = {
                0xF8,                   // SED
                0x18,                   // CLC
                0xA9, 0x19,             // LDA #$19
                0x69, 0x28,             // ADC #$28
                0xD8,                   // CLD
                0x60};                  // RTS
        System.arraycopy(subroutine, 0, board.ram, 0x0220, subroutine.length);
        board.run(400);
        assertEquals(55, board.ram[0x10]);
        assertEquals(0x47, board.ram[0x12]);
        assertEquals(0x10, board.ram[0x01FC], "JSR pushes the address of its last byte");
    }
}
