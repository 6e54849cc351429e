package model.commodore64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.KeyboardUI;

import input.CBMKeyboard;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The keyboard as C64PLA joins it: the matrix on CIA1, RESTORE on the NMI line, typing and paste
 * through the stand-in KERNAL.
 */
class C64KeyboardTest {
    private static final int STD = KeyEvent.KEY_LOCATION_STANDARD, LEFT = KeyEvent.KEY_LOCATION_LEFT;

    @Test
    void matrixIsScannedFromEitherPort() throws InterruptedException {
        final BootedC64 c64 = new BootedC64();
        c64.park();
        final mos.MOS6526 cia = c64.pla.cia1;
        c64.key(true, KeyEvent.VK_A, STD); // A: PA1 x PB2
        // The C64 way: PA drives, PB reads.
        cia.setByte(2, 0xFF);
        cia.setByte(3, 0x00);
        cia.setByte(0, 0xFD);
        assertEquals(0xFB, cia.getByte(1));
        cia.setByte(0, 0xFE);
        assertEquals(0xFF, cia.getByte(1));
        // The other way: PB drives, PA reads.
        cia.setByte(2, 0x00);
        cia.setByte(3, 0xFF);
        cia.setByte(1, 0xFB);
        assertEquals(0xFD, cia.getByte(0) & 0xFF);
        cia.setByte(1, 0xFD);
        assertEquals(0xFF, cia.getByte(0) & 0xFF);
        // Released at once (as a tool types): still down for the next scans, up 40 ms after the press.
        c64.key(false, KeyEvent.VK_A, STD);
        cia.setByte(1, 0x00);
        assertEquals(0xFD, cia.getByte(0) & 0xFF);
        Thread.sleep(60);
        assertEquals(0xFF, cia.getByte(0) & 0xFF);

        // A host key remapped in the Keyboard Mapping card acts at once: F9 -> left SHIFT (PA1 x PB7).
        KeyboardUI.getKeyMap("c64").put(KeyEvent.VK_F9, "S");
        try {
            c64.key(true, KeyEvent.VK_F9, STD);
            cia.setByte(2, 0xFF);
            cia.setByte(3, 0x00);
            cia.setByte(0, 0xFD);
            assertEquals(0x7F, cia.getByte(1));
            Thread.sleep(60);
            c64.key(false, KeyEvent.VK_F9, STD);
            assertEquals(0xFF, cia.getByte(1));
        } finally {
            KeyboardUI.getKeyMap("c64").remove(KeyEvent.VK_F9);
        }
    }

    private static void tap(BootedC64 c64, int code, int location) throws InterruptedException {
        c64.key(true, code, location);
        c64.run(20_000);
        Thread.sleep(45); // a human key press: no release put off
        c64.key(false, code, location);
        c64.run(20_000);
    }

    @Test
    void typedKeysReachTheScreenWithShiftDelAndReturn() throws InterruptedException {
        final BootedC64 c64 = new BootedC64();
        for (int code : new int[]{KeyEvent.VK_L, KeyEvent.VK_I, KeyEvent.VK_X, KeyEvent.VK_BACK_SPACE,
                KeyEvent.VK_S, KeyEvent.VK_T, KeyEvent.VK_SPACE})
            tap(c64, code, STD);
        c64.key(true, KeyEvent.VK_SHIFT, LEFT);
        tap(c64, KeyEvent.VK_2, STD); // SHIFT+2 is the quote
        c64.key(false, KeyEvent.VK_SHIFT, LEFT);
        tap(c64, KeyEvent.VK_ENTER, STD);
        final List<String> lines = Arrays.asList(c64.screen());
        final int at = lines.indexOf("LIST \"");
        assertTrue(at > 0, "typed line on screen: " + lines);
        assertEquals("?SYNTAX ERROR", lines.get(at + 1), "RETURN hands the line over");
    }

    @Test
    void restoreGivesOneNmiPerPress() throws InterruptedException {
        final BootedC64 c64 = new BootedC64();
        // NMI routine: save A, X, Y as the KERNAL's exit at $FEBC expects, count in $FB.
        c64.poke(0xC100, 0x48, 0x8A, 0x48, 0x98, 0x48, 0xE6, 0xFB, 0x4C, 0xBC, 0xFE);
        c64.poke(0x0318, 0x00, 0xC1);
        c64.poke(0xFB, 0);
        c64.key(true, KeyEvent.VK_PAGE_UP, STD);
        c64.run(50_000); // held: still one
        c64.key(false, KeyEvent.VK_PAGE_UP, STD);
        c64.run(20_000);
        assertEquals(1, c64.pla.getRAM(0xFB));
        tap(c64, KeyEvent.VK_PAGE_UP, STD);
        assertEquals(2, c64.pla.getRAM(0xFB));
    }

    @Test
    void pastedTextLongerThanTheBufferIsTypedWhole() {
        final BootedC64 c64 = new BootedC64();
        final String line = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789";
        c64.pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii(line.toLowerCase() + "\n"), false);
        c64.run(400_000);
        final List<String> lines = Arrays.asList(c64.screen());
        final int at = lines.indexOf(line);
        assertTrue(at > 0, "pasted line on screen: " + lines);
        assertEquals("?SYNTAX ERROR", lines.get(at + 1));
    }
}
