package config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import files.FileLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import model.commodore64.StartC64;

import org.junit.jupiter.api.Test;

import pcb.ComputerPLA;
import org.junit.jupiter.api.io.TempDir;

import ui.Components;

/**
 * File > Snapshot on a running C64: Save writes a .zsf through the save chooser; Load shows its
 * screenshot in the preview and puts the machine back as it was saved.
 */
class SnapshotFileLoaderTest {

    @Test
    void savedSnapshotLoadsBackWithItsPreview(@TempDir Path dir) throws Exception {
        ApplicationManager.initialise();
        StartC64 c64 = (StartC64) ApplicationManager.getApp("c64");
        c64.startUp(new String[0]);
        ComputerPLA pla = (ComputerPLA) c64.getPLA("c:");
        waitFor(() -> pla.masterClock.tick > 300_000);
        pla.updateRAM(0xC000, 0x5A);
        File file = dir.resolve("one.zsf").toFile();

        SwingUtilities.invokeLater(() -> menuItem("Save c64 snapshot").doClick());
        FileLoader.CustomJFileChooser save = chooser();
        SwingUtilities.invokeLater(() -> {
            save.setSelectedFile(file);
            save.approveSelection();
        });
        waitFor(() -> file.length() > 1000);

        pla.updateRAM(0xC000, 0x00);
        SwingUtilities.invokeLater(() -> menuItem("Load Snapshot").doClick());
        FileLoader.CustomJFileChooser load = chooser();
        SwingUtilities.invokeAndWait(() -> load.setSelectedFile(file));
        waitFor(() -> lit(preview(load.dialogBox)));
        SwingUtilities.invokeAndWait(load::approveSelection);
        waitFor(() -> pla.getRAM(0xC000) == 0x5A);
        // The machine runs on from the snapshot.
        int tick = pla.masterClock.tick;
        waitFor(() -> pla.masterClock.tick > tick + 50_000);
        assertEquals(0x5A, pla.getRAM(0xC000));
    }

    private static FileLoader.CustomJFileChooser chooser() throws Exception {
        FileLoader.CustomJFileChooser[] found = new FileLoader.CustomJFileChooser[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isVisible() && (found[0] = find(d, FileLoader.CustomJFileChooser.class)) != null)
                    return true;
            return false;
        });
        return found[0];
    }

    /**
     * The preview's screenshot label: the dialog's label with an icon.
     */
    private static ImageIcon preview(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel l && l.getIcon() instanceof ImageIcon i) return i;
            if (child instanceof Container inner) {
                ImageIcon i = preview(inner);
                if (i != null) return i;
            }
        }
        return null;
    }

    private static boolean lit(ImageIcon icon) {
        if (icon == null || icon.getIconWidth() <= 0) return false;
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(icon.getImage(), 0, 0, null);
        for (int y = 0; y < image.getHeight(); y += 4)
            for (int x = 0; x < image.getWidth(); x += 4)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0) return true;
        return false;
    }

    private static JMenuItem menuItem(String text) {
        JMenuItem item = menuItem(Components.getFrame("main").getJMenuBar(), text);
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

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container inner) {
                T found = find(inner, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call(), "waited 15 s");
    }
}
