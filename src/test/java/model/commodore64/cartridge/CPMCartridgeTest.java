package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gameloop.GameLoopController;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CP/M cartridge as "-cpmcart" plugs it in: a 6510 program hands the bus to the Z80 through
 * $DE00, the Z80 (its address 0 at C64 $1000) writes C64 memory and hands the bus back.
 */
class CPMCartridgeTest {

    @Test
    void z80WritesC64MemoryAndHandsBack(@TempDir Path dir) throws Exception {
        try (C64Rig c64 = new C64Rig()) {
            c64.config.command(new String[]{"-cpmcart"});
            c64.hardReset();
            c64.startFromRam(dir, "sei\n"
                    + " ldx #z80end-z80code-1\n"
                    + "copy lda z80code,x\n sta $1000,x\n dex\n bpl copy\n"
                    + " lda #0\n sta $de00\n"          // bit 0 clear: the Z80 takes the bus
                    + " lda $0400\n sta $d7ff\n"       // the 6510 goes on here afterwards
                    + " jmp *\n"
                    + "z80code !byte $21, $00, $f4\n"  // LD HL,$F400 (C64 $0400)
                    + " !byte $36, $5a\n"              // LD (HL),$5A
                    + " !byte $3e, $01, $32, $00, $ce\n" // LD A,1; LD ($CE00),A: C64 $DE00, 6510 again
                    + " !byte $18, $fe\n"              // JR $
                    + "z80end\n");
            int code = -1;
            for (int i = 0; i < 3_000_000 && code < 0; i++) {
                GameLoopController.scheduler.clock_cycle.execute();
                if (i % 1000 == 0) code = c64.run(0);
            }
            assertEquals(0x5A, code);
        }
    }
}
