/*
 * Starts the application on the event thread, then opens the settings portal for four hosts in
 * turn. For each host it selects every leaf of SettingsUI.root, validates and paints the frame,
 * and finds the card now showing. All Swing work runs inside invokeAndWait, so selection, layout
 * and paint happen in order on the event thread before the assertions run. Exceptions that escape
 * on any thread are gathered by a default handler, and the list must be empty at the end.
 */
package config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The portal's Settings for each machine that has them: every node of the tree opens a card with
 * something on it, and no card throws while it is shown.
 */
class SettingsUITest {

    @Test
    void everyCardOfEachMachineOpens() throws Exception {
        // Synchronized because the handler may be called from any thread.
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        // Replaces the JVM-wide default handler, so an exception escaping on another thread is
        // recorded here instead of only being printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        SwingUtilities.invokeAndWait(ApplicationManager::initialise);
        for (String host : new String[] {"atari2600", "c64", "c128", "vic20"}) {
            List<String> shown = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                SettingsUI.portal(host);
                for (Object node : Collections.list(SettingsUI.root.depthFirstEnumeration())) {
                    DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) node;
                    // Only leaves carry cards; branch nodes and the root are skipped.
                    if (!leaf.isLeaf() || leaf == SettingsUI.root) continue;
                    SettingsUI.tree.setSelectionPath(new TreePath(leaf.getPath()));
                    SettingsUI.frame.validate();
                    // Painting directly with the frame's graphics makes painting errors happen
                    // now, inside this loop, not on a later repaint.
                    SettingsUI.frame.paint(SettingsUI.frame.getGraphics());
                    Component card = visibleCard(SettingsUI.frame.getContentPane());
                    // The Atari 2600 has a Model card with nothing to choose on it.
                    assertTrue(card instanceof Container c && (c.getComponentCount() > 0 || host.equals("atari2600"))
                                    && card.getWidth() > 0,
                            host + " " + leaf + " shows " + card);
                    shown.add(leaf.toString());
                }
            });
            // Every host is expected to list these four leaves; the three below are required for
            // all but the Atari 2600.
            assertTrue(shown.containsAll(List.of("Paths", "ROM Configuration", "Sound Settings", "Keyboard Mapping")), host + " " + shown);
            if (!host.equals("atari2600")) assertTrue(shown.containsAll(List.of("Model", "ROM", "Serial")), host + " " + shown);
        }
        assertEquals(List.of(), thrown);
    }

    /**
     * The showing card of the panel laid out by a CardLayout.
     */
    private static Component visibleCard(Container c) {
        // Depth-first over the children, the first panel with a CardLayout decides the answer. If
        // none of its cards is visible, the result is null.
        for (Component child : c.getComponents()) {
            if (child instanceof Container inner) {
                if (inner.getLayout() instanceof java.awt.CardLayout) {
                    for (Component card : inner.getComponents())
                        if (card.isVisible()) return card;
                    return null;
                }
                Component found = visibleCard(inner);
                if (found != null) return found;
            }
        }
        return null;
    }
}
