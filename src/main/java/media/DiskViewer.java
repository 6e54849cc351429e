/*
 * Draws a disk image's directory as C64 text into a fixed 28 by 26 character image, then scales
 * that image into the component. printDirectory fills two parallel lists: lines holds each screen
 * line as PETSCII codes, and fileIndex holds the directory entry index for that line. render
 * redraws the image from these lists under a lock on lines, and paintComponent only scales the
 * result. A mouse click maps its y position through scale and scroll to a line, stores the
 * matching entry in the image's selectedFile, and a double-click then calls the overridable
 * doubleClick hook.
 */
package media;

import files.DiskImageFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Disk directory drawn with the C64 character ROM, as LOAD"$",8 : LIST would show it. A click
 * selects a file (dos.selectedFile = index in dirEntries), a double-click calls doubleClick(); the
 * mouse wheel scrolls.
 */
public class DiskViewer extends JComponent {

    private static final int COLUMNS = 28;
    private static final int ROWS = 26;
    /**
     * Indexed by the low three bits of a directory entry's type byte.
     */
    private static final String[] TYPES = {"DEL", "SEQ", "PRG", "USR", "REL", "CBM", "DIR", "???"};

    private final int[][] palette;
    private final int[] chargen;
    private final BufferedImage image = new BufferedImage(COLUMNS * 8, ROWS * 8, BufferedImage.TYPE_INT_RGB);

    /**
     * The image whose directory is shown.
     */
    protected DiskImageFormat dos;

    private final List<int[]> lines = new ArrayList<>();
    /**
     * Same index as lines; null marks the header and the blocks-free line, which cannot be
     * selected.
     */
    private final List<Integer> fileIndex = new ArrayList<>();
    private int scroll;
    /**
     * -1 means no line is selected.
     */
    private int selectedLine = -1;
    private boolean active;

    public DiskViewer(int[][] palette, int[] chargen) {
        this.palette = palette;
        this.chargen = chargen;
        setPreferredSize(new Dimension(COLUMNS * 8 + 8, ROWS * 8 + 8));
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (!active || dos == null) return;
                int line = lineAt(e.getY());
                if (line < 0 || line >= lines.size()) return;
                Integer idx = fileIndex.get(line);
                if (idx == null) return;
                selectedLine = line;
                dos.selectedFile = idx;
                render();
                // The selection is stored and redrawn first, so doubleClick already sees the
                // clicked file in dos.selectedFile.
                if (e.getClickCount() >= 2) doubleClick();
            }

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Keeps the last page full. For example, 40 lines give a maximum scroll of 14, and
                // 26 or fewer lines give 0.
                int max = Math.max(0, lines.size() - ROWS);
                // Each wheel notch moves three lines.
                scroll = Math.max(0, Math.min(max, scroll + e.getWheelRotation() * 3));
                render();
            }
        };
        addMouseListener(mouse);
        addMouseWheelListener(mouse);
        render();
    }

    private int scale() {
        // Largest whole-number zoom of the 224 by 208 image that fits inside a 4-pixel border, and
        // never below 1. For example, a 500 by 450 component gives min(492/224, 442/208) = 2.
        return Math.max(1, Math.min((getWidth() - 8) / (COLUMNS * 8), (getHeight() - 8) / (ROWS * 8)));
    }

    private int lineAt(int y) {
        // Removes the top border, then divides by the scaled row height. At scale 2, y = 40 gives
        // 36/16 = row 2, plus scroll.
        int row = (y - 4) / (8 * scale());
        return row < 0 || row >= ROWS ? -1 : row + scroll;
    }

    /**
     * Called on a double-click on a file.
     */
    protected void doubleClick() {
    }

    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            lines.clear();
            fileIndex.clear();
            selectedLine = -1;
        }
        render();
    }

    private static int[] petscii(String s) {
        int[] r = new int[s.length()];
        // Keeps only the low byte of each char, so directory names pass through as PETSCII codes.
        for (int i = 0; i < r.length; i++) r[i] = s.charAt(i) & 0xFF;
        return r;
    }

    /**
     * Reads and shows the directory of an image.
     */
    public void printDirectory(DiskImageFormat dos) {
        this.dos = dos;
        dos.updateDirectory();
        // render reads both lists under the same lock.
        synchronized (lines) {
            lines.clear();
            fileIndex.clear();
            selectedLine = -1;
            scroll = 0;
            // header, shown reversed: 0 "NAME            " ID 2A
            int[] head = petscii("0 \"" + dos.readDirHeader() + "\" " + dos.readDirHeaderID());
            // Bit 0x100 is the reverse flag that drawChar tests.
            for (int i = 0; i < head.length; i++) head[i] |= 0x100; // reverse flag
            lines.add(head);
            fileIndex.add(null);
            for (int f = 0; f < dos.number_of_files; f++) {
                DiskImageFormat.DirEntry e = dos.dirEntries[f];
                String blocks = Integer.toString(e.blocks);
                StringBuilder pad = new StringBuilder(blocks);
                while (pad.length() < 5) pad.append(' ');
                StringBuilder name = new StringBuilder("\"" + e.name + "\"");
                while (name.length() < 18) name.append(' ');
                // Bit 7 clear adds a leading '*', and bit 6 set adds a trailing '<'.
                String type = ((e.type & 0x80) == 0 ? "*" : " ") + TYPES[Math.min(7, e.type & 0x07)]
                        + ((e.type & 0x40) != 0 ? "<" : "");
                lines.add(petscii(pad.toString() + name + type));
                fileIndex.add(f);
            }
            lines.add(petscii(dos.free_blocks() + " BLOCKS FREE."));
            fileIndex.add(null);
        }
        active = true;
        render();
    }

    private int rgb(int c) {
        // Without a usable palette entry, colour 6 falls back to dark blue and every other colour
        // to light blue.
        if (palette == null || c >= palette.length) return c == 6 ? 0x3030A0 : 0x8080FF;
        return (palette[c][0] << 16) | (palette[c][1] << 8) | palette[c][2];
    }

    private void drawChar(int col, int row, int petscii, int ink, int paper) {
        boolean reverse = (petscii & 0x100) != 0;
        // The character ROM is indexed by screen code, with 8 bytes per character and the top bit
        // as the leftmost pixel. Codes that have no mapping are shown as spaces.
        int code = PETSCII.toScreenCode(petscii & 0xFF);
        if (code < 0) code = 0x20;
        for (int y = 0; y < 8; y++) {
            int idx = code * 8 + y;
            int bits = chargen != null && idx < chargen.length ? chargen[idx] : 0;
            if (reverse) bits = ~bits;
            for (int x = 0; x < 8; x++)
                image.setRGB(col * 8 + x, row * 8 + y, (bits & (0x80 >> x)) != 0 ? ink : paper);
        }
    }

    private void render() {
        int paper = active ? rgb(6) : 0x202020;
        int ink = active ? rgb(14) : 0x606060;
        synchronized (lines) {
            for (int row = 0; row < ROWS; row++) {
                int line = row + scroll;
                int[] text = line < lines.size() ? lines.get(line) : new int[0];
                boolean sel = line == selectedLine;
                for (int col = 0; col < COLUMNS; col++) {
                    int c = col < text.length ? text[col] : 0x20;
                    // The selected line draws with its reverse flag flipped.
                    drawChar(col, row, sel ? c ^ 0x100 : c, ink, paper);
                }
            }
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        int s = scale();
        g.setColor(active ? new Color(rgb(14)) : Color.DARK_GRAY);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The border keeps the ink colour filled in above, and the image sits 4 pixels in.
        g.drawImage(image, 4, 4, COLUMNS * 8 * s, ROWS * 8 * s, null);
    }
}
