/*
 * Draws one drive as a rounded panel with its device number, a caller-set text line and two LED
 * bars. The machine calls updateLEDS with a drive tick; it samples both LEDs, keeps the levels and
 * repaints only when one changed enough, and paintComponent then draws from those stored levels.
 */
package peripheral.diskdrive;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Small drive picture for the right-hand panel: device number, track under the head and the two
 * LEDs (activity and power). Clicking it opens Settings > Serial (added by CBMConfigUI).
 */
public class DriveWidget extends JComponent {

    private final int device;
    private final LED activity;
    private final LED power;
    private String text = "";
    private float activityLevel, powerLevel;

    public DriveWidget(int device, LED activity, LED power) {
        this.device = device;
        this.activity = activity;
        this.power = power;
        setPreferredSize(new Dimension(72, 40));
        setToolTipText("Drive #" + device);
    }

    public void setText(String text) {
        // A null text becomes empty, so paintComponent never passes null to drawString.
        this.text = text == null ? "" : text;
    }

    /**
     * Samples both LEDs at the given drive tick and repaints when they changed.
     */
    public void updateLEDS(int tick) {
        // Each sample resets that LED's counters, so the level covers only the ticks since the
        // previous call.
        float a = activity.sample(tick);
        float p = power.sample(tick);
        // A change of 0.02 or less is ignored, which saves repaints for small flicker.
        if (Math.abs(a - activityLevel) > 0.02f || Math.abs(p - powerLevel) > 0.02f) {
            activityLevel = a;
            powerLevel = p;
            repaint();
        }
    }

    @Override
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth(), h = getHeight();
        g.setColor(new Color(0xE8, 0xE0, 0xC8));
        g.fillRoundRect(1, 1, w - 2, h - 2, 6, 6);
        g.setColor(Color.DARK_GRAY);
        g.drawRoundRect(1, 1, w - 2, h - 2, 6, 6);
        // disk slot
        g.fillRect(6, h / 2 - 2, w - 12, 4);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 10));
        g.drawString("#" + device, 5, 12);
        g.drawString(text, 5, h - 5);
        // A lit LED is drawn at no less than 0.6, so a steadily lit one never looks dim; the power
        // LED sits right of the activity LED.
        drawLED(g, w - 14, 5, power.isOn() ? Math.max(powerLevel, 0.6f) : powerLevel, power.color);
        drawLED(g, w - 26, 5, activity.isOn() ? Math.max(activityLevel, 0.6f) : activityLevel, activity.color);
    }

    private static void drawLED(Graphics2D g, int x, int y, float level, Color c) {
        // Clamps to 0..1, then blends from grey 40 to the LED colour, e.g. red 255 at 0.5 gives 40
        // + 215 * 0.5 = 147.
        level = Math.max(0f, Math.min(1f, level));
        int r = (int) (40 + (c.getRed() - 40) * level);
        int gr = (int) (40 + (c.getGreen() - 40) * level);
        int b = (int) (40 + (c.getBlue() - 40) * level);
        g.setColor(new Color(Math.max(r, 0), Math.max(gr, 0), Math.max(b, 0)));
        g.fillRect(x, y, 9, 4);
        g.setColor(Color.BLACK);
        g.drawRect(x, y, 9, 4);
    }
}
