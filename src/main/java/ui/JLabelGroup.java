/*
 * getLabel registers each new label. The label's preferred and minimum widths come from widest(),
 * which scans the natural width of every label registered so far.
 */
package ui;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * Hands out labels that all take the width of the widest one, so the fields next to them line up.
 */
public class JLabelGroup {

    private final List<JLabel> labels = new ArrayList<>();

    public JLabel getLabel(String text) {
        final JLabel label = new JLabel(text) {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension getPreferredSize() {
                final Dimension d = super.getPreferredSize();
                return new Dimension(Math.max(d.width, widest()), d.height);
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        labels.add(label);
        // The new label may be wider, so every label is revalidated to lay out again with the new
        // shared width.
        for (final JLabel l : labels) {
            l.revalidate();
        }
        return label;
    }

    private int widest() {
        int width = 0;
        for (final JLabel l : labels) {
            // The width is measured through the UI delegate because calling getPreferredSize()
            // here would call widest() again and recurse endlessly. A label without a UI is
            // skipped.
            final Dimension d = l.getUI() == null ? null : l.getUI().getPreferredSize(l);
            if (d != null) width = Math.max(width, d.width);
        }
        return width;
    }
}
