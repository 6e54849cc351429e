package mos.videochip.vicii;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Acme;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The VIC-II in a booting C64 (the stand-in ROMs), as a user runs it: a PRG with a BASIC
 * SYS 2061 line, assembled with ACME, run by the program's main class with -debugcart (the
 * program's write to $D7FF is the exit code) and -exitscreenshot.
 */
class VICIIMachineTest {

    static final String HEAD = """
            !cpu 6510
            * = $0801
            !word +, 10
            !byte $9e
            !text "2061"
            !byte 0
            + !word 0
            """;

    /**
     * Text, a raster interrupt at lines 100 and 180 switching the background to white and back,
     * two overlapping sprites over a reverse-space cell; after 10 frames it exits with
     * $D01E << 4 | $D01F and keeps running (the screenshot is taken a little later).
     */
    static final String SCREEN = """
                sei
                lda #$7f
                sta $dc0d
                lda $dc0d
                lda #160
                sta $0400
                lda #1
                sta $d800
                ldx #62
                lda #$ff
            fill sta $0340,x
                dex
                bpl fill
                lda #$0d
                sta $07f8
                sta $07f9
                lda #24
                sta $d000
                lda #30
                sta $d002
                lda #50
                sta $d001
                sta $d003
                lda #2
                sta $d027
                lda #5
                sta $d028
                lda #3
                sta $d015
                lda #<irq
                sta $0314
                lda #>irq
                sta $0315
                lda #100
                sta $d012
                lda #$1b
                sta $d011
                lda #1
                sta $d01a
                lda $d01e
                lda $d01f
                cli
            wait lda frames
                cmp #10
                bcc wait
                lda $d01e
                asl
                asl
                asl
                asl
                ora $d01f
                sta $d7ff
                jmp *
            irq lda $d019
                sta $d019
                lda $d012
                cmp #150
                bcs +
                lda #1
                sta $d021
                lda #180
                sta $d012
                jmp $ea81
            +   lda #6
                sta $d021
                lda #100
                sta $d012
                inc frames
                jmp $ea81
            frames !byte 0
            """;

    /**
     * Counts passes of a 14-cycle loop from raster line 1 to 255: A with the display off, B with
     * it on (25 bad lines), C off with 8 sprites on 21 of those lines. OUT picks the exit code:
     * 0 = A - 1000, 1 = A - B, 2 = A - C.
     */
    static final String CYCLES = """
                sei
                lda #$0b
                jsr measure
                stx a_lo
                sty a_hi
                lda #$1b
                jsr measure
                stx b_lo
                lda #$ff
                sta $d015
                ldx #14
                lda #100
            sp  sta $d001,x
                dex
                dex
                bpl sp
                lda #$0b
                jsr measure
                stx c_lo
            !if OUT = 0 {
                lda a_lo
                sec
                sbc #<1000
            }
            !if OUT = 1 {
                lda a_lo
                sec
                sbc b_lo
            }
            !if OUT = 2 {
                lda a_lo
                sec
                sbc c_lo
            }
                sta $d7ff
                jmp *
            ; counts 14-cycle loop passes from raster line 1 to line 255, with $d011 = A
            measure
                sta $d011
            w0  lda $d011
                bmi w0
                lda $d012
                cmp #1
                bne w0
                ldx #0
                ldy #0
            loop inx
                bne +
                iny
            +   lda $d012
                cmp #$ff
                bne loop
                rts
            a_lo !byte 0
            a_hi !byte 0
            b_lo !byte 0
            c_lo !byte 0
            """;

    /**
     * The four other modes in four bands of one frame, switched by raster interrupts at lines 252,
     * 96, 144 and 192 (each lands before the band's first bad line): multicolour text (rows 0-5),
     * standard bitmap (6-11), multicolour bitmap (12-17), extended background colour (18-24).
     * Glyph 0 at $3800 is $0f, glyph 1 $1b; the bitmap at $2000 is $0f in band 2 and $1b in band
     * 3; $D021-$D024 are 11-14. Row 3 column 20 has colour RAM bit 3 clear: hires in MC text.
     */
    static final String MODES = """
                sei
                lda #$7f
                sta $dc0d
                lda $dc0d
                ldx #7
            g   lda #$0f
                sta $3800,x
                lda #$1b
                sta $3808,x
                dex
                bpl g
                ldx #0
            b   lda #$0f
                sta $2780,x
                sta $2870,x
                sta $2960,x
                sta $2a50,x
                sta $2b40,x
                sta $2c30,x
                sta $2d20,x
                sta $2e10,x
                lda #$1b
                sta $2f00,x
                sta $2ff0,x
                sta $30e0,x
                sta $31d0,x
                sta $32c0,x
                sta $33b0,x
                sta $34a0,x
                sta $3590,x
                inx
                cpx #240
                bne b
                ldx #0
            f   lda #1
                sta $0400,x
                lda #$0d
                sta $d800,x
                lda #$27
                sta $04f0,x
                lda #$34
                sta $05e0,x
                lda #8
                sta $d9e0,x
                lda #1
                sta $dad0,x
                sta $daf8,x
                txa
                asl
                asl
                asl
                asl
                asl
                asl
                sta $06d0,x
                sta $06f8,x
                inx
                cpx #240
                bne f
                lda #2
                sta $d800+3*40+20
                lda #0
                sta $d020
                ldx #11
                stx $d021
                inx
                stx $d022
                inx
                stx $d023
                inx
                stx $d024
                lda #$1e
                sta $d018
                lda #<irq
                sta $0314
                lda #>irq
                sta $0315
                lda #0
                sta band
                lda #252
                sta $d012
                lda #$1b
                sta $d011
                lda #1
                sta $d01a
                cli
            wait lda frames
                cmp #5
                bcc wait
                lda #$2a
                sta $d7ff
                jmp *
            irq lda $d019
                sta $d019
                ldx band
                lda d011,x
                sta $d011
                lda d016,x
                sta $d016
                lda line,x
                sta $d012
                inx
                txa
                and #3
                sta band
                bne +
                inc frames
            +   jmp $ea81
            d011 !byte $1b, $3b, $3b, $5b
            d016 !byte $18, $08, $18, $08
            line !byte 96, 144, 192, 252
            band !byte 0
            frames !byte 0
            """;

    @TempDir
    Path dir;

    Process start(String name, String source, String out, String... options) throws Exception {
        Acme.assemble(dir.resolve(name + ".prg"), (out == null ? "" : "OUT = " + out + "\n") + HEAD + source);
        final List<String> cmd = new ArrayList<>(List.of(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "portal.Z64K", "c64"));
        cmd.addAll(List.of(options));
        cmd.add("-debugcart");
        cmd.add(dir.resolve(name + ".prg").toString());
        return new ProcessBuilder(cmd).directory(dir.toFile())
            .redirectErrorStream(true).redirectOutput(dir.resolve(name + ".log").toFile()).start();
    }

    static int exitCode(Process p) throws Exception {
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("no exit within 60 s");
        }
        return p.exitValue();
    }

    /**
     * PAL and NTSC: the exit screenshot's size (384x272 / 384x247), the raster-interrupt band
     * between lines 100 and 180 (PAL rows start 16 lines down, NTSC 28), the sprites' colours and
     * priority (sprite 0 over sprite 1), and both collision registers (sprite-sprite and
     * sprite-background) reading 3.
     */
    @Test
    void textRasterInterruptSpritesAndGeometry() throws Exception {
        final Path pal = dir.resolve("pal.png"), ntsc = dir.resolve("ntsc.png");
        final Process p = start("pal", SCREEN, null, "-pal", "-exitscreenshot", pal.toString());
        final Process n = start("ntsc", SCREEN, null, "-ntsc", "-exitscreenshot", ntsc.toString());
        assertEquals(0x33, exitCode(p));
        assertEquals(0x33, exitCode(n));

        final BufferedImage i = ImageIO.read(pal.toFile());
        assertEquals(384, i.getWidth());
        assertEquals(272, i.getHeight());
        final int white = 0xffffff, blue = i.getRGB(200, 70) & 0xffffff;
        assertNotEquals(white, blue);
        assertEquals(white, i.getRGB(200, 90) & 0xffffff);
        assertEquals(white, i.getRGB(200, 160) & 0xffffff);
        assertEquals(blue, i.getRGB(200, 170) & 0xffffff);
        assertNotEquals(blue, i.getRGB(5, 120) & 0xffffff, "border");
        // Sprite 0 at X 24 (column 32), sprite 1 six pixels right of it; 0 is in front.
        final int red = i.getRGB(40, 45) & 0xffffff, green = i.getRGB(58, 45) & 0xffffff;
        assertEquals(red, i.getRGB(50, 45) & 0xffffff);
        assertNotEquals(red, green);
        assertNotEquals(blue, red);
        assertNotEquals(blue, green);
        // Text of the stand-in banner on the first text rows, right of the sprites.
        int text = 0;
        for (int x = 64; x < 340; x++)
            for (int y = 35; y < 59; y++)
                if ((i.getRGB(x, y) & 0xffffff) != blue) text++;
        assertTrue(text > 100, "text pixels " + text);

        final BufferedImage j = ImageIO.read(ntsc.toFile());
        assertEquals(384, j.getWidth());
        assertEquals(247, j.getHeight());
        assertEquals(white, j.getRGB(200, 80) & 0xffffff);
        assertNotEquals(white, j.getRGB(200, 160) & 0xffffff);
    }

    /**
     * The exit screenshot (PAL: column 0 at x 32, line L at y L - 16) against its palette (Pepto),
     * one character row of each band: the pixel pairs of MC text ($D021-$D023, colour RAM & 7)
     * and a hires cell beside them, the bitmap's 0/1 bits (screen low/high nibble), the MC
     * bitmap's pairs ($D021, screen high/low nibble, colour RAM), ECM's four backgrounds by
     * screen code bits 6-7 and its foreground.
     */
    @Test
    void multicolourTextBitmapMulticolourBitmapAndExtendedColourInOneFrame() throws Exception {
        final Path png = dir.resolve("modes.png");
        assertEquals(0x2a, exitCode(start("modes", MODES, null, "-pal", "-exitscreenshot", png.toString())));
        final BufferedImage i = ImageIO.read(png.toFile());
        final int[][] palette = ui.video.Palette.readPalette("assets/palette/vicii/Pepto_PAL.vpl");
        final java.util.function.BiFunction<Integer, Integer, Integer> colour = (x, y) -> {
            final int rgb = i.getRGB(x, y) & 0xffffff;
            for (int c = 0; c < 16; c++)
                if (rgb == (palette[c][0] << 16 | palette[c][1] << 8 | palette[c][2])) return c;
            return -1;
        };
        assertEquals(0, colour.apply(5, 120), "border");
        final int[][] expected = {
            // y, x of the cell, colour of pixels 0-7
            {54, 112, 11, 11, 12, 12, 13, 13, 5, 5},    // MC text, row 2
            {62, 192, 11, 11, 11, 2, 2, 11, 2, 2},      // colour RAM bit 3 clear: hires
            {102, 112, 7, 7, 7, 7, 2, 2, 2, 2},         // bitmap, row 8
            {150, 112, 11, 11, 3, 3, 4, 4, 8, 8},       // MC bitmap, row 14
            {206, 32, 11, 11, 11, 11, 1, 1, 1, 1},      // ECM, row 21, codes $00, $40, $80, $c0
            {206, 40, 12, 12, 12, 12, 1, 1, 1, 1},
            {206, 48, 13, 13, 13, 13, 1, 1, 1, 1},
            {206, 56, 14, 14, 14, 14, 1, 1, 1, 1}};
        for (int[] e : expected) {
            final int[] got = new int[8];
            for (int x = 0; x < 8; x++) got[x] = colour.apply(e[1] + x, e[0]);
            assertEquals(java.util.Arrays.toString(java.util.Arrays.copyOfRange(e, 2, 10)),
                java.util.Arrays.toString(got), "cell at " + e[1] + "," + e[0]);
        }
    }

    /**
     * Cycles per line (NTSC 65: 254 lines give 1179 passes; PAL's 63 give 1143), a bad line
     * stealing 40 cycles plus up to 3 while BA goes low (25 of them: 72..77 passes), and 8
     * sprites taking 2 cycles each plus up to 3 per line (21 lines: 24..29 passes), on PAL.
     */
    @Test
    void cyclesPerLineBadLinesAndSpriteDma() throws Exception {
        final Process[] p = {
            start("c1", CYCLES, "1", "-pal"), start("c2", CYCLES, "2", "-pal"),
            start("c3", CYCLES, "0", "-ntsc")};
        final int badLines = exitCode(p[0]), sprites = exitCode(p[1]), ntscLine = exitCode(p[2]);
        assertEquals(179, ntscLine, 1);
        assertTrue(badLines >= 71 && badLines <= 77, "bad lines " + badLines);
        assertTrue(sprites >= 24 && sprites <= 29, "sprites " + sprites);
    }
}
