package input;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import model.commodore64.C64PLA;

import org.junit.jupiter.api.Test;

/**
 * The rules of CBMKeyboard: how typed text enters the KERNAL buffer, the PETSCII conversion for
 * Edit > Paste, and the keypad joystick.
 */
class CBMKeyboardTest {

    private static int[] buffer(C64PLA pla, int n) {
        final int[] b = new int[n];
        for (int i = 0; i < n; i++)
            b[i] = pla.getRAM(0x277 + i);
        return b;
    }

    @Test
    void autoPetsciiRefillsTheBufferOnlyOnceTheMachineHasEmptiedIt() {
        final C64PLA pla = new C64PLA("c64");
        pla.updateGameLoop();
        pla.hardReset(); // RAM
        final CBMKeyboard kb = (CBMKeyboard) pla.keyboard;
        pla.updateRAM(0x289, 10); // the KERNAL's buffer length
        pla.updateRAM(0xC6, 0);
        final int[] codes = new int[23];
        for (int i = 0; i < codes.length; i++)
            codes[i] = 65 + i;
        kb.autoPetscii(codes, false);
        assertEquals(0, pla.getRAM(0xC6), "false: nothing before the machine reads the keyboard");
        pla.cia1.getByte(1); // a keyboard scan
        assertEquals(10, pla.getRAM(0xC6));
        assertArrayEquals(new int[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74}, buffer(pla, 10));
        pla.updateRAM(0xC6, 3); // not drained yet: left alone
        pla.cia1.getByte(1);
        assertEquals(3, pla.getRAM(0xC6));
        assertEquals(65, pla.getRAM(0x277));
        pla.updateRAM(0xC6, 0);
        pla.updateRAM(0x289, 4); // a shorter buffer is respected
        pla.cia1.getByte(0);
        assertEquals(4, pla.getRAM(0xC6));
        assertArrayEquals(new int[]{75, 76, 77, 78}, buffer(pla, 4));
        pla.updateRAM(0x289, 10);
        pla.updateRAM(0xC6, 0);
        pla.cia1.getByte(1);
        assertEquals(9, pla.getRAM(0xC6), "the rest");
        assertEquals(87, pla.getRAM(0x277 + 8));
        pla.updateRAM(0xC6, 0);
        pla.cia1.getByte(1);
        assertEquals(0, pla.getRAM(0xC6), "all typed: nothing more");

        pla.updateRAM(0x289, 0); // KERNAL not set up yet: wait
        kb.autoPetscii(new int[]{13}, true);
        assertEquals(0, pla.getRAM(0xC6));
        pla.updateRAM(0x289, 10);
        pla.cia1.getByte(1);
        assertEquals(1, pla.getRAM(0xC6));
        assertEquals(13, pla.getRAM(0x277));
    }

    @Test
    void asciiToPetsciiRules() {
        // One case only: letters become the unshifted letters, whatever their case.
        assertArrayEquals(new int[]{76, 73, 83, 84, 13}, CBMKeyboard.asciiToPetscii("list\n"));
        assertArrayEquals(new int[]{76, 73, 83, 84}, CBMKeyboard.asciiToPetscii("LIST"));
        // Mixed case: capitals become the shifted letters.
        assertArrayEquals(new int[]{72 + 128, 73}, CBMKeyboard.asciiToPetscii("Hi"));
        // CR LF is one RETURN, a lone CR too; tab is a space; punctuation and digits stay.
        assertArrayEquals(new int[]{49, 13, 50, 13, 32, 34, 44, 64, 91, 93},
                CBMKeyboard.asciiToPetscii("1\r\n2\r\t\",@[]"));
        // The pound sign, the arrows and the underscore have PETSCII places; the rest is dropped.
        assertArrayEquals(new int[]{92, 94, 95, 94, 164}, CBMKeyboard.asciiToPetscii("\u00A3\u2191\u2190^_"));
        assertArrayEquals(new int[]{65}, CBMKeyboard.asciiToPetscii("{a}~\u00E9\\"));
    }

    @Test
    void keypadAndRightCtrlDriveTheJoystickNotTheMatrix() {
        final C64PLA pla = new C64PLA("c64");
        final Keyboard kb = pla.keyboard;
        final JPanel src = new JPanel();
        kb.keyPressed(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD7, '7', KeyEvent.KEY_LOCATION_NUMPAD));
        kb.keyPressed(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT));
        assertEquals(0xFF & ~(1 | 4 | 16), kb.joystick.getValue(), "up-left and fire");
        kb.keyReleased(new KeyEvent(src, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_NUMPAD7, '7', KeyEvent.KEY_LOCATION_NUMPAD));
        kb.keyReleased(new KeyEvent(src, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_RIGHT));
        assertEquals(0xFF, kb.joystick.getValue());
        // Keypad arrows (Num Lock off) steer too; the main cursor keys stay keyboard keys.
        kb.keyPressed(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_NUMPAD));
        assertEquals(0xFD, kb.joystick.getValue());
        kb.keyReleased(new KeyEvent(src, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_NUMPAD));
        kb.keyPressed(new KeyEvent(src, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD));
        assertEquals(0xFF, kb.joystick.getValue());
        pla.cia1.setByte(2, 0xFF);
        pla.cia1.setByte(3, 0x00);
        pla.cia1.setByte(0, 0xFE); // CRSR down: PA0 x PB7
        assertEquals(0x7F, pla.cia1.getByte(1));
    }
}
