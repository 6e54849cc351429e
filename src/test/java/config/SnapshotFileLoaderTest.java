/*
 * Drives the snapshot menus of a running C64 through Swing, as a user would, with Find polling for
 * each effect. The marker byte 0x5A is written at $C000 before saving and cleared before loading,
 * so seeing it return proves the load put RAM back. The second test checks a Config alone:
 * restored settings replace the flags instead of being merged with the mask.
 */
package config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.ApplicationManager;

import files.FileLoader;

import gameloop.GameLoopController;

import java.awt.Window;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pcb.ComputerPLA;

import ui.Find;

/**
 * File > Snapshot on a running C64: Save writes a .zsf through the save chooser; Load shows its
 * screenshot in the preview and puts the machine back as it was saved.
 */
class SnapshotFileLoaderTest {

    @Test
    void savedSnapshotLoadsBackWithItsPreview(@TempDir Path dir) throws Exception {
        ApplicationManager.initialise();
        ApplicationManager.getApp("c64").startUp(new String[0]);
        ComputerPLA pla = (ComputerPLA) GameLoopController.microComputer.getPLA("c:");
        // Waiting for the clock ensures the machine is really running before its state is saved.
        Find.waitFor(() -> pla.masterClock.tick > 300_000);
        pla.updateRAM(0xC000, 0x5A);
        File file = dir.resolve("one.zsf").toFile();

        // invokeLater, not invokeAndWait, because the click opens a modal chooser that would block
        // the call; chooser() then polls for that dialog.
        SwingUtilities.invokeLater(() -> Find.menuItem("Save c64 snapshot").doClick());
        FileLoader.CustomJFileChooser save = chooser();
        SwingUtilities.invokeLater(() -> {
            save.setSelectedFile(file);
            save.approveSelection();
        });
        // A file over 1000 bytes is taken as the sign that the save has been written.
        Find.waitFor(() -> file.length() > 1000);

        pla.updateRAM(0xC000, 0x00);
        SwingUtilities.invokeLater(() -> Find.menuItem("Load Snapshot").doClick());
        FileLoader.CustomJFileChooser load = chooser();
        SwingUtilities.invokeAndWait(() -> load.setSelectedFile(file));
        // The preview icon must light up before approving, which shows the preview read the chosen
        // file.
        Find.waitFor(() -> Find.lit(Find.icon(load.dialogBox.getContentPane())));
        SwingUtilities.invokeAndWait(load::approveSelection);
        Find.waitFor(() -> pla.getRAM(0xC000) == 0x5A);
        // The machine runs on from the snapshot.
        int tick = pla.masterClock.tick;
        // Checking again 50,000 ticks later shows the value survives the machine running on, not
        // just the moment of loading.
        Find.waitFor(() -> pla.masterClock.tick > tick + 50_000);
        assertEquals(0x5A, pla.getRAM(0xC000));
    }

    @Test
    void restoredSettingsReplaceTheRequestedFlags() {
        Config config = ConfigManager.getConfig("restoreTest");
        // Mask 6 covers bits 1 and 2. The stored 3 is expected back whole, not ANDed with the mask
        // (which would give 2).
        config.setConfigFlagMask(6);
        config.restoreState(new byte[] {3, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(3, config.requestedStatus);
    }

    private static FileLoader.CustomJFileChooser chooser() throws Exception {
        FileLoader.CustomJFileChooser[] found = new FileLoader.CustomJFileChooser[1];
        // The one-element array lets the lambda hand back what it found. Every window is scanned
        // until a visible dialog holds the chooser.
        Find.waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isVisible() && (found[0] = Find.in(d, FileLoader.CustomJFileChooser.class, null)) != null)
                    return true;
            return false;
        });
        return found[0];
    }
}
