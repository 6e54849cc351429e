/*
 * Tests user-port RS-232 by driving a running C64Rig's CIA2 port registers directly. send
 * bit-bangs serial frames onto TXD, while clock steps the machine and records each RXD level
 * change with its cycle time. received decodes bytes from those edges by sampling in the middle of
 * each bit. The test turns RS-232 on through the config, dials a loopback TCP server with an AT
 * command, sends 'H', waits for 'Z' and then turns RS-232 off. c64, rate, edges and time are state
 * shared by these helpers, and clock advances time and edges together.
 */
package peripheral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.ConfigManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import model.commodore64.cartridge.C64Rig;
import model.commodore64.config.C64ConfigUI;

import org.junit.jupiter.api.Test;

/**
 * User-port RS-232 switched on in the settings, with the running C64's CIA2 lines driven and
 * read bit by bit as a terminal program does (TXD on PA2, RXD on PB0, RTS/DTR on PB1/PB2).
 */
class RSUSERTest {

    C64Rig c64;
    int rate;
    /** Times at which RXD changed, and the level after each change. */
    final List<long[]> edges = new ArrayList<>();
    long time;

    /**
     * Uses the PLA's own bus write path, then puts AB and DATA back so the machine's bus state is
     * left as it was.
     */
    void write(int address, int data) {
        int ab = c64.pla.AB, db = c64.pla.DATA;
        c64.pla.AB = address;
        c64.pla.DATA = data;
        c64.pla.setDATA();
        c64.pla.AB = ab;
        c64.pla.DATA = db;
    }

    void clock(int cycles) {
        for (int i = 0; i < cycles; i++) {
            c64.run(1);
            time++;
            int level = c64.pla.cia2.PB.read() & 1;
            // edges must already hold an entry, or get(size - 1) fails; only level changes are
            // added.
            if (edges.get(edges.size() - 1)[1] != level) edges.add(new long[]{time, level});
        }
    }

    void send(String text) {
        for (char c : text.toCharArray()) {
            for (int bit = 0; bit < 10; bit++) {
                // Bit 0 is the start bit (space), bits 1-8 are the character LSB first, and bit 9
                // is the stop bit (mark); 'A' (0x41) gives space, mark, space x5, mark, space,
                // mark.
                boolean mark = bit == 9 || bit > 0 && ((c >> (bit - 1)) & 1) != 0;
                // 0x07 holds PA2 (TXD) high for mark and 0x03 drops it; PA0-PA1 stay set.
                write(0xdd00, mark ? 0x07 : 0x03);
                clock(rate);
            }
        }
    }

    int level(long t) {
        int level = 1;
        // Edges are in time order, so the last one at or before t gives the level.
        for (long[] e : edges) if (e[0] <= t) level = (int) e[1];
        return level;
    }

    /** The bytes received so far, decoded from the RXD edges. */
    String received() {
        StringBuilder text = new StringBuilder();
        long t = 0;
        while (true) {
            long start = -1;
            for (long[] e : edges) if (e[0] >= t && e[1] == 0) { start = e[0]; break; }
            // Stops at the first frame not yet clocked through ten bit times, leaving a partly
            // received byte for a later call.
            if (start < 0 || start + 10L * rate > time) return text.toString();
            int data = 0;
            // Samples bit n mid-slot at start + rate * (1.5 + n); with rate 400, bit 0 is at start
            // + 600 and bit 7 at start + 3400.
            for (int bit = 0; bit < 8; bit++) data |= level(start + rate * (3 + 2 * bit) / 2) << bit;
            text.append((char) data);
            // Resumes 9.5 bit times after the start, inside the high stop bit, so the next falling
            // edge found begins the next byte.
            t = start + rate * 19L / 2;
        }
    }

    @Test
    void aProgramDialsThroughTheUserPortAndExchangesBytesWithATcpServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             C64Rig rig = new C64Rig()) {
            c64 = rig;
            server.setSoTimeout(10000);
            int[] got = {-1};
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    got[0] = in.read();
                    s.getOutputStream().write('Z');
                    in.read();
                } catch (Exception e) {
                    // the assertions below tell
                }
            });
            peer.start();
            c64.hardReset();
            c64.run(400000);
            // The settings: RS-232 on at 2400 baud.
            c64.config.setConfigFlagMask(512, true);
            c64.config.setActionFlagMask(65536);
            c64.config.applyAction(c64.pla);
            // Machine cycles per bit at 2400 baud, rounded to a whole cycle.
            rate = (int) Math.round(c64.pla.masterClock.cycles_per_second / 2400.0);
            // RTS and DTR outputs, high; TXD idle (mark).
            write(0xdd03, 0x06);
            write(0xdd01, 0x06);
            write(0xdd02, 0x3f);
            write(0xdd00, 0x07);
            // Seeds edges with the RXD level at time 0, as clock needs.
            edges.add(new long[]{0, c64.pla.cia2.PB.read() & 1});
            send("ATD127.0.0.1:" + server.getLocalPort() + "\r");
            long end = System.currentTimeMillis() + 10000;
            while (!received().contains("CONNECT") && System.currentTimeMillis() < end) clock(20000);
            send("H");
            while (!received().endsWith("Z") && System.currentTimeMillis() < end) clock(20000);
            assertTrue(received().startsWith("ATD127.0.0.1:"), received());
            assertTrue(received().endsWith("CONNECT\r\nZ"), received());
            c64.config.setConfigFlagMask(512, false);
            c64.config.applyAction(c64.pla);
            peer.join(10000);
            assertEquals('H', got[0]);
            String status = ((C64ConfigUI) ConfigManager.getConfigUI("c64")).rs232Status.getText();
            assertEquals("Status: OFF", status);
        }
    }
}
