package model.commodore64;

import input.CBMKeyboard;

import java.awt.event.KeyEvent;

import javax.swing.JPanel;

import model.commodore64.cartridge.C64Rig;

/**
 * The test C64 booted on its stand-in ROMs by its own hard reset, not the settings' (the stand-in
 * KERNAL reaches READY within 100000 cycles).
 */
final class BootedC64 extends C64Rig {
    private final JPanel source = new JPanel();

    BootedC64() {
        pla.updateGameLoop();
        pla.hardReset();
        run(100_000);
    }

    void poke(int address, int... bytes) {
        for (int i = 0; i < bytes.length; i++)
            pla.updateRAM(address + i, bytes[i] & 0xFF);
    }

    /**
     * Puts `sei; jmp *` at $C000 and SYSes to it, so the CPU leaves the ports to the test.
     */
    void park() {
        poke(0xC000, 0x78, 0x4C, 0x01, 0xC0);
        pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii("SYS49152\r"), true);
        run(60_000);
    }

    /**
     * A host key event from the VDU, as the program's KeyListener gets it.
     */
    void key(boolean down, int code, int location) {
        final KeyEvent e = new KeyEvent(source, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code,
                KeyEvent.CHAR_UNDEFINED, location);
        if (down)
            pla.keyboard.keyPressed(e);
        else
            pla.keyboard.keyReleased(e);
    }

    /**
     * The 25 screen lines, screen codes shown as their characters (1-26 letters, 32-63 as is).
     */
    String[] screen() {
        final String[] lines = new String[25];
        for (int l = 0; l < 25; l++) {
            final StringBuilder s = new StringBuilder();
            for (int i = 0; i < 40; i++) {
                final int c = pla.getRAM(0x400 + l * 40 + i) & 0x7F;
                s.append(c >= 1 && c <= 26 ? (char) ('A' + c - 1) : c >= 32 && c < 64 ? (char) c : '~');
            }
            lines[l] = s.toString().stripTrailing();
        }
        return lines;
    }
}
