package debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;

import pcb.PLA;

/**
 * The monitor's disassembly listing: one instruction per line from a top address, breakpoints
 * marked red and the current PC highlighted.
 */
public abstract class DisassemblyPanel extends JPanel {
    private static final int LINES = 24;
    /**
     * The address of each line shown.
     */
    public final int[] debugLines = new int[LINES];
    private final String[] text = new String[LINES];
    private int topAddress;

    public final JComponent disassembleWindow = new JComponent() {
        @Override
        protected void paintComponent(Graphics g) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            PLA pla = getMachineState();
            if (pla == null) return;
            refreshLines(pla);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            int pc = pla.getCurrentPC();
            int h = fm.getHeight();
            for (int i = 0; i < LINES; i++) {
                int y = i * h;
                if (debugLines[i] == pc) {
                    g.setColor(new Color(0xC0, 0xD8, 0xFF));
                    g.fillRect(0, y, getWidth(), h);
                }
                if (pla.getBreakpoint(debugLines[i])) {
                    g.setColor(Color.RED);
                    g.fillOval(2, y + h / 4, h / 2, h / 2);
                }
                g.setColor(Color.BLACK);
                g.drawString(text[i], h, y + fm.getAscent());
            }
        }

        @Override
        public Dimension getPreferredSize() {
            if (getFont() == null) return new Dimension(320, 400);
            FontMetrics fm = getFontMetrics(getFont());
            return new Dimension(fm.charWidth('0') * 36 + fm.getHeight(), fm.getHeight() * LINES);
        }
    };

    public DisassemblyPanel() {
        super(new BorderLayout());
        add(disassembleWindow, BorderLayout.CENTER);
    }

    /**
     * The machine whose memory is listed.
     */
    public abstract PLA getMachineState();

    /**
     * Shows the listing at addr. With jump false the listing stays put while addr is on screen.
     */
    public void updateDebugWindow(int addr, boolean jump) {
        addr &= 0xFFFF;
        boolean visible = false;
        // The last line is kept out so a step onto it scrolls.
        for (int i = 0; i < LINES - 1; i++) {
            if (debugLines[i] == addr) {
                visible = true;
                break;
            }
        }
        if (jump || !visible) topAddress = addr;
        repaint();
        disassembleWindow.repaint();
    }

    /**
     * Disassembles from topAddress, leaving the PLA's peekAddress as it was.
     */
    private void refreshLines(PLA pla) {
        int saved = pla.peekAddress;
        pla.peekAddress = topAddress;
        for (int i = 0; i < LINES; i++) {
            debugLines[i] = pla.peekAddress & 0xFFFF;
            String line;
            try {
                line = pla.disassemble(true).toUpperCase();
            } catch (RuntimeException e) {
                line = "";
            }
            text[i] = line;
            pla.peekAddress &= 0xFFFF;
        }
        pla.peekAddress = saved;
    }
}
