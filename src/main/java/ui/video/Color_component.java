package ui.video;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * One picture control: a slider whose position runs from 0 to 1 (held in value) and a label that
 * shows the position times scale, e.g. "Gamma" at 0.55 with scale 4 shows 2.20.
 */
@SuppressWarnings("serial")
public class Color_component extends JPanel {

    private static final int STEPS = 1000;

    final String label;
    final float defaultValue;
    final int scale;
    /**
     * Slider position, 0 to 1.
     */
    float value;
    private final JSlider slider;
    private final JLabel valueLabel = new JLabel();
    private Runnable onChange = () -> {};

    public Color_component(String label, float value, int scale) {
        super(new BorderLayout());
        this.label = label;
        this.value = defaultValue = value;
        this.scale = scale;
        slider = new JSlider(0, STEPS, Math.round(value * STEPS));
        slider.setFocusable(false);
        final JLabel title = new JLabel(label);
        title.setPreferredSize(new Dimension(90, title.getPreferredSize().height));
        valueLabel.setPreferredSize(new Dimension(50, valueLabel.getPreferredSize().height));
        add(title, BorderLayout.WEST);
        add(slider, BorderLayout.CENTER);
        add(valueLabel, BorderLayout.EAST);
        showValue();
        slider.addChangeListener(e -> {
            this.value = slider.getValue() / (float) STEPS;
            showValue();
            onChange.run();
        });
    }

    /**
     * One row high, however much room a vertical box gives.
     */
    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
    }

    /**
     * The action runs after every slider move, once value is updated.
     */
    void setAction(Runnable action) {
        onChange = action;
    }

    /**
     * Puts the slider back to its starting position; the action runs if it moved.
     */
    void reset() {
        slider.setValue(Math.round(defaultValue * STEPS));
    }

    private void showValue() {
        valueLabel.setText(String.format("%.2f", value * scale));
    }
}
