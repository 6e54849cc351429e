package ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import media.PETSCII;

/**
 * A text screen drawn with the C64 character set: columns x rows cells of 8x8 pixels, shown
 * scale times enlarged. Text goes into the cells and refresh() draws them.
 */
@SuppressWarnings("serial")
public class PetsciiDisplay extends JComponent {

    /**
     * Colours as [index][r,g,b].
     */
    protected final int[][] palette;
    /**
     * Character ROM: 8 bytes per glyph, screen-code order; the first 2K is the upper-case set.
     */
    protected final int[] chargen;
    protected final int scale, columns, rows;
    /**
     * Screen code and ink colour of each cell, row by row.
     */
    protected final int[] screen, ink;
    /**
     * Background colour and the colour new text is written in.
     */
    protected int paper, pen;
    /**
     * Colour behind the text: paper, or the colour given to clear(int).
     */
    protected int background;
    /**
     * Offset of the character set in chargen (0 upper case/graphics, 0x800 lower case).
     */
    protected int charset = 0;
    protected final BufferedImage image;

    public PetsciiDisplay(int[][] palette, int[] chargen, int scale, int columns, int rows) {
        this.palette = palette;
        this.chargen = chargen;
        this.scale = Math.max(1, scale);
        this.columns = Math.max(1, columns);
        this.rows = Math.max(1, rows);
        screen = new int[this.columns * this.rows];
        ink = new int[screen.length];
        image = new BufferedImage(this.columns * 8, this.rows * 8, BufferedImage.TYPE_INT_RGB);
        final Dimension size = new Dimension(image.getWidth() * this.scale, image.getHeight() * this.scale);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        clear();
    }

    /**
     * @param paper background colour index
     * @param pen   text colour index
     */
    public void setPen(int paper, int pen) {
        this.paper = paper;
        this.pen = pen;
    }

    /**
     * Empties every cell and makes the whole display the given colour.
     */
    public void clear(int colour) {
        for (int i = 0; i < screen.length; i++) {
            screen[i] = 0x20;
            ink[i] = colour;
        }
        background = colour;
    }

    /**
     * Empties every cell on the paper colour.
     */
    public void clear() {
        clear(paper);
    }

    /**
     * Writes PETSCII text from the given cell on, wrapping to the next row. Stops at a NUL or
     * carriage return, or at the end of the display; other control codes are skipped.
     */
    public void printPETSCII(char[] text, int column, int row) {
        background = paper;
        int pos = row * columns + column;
        for (final char c : text) {
            if (c == 0 || c == 13 || pos >= screen.length) break;
            final int code = PETSCII.toScreenCode(c);
            if (code < 0) continue;
            if (pos >= 0) {
                screen[pos] = code;
                ink[pos] = pen;
            }
            pos++;
        }
        // The rest of the display is blanked so old text does not stay behind.
        for (; pos < screen.length; pos++) {
            if (pos >= 0) {
                screen[pos] = 0x20;
                ink[pos] = pen;
            }
        }
    }

    /**
     * Draws the cells into the picture and repaints.
     */
    public void refresh() {
        final int bg = rgb(background);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                final int cell = r * columns + c;
                final int fg = rgb(ink[cell]);
                final int base = charset + (screen[cell] & 0xff) * 8;
                for (int line = 0; line < 8; line++) {
                    final int bits = base + line < chargen.length ? chargen[base + line] : 0;
                    for (int x = 0; x < 8; x++) {
                        image.setRGB(c * 8 + x, r * 8 + line, (bits & (0x80 >> x)) != 0 ? fg : bg);
                    }
                }
            }
        }
        repaint();
    }

    protected int rgb(int index) {
        if (palette.length == 0) return 0;
        final int[] c = palette[Math.floorMod(index, palette.length)];
        return (c[0] & 0xff) << 16 | (c[1] & 0xff) << 8 | (c[2] & 0xff);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.drawImage(image, 0, 0, image.getWidth() * scale, image.getHeight() * scale, null);
    }
}
