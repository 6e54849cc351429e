package model.vic20;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import rom.ParkedVIC20ROMs;

/**
 * The keyboard and the datasette as VIC20PLA joins them: the matrix on VIA2 (PB drives, PA reads),
 * RESTORE on VIA1 CA1, the tape motor on VIA1 CA2, sense on VIA1 PA6, read pulses to VIA2 CA1
 * and recording from VIA2 PB3. The CPU loops in its KERNAL, so the test drives the VIAs.
 */
class VIC20InputTapeTest {

    private static VIC20PLA board() {
        final VIC20PLA pla = ParkedVIC20ROMs.with(() -> new VIC20PLA("vic20"));
        pla.vic.connectVDU(ui.Components.getVDU("primary"));
        pla.updateGameLoop();
        pla.hardReset();
        return pla;
    }

    private static void run(VIC20PLA pla, int cycles) {
        for (int i = 0; i < cycles; i++) {
            pla.masterClock.clockCycle();
            pla.masterClock.tick++;
        }
    }

    private static void key(VIC20PLA pla, boolean down, int code) {
        final KeyEvent e = new KeyEvent(new JPanel(), down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code,
                KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_STANDARD);
        if (down)
            pla.keyboard.keyPressed(e);
        else
            pla.keyboard.keyReleased(e);
    }

    private static void press(JMenu deck, String name) {
        for (Component c : deck.getMenuComponents())
            if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) {
                ((JMenuItem) c).doClick();
                return;
            }
        throw new AssertionError("no menu item " + name);
    }

    @Test
    void matrixIsScannedFromEitherPortAndRestoreIsAnEdgeOnVia1Ca1() throws InterruptedException {
        final VIC20PLA pla = board();
        key(pla, true, KeyEvent.VK_A); // A: PA2 x PB1
        // The VIC 20 way: PB drives, PA reads.
        pla.VIA2.setByte(2, 0xFF);
        pla.VIA2.setByte(3, 0x00);
        pla.VIA2.setByte(0, 0xFD);
        assertEquals(0xFB, pla.VIA2.getByte(1));
        pla.VIA2.setByte(0, 0xFB);
        assertEquals(0xFF, pla.VIA2.getByte(1));
        // The other way.
        pla.VIA2.setByte(2, 0x00);
        pla.VIA2.setByte(3, 0xFF);
        pla.VIA2.setByte(1, 0xFB);
        assertEquals(0xFD, pla.VIA2.getByte(0));
        Thread.sleep(60); // held long enough to be released at once
        key(pla, false, KeyEvent.VK_A);
        assertEquals(0xFF, pla.VIA2.getByte(0));

        pla.VIA1.setByte(0x0C, 0x00); // CA1 flags a falling edge
        pla.VIA1.setByte(0x0D, 0x7F);
        key(pla, true, KeyEvent.VK_PAGE_UP);
        assertEquals(0x02, pla.VIA1.getByte(0x0D) & 0x02, "RESTORE pressed");
        pla.VIA1.setByte(0x0D, 0x02);
        key(pla, false, KeyEvent.VK_PAGE_UP);
        assertEquals(0, pla.VIA1.getByte(0x0D) & 0x02, "release is no falling edge");
        key(pla, true, KeyEvent.VK_PAGE_UP);
        assertEquals(0x02, pla.VIA1.getByte(0x0D) & 0x02, "pressed again");
        key(pla, false, KeyEvent.VK_PAGE_UP);
    }

    private static boolean sense(VIC20PLA pla) {
        pla.VIA1.setByte(3, 0x00);
        return (pla.VIA1.getByte(0x0F) & 0x40) != 0; // port A without handshake
    }

    private static void motor(VIC20PLA pla, boolean on) {
        pla.VIA1.setByte(0x0C, on ? 0x0C : 0x0E); // CA2 held low / high
    }

    /**
     * Cycles between VIA2 CA1 flags until the deck stops (or limit).
     */
    private static List<Integer> ca1Intervals(VIC20PLA pla, int limit) {
        final List<Integer> intervals = new ArrayList<>();
        int last = -1;
        for (int i = 0; i < limit && !sense(pla); i++) {
            run(pla, 1);
            if ((pla.VIA2.getByte(0x0D) & 0x02) != 0) {
                pla.VIA2.setByte(0x0D, 0x02);
                if (last >= 0) intervals.add(i - last);
                last = i;
            }
        }
        return intervals;
    }

    @Test
    void recordedPb3PulsesPlayBackToVia2Ca1() {
        final VIC20PLA pla = board();
        final JMenu deck = pla.cbm1530.menu();
        motor(pla, false);
        press(deck, "New tape");
        assertTrue(sense(pla));
        press(deck, "Record");
        assertTrue(!sense(pla), "RECORD pulls the sense line (VIA1 PA6) low");
        motor(pla, true);
        run(pla, 1000);
        pla.VIA2.setByte(2, 0x08); // PB3 out: the cassette write line
        for (int edge = 0; edge < 24; edge++) {
            pla.VIA2.setByte(0, (edge & 1) == 0 ? 0x08 : 0x00);
            run(pla, 300);
        }
        motor(pla, false);
        run(pla, 40_000);
        press(deck, "Stop");
        press(deck, "Rewind");
        press(deck, "Play");
        pla.VIA2.setByte(0x0C, 0x00); // CA1: falling edge
        assertTrue(ca1Intervals(pla, 5000).isEmpty(), "motor off: no pulses");
        motor(pla, true);
        final List<Integer> intervals = ca1Intervals(pla, 100_000);
        assertTrue(intervals.size() >= 11, intervals.toString());
        for (int i = 0; i < 11; i++)
            assertEquals(600, intervals.get(i), intervals.toString());
        assertTrue(sense(pla), "the deck stops at the end of the tape");
    }
}
