package ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * The program's Swing parts as a user finds them, for tests.
 */
public final class Find {

    /**
     * The first component of the type in c (a button: with that text, unless text is null).
     */
    public static <T> T in(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || child instanceof AbstractButton b && text.equals(b.getText())))
                return type.cast(child);
            if (child instanceof Container inner) {
                T found = in(inner, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static JMenuItem menuItem(String text) {
        return menuItem(Components.getFrame("main").getJMenuBar(), text);
    }

    private static JMenuItem menuItem(MenuElement e, String text) {
        if (e instanceof JMenuItem i && text.equals(i.getText())) return i;
        for (MenuElement sub : e.getSubElements()) {
            JMenuItem found = menuItem(sub, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The icon of the first label in c that has one (list renderers have none).
     */
    public static Icon icon(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof javax.swing.JLabel l && l.getIcon() != null) return l.getIcon();
            if (child instanceof Container inner && icon(inner) != null) return icon(inner);
        }
        return null;
    }

    /**
     * True when the icon shows a picture: some pixel that is not black.
     */
    public static boolean lit(Icon icon) {
        if (!(icon instanceof ImageIcon ii) || icon.getIconWidth() <= 0) return false;
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(ii.getImage(), 0, 0, null);
        for (int y = 0; y < image.getHeight(); y += 4)
            for (int x = 0; x < image.getWidth(); x += 4)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) return true;
        return false;
    }

    /**
     * Waits up to 60 s for the condition (checked on the event thread; throwing counts as false).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        final boolean[] ok = new boolean[1];
        for (int i = 0; i < 1200 && !ok[0]; i++) {
            if (i > 0) Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ok[0] = condition.call();
                } catch (Exception e) {
                    ok[0] = false;
                }
            });
        }
        assertTrue(ok[0], "waited 60 s");
    }
}
