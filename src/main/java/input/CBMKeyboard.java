package input;

import config.KeyboardUI;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import pcb.ComputerPLA;

/**
 * A Commodore keyboard: host keys go through the host key map (KeyboardUI) to machine keys in
 * the matrix; the numeric keypad and right Ctrl drive the keypad joystick; typed text goes through
 * the KERNAL's keyboard buffer.
 */
public abstract class CBMKeyboard extends Keyboard {
    protected final ComputerPLA pla;
    /**
     * Host key id (KeyboardUI.keyId) to machine keys. The map KeyboardUI edits, so changes take
     * effect at once.
     */
    protected Map<Integer, String> keyMap;
    /**
     * The machine keys each held host key pressed, so a release matches its press even if the map
     * changed in between.
     */
    private final Map<Integer, String> held = new HashMap<>();

    private volatile int[] autoKeys;
    private int autoIndex;

    public CBMKeyboard(ComputerPLA pla) {
        this.pla = pla;
        keyMap = KeyboardUI.getKeyMap(pla.hostID);
    }

    /**
     * Address of the byte counting the keys in the buffer.
     */
    protected abstract int kbBufferSize();

    /**
     * Address of the keyboard buffer.
     */
    protected abstract int kbBufferLocation();

    /**
     * Address of the byte holding the buffer's maximum length.
     */
    protected abstract int kbBufferMaxSize();

    @Override
    public void initialise() {
        keyMap = KeyboardUI.getKeyMap(pla.hostID);
        reset_keyboard();
    }

    @Override
    public void reset_keyboard() {
        synchronized (held) {
            held.clear();
        }
        super.reset_keyboard();
    }

    @Override
    protected void get_key(KeyEvent e, boolean keydown) {
        final int code = e.getKeyCode();
        if (code == KeyEvent.VK_CONTROL && e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT) {
            CTRL = keydown;
            joystick(16, keydown);
            return;
        }
        final int direction = keypadDirection(e);
        if (direction != 0 && keypadJoystick()) {
            joystick(direction, keydown);
            return;
        }
        final int id = KeyboardUI.keyId(e);
        final String machineKeys;
        synchronized (held) {
            if (keydown) {
                if (held.containsKey(id))
                    return; // auto-repeat
                String k = keyMap.get(id);
                if (k == null && id != code)
                    k = keyMap.get(code);
                if (k == null)
                    return;
                held.put(id, k);
                machineKeys = k;
            } else {
                machineKeys = held.remove(id);
                if (machineKeys == null)
                    return;
            }
        }
        for (int i = 0; i < machineKeys.length(); i++)
            pressKey(machineKeys.charAt(i), keydown);
    }

    /**
     * True when the keypad drives the joystick rather than machine keys.
     */
    protected boolean keypadJoystick() {
        return true;
    }

    /**
     * Joystick bits of a keypad key (with or without Num Lock), 0 for any other key.
     */
    protected static int keypadDirection(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_NUMPAD8:
                return 1;
            case KeyEvent.VK_NUMPAD2:
                return 2;
            case KeyEvent.VK_NUMPAD4:
                return 4;
            case KeyEvent.VK_NUMPAD6:
                return 8;
            case KeyEvent.VK_NUMPAD7:
                return 5;
            case KeyEvent.VK_NUMPAD9:
                return 9;
            case KeyEvent.VK_NUMPAD1:
                return 6;
            case KeyEvent.VK_NUMPAD3:
                return 10;
        }
        if (e.getKeyLocation() != KeyEvent.KEY_LOCATION_NUMPAD)
            return 0;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
            case KeyEvent.VK_KP_UP:
                return 1;
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_KP_DOWN:
                return 2;
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_KP_LEFT:
                return 4;
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_KP_RIGHT:
                return 8;
            case KeyEvent.VK_HOME:
                return 5;
            case KeyEvent.VK_PAGE_UP:
                return 9;
            case KeyEvent.VK_END:
                return 6;
            case KeyEvent.VK_PAGE_DOWN:
                return 10;
        }
        return 0;
    }

    /**
     * Active low: pressing clears the bits, releasing sets them.
     */
    protected void joystick(int bits, boolean pressed) {
        joystick.value = pressed ? joystick.value & ~bits : joystick.value | bits;
    }

    @Override
    public void autoPetscii(int[] petscii, boolean now) {
        autoIndex = 0;
        autoKeys = petscii == null || petscii.length == 0 ? null : petscii.clone();
        if (now)
            refill();
    }

    @Override
    protected void scanned() {
        if (autoKeys != null)
            refill();
    }

    /**
     * Puts the next codes in the buffer once the machine has taken the previous ones (count 0),
     * no more than the buffer's maximum length (10 at most, the buffer's size).
     */
    private void refill() {
        final int[] codes = autoKeys;
        if (codes == null || pla.getRAM(kbBufferSize()) != 0)
            return;
        final int max = Math.min(pla.getRAM(kbBufferMaxSize()), 10);
        if (max <= 0)
            return; // the KERNAL has not set up its buffer yet
        final int location = kbBufferLocation();
        int n = 0;
        while (n < max && autoIndex < codes.length)
            pla.updateRAM(location + n++, codes[autoIndex++] & 0xFF);
        pla.updateRAM(kbBufferSize(), n);
        if (autoIndex >= codes.length)
            autoKeys = null;
    }

    /**
     * Converts host text to PETSCII for typing: letters become the unshifted letters (shifted ones
     * for capitals when the text mixes cases), line ends become RETURN, characters PETSCII lacks
     * are dropped.
     */
    public static int[] asciiToPetscii(String text) {
        boolean lower = false, upper = false;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            lower |= c >= 'a' && c <= 'z';
            upper |= c >= 'A' && c <= 'Z';
        }
        final boolean mixed = lower && upper;
        final int[] out = new int[text.length()];
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            int p = -1;
            if (c >= 'a' && c <= 'z')
                p = c - 32;
            else if (c >= 'A' && c <= 'Z')
                p = mixed ? c + 128 : c;
            else if (c >= ' ' && c <= '@' || c == '[' || c == ']')
                p = c;
            else if (c == '\n')
                p = 13;
            else if (c == '\r') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n')
                    continue;
                p = 13;
            } else if (c == '\t')
                p = ' ';
            else if (c == '\u00A3')
                p = 92; // pound
            else if (c == '^' || c == '\u2191')
                p = 94; // up arrow
            else if (c == '\u2190')
                p = 95; // left arrow
            else if (c == '_')
                p = 164;
            if (p >= 0)
                out[n++] = p;
        }
        final int[] result = new int[n];
        System.arraycopy(out, 0, result, 0, n);
        return result;
    }
}
