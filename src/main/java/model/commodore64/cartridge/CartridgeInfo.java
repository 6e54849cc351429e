package model.commodore64.cartridge;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Info panel of a cartridge or expansion: a few lines of fixed-width text (name, type, status).
 */
public class CartridgeInfo extends JPanel {

    private final JTextArea text = new JTextArea();

    public CartridgeInfo(String[] lines) {
        super(new BorderLayout());
        text.setEditable(false);
        text.setFocusable(false);
        text.setOpaque(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(text, BorderLayout.CENTER);
        text.setText(join(lines));
    }

    /**
     * Replaces the shown lines. May be called from the emulation thread.
     */
    public void updateStatus(String[] lines) {
        final String newText = join(lines);
        if (SwingUtilities.isEventDispatchThread()) {
            text.setText(newText);
        } else {
            SwingUtilities.invokeLater(() -> text.setText(newText));
        }
    }

    private static String join(String[] lines) {
        return lines == null ? "" : String.join("\n", lines);
    }
}
