/*
 * Builds a volume panel with a speaker icon, a slider and a numeric readout, plus a sound-chip
 * checkbox. Slider changes drive everything: the listener updates the readout, switches the icons
 * among four loudness levels, and sends the volume to the scheduler's audio driver as a fraction
 * of the slider maximum. The public button and slider let other UI share the same icons and value.
 */
package config;

import gameloop.GameLoopController;

import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import pcb.PLA;

public class VolumeControl extends JPanel {

    public final JButton volume_button;
    public final JSlider slider;
    private final JLabel display_value;
    /**
     * Row 0 holds the 16-pixel icons for volume_button, and row 1 holds the 24-pixel icons for the
     * label. Columns run mute, low, mid, full.
     */
    private final ImageIcon[][] volume_icons = new ImageIcon[2][4];
    private final JLabel volume_icon;
    private int current_level;
    public JCheckBox enableSoundChip = new JCheckBox("Enable Sound Chip");

    /**
     * Constructor
     */
    public VolumeControl() {

        String[] v = {"mute", "volume_low", "volume_mid", "volume_full"};

        // Load the icons
        for (int i=0; i<4; i++) {
            volume_icons[0][i]=get_icon(16, v[i]);
            volume_icons[1][i]=get_icon(24, v[i]);
        }

        volume_button = new JButton(volume_icons[0][3]);
        volume_button.revalidate();
        slider = new JSlider();

        display_value = new JLabel("100");
        display_value.setFont(new Font("monospaced", Font.BOLD, 14));
        int fontSize = display_value.getFont().getSize();
        display_value.setPreferredSize(new Dimension(3*fontSize, fontSize));

        volume_icon = new JLabel(volume_icons[1][3]);

        JPanel controlContainer = new JPanel();
        controlContainer.add(volume_icon);
        controlContainer.add(slider);
        controlContainer.add(display_value);

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS ));
        add(controlContainer);
        add(enableSoundChip);

        slider.addChangeListener(e -> {
            int value = slider.getValue();
            display_value.setText(PLA.pad(3, value));
            // With the default 0..100 range, 0 is mute, 1..33 is low, 34..67 is mid and 68..100 is
            // full (100/34+1 = 3).
            int level = value>0 ? value/34+1 : 0;

            if (current_level != level) {
                update_component(level);
            }

            // For example, 50 of 100 sends 0.5.
            GameLoopController.scheduler.audioDriver.setVolume(value/(slider.getMaximum() * 1f));
        } );

        // Moving away from the slider's default value of 50 fires the listener, so the driver
        // receives full volume during construction and GameLoopController.scheduler must already
        // be set.
        slider.setValue(slider.getMaximum());
        enableSoundChip.setSelected(true);
        // enableSound does nothing here and the checkbox is disabled, so it stays ticked;
        // subclasses can override enableSound.
        enableSoundChip.setEnabled(false);
        enableSoundChip.addChangeListener(e -> enableSound());

    }

    private void update_component(int level) {
        current_level=level;
        volume_button.setIcon(volume_icons[0][level]);
        volume_icon.setIcon(volume_icons[1][level]);
    }

    /**
     * Sub to load an icon
     *
     * @param size int icon size in pixels
     * @param filename String with filename
     */
    private ImageIcon get_icon(int size, String filename) {
        // A missing resource throws NullPointerException, which is not caught here. Only a read
        // failure falls back to an empty icon.
        try (InputStream input = Objects.requireNonNull(getClass().getClassLoader().
                getResourceAsStream("assets/images/size"+size+"/"+filename+".png"))) {
            return new ImageIcon(ImageIO.read(input));
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return new ImageIcon();
    }

    protected void enableSound() {

    }
}
