package input;

import app.Application;

import java.io.File;

import net.java.games.input.Component;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

/**
 * A host gamepad or joystick through JInput. Where JInput finds no native library or no gamepad,
 * installed and enabled stay false and the device reads 0xFF (nothing pressed).
 */
public class Joystick extends InputDevice {
    /**
     * True once JInput found a gamepad.
     */
    public static boolean installed;
    /**
     * True while a gamepad is there to read.
     */
    public boolean enabled;

    private Pad pad;
    private long lastPoll;

    public Joystick() {
        setup();
    }

    /**
     * Looks for a gamepad ("Install JInput").
     */
    public void setup() {
        Pad found;
        try {
            found = Pad.find();
        } catch (Throwable t) {
            // no JInput classes, no native library, or no access to the devices
            found = null;
        }
        pad = found;
        installed = enabled = found != null;
        value = 0xFF;
    }

    @Override
    public int getValue() {
        final Pad p = pad;
        if (p == null)
            return 0xFF;
        final long now = System.nanoTime();
        // Ports are read many times a frame; the gamepad is polled at most every 4 ms.
        if (now - lastPoll > 4_000_000L) {
            lastPoll = now;
            try {
                value = p.read();
            } catch (Throwable t) {
                pad = null;
                enabled = false;
                value = 0xFF;
            }
        }
        return value;
    }

    /**
     * The JInput side, kept apart so that Joystick loads without JInput on the class path.
     */
    private static final class Pad {
        private final Controller controller;
        private final Component x, y, pov;
        private final Component[] buttons;

        private Pad(Controller controller) {
            this.controller = controller;
            x = controller.getComponent(Component.Identifier.Axis.X);
            y = controller.getComponent(Component.Identifier.Axis.Y);
            pov = controller.getComponent(Component.Identifier.Axis.POV);
            buttons = java.util.Arrays.stream(controller.getComponents())
                    .filter(c -> c.getIdentifier() instanceof Component.Identifier.Button)
                    .toArray(Component[]::new);
        }

        static Pad find() {
            // The native libraries unpacked beside the jar (pom.xml, jinput-natives).
            System.setProperty("net.java.games.input.librarypath", Application.jarDir + File.separator + "natives");
            for (Controller c : ControllerEnvironment.getDefaultEnvironment().getControllers()) {
                final Controller.Type type = c.getType();
                if (type == Controller.Type.GAMEPAD || type == Controller.Type.STICK)
                    return new Pad(c);
            }
            return null;
        }

        /**
         * Joystick lines, active low: up 1, down 2, left 4, right 8, fire 16.
         */
        int read() {
            if (!controller.poll())
                throw new IllegalStateException("gamepad gone");
            int v = 0xFF;
            if (x != null) {
                final float fx = x.getPollData();
                if (fx < -0.5f) v &= ~4;
                if (fx > 0.5f) v &= ~8;
            }
            if (y != null) {
                final float fy = y.getPollData();
                if (fy < -0.5f) v &= ~1;
                if (fy > 0.5f) v &= ~2;
            }
            if (pov != null) {
                final float d = pov.getPollData();
                if (d != Component.POV.OFF) {
                    // 0.125 steps clockwise from up-left (0.125) to left (1.0)
                    if (d == Component.POV.UP_LEFT || d == Component.POV.UP || d == Component.POV.UP_RIGHT) v &= ~1;
                    if (d == Component.POV.DOWN_LEFT || d == Component.POV.DOWN || d == Component.POV.DOWN_RIGHT) v &= ~2;
                    if (d == Component.POV.UP_LEFT || d == Component.POV.LEFT || d == Component.POV.DOWN_LEFT) v &= ~4;
                    if (d == Component.POV.UP_RIGHT || d == Component.POV.RIGHT || d == Component.POV.DOWN_RIGHT) v &= ~8;
                }
            }
            for (Component b : buttons) {
                if (b.getPollData() > 0.5f) {
                    v &= ~16;
                    break;
                }
            }
            return v;
        }
    }
}
