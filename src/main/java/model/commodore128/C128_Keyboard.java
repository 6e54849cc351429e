package model.commodore128;

import config.KeyboardUI;

import input.CBMKeyboard;

import ui.Components;

/**
 * The C128 keyboard: the C64 matrix plus the keys on the VIC-IIe's K0-K2 lines ($D02F), which
 * are read on CIA1 port B like the rest of the matrix, and the two latching keys: CAPS LOCK (8502
 * port input bit 6) and 40/80 DISPLAY (MMU mode register bit 7). The extra keys count only while
 * extra_keys_on (C128 mode). The toolbar toggles Components.capsLock and button80 show and set the
 * two latching keys.
 */
public abstract class C128_Keyboard extends CBMKeyboard {
    public boolean caps_lock;
    public boolean Display_40_80_pressed;

    private final C128PLA c128;
    private final int[] extraCount = new int[24];
    /**
     * Bit line*8+b is set while the key at K line `line` and PB bit b is held.
     */
    private volatile int extraKeys;

    public C128_Keyboard(C128PLA pla) {
        super(pla);
        c128 = pla;
        Components.capsLock.addItemListener(e -> setCapsLock(Components.capsLock.isSelected()));
        Components.button80.addItemListener(e -> Display_40_80_pressed = Components.button80.isSelected());
    }

    private void setCapsLock(boolean on) {
        caps_lock = on;
        // In C128 mode the 8502 port reads the key on input bit 6 (low while locked).
        if (extra_keys_on) {
            if (on)
                c128.mos6510.input &= ~0x40;
            else
                c128.mos6510.input |= 0x40;
        }
    }

    @Override
    protected void pressKey(char key, boolean keydown) {
        if (key == KeyboardUI.CAPS_LOCK) {
            if (keydown)
                Components.capsLock.setSelected(!caps_lock);
            return;
        }
        if (key == KeyboardUI.DISPLAY_40_80) {
            if (keydown)
                Components.button80.setSelected(!Display_40_80_pressed);
            return;
        }
        if (key >= KeyboardUI.C128_EXTRA && key < KeyboardUI.C128_EXTRA + 24) {
            final int i = key - KeyboardUI.C128_EXTRA;
            synchronized (extraCount) {
                extraCount[i] = Math.max(0, extraCount[i] + (keydown ? 1 : -1));
                extraKeys = extraCount[i] > 0 ? extraKeys | 1 << i : extraKeys & ~(1 << i);
            }
            return;
        }
        super.pressKey(key, keydown);
    }

    @Override
    public void reset_keyboard() {
        synchronized (extraCount) {
            for (int i = 0; i < extraCount.length; i++)
                extraCount[i] = 0;
            extraKeys = 0;
        }
        super.reset_keyboard();
    }

    /**
     * In C128 mode the keypad is the C128's own unless the keypad joystick is plugged into a port.
     */
    @Override
    protected boolean keypadJoystick() {
        return !extra_keys_on || c128.cia1.PA.device2 == joystick || c128.cia1.PB.device2 == joystick;
    }

    @Override
    public int port1() {
        int pb = super.port1();
        final int held = extraKeys;
        if (extra_keys_on && held != 0) {
            final int k = c128.vicii.peek(0x2F);
            for (int line = 0; line < 3; line++)
                if ((k >> line & 1) == 0)
                    pb &= ~(held >> line * 8 & 0xFF);
        }
        return pb;
    }
}
