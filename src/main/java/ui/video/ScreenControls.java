/*
 * Builds the settings card for one screen from a VideoSignal. A "Colour" column stacks the RGB
 * gains and the contrast, saturation, brightness and gamma controls, plus a row with the luma
 * value and a Reset button. An east column holds the deinterlace selector and a "Border" slider.
 * Moving a colour control runs its setter and then rebuilds the colour table through
 * vs.createColors(), but only once a palette exists. The slider turns its percentage into
 * vs.sd.crop and refreshes the screen geometry when a drag ends.
 */
package ui.video;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Settings card for one screen: the picture controls (RGB gains, contrast, saturation,
 * brightness, gamma), the deinterlacing mode and how much border is shown.
 */
@SuppressWarnings("serial")
public class ScreenControls extends JPanel {

    /**
     * The signal whose controls are placed here; add() also reads its palette to decide whether
     * colours can be rebuilt yet.
     */
    private final VideoSignal vs;

    public ScreenControls(VideoSignal vs) {
        this.vs = vs;
        setLayout(new BorderLayout());

        final JPanel colours = new JPanel();
        colours.setLayout(new BoxLayout(colours, BoxLayout.PAGE_AXIS));
        colours.setBorder(BorderFactory.createTitledBorder("Colour"));
        // The RGB gains have no setter of their own, so an empty runnable leaves only the palette
        // rebuild in their action.
        for (final Color_component c : vs.RGB) {
            add(colours, c, () -> {});
        }
        add(colours, vs.contrast, vs::setContrast);
        add(colours, vs.saturationControl, vs::setSaturation);
        add(colours, vs.brightnessControl, vs::setBrightness);
        add(colours, vs.gammaControl, vs::setGamma);
        final JButton reset = new JButton("Reset");
        reset.addActionListener(e -> {
            for (final Color_component c : vs.RGB) {
                c.reset();
            }
            vs.contrast.reset();
            vs.saturationControl.reset();
            vs.brightnessControl.reset();
            vs.gammaControl.reset();
        });
        final JPanel resetRow = new JPanel();
        // The luma value is read once into the label text, so the label does not follow later
        // changes.
        resetRow.add(new JLabel("Luma: " + vs.luma));
        resetRow.add(reset);
        colours.add(resetRow);

        final JPanel size = new JPanel(new BorderLayout());
        size.setBorder(BorderFactory.createTitledBorder("Border"));
        // This is the inverse of the listener's formula: a crop of 0.1 starts the slider at 100 -
        // 40 = 60, and a crop of 0 starts it at 100.
        final JSlider border = new JSlider(0, 100, (int) Math.round(100 - vs.sd.crop * 400));
        border.setFocusable(false);
        border.setMajorTickSpacing(25);
        border.setPaintTicks(true);
        final JLabel borderValue = new JLabel(border.getValue() + "%");
        // A fixed 50-pixel width keeps the slider from resizing as the text grows from "0%" to
        // "100%".
        borderValue.setPreferredSize(new Dimension(50, borderValue.getPreferredSize().height));
        border.addChangeListener(e -> {
            // 100% shows the chip's whole border area; 0% cuts a quarter of it off each side.
            vs.sd.crop = (100 - border.getValue()) / 400.0;
            borderValue.setText(border.getValue() + "%");
            // Crop and label follow every step of a drag, but the geometry is rebuilt only once
            // the knob is released.
            if (!border.getValueIsAdjusting()) {
                vs.sd.refresh();
            }
        });
        size.add(new JLabel("Shown "), BorderLayout.WEST);
        size.add(border, BorderLayout.CENTER);
        size.add(borderValue, BorderLayout.EAST);

        final JPanel east = new JPanel(new BorderLayout());
        east.add(vs.deinterlace_mode, BorderLayout.NORTH);
        east.add(size, BorderLayout.SOUTH);

        add(colours, BorderLayout.CENTER);
        add(east, BorderLayout.EAST);
    }

    /**
     * Adds one control; moving it runs its setter and then rebuilds the colours.
     */
    private void add(JPanel panel, Color_component c, Runnable setter) {
        c.setAction(() -> {
            setter.run();
            // Before a palette exists there is nothing to rebuild, so only the setter runs.
            if (vs.palette != null) {
                vs.createColors();
            }
        });
        panel.add(c);
    }
}
