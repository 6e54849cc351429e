/*
 * Builds the sound settings panel: a column of radio buttons that chooses the sample rate, and a
 * toolbar that steps the audio buffer length in milliseconds. Both controls send their values
 * straight to GameLoopController.scheduler, so the scheduler must exist before this panel is
 * built, because the constructor already applies a 50 ms buffer. A rate choice goes through
 * setSampleRate, which also keeps the selected button in step with the value. Buffer clicks change
 * the bufferSize field and then go through setBufferSize, which clamps the value, refreshes the
 * label and button states, and applies it.
 */
package config;

import app.Application;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import ui.GroupedButtons;

public class SoundSettings extends JPanel {

    private int bufferSize;
    private final JLabel bufferSizeLabel;
    private final JButton decrease;
    private final JButton increase;
    /**
     * The last slot holds the custom rate. It starts at 0 and is overwritten by setSampleRate when
     * a rate outside the standard list is set.
     */
    private final float[] sampleRates = {8000, 11025, 22050, 44100, 48000, 88200, 96000, 176400, 192000, 0};
    private final GroupedButtons rates;

    /**
     * Constructor to manage the property selection "panel".
     */
    public SoundSettings() {

        int lastIndex = sampleRates.length-1;
        setLayout(new BorderLayout());
        Font labelFont = new Font (Font.MONOSPACED,  Font.BOLD, 14);

        // Set up the radio button options for the Sample Rate
        JPanel sr = new JPanel();
        sr.setLayout(new BoxLayout(sr, BoxLayout.PAGE_AXIS ));
        sr.add(new JLabel("Sample rate"));

        String[] s = new String[sampleRates.length];

        // Labels use the float text form, so 44100 shows as "44100.0 Hz". The custom slot gets its
        // own label below.
        for (int i=0; i<lastIndex; i++)
            s[i] = sampleRates[i] + " Hz";

        s[lastIndex] = "Custom (" + sampleRates[lastIndex] + " Hz)";

        /* Create the radio buttons. */
        rates = new GroupedButtons(s) {
            @Override
            public void execute() {
                // selected indexes sampleRates directly, which works because the button labels
                // were built in the same order.
                setSampleRate(sampleRates[this.selected]);
            }

            @Override
            protected void initialise() {}
        };

        rates.populate(sr);
        // The custom button stays disabled until setSampleRate receives a non-standard rate. Index
        // 3 is 44100 Hz.
        rates.items[lastIndex].setEnabled(false);
        rates.items[3].setSelected(true);
        add(sr, BorderLayout.WEST);


        JPanel buffer = new JPanel();
        buffer.setLayout(new BoxLayout(buffer, BoxLayout.PAGE_AXIS ));
        buffer.add(new JLabel("Buffer Size"));

        JToolBar bufferControl = new JToolBar();
        bufferControl.setFloatable(false);
        bufferSizeLabel = new JLabel();
        bufferSizeLabel.setFont(labelFont);

        decrease = new JButton(Application.getAppIcon("assets/images/size16/decrease.png"));
        increase = new JButton(Application.getAppIcon("assets/images/size16/increase.png"));

        bufferControl.add(bufferSizeLabel);
        decrease.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Step sizes shrink at smaller buffers, and the thresholds are offset from the
                // increase side so a round trip returns to the same value: 125 down gives 100 and
                // 100 up gives 125, while 60 down gives 50 and 50 up gives 60.
                if (bufferSize >= 125)
                    bufferSize = bufferSize - 25;
                else if (bufferSize >= 60)
                    bufferSize = bufferSize - 10;
                else bufferSize = bufferSize - 5;
                setBufferSize(bufferSize);
            }
        });

        increase.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (bufferSize >= 100)
                    bufferSize = bufferSize + 25;
                else if (bufferSize >= 50)
                    bufferSize = bufferSize + 10;
                else bufferSize = bufferSize + 5;
                setBufferSize(bufferSize);
            }
        });


        bufferControl.add(decrease);
        bufferControl.add(increase);
        buffer.add(bufferControl);
        add( buffer , BorderLayout.CENTER);

        // Sets the initial 50 ms buffer, which already sends it to the scheduler.
        setBufferSize(50);
    }

    /**
     * Sub to apply sample rate to sound driver.
     *
     * @param sample float specifying sample
     */
    private void setSampleRate(float sample) {
        // The scheduler is told first, and the loop then only syncs the radio buttons. The loop
        // stops before the custom slot, so an earlier custom value is never matched as a standard
        // rate.
        GameLoopController.scheduler.setSampleRate(sample);

        for (int i=0; i<sampleRates.length-1; i++) {
            if (sampleRates[i] == sample) {  // Check for a standard sample rate
                rates.setButton(i);
                return;
            }
        }

        // Must be custom, so update its value in the list
        sampleRates[sampleRates.length-1] = sample;
        rates.items[sampleRates.length-1].setEnabled(true);
        rates.items[sampleRates.length-1].setText("Custom (" + sample + " Hz)");
        rates.setButton(sampleRates.length-1);
    }

    private void applyBufferSize(int bufferSize) {
        GameLoopController.scheduler.setBufferSize(bufferSize);
    }
    /**
     * Clamps the buffer size, updates the controls and applies it.
     *
     */
    private void setBufferSize(int milliseconds) {

        // Clamps to 25..350 ms, so a step or a call outside that range lands on a limit. For
        // example, 30 stepped down by 5 reaches 25, where the decrease button is then disabled.
        if (milliseconds < 25)
            milliseconds = 25;
        else if (milliseconds > 350)
            milliseconds = 350;

        bufferSize = milliseconds;
        // Values below 100 get a leading space so the label keeps three digit places, e.g. " 50 ".
        bufferSizeLabel.setText((milliseconds < 100 ? " " : "" ) + milliseconds + " ");
        decrease.setEnabled(milliseconds > 25);
        increase.setEnabled(milliseconds < 350);

        applyBufferSize(bufferSize);
    }

}
