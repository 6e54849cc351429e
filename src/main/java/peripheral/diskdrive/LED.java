package peripheral.diskdrive;

import java.awt.Color;

/**
 * A drive LED. Switching is recorded in drive clock ticks, so the widget can show the share of
 * time the LED was lit since the last look (a flickering LED looks dimmer).
 */
public class LED {

    public final Color color;
    /**
     * True while the drive has power; an unpowered LED stays dark.
     */
    public boolean power;

    private boolean on;
    private int lastTick;
    private long onTicks, allTicks;

    public LED(int r, int g, int b) {
        color = new Color(r, g, b);
    }

    /**
     * Power switched on or off: the LED follows the power state.
     */
    public synchronized void power(boolean on, int tick) {
        power = on;
        switch_on(on, tick);
    }

    /**
     * The drive switches the LED.
     */
    public synchronized void switch_on(boolean on, int tick) {
        if (on == this.on) return;
        account(tick);
        this.on = on;
    }

    private void account(int tick) {
        int elapsed = tick - lastTick;
        // the clock restarts from 0 after a scheduler reset
        if (elapsed < 0) elapsed = 0;
        if (on) onTicks += elapsed;
        allTicks += elapsed;
        lastTick = tick;
    }

    /**
     * Brightness 0..1 over the ticks since the previous call.
     */
    public synchronized float sample(int tick) {
        account(tick);
        final float brightness;
        if (!power) brightness = 0;
        else if (allTicks == 0) brightness = on ? 1f : 0f;
        else brightness = (float) onTicks / allTicks;
        onTicks = allTicks = 0;
        return brightness;
    }

    public synchronized boolean isOn() {
        return power && on;
    }
}
