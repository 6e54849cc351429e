package model.atari2600;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Acme;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import model.atari2600.cartridge.AtariCartridgeInfo;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs small cartridges, assembled with ACME at test time, on the Atari 2600 the program builds
 * (StartAtari2600 and its PLA), clocking the CPU and the TIA's colour clock as the scheduler does.
 */
class Atari2600Test {
    private static final String EQUATES = "!cpu 6502\n"
            + "VSYNC=0\nVBLANK=1\nWSYNC=2\nNUSIZ0=4\nCOLUP0=6\nCOLUPF=8\nCOLUBK=9\nCTRLPF=$A\nPF0=$D\nPF1=$E\nPF2=$F\n"
            + "RESP0=$10\nGRP0=$1B\nHMP0=$20\nHMOVE=$2A\nCXCLR=$2C\nCXP0FB=2\nINPT4=$C\nSWCHA=$280\nSWCHB=$282\n";

    private static Atari2600PLA pla;
    @TempDir
    static Path dir;

    @BeforeAll
    static void machine() {
        app.ApplicationManager.initialise();
        StartAtari2600 atari = new StartAtari2600();
        pla = (Atari2600PLA) atari.getPLA("atari2600");
        atari.startGPU();
        pla.updateGameLoop();
    }

    private static byte[] assemble(String name, String source) throws IOException, InterruptedException {
        return Files.readAllBytes(Acme.assemble(dir.resolve(name + ".bin"), EQUATES + source));
    }

    /** Plugs the image in as the File menu does and hard-resets. */
    private static void insert(byte[] image) {
        pla.atari2600_cartridge.insert(image);
        assertTrue(pla.atari2600_cartridge.insertPending());
        pla.hardReset();
    }

    /** The "x,y" of every pixel of neither colour (nor black). */
    private static java.util.List<String> player(java.awt.image.BufferedImage frame, int wall, int background) {
        java.util.List<String> player = new java.util.ArrayList<>();
        for (int y = 0; y < frame.getHeight(); y++)
            for (int x = 0; x < frame.getWidth(); x++)
                if (frame.getRGB(x, y) != wall && frame.getRGB(x, y) != background && frame.getRGB(x, y) != 0xFF000000)
                    player.add(x + "," + y);
        return player;
    }

    /** The picture as the -exitscreenshot option writes it. */
    private static java.awt.image.BufferedImage screenshot() throws IOException {
        pla.tia.vdu.requestScreenshot(60, 160, 30, 228, pla.tia.palettes[0]);
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(pla.tia.vdu.screenshot));
    }

    /** CPU cycles, each with three colour clocks, run by the scheduler as the game loop does. */
    private static void run(int cycles) {
        for (int i = 0; i < 3 * cycles; i++) gameloop.GameLoopController.scheduler.clock_cycle.execute();
    }

    @Test
    void gameCartridgeDrawsMovesAndCollides() throws Exception {
        // A frame per loop: the playfield's left wall, player 0 on line 60 at xpos (moved by the
        // joystick), the CXP0FB collision of each frame kept in $81, colours by the B&W switch.
        byte[] image = assemble("game", "xpos=$80\nhit=$81\n*=$F000\n"
                + "start sei\n cld\n ldx #$FF\n txs\n lda #0\nclr sta 0,x\n dex\n bne clr\n lda #40\n sta xpos\n"
                + "frame lda #2\n sta VBLANK\n sta VSYNC\n sta WSYNC\n sta WSYNC\n sta WSYNC\n lda #0\n sta VSYNC\n"
                + " lda SWCHA\n asl\n bcs nr\n inc xpos\nnr asl\n bcs nl\n dec xpos\nnl\n"
                + " lda SWCHB\n and #8\n sta COLUBK\n lda #$1C\n sta COLUPF\n lda #$46\n sta COLUP0\n lda #$F0\n sta PF0\n"
                + " sta WSYNC\n lda xpos\n sec\ndiv sbc #15\n bcs div\n eor #7\n asl\n asl\n asl\n asl\n sta HMP0\n sta RESP0\n"
                + " sta WSYNC\n sta HMOVE\n ldx #30\nvb sta WSYNC\n dex\n bne vb\n"
                + " lda CXP0FB\n sta hit\n sta CXCLR\n lda #0\n sta WSYNC\n sta VBLANK\n"
                + " ldx #192\nk cpx #132\n bne np\n lda #$FF\n !byte $2C\nnp lda #0\n sta GRP0\n sta WSYNC\n dex\n bne k\n"
                + " lda #2\n sta VBLANK\n ldx #30\nos sta WSYNC\n dex\n bne os\n jmp frame\n"
                + "*=$FFFC\n !word start, start\n");
        assertEquals(AtariCartridgeInfo.TYPE.A4K, AtariCartridgeInfo.identify(image));
        insert(image);
        run(4 * 76 * 262);
        // one frame of 262 lines of 76 cycles, held by WSYNC: the raster follows VSYNC
        assertTrue(pla.tia.raster < 262, "raster " + pla.tia.raster);
        assertEquals(0, pla.riot.ram[1] & 0x80, "player away from the wall: no collision");
        java.awt.image.BufferedImage frame = screenshot();
        int wall = frame.getRGB(0, 100), background = frame.getRGB(100, 100);
        java.util.List<String> player = player(frame, wall, background);
        // eight pixels of player 0 on one line, the 16-pixel wall left, the B&W grey behind
        assertEquals(8, player.size(), player.toString());
        assertTrue(player.get(0).endsWith(player.get(7).substring(player.get(7).indexOf(','))), player.toString());
        assertEquals(frame.getRGB(15, 100), wall);
        assertTrue(frame.getRGB(16, 100) == background && wall != background);

        // joystick left (keypad 4 clears bit 2 of the keyboard joystick) walks the player into
        // the wall at x 0-15
        pla.atariInput.joystick.value = 0xFF & ~4;
        run(34 * 76 * 258);
        pla.atariInput.joystick.value = 0xFF;
        int x = pla.riot.ram[0];
        assertTrue(x > 0 && x < 10, "xpos " + x);
        run(2 * 76 * 262);
        // RESP0 and HMOVE place the player exactly as far left as xpos went (coarse steps of 15
        // pixels, the rest by HMP0)
        java.util.List<String> moved = player(screenshot(), wall, background);
        assertEquals(8, moved.size(), moved.toString());
        assertEquals(Integer.parseInt(player.get(0).split(",")[0]) - (40 - x),
                Integer.parseInt(moved.get(0).split(",")[0]), player + " " + moved);
        assertEquals(0x80, pla.riot.ram[1] & 0x80, "player 0 / playfield collision latched");

        // the colour switch (F2) reaches SWCHB bit 3
        int before = pla.atariInput.SWCHB;
        java.awt.event.KeyEvent f2 = new java.awt.event.KeyEvent(new java.awt.Canvas(), java.awt.event.KeyEvent.KEY_PRESSED,
                0, 0, java.awt.event.KeyEvent.VK_F2, java.awt.event.KeyEvent.CHAR_UNDEFINED);
        pla.atariInput.keyPressed(f2);
        assertEquals(before ^ 8, pla.atariInput.SWCHB);
    }

    /**
     * Atari's hotspot family (F8 8K, F6 16K, F4 32K): each 4K bank stores its colour at $80+bank
     * and reads the next bank's hotspot, so the RIOT RAM shows whether every switch was taken.
     */
    @Test
    void hotspotSchemesSwitchEveryBank() throws Exception {
        String source = BANKS;
        Object[][] schemes = {{2, "$1FF8", AtariCartridgeInfo.TYPE.F8}, {4, "$1FF6", AtariCartridgeInfo.TYPE.F6},
                {8, "$1FF4", AtariCartridgeInfo.TYPE.F4}};
        for (Object[] scheme : schemes) {
            int n = (Integer) scheme[0];
            byte[] image = assemble("banks" + n, "N=" + n + "\nHOT=" + scheme[1] + "\n" + source);
            assertEquals(n * 4096, image.length);
            assertEquals(scheme[2], AtariCartridgeInfo.identify(image));
            for (int k = 0; k < n; k++) pla.riot.ram[k] = 0;
            insert(image);
            run(3000);
            for (int k = 0; k < n; k++)
                assertEquals(k * 0x40 + 0x36 & 0xFF, pla.riot.ram[k], scheme[2] + " bank " + k);
        }
    }

    /**
     * Tigervision (3F): a write to $3F, in the TIA's range, picks the 2K bank seen at
     * $1000-$17FF; the last 2K stays at $1800.
     */
    @Test
    void tiaRangeWriteSwitchesTigervisionBanks() throws Exception {
        byte[] image = assemble("tiger", "* = 0\n !fill 2048, $A0\n !fill 2048, $A1\n !fill 2048, $A2\n"
                + "!pseudopc $F800 {\n"
                + "start ldx #2\nloop stx $3F\n lda $F000\n sta $80,x\n dex\n bpl loop\n clv\n bvc *\n"
                + " !fill $FFFC-*, $FF\n !word start, start\n}\n");
        assertEquals(AtariCartridgeInfo.TYPE._3F, AtariCartridgeInfo.identify(image));
        insert(image);
        run(200);
        assertEquals(0xA0, pla.riot.ram[0]);
        assertEquals(0xA1, pla.riot.ram[1]);
        assertEquals(0xA2, pla.riot.ram[2]);
    }

    private static final String BANKS = "* = 0\n" + "!for k, 0, N-1 {\n" + " !pseudopc $F000 { !zone {\n" + ".entry   lda #(k*$40+$36) & $FF\n" + "        sta $80+k\n" + "        !if k = N-1 {\n" + "        jmp .show\n" + "        } else {\n" + "        jmp .next\n" + "        }\n" + "        !if k = N-1 {\n" + ".show    lda #2\n" + "        sta 1\n" + "        sta 0\n" + "        sta 2\n" + "        sta 2\n" + "        sta 2\n" + "        lda #0\n" + "        sta 0\n" + "        ldx #37\n" + ".vb      sta 2\n" + "        dex\n" + "        bne .vb\n" + "        stx 1\n" + ".band    lda $80,x\n" + "        sta 9\n" + "        ldy #192/N\n" + ".l        sta 2\n" + "        dey\n" + "        bne .l\n" + "        inx\n" + "        cpx #N\n" + "        bne .band\n" + "        lda #2\n" + "        sta 1\n" + "        ldx #30\n" + ".os      sta 2\n" + "        dex\n" + "        bne .os\n" + "        jmp .show\n" + "        }\n" + "        !fill $FE00-*, $FF\n" + ".first   bit HOT           ; reset: to bank 0\n" + "        jmp .entry\n" + "        !fill $FF00-*, $FF\n" + ".next    bit HOT+k+1\n" + "        jmp .entry\n" + "        !fill $FFFC-*, $FF\n" + "        !word .first, .first\n" + " } }\n" + "}\n";
}
