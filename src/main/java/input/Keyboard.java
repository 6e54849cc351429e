package input;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

import pcb.signal.Input;
import pcb.signal.Interrupt;

/**
 * A host keyboard listening on the VDU, and the 8x8 key matrix of the machine.
 * <p>
 * Alt combinations set alt_command and call alt(); every other key event goes to get_key.
 * The matrix connects port A line a with port B line b for each key held down. Whichever side
 * the machine drives, the other side reads low where a held key meets a low line, so the
 * matrix is scanned both ways: the C64 drives PA and reads PB, the VIC 20 drives PB and reads PA.
 */
public abstract class Keyboard extends InputDevice implements KeyListener {
    /**
     * The RESTORE key: not in the matrix, it drives the line given to initialise.
     */
    public static final char RESTORE = '#';

    /**
     * Key code of the last key pressed together with Alt.
     */
    public int alt_command;
    public boolean CTRL;
    public boolean alt_on;
    public boolean extra_keys_on;
    /**
     * The joystick driven by the numeric keypad and right Ctrl.
     */
    public InputDevice joystick = new InputDevice();

    /**
     * matrix[i][j] is the key at PA bit 7-i and PB bit 7-j.
     */
    protected char[][] matrix;
    private final Map<Character, Integer> position = new HashMap<>();
    private final int[] keyCount = new int[64];
    /**
     * Bit a*8+b is set while a key joins PA line a and PB line b.
     */
    private volatile long keys;
    /**
     * A key is held for at least this long (ns), so a press and release quicker than the
     * machine's keyboard scan (e.g. from a tool typing) is still seen.
     */
    private static final long MIN_HOLD = 40_000_000L;
    private final long[] pressTime = new long[64];
    private final int[] deferred = new int[64];
    private volatile int deferredCount;

    private Input restore;
    private int restoreMask;
    private int restoreCount;

    protected abstract void get_key(KeyEvent e, boolean keydown);

    protected abstract void alt();

    @Override
    public void keyTyped(KeyEvent e) {
        e.consume();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        dispatch(e, true);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        dispatch(e, false);
    }

    private void dispatch(KeyEvent e, boolean keydown) {
        final int code = e.getKeyCode();
        if (keydown && e.isAltDown() && code != KeyEvent.VK_ALT && code != KeyEvent.VK_ALT_GRAPH
                && code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL) {
            alt_command = code;
            CTRL = e.isControlDown();
            alt();
        } else {
            get_key(e, keydown);
        }
        // Alt would otherwise move the focus to the menu bar.
        e.consume();
    }

    /**
     * Loads the host key map (after KeyboardUI.init()). Nothing to load here.
     */
    public void initialise() {
        reset_keyboard();
    }

    /**
     * Sets the key matrix and the line the RESTORE key drives.
     */
    public void initialise(char[][] matrix, Input restore) {
        this.matrix = matrix;
        position.clear();
        for (int i = 0; i < matrix.length && i < 8; i++) {
            for (int j = 0; j < matrix[i].length && j < 8; j++) {
                position.put(matrix[i][j], (7 - i) * 8 + 7 - j);
            }
        }
        this.restore = restore;
        // An interrupt line gets its own source bit; a plain input (a VIA's CA1) is a level.
        if (restore instanceof Interrupt)
            restoreMask = restore.getStateNumber();
        reset_keyboard();
    }

    /**
     * Releases every key, RESTORE and the keypad joystick.
     */
    public void reset_keyboard() {
        synchronized (keyCount) {
            for (int i = 0; i < keyCount.length; i++) {
                keyCount[i] = 0;
                deferred[i] = 0;
            }
            deferredCount = 0;
            keys = 0;
            if (restoreCount > 0) {
                restoreCount = 0;
                restoreLine(false);
            }
        }
        joystick.value = 0xFF;
    }

    /**
     * Presses or releases one machine key, named as in the matrix (or RESTORE). Keys are counted,
     * so two host keys holding the same machine key release it only when both are up.
     */
    protected void pressKey(char key, boolean keydown) {
        synchronized (keyCount) {
            if (key == RESTORE) {
                final int before = restoreCount;
                restoreCount = Math.max(0, restoreCount + (keydown ? 1 : -1));
                if ((before == 0) != (restoreCount == 0))
                    restoreLine(restoreCount > 0);
                return;
            }
            final Integer p = position.get(key);
            if (p == null)
                return;
            final long now = System.nanoTime();
            if (keydown) {
                pressTime[p] = now;
                keyCount[p]++;
            } else if (keyCount[p] > deferred[p] && now - pressTime[p] < MIN_HOLD) {
                deferred[p]++; // released by releaseDue once held long enough
                deferredCount++;
                return;
            } else
                keyCount[p] = Math.max(0, keyCount[p] - 1);
            updateKey(p);
        }
    }

    /**
     * Carries out the releases put off until their keys had been held MIN_HOLD.
     */
    private void releaseDue() {
        synchronized (keyCount) {
            final long now = System.nanoTime();
            for (int p = 0; p < 64; p++) {
                if (deferred[p] > 0 && now - pressTime[p] >= MIN_HOLD) {
                    keyCount[p] = Math.max(0, keyCount[p] - deferred[p]);
                    deferredCount -= deferred[p];
                    deferred[p] = 0;
                    updateKey(p);
                }
            }
        }
    }

    private void updateKey(int p) {
        long k = keys;
        if (keyCount[p] > 0)
            k |= 1L << p;
        else
            k &= ~(1L << p);
        keys = k;
    }

    private void restoreLine(boolean pressed) {
        if (restore == null)
            return;
        if (restore instanceof Interrupt) {
            if (pressed)
                restore.clearState(restoreMask);
            else
                restore.setState(restoreMask);
        } else {
            // The key pulls the line low; make sure the press is a falling edge.
            if (pressed) {
                if (!restore.trigger)
                    restore.setState(true);
                restore.setState(false);
            } else
                restore.setState(true);
        }
    }

    /**
     * PA lines pulled low by held keys whose PB line is low.
     */
    protected static int paPulled(long keys, int pbLevels) {
        int result = 0xFF;
        if (keys == 0)
            return result;
        for (int a = 0; a < 8; a++) {
            if (((int) (keys >>> (a * 8)) & 0xFF & ~pbLevels) != 0)
                result &= ~(1 << a);
        }
        return result;
    }

    /**
     * PB lines pulled low by held keys whose PA line is low.
     */
    protected static int pbPulled(long keys, int paLevels) {
        int result = 0xFF;
        if (keys == 0)
            return result;
        for (int a = 0; a < 8; a++) {
            if ((paLevels >> a & 1) == 0)
                result &= ~((int) (keys >>> (a * 8)) & 0xFF);
        }
        return result;
    }

    /**
     * Called on each read of either port, on the machine's thread.
     */
    protected void scanned() {
    }

    @Override
    public int port0() {
        if (deferredCount > 0)
            releaseDue();
        scanned();
        if (port == null)
            return paPulled(keys, 0xFF) & getValue();
        return port[0].read() & paPulled(keys, port[1].read());
    }

    @Override
    public int port1() {
        if (deferredCount > 0)
            releaseDue();
        scanned();
        if (port == null)
            return pbPulled(keys, 0xFF) & getValue();
        return port[1].read() & pbPulled(keys, port[0].read());
    }

    /**
     * True while no held key pulls PB line {@code line} low (the C64's light pen shares PB4).
     */
    public boolean getLineState(int line) {
        final int pa = port == null ? 0xFF : port[0].read();
        return (pbPulled(keys, pa) >> line & 1) != 0;
    }

    /**
     * Types PETSCII codes through the machine's keyboard buffer. Only CBM keyboards have one.
     *
     * @param petscii the codes
     * @param now     true: fill the buffer at once if it is empty; false: from the next scan
     */
    public void autoPetscii(int[] petscii, boolean now) {
    }
}
