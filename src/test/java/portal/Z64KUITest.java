package portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ui.Components;
import ui.ListUI;

/**
 * The portal as a user drives it: pick the C64 and Start it, Suspend it back to the portal, which
 * shows its screenshot, then Discard Session.
 */
class Z64KUITest {

    @Test
    void startSuspendShowsTheScreenshotAndDiscardClearsIt() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ApplicationManager.initialise();
            ApplicationManager.startApp("portal", new String[0]);
        });
        JFrame main = Components.getFrame("main");
        waitFor(() -> "Z64K Portal".equals(main.getTitle()) && find(main, ListUI.class, null) != null);
        ListUI list = find(main, ListUI.class, null);
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        AbstractButton discard = find(main, AbstractButton.class, "Discard Session");
        assertFalse(discard.isEnabled(), "no session yet");
        SwingUtilities.invokeAndWait(() -> find(main, AbstractButton.class, "Start").doClick());

        // The C64 runs in the main window, its READY. on screen.
        waitFor(() -> "c64".equals(GameLoopController.hostID) && GameLoopController.microComputer != null);
        pcb.ComputerPLA pla = (pcb.ComputerPLA) GameLoopController.microComputer.getPLA("c:");
        waitFor(() -> pla.masterClock.tick > 300_000);
        waitFor(() -> {
            for (int line = 0; line < 25; line++)
                if (pla.getRAM(0x400 + line * 40) == 18 && pla.getRAM(0x401 + line * 40) == 5) return true;
            return false;
        });
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> menuItem(main, "Suspend").doClick());

        waitFor(() -> "Z64K Portal".equals(main.getTitle()) && find(main, JLabel.class, null) != null
                && lit(icon(main)));
        assertTrue(discard.isEnabled(), "the C64 has a session");
        SwingUtilities.invokeAndWait(discard::doClick);
        assertFalse(lit(icon(main)), "the screenshot is gone");
        assertFalse(discard.isEnabled());
    }

    /**
     * The portal's screenshot label is its only label with an icon.
     */
    private static Icon icon(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel l && l.getIcon() != null) return l.getIcon();
            if (child instanceof Container inner) {
                Icon i = icon(inner);
                if (i != null) return i;
            }
        }
        return null;
    }

    /**
     * True when the icon shows a picture: some pixel that is not black.
     */
    private static boolean lit(Icon icon) {
        if (!(icon instanceof ImageIcon ii) || icon.getIconWidth() <= 0) return false;
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(ii.getImage(), 0, 0, null);
        for (int y = 0; y < image.getHeight(); y += 4)
            for (int x = 0; x < image.getWidth(); x += 4)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) return true;
        return false;
    }

    private static JMenuItem menuItem(JFrame frame, String text) {
        JMenuItem item = menuItem(frame.getJMenuBar(), text);
        assertNotNull(item, text);
        return item;
    }

    private static JMenuItem menuItem(MenuElement e, String text) {
        if (e instanceof JMenuItem i && text.equals(i.getText())) return i;
        for (MenuElement sub : e.getSubElements()) {
            JMenuItem found = menuItem(sub, text);
            if (found != null) return found;
        }
        return null;
    }

    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || child instanceof AbstractButton b && text.equals(b.getText())))
                return type.cast(child);
            if (child instanceof Container inner) {
                T found = find(inner, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            final boolean[] ok = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ok[0] = condition.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            if (ok[0]) return;
            Thread.sleep(50);
        }
        assertEquals(true, condition.call(), "waited 15 s");
    }
}
