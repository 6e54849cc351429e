package ui.video;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import ui.GroupedButtons;

/**
 * Full-screen output of a frame: exclusive mode through GraphicsDevice.setFullScreenWindow, where
 * the picture is drawn straight onto the frame, and the options that choose between exclusive and
 * borderless.
 */
public class FullScreenDevice {

    /**
     * True while a frame is in exclusive full-screen mode.
     */
    boolean fullscreen;
    /**
     * Keep the 4:3 shape in full screen.
     */
    final JCheckBox keep_aspect = new JCheckBox("Keep aspect ratio", true);
    /**
     * 0 = borderless window, 1 = exclusive full screen.
     */
    final GroupedButtons method = new GroupedButtons(new String[]{"Borderless window", "Exclusive full screen"}) {
        @Override
        public void execute() {
        }
    };

    private GraphicsDevice device;

    /**
     * Enters or leaves exclusive full screen for frame on the screen it is on. Leaves fullscreen
     * false when the device does not support it.
     */
    void setFullScreen(boolean set, JFrame frame) {
        if (set) {
            final GraphicsConfiguration gc = frame.getGraphicsConfiguration();
            device = gc != null ? gc.getDevice()
                    : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            if (!device.isFullScreenSupported()) {
                System.out.println("Exclusive full screen is not supported on this display");
                fullscreen = false;
                return;
            }
            frame.dispose();
            frame.setUndecorated(true);
            frame.setResizable(false);
            try {
                device.setFullScreenWindow(frame);
                frame.setVisible(true);
                fullscreen = true;
            } catch (final RuntimeException e) {
                e.printStackTrace();
                device.setFullScreenWindow(null);
                fullscreen = false;
            }
        } else {
            if (device != null) {
                device.setFullScreenWindow(null);
            }
            fullscreen = false;
        }
    }

    /**
     * Draws image scaled over the whole frame (4:3 with black bars when keep_aspect is set).
     */
    void draw(BufferedImage image, JFrame frame) {
        if (image == null || !frame.isDisplayable()) return;
        final int fw = frame.getWidth(), fh = frame.getHeight();
        int w = fw, h = fh;
        if (keep_aspect.isSelected()) {
            if (w * 3 > h * 4) {
                w = h * 4 / 3;
            } else {
                h = w * 3 / 4;
            }
        }
        // Painted straight onto the frame: Swing keeps its own buffer strategy for the window.
        final Graphics g = frame.getGraphics();
        if (g == null) return;
        try {
            final int x = (fw - w) / 2, y = (fh - h) / 2;
            g.setColor(Color.BLACK);
            if (x > 0) {
                g.fillRect(0, 0, x, fh);
                g.fillRect(x + w, 0, fw - x - w, fh);
            }
            if (y > 0) {
                g.fillRect(0, 0, fw, y);
                g.fillRect(0, y + h, fw, fh - y - h);
            }
            g.drawImage(image, x, y, w, h, null);
        } finally {
            g.dispose();
        }
    }
}
