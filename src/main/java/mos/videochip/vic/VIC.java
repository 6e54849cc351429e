package mos.videochip.vic;

import pcb.GPU;
import pcb.PLA;

import ui.Components;
import ui.video.VideoSignal;

/**
 * Core class of the VIC simulator.
 * <p>
 * This class implements
 * <ul>
 * <li>the chip's memory access patterns</li>
 * <li>the chip's registers</li>
 * <li>the integrated sound synthesizer (via {@link VICSound})</li>
 * <li>the video synthesizer</li>
 * </ul>
 * The simulation is based upon state machines that are clocked once per VIC cycle.
 * Each cycle paints four pixels.
 *
 * @see DecodeVIC
 */
public class VIC extends GPU {
    // state of frame's inversion
    private boolean invert = false;

    // the integrated sound generator
    public final VICSound audio;

    private boolean borderON = true; // whether the border is currently painted
    private int cycle = 1;  // PAL: 0..70, NTSC:0..64; see cycles_per_line variable
    private boolean interlace_on; // whether or not interlace is emulated

    private int DATA = 0; // graphics data for char mode
    private int GDATA = 0; // graphics data aka "pixel fifo" for pixel output
    private int CDATAHIGH = 0; // last color ram read used for pixel output
    private int char_height = 8; // dot-matrix character height in pixels, 8 or 16
    private int char_mask = 7; // dot-matrix character height mask
    private int screenX = 0; // x-position of visible screen area
    private int screenY = 0; // y-position of visible screen area
    private int textcols = 34; // number of columns on display
    private int rows = 0; // number of text rows
    private int CM = 0; // Character Memory base
    private int VM = 0; // Video Memory base
    private int VM_9; // Video Memory bit #9 (register 2, bit 7)
    private int VM_13_10; // Video Memory bits #10-13 (register 5, upper nibble)
    private byte border; // border color
    private byte oldborder;
    private byte background; // background color
    private byte oldbackground;
    private int memptr; // memory pointer used for VCBASE / VC
    private int ycounter; // line counter within a character row (AKA RC)
    private int text_lines; // text-lines that will be drawn
    private boolean fetch_idle = true; // idle interval between draw cycles
    private int pending_text_cols; // number of columns for the next draw cycle
    private int row_counter; // counts the number of rows drawn
    private int buf_offset; // graphics+color buffer offset aka VMLI
    private int VC; // video matrix counter
    private int VCBASE; // video matrix base counter
    private int vbuf; // last fetched video matrix byte
    private int addr; // address information
    private int raster; // current raster line
    private int last_line; // "last" raster line; 312 PAL, NTSC: 263 interlace or 261 non-interlace
    private int maxcols; // number of maximum text columns
    private boolean multicolor; // whether or not currently rendering multicolor data
    DecodeVIC.STATE state = DecodeVIC.STATE.IDLE; // current state of display/draw cycle.
    DecodeVIC.STATE drawState = DecodeVIC.STATE.IDLE; // current state of draw cycle specifically
    private int cycles_per_line; // number of CPU clocks per raster line (65 in NTSC, 71 in PAL)

    // the model to be emulated
    public DecodeVIC.MODEL requestedModel = DecodeVIC.MODEL.PAL;

    // the chip's own 16 byte register
    final int[] register = new int[16];

    // countdown of cycles before fetching starts
    private int fetchStart;

    // access to PLA memory
    private PLA memory;
    // reference to the color ram (this is really a part of the memory, but external to the chip)
    int[] colorram;
    // auxiliary color
    private byte auxiliary;
    private byte oldauxiliary;
    // currently painted color
    private byte COLOUR = 0;

    public VIC(PLA memory, int[] colorram) {
        super(new String[]{"colodore_vic", "mike-pal", "mike-ntsc"});
        this.memory = memory;
        this.colorram = colorram;
        this.audio = new VICSound(memory.masterClock);
    }

    @Override
    protected VideoSignal getVideoSignal() {
        return Components.getVideo(0);
    }

    @Override
    protected String get_name() {
        return "vic";
    }

    /**
     * Clocks the chip's own clock cycle and lets the audio plugin clock itself.
     */
    public void clockCycle() {
        // clock myself
        this.executeCycle();
        // let the audio plugin clock itself
        this.audio.audioplugin.clockCycle();
    }

    /**
     * Internal: executes a single CPU clock's worth of VIC work.
     * This method clocks all the state machines of the VIC.
     */
    private void executeCycle() {
        // ---- I: check for start of display area ----
        if (state == DecodeVIC.STATE.IDLE && raster >> 1 == screenY) {
            // screenY is compared with raster >> 1, so it is counted in units of two raster lines.
            state =
                    text_lines == 0 // no rows to draw: nothing to do
                            ?
                            DecodeVIC.STATE.DONE
                            :
                            DecodeVIC.STATE.PENDING; // otherwise: the display is pending
        }

        // ---- II: check for beginning of new line ----
        if (++cycle == cycles_per_line) { // end of line?
            // Enabling then disabling at the same position gives a single horizontal sync pulse
            // per line.
            videoSignal.hSync.enable(true, pos);
            videoSignal.hSync.enable(false, pos);

            cycle = 0; // begin new line
            if (state == DecodeVIC.STATE.DISPLAY) {
                ycounter++; // increase line counter
                // The line counter wraps within 0..63.
                ycounter &= 63; // and limit it
                // Starts fetching as the line wraps to cycle 0; clearing fetch_idle keeps step III
                // from starting it again this cycle.
                if (fetch_idle && screenX == 0) { // fetching idle and screen starts at cycle 0
                    drawState = DecodeVIC.STATE.FETCH;
                    fetchStart = 2; // begin fetching
                    fetch_idle = false;
                    textcols = pending_text_cols;
                }

                if ((ycounter & char_mask) == 0) { // start of new display row reached?
                    // Only row starts below 24 reset ycounter; a row begun with ycounter = 24 (see
                    // step III) keeps counting past this.
                    if (ycounter < 24) {
                        ycounter = 0;
                        VCBASE = VC; // reset ycounter and the video counter base
                    }
                    if (screenX == 4 && textcols == 32) {
                        VCBASE += char_height; // correct video counter base
                    }
                    if (++row_counter == text_lines) {
                        // final text row displayed
                        state = DecodeVIC.STATE.DONE;
                    }
                }
                // Every line reloads VC and memptr from VCBASE, so all lines of a character row
                // fetch the same matrix bytes until VCBASE advances.
                memptr = VC = VCBASE; // set memptr to video counter's base
            }

            // frame wrap-around
            if (++raster == last_line) {
                VCBASE = VC = memptr = 0;
                ycounter = 0;
                row_counter = 0;
                raster = 0;

                state = DecodeVIC.STATE.IDLE;

                if (interlace_on) {
                    // With interlace, frames alternate between 263 and 262 lines (263 ^ 1 = 262).
                    last_line ^= 1; // toggle 263/262 in NTSC interlace last line
                }
            }
        } // check end-of-line

        // ---- III: screen window fetch start ----
        if (fetch_idle && cycle == screenX &&  // is the cycle counter at position screenX
                (state == DecodeVIC.STATE.DISPLAY || state == DecodeVIC.STATE.PENDING)) {
            drawState = DecodeVIC.STATE.FETCH;
            fetchStart = 2;

            fetch_idle = false; // end idle aka begin draw

            if (state == DecodeVIC.STATE.PENDING) {
                state = DecodeVIC.STATE.DISPLAY; // draw a row
                if (screenX == 4 && textcols == maxcols) {
                    VCBASE += char_height; // correct video counter base
                    ycounter = 24;
                }
            }
            textcols = pending_text_cols;
        }

        // ---- IV: cycle-specific activities ----
        if (cycle == 1) {
            // Bits 0-6 give the column count, clamped to maxcols; e.g. 0x7F becomes 32 on PAL.
            pending_text_cols = (this.register[0x2] & 0x7F) > maxcols ? maxcols : this.register[0x2] & 0x7F; // check col count

            if (raster == 1) {
                // The frame is handed over for painting once per frame, at raster 1, cycle 1.
                paintScreen(false);
            }
        } else if (cycle == 2) {
            if (raster == 0) {
                // The row count is latched once per frame, so register 3 writes take effect on the
                // next frame.
                text_lines = rows;
            }
        } else if (cycle == 4) {
            // The border is forced on at cycle 4 of every line; FETCHMATRIXINIT turns it off only
            // while a row is drawn.
            borderON = true; // border always on at cycle 4
        }

        // fetching and pixel drawing state machine
        switch (drawState) {
            case FETCHSTART:
                textcols = pending_text_cols;
                // A zero column count skips the row entirely and returns to idle.
                if (textcols > 0) {
                    drawState = DecodeVIC.STATE.FETCHMATRIXINIT;
                    buf_offset = 0; // get ready for next row being fetched
                } else {
                    drawState = DecodeVIC.STATE.IDLE;
                    fetch_idle = true; // no more fetches until next row
                }
                border4();
                break;
            case FETCHMATRIXINIT:
                borderON = false; // border off while drawing
                addr = VM + memptr + buf_offset;
                vbuf = vic_cycle_do_fetch(addr);
                border4();
                // Colour RAM holds 1024 entries, indexed by the low 10 bits of the matrix address.
                CDATAHIGH = colorram[addr & 0x3ff];
                drawState = DecodeVIC.STATE.FETCHCHARGENSTART;
                break;

            case FETCHCHARGENSTART:
                // Character-set address is CM + code * height + line in row; e.g. code 0x41,
                // height 8 and ycounter 3 give CM + 0x20B.
                DATA = vic_cycle_do_fetch(CM + (vbuf * char_height + (ycounter & char_mask)));
                buf_offset++;
                VC++;

                // On the last line of a character row VCBASE follows VC, so the next row starts
                // after the characters just fetched.
                if (ycounter == char_mask) {
                    VCBASE = VC;
                }
                border4();
                drawState = DecodeVIC.STATE.FETCHMATRIXSTART;
                break;

            case FETCHMATRIXSTART:
                // When all columns are fetched, COMPLETING and ENDDRAW paint the last two nibbles
                // before going idle.
                drawState = buf_offset >= textcols
                        ? DecodeVIC.STATE.COMPLETING
                        : DecodeVIC.STATE.CHARGEN;
                border4();
                updatepipe();
                break;

            case CHARGEN:
                DATA = vic_cycle_do_fetch(CM + (vbuf * char_height + (ycounter & char_mask)));
                buf_offset += 1;
                VC += 1;
                if (ycounter == char_mask) {
                    VCBASE = VC;
                }
                // One character is 8 pixels over two cycles: this cycle paints the high nibble,
                // and the shift moves the low nibble up for the next pixel() call.
                pixel();
                GDATA <<= 4;
                drawState = DecodeVIC.STATE.FETCHMATRIX;
                break;

            case FETCHMATRIX:
                drawState = buf_offset >= textcols
                        ? DecodeVIC.STATE.COMPLETING
                        : DecodeVIC.STATE.CHARGEN;
                pixel();
                updatepipe();
                break;

            case COMPLETING:
                pixel();
                GDATA <<= 4;
                drawState = DecodeVIC.STATE.ENDDRAW;
                break;

            case ENDDRAW:
                pixel();
                drawState = DecodeVIC.STATE.IDLE;
                fetch_idle = true; // no more fetches until next row
                break;

            case IDLE:
                border4();
                break;

            case FETCH: // wait two more cycles, then start
                border4();
                // Post-decrement: starting from 2, the checks see 2, 1 and then 0, so FETCHSTART
                // begins on the third FETCH cycle and fetchStart ends at -1.
                if (fetchStart-- == 0) {
                    drawState = DecodeVIC.STATE.FETCHSTART;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Paint the border for the next four pixels.
     */
    private void border4() {
        // Java evaluates each index before the assigned value, so this fills pos, pos+1, pos+2 and
        // pos+3 with the border colour.
        pixels[pos++] = pixels[pos++] = pixels[pos++] = pixels[pos++] = border;
        updatecolors();
    }

    /**
     * Paints the next four pixels in border, multicolour or hires mode.
     */
    private void pixel() {
            if (borderON) {
                    border4();
            } else if (multicolor) {
                    mc();
            } else {
                    hires();
            }
    }

    /**
     * Paint the hires data for the next four pixels.
     */
    private void hires() {
        // blend in the actual data
        pixels[pos++] = (GDATA & 0x80) == 0x80 ? COLOUR : oldbackground;
        pixels[pos++] = (GDATA & 0x40) == 0x40 ? COLOUR : background;
        pixels[pos++] = (GDATA & 0x20) == 0x20 ? COLOUR : background;
        pixels[pos++] = (GDATA & 0x10) == 0x10 ? COLOUR : background;
        updatecolors();
    }

    /**
     * Paint the multicolour data for the next four pixels.
     */
    private void mc() {
        // blend in the actual data
        switch (GDATA & 0xc0) {
            case 0x00:
                pixels[pos++] = oldbackground;
                pixels[pos++] = background;
                break;
            case 0x40:
                pixels[pos++] = oldborder;
                pixels[pos++] = border;
                break;
            case 0x80:
                pixels[pos++] = pixels[pos++] = COLOUR;
                break;
            default:
                pixels[pos++] = oldauxiliary;
                pixels[pos++] = auxiliary;
                break;
        }
        switch (GDATA & 0x30) {
            case 0x00:
                pixels[pos++] = pixels[pos++] = background;
                break;
            case 0x10:
                pixels[pos++] = pixels[pos++] = border;
                break;
            case 0x20:
                pixels[pos++] = pixels[pos++] = COLOUR;
                break;
            default:
                pixels[pos++] = pixels[pos++] = auxiliary;
                break;
        }
        updatecolors();
    }

    /**
     * Save the color state for the next pixel-drawing.
     */
    private void updatecolors() {
        oldauxiliary = auxiliary;
        oldborder = border;
        oldbackground = background;
    }

    // updates the pixel pipeline (mostly fetching the next bytes)
    private void updatepipe() {
        addr = VM + memptr + buf_offset;
        vbuf = vic_cycle_do_fetch(addr);
        // COLOUR and multicolor must be taken from the previous colour read before CDATAHIGH is
        // reloaded, so the attributes stay in step with the DATA copied into GDATA below.
        COLOUR = (byte) (CDATAHIGH & 0x07);
        multicolor = (CDATAHIGH & 0x08) == 0x08;
        CDATAHIGH = colorram[addr & 0x03FF];
        GDATA = DATA;
        if (invert && !multicolor) {
            // no invert on multi-color
            GDATA = ~GDATA & 0xff;
        }
    }

    /**
     * Helper representing a VIC "fetch" cycle: maps the VIC address onto the address bus and
     * reads the data.
     */
    private int vic_cycle_do_fetch(int addr) {
        // Bits 0-12 pass through unchanged and bit 13 is inverted onto bit 15, so 0x0000 maps to
        // bus address 0x8000, 0x2000 to 0x0000, and 0x3FFF to 0x1FFF.
        memory.AB = (~((addr & 0x2000) << 2) & 0x8000) | (addr & 0x1fff);
        return memory.getDATA();
    }

    /**
     * Adjust the various MODEL-specific variables to support the desired model-specific operation.
     */
    @Override
    protected void switchModel() {
        switch (requestedModel) {
            case PAL:
                sx = 44; // horizontal nominal left border start position
                displayWidth = 232; // nominal pixel-area width
                sy = 28; // vertical raster line nominal top border position
                displayHeight = 284; // displayHeight in pixels
                cycles_per_line = 71; // PAL
                last_line = 312;
                maxcols = 32;
                interlace_on = false;
                break;

            case NTSC:

                sx = 28; // horizontal nominal left border start position
                displayWidth = 200; // nominal pixel-area width
                sy = 27; // top border size;
                displayHeight = 234; // displayHeight in pixels
                cycles_per_line = 65;
                set_interlace();
                maxcols = 31;
                break;

            default:
                break;
        }

        // Four pixels per cycle give lines of 284 pixels on PAL (71 * 4) and 260 on NTSC (65 * 4).
        screenComponent.setDefaultWidth(sx, displayWidth, cycles_per_line * 4);
        screenComponent.setDefaultHeight(sy, displayHeight, last_line);  // default screen size (and borders) in native pixels

        // The dot clock is four times the CPU clock because each cycle paints four pixels.
        videoSignal.setDotClock((requestedModel == DecodeVIC.MODEL.NTSC ? 1022727 : 1108405) * 4); // standard dotclock multiplier
        memory.setClockSpeed(requestedModel == DecodeVIC.MODEL.NTSC ? 1022727 : 1108405);

        // Restarts painting at the first pixel and cycle 0 under the new timing.
        pos = 0;
        cycle = 0;
    }

    /**
     * Resets the VIC registers.
     */
    @Override
    public void reset() {
        for (int l = 0; l < register.length; l++) {
            setByte(l, 0);
        }
        this.audio.reset();
    }

    @Override
    protected void prepareForDisplay() {
        // the screen must not be resized dynamically
        videoSignal.allowDynamicResize = false;

        videoSignal.setDotClock((requestedModel == DecodeVIC.MODEL.NTSC ? 1022727 : 1108405) * 4); // standard dotclock multiplier
    }

    /**
     * Gets a byte from the VIC registers.
     *
     * @param address The address of the byte.
     * @return The value at the given address.
     */
    public int getByte(int address) {
        switch (address & 0x0F) {
            // Bit 7 carries raster bit 0 and the other bits come from the stored register.
            case 0x03: // raster line bit 0 in bit 7
                return (
                        ((cycle >= 27 && requestedModel == DecodeVIC.MODEL.NTSC)
                                ?
                                (raster == (last_line - 1) ? 0 : raster + 1)
                                :
                                raster) & 1) << 7 | (register[0x03] & 0x7F);

            // NTSC from cycle 27 on reports the next raster line, wrapping to 0 at the frame's
            // last line; this register holds raster bits 1-8.
            case 0x04: // raster line bits 1-8
                return ((cycle >= 27 && requestedModel == DecodeVIC.MODEL.NTSC)
                        ?
                        (raster == (last_line - 1) ? 0 : raster + 1)
                        :
                        raster) >> 1 & 0xFF;

            case 0x06:
            case 0x07:
            case 0x08:
                // Registers 6-9 always read as 0xFF, whatever was written.
                return 0xFF;

            case 0x09:
                return 0xFF;

            default:
                return register[address & 0xF];
        }
    }

    /**
     * Sets a byte to the VIC registers.
     *
     * @param address The address of the byte
     * @param data    The data to set
     */
    public void setByte(int address, int data) {
        // Writing the value already held has no side effects; reset() therefore only triggers
        // setters for registers that are not already 0.
        if (register[address & 0xF] == data) {
            return;
        }

        register[address & 0xF] = data;
        switch (address & 0x0F) {
            case 0x00:
                screenX = (data & 0x7F);
                // == binds tighter than ^, so this calls set_interlace only when bit 7 differs
                // from the current interlace state.
                if (interlace_on ^(data & 0x80) == 0x80) {
                    // bit 7 toggles interlace
                    set_interlace();
                }
                break;

            case 0x01:
                screenY = data;
                break;

            case 0x02:
                // Register 2 bit 7 becomes address bit 9 (0x200).
                VM_9 = (data & 0x80) << 2;
                VM = VM_13_10 | VM_9;
                break;

            case 0x03:
                // Bits 1-6 give the row count; bit 0 selects 8- or 16-pixel characters, making the
                // mask 7 or 15.
                rows = (data & 0x7E) >> 1;
                char_height = 8 << (data & 1);
                char_mask = char_height - 1;
                break;

            case 0x05:
                // The low nibble gives character base in 1 KB steps (0x0F -> 0x3C00); the high
                // nibble gives video bits 10-13 (0xF0 -> 0x3C00).
                CM = (data & 0x0F) << 10;
                VM_13_10 = (data & 0xF0) << 6;
                VM = VM_13_10 | VM_9;
                break;

            case 0xA:
                audio.osc[0].set(data);
                break;

            case 0xB:
                audio.osc[1].set(data);
                break;

            case 0xC:
                audio.osc[2].set(data);
                break;

            case 0xD:
                audio.osc[3].set(data);
                break;

            case 0xE:
                // Auxiliary colour uses the upper nibble and volume the lower nibble of the same
                // register.
                setAuxiliary((data & 0xF0) >> 4);
                audio.volume = (data & 0x0F);
                break;

            case 0x0F:
                setBorderBackground(data);
                break;
        }
    }

    private void setAuxiliary(int value) {
        oldauxiliary = auxiliary;
        auxiliary = (byte) value;
    }

    private void setBorderBackground(final int value) {
        oldborder = border;
        // Border uses bits 0-2 and background bits 4-7; the old values feed the first pixel(s) of
        // the current four.
        border = (byte) (value & 0x07);

        oldbackground = background;
        background = (byte) ((value & 0xF0) >> 4);

        // Inversion is on while register 15 bit 3 is 0; GDATA is only touched on a change and
        // never in multicolour.
        if (((value & 0x08) == 0) != invert) {
            invert = !invert;
            if (!multicolor) {
                GDATA ^= 0x3F;
            }
        }
    }

    // applies the interlace bit of register 0 (NTSC only)
    private void set_interlace() {
        if (requestedModel == DecodeVIC.MODEL.NTSC) {
            this.interlace_on = (register[0] & 0x80) == 0x80;
            // NTSC frames have 263 lines with interlace and 261 without.
            last_line = interlace_on ? 263 : 261;
            if (raster >= last_line) {
                raster = last_line - 1;
            }
        }
    }

    /**
     * Interface: requests a model for this chip to emulate (PAL/NTSC)
     *
     * @param requestedModel the model to emulate
     */
    public void requestMode(DecodeVIC.MODEL requestedModel) {
        // Re-requesting the current model does not rerun switchModel.
        if (requestedModel != this.requestedModel) {
            this.requestedModel = requestedModel;
            this.switchModel();
        }
    }


    // State save/load is not implemented for this chip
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

}
