/*
 * Starts the whole application on the Swing event thread, picks the second entry in the portal's
 * list and presses Start, then waits until the C64's screen memory shows READY. Every click goes
 * through invokeAndWait so that it runs on the event thread, and each wait polls until the frame
 * reaches the expected state. After Suspend the portal must show a lit screenshot icon and enable
 * Discard Session; discarding must dim the icon and disable the button again.
 */
package portal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import gameloop.GameLoopController;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import pcb.ComputerPLA;

import ui.Components;
import ui.Find;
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
        Find.waitFor(() -> "Z64K Portal".equals(main.getTitle()) && Find.in(main, ListUI.class, null) != null);
        SwingUtilities.invokeAndWait(() -> Find.in(main, ListUI.class, null).setSelectedIndex(1));
        AbstractButton discard = Find.in(main, AbstractButton.class, "Discard Session");
        assertFalse(discard.isEnabled(), "no session yet");
        SwingUtilities.invokeAndWait(() -> Find.in(main, AbstractButton.class, "Start").doClick());

        // The C64 runs in the main window, READY. on its screen.
        Find.waitFor(() -> {
            ComputerPLA pla = (ComputerPLA) GameLoopController.microComputer.getPLA("c:");
            // Scans each of the 25 rows of 40 screen codes from $0400 for 18 and 5, the screen
            // codes of R and E, at the start of a row.
            for (int line = 0; line < 25; line++)
                if (pla.getRAM(0x400 + line * 40) == 18 && pla.getRAM(0x401 + line * 40) == 5) return true;
            return false;
        });
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> Find.menuItem("Suspend").doClick());

        Find.waitFor(() -> "Z64K Portal".equals(main.getTitle()) && Find.lit(Find.icon(main)));
        assertTrue(discard.isEnabled(), "the C64 has a session");
        SwingUtilities.invokeAndWait(discard::doClick);
        assertFalse(Find.lit(Find.icon(main)), "the screenshot is gone");
        assertFalse(discard.isEnabled());
    }
}
