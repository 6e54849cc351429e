package model.atari2600.tia;

import gameloop.AUDIOPLUGIN;
import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.InputDevice;

import model.atari2600.Atari2600PLA;

import pcb.AUDIO;
import pcb.GPU;
import pcb.signal.IO;

import ui.Components;
import ui.video.Palette;
import ui.video.VideoSignal;

/**
 * TIA - Television Interface Adaptor of the Atari 2600.
 * <p>
 * Clocked once per colour clock (three times the CPU clock) by its own slave clock. Each colour
 * clock is one pixel: a line is 228 clocks, 68 of horizontal blank and 160 visible. The frame
 * ends when the program raises VSYNC.
 * <p>
 * Simplified: the HMOVE quirks of writes outside horizontal blank ("Cosmic Ark" starfield), the
 * one-pixel delay of stretched players and the exact audio divider phases.
 */
public class TIA extends GPU {
    /**
     * Colour clocks per line, of which HBLANK are the horizontal blank.
     */
    private static final int CLOCKS_PER_LINE = 228, HBLANK = 68;
    /**
     * Colour clock of the horizontal sync, where the picture's line starts.
     */
    private static final int LINE_START = 8;
    /**
     * First pixel offsets of the copies for each NUSIZ number/size value.
     */
    private static final int[][] COPIES = {{0}, {0, 16}, {0, 32}, {0, 16, 32}, {0, 64}, {0}, {0, 32, 64}, {0}};
    /**
     * Player width scale for each NUSIZ value.
     */
    private static final int[] SCALE = {1, 1, 1, 1, 1, 2, 1, 4};

    /**
     * The colour clock: a slave clock at three times the CPU rate.
     */
    public final MasterClock tiaClock;
    /**
     * Two audio channels (AUDC/AUDF/AUDV).
     */
    public final TIASound audio;
    /**
     * Fire buttons: INPT4 and INPT5 show bit 4 of their device (active low) in bit 7.
     */
    public final IO inpt4 = new IO(), inpt5 = new IO();
    /**
     * Dumped (paddle) inputs INPT0-3: bit 7 of each device's value.
     */
    public final InputDevice[] ports = {new InputDevice(), new InputDevice(), new InputDevice(), new InputDevice()};
    /**
     * Line counted from the last VSYNC.
     */
    public int raster;

    private final Atari2600PLA pla;
    private int h; // colour clock within the line, 0..227

    // registers
    private int vsync, vblank, nusiz0, nusiz1, colup0, colup1, colupf, colubk, ctrlpf;
    private boolean refp0, refp1;
    private int pf; // 20 playfield bits, bit 0 = leftmost
    private int pf0, pf1, pf2;
    private int grp0, grp1, grp0old, grp1old;
    private boolean enam0, enam1, enabl, enablOld, vdelp0, vdelp1, vdelbl, resmp0, resmp1;
    private int hmp0, hmp1, hmm0, hmm1, hmbl;
    // object positions, 0..159
    private int posP0, posP1, posM0, posM1, posBL;
    private int collisions; // 15 latches, see getByte
    private boolean hmoveBlank;
    private boolean latch4 = true, latch5 = true;
    private boolean wsync, vsyncPending;

    public TIA(Atari2600PLA pla, MasterClock cpuClock) {
        super();
        this.pla = pla;
        palettes = new Palette[]{new Palette("NTSC", ntscPalette(), 2.2)};
        currentPalette = palettes[0];
        tiaClock = new MasterClock() {
            @Override
            public void clockCycle() {
                TIA.this.clockCycle();
            }
        };
        tiaClock.cycles_per_second = cpuClock.cycles_per_second * 3;
        audio = new TIASound(cpuClock);
        pixels = new int[CLOCKS_PER_LINE * 320];
    }

    /**
     * NTSC colours: hue 0 is grey; hues 1-15 step the colour-burst phase delay, which walks the
     * colour wheel backwards about 25 degrees a step from gold (hue 1) through orange, red,
     * purple, blue, cyan and green to light orange (hue 15). Luminance has 8 steps.
     */
    private static int[][] ntscPalette() {
        int[][] rgb = new int[128][3];
        for (int hue = 0; hue < 16; hue++)
            for (int lum = 0; lum < 8; lum++) {
                double y = lum == 0 && hue == 0 ? 0 : 0.1 + lum * 0.12;
                double r = y, g = y, b = y;
                if (hue > 0) {
                    // direction of the hue in the colour difference plane
                    double angle = Math.toRadians(50 - 25 * (hue - 1));
                    double[] pure = hsv(angle);
                    double y0 = 0.299 * pure[0] + 0.587 * pure[1] + 0.114 * pure[2];
                    double u = pure[2] - y0, v = pure[0] - y0;
                    double norm = Math.hypot(u, v);
                    double saturation = 0.28;
                    r = y + v / norm * saturation;
                    b = y + u / norm * saturation;
                    g = (y - 0.299 * r - 0.114 * b) / 0.587;
                }
                int[] c = rgb[hue * 8 + lum];
                c[0] = clamp(r);
                c[1] = clamp(g);
                c[2] = clamp(b);
            }
        return rgb;
    }

    /**
     * Fully saturated red, green and blue (0..1) of a hue angle.
     */
    private static double[] hsv(double angle) {
        double h = (Math.toDegrees(angle) % 360 + 360) % 360 / 60;
        double x = 1 - Math.abs(h % 2 - 1);
        switch ((int) h) {
            case 0: return new double[]{1, x, 0};
            case 1: return new double[]{x, 1, 0};
            case 2: return new double[]{0, 1, x};
            case 3: return new double[]{0, x, 1};
            case 4: return new double[]{x, 0, 1};
            default: return new double[]{1, 0, x};
        }
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v * 255)));
    }

    @Override
    protected VideoSignal getVideoSignal() {
        return Components.getVideo(0);
    }

    @Override
    protected String get_name() {
        return "tia";
    }

    /**
     * The CPU cycle within the current line (0..75).
     */
    public int getCycle() {
        return h / 3;
    }

    /**
     * One colour clock: one pixel, and line/frame bookkeeping.
     */
    public void clockCycle() {
        if (h == 0 && wsync) {
            wsync = false;
            pla.mos6507.start();
        }
        if (h == LINE_START) {
            // a line (and, after VSYNC, a frame) starts at the horizontal sync, so the picture
            // stays in place wherever in the line the program raised VSYNC
            if (vsyncPending || videoSignal.checkInvalid(312) || pos + CLOCKS_PER_LINE > pixels.length) {
                raster = 0;
                paintScreen(!vsyncPending);
                vsyncPending = false;
            }
            videoSignal.hSync.enable(true, pos);
            videoSignal.hSync.enable(false, pos);
        }
        if (h >= HBLANK) {
            int x = h - HBLANK;
            int colour = pixel(x);
            if ((vblank & 2) != 0 || (vsync & 2) != 0 || hmoveBlank && x < 8) colour = 0;
            if (pos < pixels.length) pixels[pos++] = colour;
        } else if (pos < pixels.length) pixels[pos++] = 0;

        if (++h == CLOCKS_PER_LINE) {
            h = 0;
            hmoveBlank = false;
            raster++;
        }
    }

    /**
     * Works out the palette index of visible pixel x and latches the collisions.
     */
    private int pixel(int x) {
        boolean p0 = player(x, posP0, nusiz0, vdelp0 ? grp0old : grp0, refp0);
        boolean p1 = player(x, posP1, nusiz1, vdelp1 ? grp1old : grp1, refp1);
        boolean m0 = enam0 && !resmp0 && missile(x, posM0, nusiz0);
        boolean m1 = enam1 && !resmp1 && missile(x, posM1, nusiz1);
        boolean bl = (vdelbl ? enablOld : enabl) && inRange(x, posBL, 1 << ((ctrlpf >> 4) & 3));
        int pfIndex = x < 80 ? x >> 2 : ((ctrlpf & 1) != 0 ? 39 - (x >> 2) : (x >> 2) - 20);
        boolean pfOn = (pf >> pfIndex & 1) != 0;

        int c = 0;
        if (m0) c |= 1 << 0;
        if (m1) c |= 1 << 1;
        if (p0) c |= 1 << 2;
        if (p1) c |= 1 << 3;
        if (bl) c |= 1 << 4;
        if (pfOn) c |= 1 << 5;
        if (c != 0) collide(c);

        int pfColour = (ctrlpf & 2) != 0 ? (x < 80 ? colup0 : colup1) : colupf;
        if ((ctrlpf & 4) != 0) {
            if (pfOn || bl) return (pfOn ? pfColour : colupf) >> 1;
            if (p0 || m0) return colup0 >> 1;
            if (p1 || m1) return colup1 >> 1;
        } else {
            if (p0 || m0) return colup0 >> 1;
            if (p1 || m1) return colup1 >> 1;
            if (pfOn) return pfColour >> 1;
            if (bl) return colupf >> 1;
        }
        return colubk >> 1;
    }

    /**
     * Sets the collision latches for the objects present (bits: M0 M1 P0 P1 BL PF).
     */
    private void collide(int c) {
        boolean m0 = (c & 1) != 0, m1 = (c & 2) != 0, p0 = (c & 4) != 0, p1 = (c & 8) != 0,
                bl = (c & 16) != 0, pf = (c & 32) != 0;
        int l = collisions;
        if (m0 && p1) l |= 1 << 0x07;       // CXM0P bit 7
        if (m0 && p0) l |= 1 << 0x06;       // CXM0P bit 6
        if (m1 && p0) l |= 1 << 0x0F;       // CXM1P bit 7
        if (m1 && p1) l |= 1 << 0x0E;       // CXM1P bit 6
        if (p0 && pf) l |= 1 << 0x17;       // CXP0FB
        if (p0 && bl) l |= 1 << 0x16;
        if (p1 && pf) l |= 1 << 0x1F;       // CXP1FB
        if (p1 && bl) l |= 1 << 0x1E;
        collisions = l;
        if (m0 && pf) collisionsHi |= 1 << 7;   // CXM0FB
        if (m0 && bl) collisionsHi |= 1 << 6;
        if (m1 && pf) collisionsHi |= 1 << 15;  // CXM1FB
        if (m1 && bl) collisionsHi |= 1 << 14;
        if (bl && pf) collisionsHi |= 1 << 23;  // CXBLPF
        if (p0 && p1) collisionsHi |= 1 << 31;  // CXPPMM bit 7
        if (m0 && m1) collisionsHi |= 1 << 30;  // CXPPMM bit 6
    }

    private int collisionsHi; // CXM0FB, CXM1FB, CXBLPF, CXPPMM

    private static boolean inRange(int x, int start, int width) {
        int d = x - start;
        if (d < 0) d += 160;
        return d < width;
    }

    private static boolean player(int x, int start, int nusiz, int grp, boolean reflect) {
        if (grp == 0) return false;
        int mode = nusiz & 7;
        int scale = SCALE[mode];
        for (int offset : COPIES[mode]) {
            int d = x - start - offset;
            while (d < 0) d += 160;
            if (d < 8 * scale) {
                int bit = d / scale;
                return (grp >> (reflect ? bit : 7 - bit) & 1) != 0;
            }
        }
        return false;
    }

    private static boolean missile(int x, int start, int nusiz) {
        int width = 1 << ((nusiz >> 4) & 3);
        for (int offset : COPIES[nusiz & 7]) {
            int d = x - start - offset;
            while (d < 0) d += 160;
            if (d < width) return true;
        }
        return false;
    }

    /**
     * Horizontal position an object takes when reset now; delay is the object's start latency.
     */
    private int resetPosition(int delay) {
        if (h < HBLANK) return delay - 2;
        return (h - HBLANK + delay) % 160;
    }

    private static int motion(int hm) {
        // the high nibble is a signed number; positive moves left
        int m = hm >> 4;
        return m >= 8 ? m - 16 : m;
    }

    private static int wrap(int p) {
        p %= 160;
        return p < 0 ? p + 160 : p;
    }

    /**
     * Reads a TIA register (collisions and inputs, selected by AB&0x0F).
     */
    public int getByte(int AB) {
        int undriven = pla.DATA & 0x3F;
        int value;
        switch (AB & 0x0F) {
            case 0x0: value = collisions & 0xC0; break;
            case 0x1: value = collisions >> 8 & 0xC0; break;
            case 0x2: value = collisions >> 16 & 0xC0; break;
            case 0x3: value = collisions >> 24 & 0xC0; break;
            case 0x4: value = collisionsHi & 0xC0; break;
            case 0x5: value = collisionsHi >> 8 & 0xC0; break;
            case 0x6: value = collisionsHi >> 16 & 0x80; break;
            case 0x7: value = collisionsHi >> 24 & 0xC0; break;
            case 0x8:
            case 0x9:
            case 0xA:
            case 0xB:
                value = (vblank & 0x80) != 0 ? 0 : ports[AB & 3].getValue() & 0x80;
                break;
            case 0xC:
                value = fire(inpt4, true);
                break;
            case 0xD:
                value = fire(inpt5, false);
                break;
            default:
                value = 0;
        }
        return value | undriven;
    }

    private int fire(IO input, boolean first) {
        boolean released = (input.device.getValue() & 0x10) != 0;
        if ((vblank & 0x40) != 0) {
            // latched: a press holds the input low until the latch is turned off
            if (first) {
                latch4 &= released;
                return latch4 ? 0x80 : 0;
            }
            latch5 &= released;
            return latch5 ? 0x80 : 0;
        }
        return released ? 0x80 : 0;
    }

    /**
     * Writes a TIA register, selected by AB&0x3F.
     */
    public void setByte(int AB, int D) {
        switch (AB & 0x3F) {
            case 0x00: // VSYNC
                if ((D & 2) != 0 && (vsync & 2) == 0) vsyncPending = true;
                vsync = D;
                break;
            case 0x01: // VBLANK
                if ((D & 0x40) != 0 && (vblank & 0x40) == 0) latch4 = latch5 = true;
                vblank = D;
                break;
            case 0x02: // WSYNC: hold the CPU until the start of the next line
                wsync = true;
                pla.mos6507.stop();
                break;
            case 0x03: // RSYNC
                h = CLOCKS_PER_LINE - 3;
                break;
            case 0x04: nusiz0 = D; break;
            case 0x05: nusiz1 = D; break;
            case 0x06: colup0 = D; break;
            case 0x07: colup1 = D; break;
            case 0x08: colupf = D; break;
            case 0x09: colubk = D; break;
            case 0x0A: ctrlpf = D; break;
            case 0x0B: refp0 = (D & 8) != 0; break;
            case 0x0C: refp1 = (D & 8) != 0; break;
            case 0x0D: pf0 = D; updatePlayfield(); break;
            case 0x0E: pf1 = D; updatePlayfield(); break;
            case 0x0F: pf2 = D; updatePlayfield(); break;
            case 0x10: posP0 = resetPosition(5); break;
            case 0x11: posP1 = resetPosition(5); break;
            case 0x12: posM0 = resetPosition(4); break;
            case 0x13: posM1 = resetPosition(4); break;
            case 0x14: posBL = resetPosition(4); break;
            case 0x15: audio.audc[0] = D & 15; break;
            case 0x16: audio.audc[1] = D & 15; break;
            case 0x17: audio.audf[0] = D & 31; break;
            case 0x18: audio.audf[1] = D & 31; break;
            case 0x19: audio.audv[0] = D & 15; break;
            case 0x1A: audio.audv[1] = D & 15; break;
            case 0x1B: // GRP0 also copies GRP1 into its delayed register
                grp0 = D;
                grp1old = grp1;
                break;
            case 0x1C: // GRP1 also copies GRP0 and ENABL into their delayed registers
                grp1 = D;
                grp0old = grp0;
                enablOld = enabl;
                break;
            case 0x1D: enam0 = (D & 2) != 0; break;
            case 0x1E: enam1 = (D & 2) != 0; break;
            case 0x1F: enabl = (D & 2) != 0; break;
            case 0x20: hmp0 = D & 0xF0; break;
            case 0x21: hmp1 = D & 0xF0; break;
            case 0x22: hmm0 = D & 0xF0; break;
            case 0x23: hmm1 = D & 0xF0; break;
            case 0x24: hmbl = D & 0xF0; break;
            case 0x25: vdelp0 = (D & 1) != 0; break;
            case 0x26: vdelp1 = (D & 1) != 0; break;
            case 0x27: vdelbl = (D & 1) != 0; break;
            case 0x28:
                resmp0 = (D & 2) != 0;
                if (resmp0) posM0 = wrap(posP0 + missileCentre(nusiz0));
                break;
            case 0x29:
                resmp1 = (D & 2) != 0;
                if (resmp1) posM1 = wrap(posP1 + missileCentre(nusiz1));
                break;
            case 0x2A: // HMOVE
                posP0 = wrap(posP0 - motion(hmp0));
                posP1 = wrap(posP1 - motion(hmp1));
                posM0 = wrap(posM0 - motion(hmm0));
                posM1 = wrap(posM1 - motion(hmm1));
                posBL = wrap(posBL - motion(hmbl));
                if (h < HBLANK + 8) hmoveBlank = true;
                if (resmp0) posM0 = wrap(posP0 + missileCentre(nusiz0));
                if (resmp1) posM1 = wrap(posP1 + missileCentre(nusiz1));
                break;
            case 0x2B: // HMCLR
                hmp0 = hmp1 = hmm0 = hmm1 = hmbl = 0;
                break;
            case 0x2C: // CXCLR
                collisions = collisionsHi = 0;
                break;
            default:
                break;
        }
    }

    private static int missileCentre(int nusiz) {
        switch (nusiz & 7) {
            case 5: return 6;
            case 7: return 10;
            default: return 3;
        }
    }

    /**
     * Packs PF0 (bits 4-7), PF1 (bits 7-0) and PF2 (bits 0-7) into 20 bits, leftmost first.
     */
    private void updatePlayfield() {
        int p = 0;
        for (int i = 0; i < 4; i++) if ((pf0 >> (4 + i) & 1) != 0) p |= 1 << i;
        for (int i = 0; i < 8; i++) if ((pf1 >> (7 - i) & 1) != 0) p |= 1 << (4 + i);
        for (int i = 0; i < 8; i++) if ((pf2 >> i & 1) != 0) p |= 1 << (12 + i);
        pf = p;
    }

    @Override
    protected void switchModel() {
        sx = HBLANK - LINE_START;
        displayWidth = 160;
        sy = 34;
        displayHeight = 220;
        screenComponent.setDefaultWidth(sx, displayWidth, CLOCKS_PER_LINE);
        screenComponent.setDefaultHeight(sy, displayHeight, 262);
        videoSignal.setDotClock(tiaClock.cycles_per_second);
        pos = 0;
    }

    @Override
    protected void prepareForDisplay() {
        videoSignal.allowDynamicResize = false;
        videoSignal.setDotClock(tiaClock.cycles_per_second);
    }

    @Override
    public void reset() {
        for (int r = 0; r < 0x2D; r++)
            if (r != 0x02 && r != 0x03 && r != 0x2A) setByte(r, 0);
        posP0 = posP1 = posM0 = posM1 = posBL = 0;
        collisions = collisionsHi = 0;
        h = 0;
        raster = 0;
        vsyncPending = false;
        if (wsync) {
            wsync = false;
            pla.mos6507.start();
        }
        audio.reset();
    }

    @Override
    protected void createState() {
    }

    @Override
    public byte[] getState() {
        return new byte[0];
    }

    @Override
    public void restoreState(byte[] state) {
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }

    /**
     * The two TIA sound channels. The audio clock is the colour clock / 114 (twice a line), i.e.
     * one step every 38 CPU cycles; each channel divides it by AUDF+1 and shapes it by AUDC.
     */
    public static class TIASound extends AUDIO {
        public final AUDIOPLUGIN audioplugin;
        final int[] audc = new int[2], audf = new int[2], audv = new int[2];
        private final int[] divider = new int[2], poly4 = {15, 15}, poly5 = {31, 31}, poly9 = {511, 511},
                count = new int[2], out = new int[2];
        private int audioClock;

        TIASound(MasterClock clock) {
            audioplugin = new AUDIOPLUGIN(false, clock) {
                @Override
                public void clockCycle() {
                    if (++audioClock == 38) {
                        audioClock = 0;
                        step(0);
                        step(1);
                    }
                    if (ON) {
                        sample += sampleincrement;
                        if (sample > 1) {
                            sample -= 1;
                            getWaveform();
                        }
                    }
                }

                @Override
                public void getWaveform() {
                    int level = out[0] * audv[0] + out[1] * audv[1]; // 0..30
                    int o = (int) ((level * 2000 - 15000) * gain);
                    buffer[index++] = (byte) ((o & 0xFF00) >> 8);
                    buffer[index++] = (byte) (o & 0x00FF);
                    if (index == buffer.length) {
                        GameLoopController.scheduler.audioOut();
                    }
                }
            };
        }

        private void step(int ch) {
            if (++divider[ch] <= audf[ch]) return;
            divider[ch] = 0;
            // the polynomial counters
            int p4 = poly4[ch], p5 = poly5[ch], p9 = poly9[ch];
            boolean p5bit = (p5 & 1) != 0;
            poly5[ch] = (p5 >> 1) | (((p5 ^ (p5 >> 2)) & 1) << 4);
            switch (audc[ch]) {
                case 0:
                case 11:
                    out[ch] = 1;
                    break;
                case 1:
                    poly4[ch] = (p4 >> 1) | (((p4 ^ (p4 >> 1)) & 1) << 3);
                    out[ch] = poly4[ch] & 1;
                    break;
                case 2:
                    if (++count[ch] >= 15) {
                        count[ch] = 0;
                        poly4[ch] = (p4 >> 1) | (((p4 ^ (p4 >> 1)) & 1) << 3);
                    }
                    out[ch] = poly4[ch] & 1;
                    break;
                case 3:
                    if (p5bit) poly4[ch] = (p4 >> 1) | (((p4 ^ (p4 >> 1)) & 1) << 3);
                    out[ch] = poly4[ch] & 1;
                    break;
                case 4:
                case 5:
                    out[ch] ^= 1;
                    break;
                case 6:
                case 10:
                    if (++count[ch] >= 31) count[ch] = 0;
                    out[ch] = count[ch] < 18 ? 1 : 0;
                    break;
                case 7:
                case 9:
                    out[ch] = poly5[ch] & 1;
                    break;
                case 8:
                    poly9[ch] = (p9 >> 1) | (((p9 ^ (p9 >> 4)) & 1) << 8);
                    out[ch] = poly9[ch] & 1;
                    break;
                case 12:
                case 13:
                    if (++count[ch] >= 3) {
                        count[ch] = 0;
                        out[ch] ^= 1;
                    }
                    break;
                case 14:
                    if (++count[ch] >= 93) count[ch] = 0;
                    out[ch] = count[ch] < 54 ? 1 : 0;
                    break;
                case 15:
                    if (p5bit && ++count[ch] >= 3) {
                        count[ch] = 0;
                        out[ch] ^= 1;
                    }
                    break;
            }
        }

        public void reset() {
            for (int ch = 0; ch < 2; ch++) {
                audc[ch] = audf[ch] = audv[ch] = 0;
                divider[ch] = count[ch] = out[ch] = 0;
            }
        }
    }
}
