package mos.videochip.vdc;

import mos.cpu.Decode6502;

import pcb.GPU;

import ui.Components;
import ui.video.Palette;
import ui.video.VideoSignal;

/**
 * MOS 8563 VDC, the C128's 80-column video chip (early revision).
 * <p>
 * Reached through two ports: $D600 selects a register (write) or gives the status (read), $D601
 * reads or writes the selected register. The chip owns 16K (4416) or 64K (4164) of video RAM,
 * reached through the update address R18/R19 and the data register R31, with block fill and copy
 * started by writing the word count R30.
 * <p>
 * Clocked at 2 MHz on the C128's slave clock: each cycle is one character column, eight pixels of
 * the 16 MHz dot clock. Text mode (with attributes: alternate character set, reverse, underline,
 * blink, RGBI colour), bitmap mode, the cursor, reverse screen and the light pen latch are drawn.
 * <p>
 * Not finished yet: smooth scrolling (R24/R25 bits 0-4/0-3), double-pixel mode, semigraphics, the
 * character width R22, interlace, display-enable R34/R35, the 4416 address mapping of 16K RAM and
 * the time a block operation takes (the status always reads ready).
 */
public class MOS8563OLD extends GPU {

    /**
     * Register values after power-up: the standard 80x25 screen of the C128.
     */
    private static final int[] DEFAULT_REGISTERS = {
            0x7E, 0x50, 0x66, 0x49, 0x20, 0xE0, 0x19, 0x1D, 0xFC, 0xE7, 0xA0, 0xE7, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x08, 0x00, 0x78, 0xE8, 0x20, 0x47, 0xF0, 0x00, 0x2F, 0xE7, 0x00, 0x00,
            0x00, 0x00, 0x7D, 0x64, 0xF5};
    /**
     * Bits that read back as 1 in each register (unused bits).
     */
    private static final int[] UNUSED_BITS = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0xE0, 0x00, 0x00, 0xFC, 0xE0, 0x80, 0xE0, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xE0, 0x00, 0x00, 0x00, 0x00, 0x1F, 0xE0, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0xF0};
    private static final int LEFT_BORDER_COLUMNS = 6, TOP_BORDER_LINES = 24;

    private final int[] register = new int[37];
    private final int[] ram = new int[65536];
    private int ramMask = 0x3FFF;
    private int address; // selected register
    private boolean lightPenLatched;
    private boolean lightPenState;

    // beam
    private int column; // character column within the line
    private int line; // raster line within the frame
    private int frame; // frame counter for blinking

    public MOS8563OLD() {
        super();
        palettes = new Palette[]{new Palette("RGBI", rgbiPalette(), 2.2)};
        currentPalette = palettes[0];
        pixels = new int[1 << 16];
        reset();
    }

    /**
     * The 16 RGBI colours of the digital RGB output: index bits R, G, B, I (bit 3 to bit 0).
     */
    private static int[][] rgbiPalette() {
        int[][] rgb = new int[16][3];
        for (int i = 0; i < 16; i++) {
            boolean intensity = (i & 1) != 0;
            for (int c = 0; c < 3; c++) {
                boolean on = (i >> (3 - c) & 1) != 0;
                rgb[i][c] = on ? (intensity ? 255 : 170) : (intensity ? 85 : 0);
            }
        }
        // dark yellow shows as brown on the digital RGB monitors
        rgb[12][1] = 85;
        return rgb;
    }

    @Override
    protected VideoSignal getVideoSignal() {
        return Components.getVideo(1);
    }

    @Override
    protected String get_name() {
        return "vdc";
    }

    // ------------------------------------------------------------------ registers

    public void setAddress(int reg) {
        address = reg & 63;
    }

    /**
     * Status: bit 7 ready, bit 6 light pen latched, bit 5 vertical blank, bits 0-2 version.
     */
    public int get_status() {
        int status = 0x80;
        if (lightPenLatched) status |= 0x40;
        if (line >= displayEndLine()) status |= 0x20;
        return status;
    }

    public int get_data() {
        if (address > 36) return 0xFF;
        switch (address) {
            case 31: {
                int value = ram[updateAddress() & ramMask];
                setUpdateAddress(updateAddress() + 1);
                return value;
            }
            case 16:
            case 17:
                lightPenLatched = false;
                return register[address];
            case 28:
                return register[28] | 0x1F;
            default:
                return register[address] | UNUSED_BITS[address];
        }
    }

    public void set_data(int data) {
        if (address > 36) return;
        switch (address) {
            case 16:
            case 17:
                return; // light pen registers are read only
            case 30:
                register[30] = data;
                blockOperation(data == 0 ? 256 : data);
                return;
            case 31:
                register[31] = data;
                ram[updateAddress() & ramMask] = data;
                setUpdateAddress(updateAddress() + 1);
                return;
            default:
                register[address] = data;
        }
    }

    /**
     * Fill (R24 bit 7 clear: R31 written count times) or copy (bit 7 set: from the source address
     * R32/R33) at the update address.
     */
    private void blockOperation(int count) {
        int destination = updateAddress();
        if ((register[24] & 0x80) != 0) {
            int source = register[32] << 8 | register[33];
            for (int i = 0; i < count; i++) {
                register[31] = ram[source & ramMask];
                ram[destination & ramMask] = register[31];
                source = source + 1 & 0xFFFF;
                destination = destination + 1 & 0xFFFF;
            }
            register[32] = source >> 8;
            register[33] = source & 0xFF;
        } else {
            for (int i = 0; i < count; i++) {
                ram[destination & ramMask] = register[31];
                destination = destination + 1 & 0xFFFF;
            }
        }
        setUpdateAddress(destination);
    }

    private int updateAddress() {
        return register[18] << 8 | register[19];
    }

    private void setUpdateAddress(int a) {
        register[18] = a >> 8 & 0xFF;
        register[19] = a & 0xFF;
    }

    /**
     * Chooses 64K (4164) or 16K (4416) of video RAM.
     */
    public void enableRamExpansion(boolean set) {
        ramMask = set ? 0xFFFF : 0x3FFF;
    }

    /**
     * Light pen input: a rising edge latches the beam position into R16 (row) and R17 (column).
     */
    public void trigger_lp(boolean state) {
        if (state && !lightPenState) {
            register[16] = Math.max(0, line - TOP_BORDER_LINES) / charHeight() & 0xFF;
            register[17] = Math.max(0, column - LEFT_BORDER_COLUMNS + 2) & 0xFF;
            lightPenLatched = true;
        }
        lightPenState = state;
    }

    // ------------------------------------------------------------------ display

    private int charHeight() {
        return (register[9] & 0x1F) + 1;
    }

    private int lineColumns() {
        return register[0] + 1;
    }

    private int frameLines() {
        return (register[4] + 1) * charHeight() + (register[5] & 0x1F);
    }

    private int displayEndLine() {
        return TOP_BORDER_LINES + register[6] * charHeight();
    }

    /**
     * One character column: eight pixels.
     */
    public void clockCycle() {
        if (column == 0) {
            videoSignal.hSync.enable(true, pos);
            videoSignal.hSync.enable(false, pos);
        }
        if (pos + 8 <= pixels.length) drawCharacter();
        if (++column >= Math.max(lineColumns(), 16)) {
            column = 0;
            int total = Math.max(frameLines(), 64);
            if (++line >= total || line >= 320) {
                line = 0;
                frame++;
                paintScreen(false);
            }
        }
    }

    private void drawCharacter() {
        int background = register[26] & 0x0F;
        int displayColumn = column - LEFT_BORDER_COLUMNS;
        int displayLine = line - TOP_BORDER_LINES;
        if (displayColumn < 0 || displayColumn >= register[1] || displayLine < 0 || displayLine >= displayEndLine() - TOP_BORDER_LINES) {
            for (int i = 0; i < 8; i++) pixels[pos++] = background;
            return;
        }
        int height = charHeight();
        int row = displayLine / height;
        int scan = displayLine % height;
        int stride = register[1] + register[27];
        int offset = row * stride + displayColumn;
        boolean attributes = (register[25] & 0x40) != 0;
        int attr = attributes ? ram[(register[20] << 8 | register[21]) + offset & ramMask] : 0;
        int foreground = attributes ? attr & 0x0F : register[26] >> 4;
        int bits;
        if ((register[25] & 0x80) != 0) {
            // bitmap: one byte per column per scan line
            bits = ram[(register[12] << 8 | register[13]) + displayLine * stride + displayColumn & ramMask];
        } else {
            int address = (register[12] << 8 | register[13]) + offset & 0xFFFF;
            int code = ram[address & ramMask];
            if ((attr & 0x80) != 0) code += 256;
            int charBase = (register[28] & 0xE0) << 8;
            bits = scan < 16 ? ram[charBase + code * 16 + scan & ramMask] : 0;
            if ((attr & 0x20) != 0 && scan == (register[29] & 0x1F)) bits = 0xFF; // underline
            if ((attr & 0x10) != 0 && blinkOff()) bits = 0;
            if (address == (register[14] << 8 | register[15]) && cursorVisible(scan)) bits ^= 0xFF;
        }
        if ((attr & 0x40) != 0) bits ^= 0xFF;
        if ((register[24] & 0x40) != 0) bits ^= 0xFF;
        for (int i = 7; i >= 0; i--) pixels[pos++] = (bits >> i & 1) != 0 ? foreground : background;
    }

    private boolean blinkOff() {
        // R24 bit 5: character blink at 1/32 or 1/16 of the frame rate
        return (frame >> ((register[24] & 0x20) != 0 ? 4 : 3) & 1) != 0;
    }

    private boolean cursorVisible(int scan) {
        int start = register[10] & 0x1F;
        int end = register[11] & 0x1F;
        if (scan < start || scan > end) return false;
        switch (register[10] >> 5 & 3) {
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                return (frame >> 3 & 1) == 0;
            default:
                return (frame >> 4 & 1) == 0;
        }
    }

    @Override
    protected void switchModel() {
        sx = 4 * 8;
        displayWidth = (register[1] + 2 * (LEFT_BORDER_COLUMNS - 4)) * 8;
        sy = TOP_BORDER_LINES - 16;
        displayHeight = register[6] * charHeight() + 32;
        screenComponent.setDefaultWidth(sx, displayWidth, lineColumns() * 8);
        screenComponent.setDefaultHeight(sy, displayHeight, frameLines());
        videoSignal.setDotClock(16000000);
        pos = 0;
    }

    @Override
    protected void prepareForDisplay() {
        videoSignal.allowDynamicResize = false;
        videoSignal.setDotClock(16000000);
    }

    @Override
    public void reset() {
        System.arraycopy(DEFAULT_REGISTERS, 0, register, 0, register.length);
        address = 0;
        lightPenLatched = false;
    }

    // ------------------------------------------------------------------ monitor

    public int peekRAM(int a) {
        return ram[a & ramMask];
    }

    /**
     * The registers as the monitor's "vdc" command shows them.
     */
    public String stat() {
        StringBuilder s = new StringBuilder("VDC 8563  RAM ").append(ramMask == 0xFFFF ? "64K" : "16K")
                .append("  selected R").append(address).append("  status ").append(hex(get_status(), 2)).append('\n');
        for (int r = 0; r < register.length; r++) {
            s.append('R').append(r < 10 ? "0" : "").append(r).append('=').append(hex(register[r], 2));
            s.append((r & 7) == 7 ? '\n' : ' ');
        }
        s.append("\nline ").append(line).append(" column ").append(column);
        return s.toString();
    }

    /**
     * 128 bytes of video RAM from the address, 16 a line, for the monitor's "vdcmem" command.
     */
    public String mem(int start) {
        StringBuilder s = new StringBuilder();
        for (int l = 0; l < 8; l++) {
            int a = start + l * 16 & 0xFFFF;
            s.append(hex(a, 4)).append(':');
            for (int i = 0; i < 16; i++) s.append(' ').append(hex(peekRAM(a + i), 2));
            if (l < 7) s.append('\n');
        }
        return s.toString();
    }

    private static String hex(int value, int digits) {
        return Decode6502.hex(digits, value).toUpperCase();
    }

    // ------------------------------------------------------------------ snapshot

    @Override
    protected void createState() {
        ssw(0, address);
        for (int r : register) ssw(0, r);
        ssw(ram);
    }

    @Override
    public void restoreState(byte[] state) {
        snapshot = state;
        ss_pos = 0;
        address = ssr(0);
        for (int r = 0; r < register.length; r++) register[r] = ssr(0);
        ssr(ram);
    }

    @Override
    public boolean include() {
        return true;
    }
}
