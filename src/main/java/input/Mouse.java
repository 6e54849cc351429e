package input;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import ui.video.VDU;

/**
 * A 1351 mouse moved by the host mouse over the VDU. The 1351 reports its position modulo 64 on
 * the POT lines, in bits 1-6 (bit 0 and bit 7 are not used): X grows to the right, Y grows upwards.
 * While enabled (captured) the host pointer is hidden and kept in the middle of the screen.
 */
public class Mouse extends MouseDevice {
    private final VDU vdu;
    private volatile double x, y;
    private int lastX = -1, lastY = -1;
    private Robot robot;
    private boolean robotTried;
    private boolean hidden;
    private static Cursor blank;

    public Mouse(VDU vdu) {
        this.vdu = vdu;
        final MouseAdapter adapter = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                moved(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                moved(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                button(e, true);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                button(e, false);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                lastX = lastY = -1;
            }
        };
        if (vdu != null) {
            vdu.addMouseListener(adapter);
            vdu.addMouseMotionListener(adapter);
        }
    }

    private void moved(MouseEvent e) {
        if (!enabled) {
            if (hidden) {
                vdu.setCursor(Cursor.getDefaultCursor());
                hidden = false;
            }
            lastX = lastY = -1;
            return;
        }
        if (!hidden) {
            hidden = true;
            try {
                if (blank == null)
                    blank = Toolkit.getDefaultToolkit().createCustomCursor(
                            new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "blank");
                vdu.setCursor(blank);
            } catch (RuntimeException ex) {
                // no custom cursors here: the pointer stays visible
            }
        }
        if (lastX >= 0) {
            // About one count per machine pixel: the screen is some 320 pixels wide.
            final double scale = 320.0 / Math.max(1, vdu.getWidth());
            x += (e.getX() - lastX) * scale;
            y -= (e.getY() - lastY) * scale;
        }
        lastX = e.getX();
        lastY = e.getY();
        recentre();
    }

    /**
     * Keeps the captured pointer in the middle of the VDU, so it never leaves it.
     */
    private void recentre() {
        if (!robotTried) {
            robotTried = true;
            try {
                robot = new Robot();
            } catch (AWTException | SecurityException | UnsupportedOperationException e) {
                robot = null;
            }
        }
        if (robot == null || !vdu.isShowing())
            return;
        final int cx = vdu.getWidth() / 2, cy = vdu.getHeight() / 2;
        if (Math.abs(lastX - cx) < vdu.getWidth() / 4 && Math.abs(lastY - cy) < vdu.getHeight() / 4)
            return;
        final Point p = new Point(cx, cy);
        SwingUtilities.convertPointToScreen(p, vdu);
        robot.mouseMove(p.x, p.y);
        lastX = cx;
        lastY = cy;
    }

    private void button(MouseEvent e, boolean pressed) {
        int bit;
        if (SwingUtilities.isLeftMouseButton(e))
            bit = 0x10;
        else if (SwingUtilities.isRightMouseButton(e))
            bit = 0x01;
        else
            return;
        value = pressed ? value & ~bit : value | bit;
    }

    @Override
    public int getPOTX() {
        return ((int) Math.floor(x) & 0x3F) << 1;
    }

    @Override
    public int getPOTY() {
        return ((int) Math.floor(y) & 0x3F) << 1;
    }

    @Override
    public void resetmice() {
        super.resetmice();
        x = y = 0;
        lastX = lastY = -1;
    }
}
