/*
 * Drives an RS232 modem through an anonymous subclass whose overrides map its serial lines onto
 * fields: txd and rts are what the computer sends, line is what the modem sends back, and address
 * is what a dial with no operand connects to. frame and idle call update once per bit time and
 * record the line after each call, so the bit-level checks compare strings of 1s and 0s. The Hayes
 * checks use a separate parser instance. dial feeds command bytes straight into processTXD and
 * polls sendData, skipping the UART, to exercise real sockets on the loopback address.
 */
package peripheral.modem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The bit-level UART (one update() per bit time), the Hayes command parser, and dialling.
 */
class RS232Test {

    /**
     * All three lines start high, the idle mark level, so a fresh modem sees no start bit and
     * sends nothing.
     */
    boolean txd = true, rts = true, line = true;
    String address = "";
    /**
     * Status texts in arrival order, appended under the list's own lock; the failure check reads
     * the newest entry under the same lock.
     */
    final List<String> status = new ArrayList<>();

    final RS232 modem = new RS232(null) {
        @Override
        public void updateStatus(String text) {
            synchronized (status) {
                status.add(text);
            }
        }

        @Override
        public void updateAddress(String text) {
        }

        @Override
        protected String getAddress() {
            return address;
        }

        @Override
        public void CTS(boolean set) {
        }

        @Override
        public boolean TXD() {
            return txd;
        }

        @Override
        protected boolean RTS() {
            return rts;
        }

        @Override
        protected void RXD(boolean state) {
            line = state;
        }
    };

    /** Sends a frame from the computer and returns the line towards it after each bit time. */
    String frame(int data, boolean stop) {
        StringBuilder rx = new StringBuilder();
        for (int bit = 0; bit < 10; bit++) {
            // Bit 0 is the low start bit, bits 1 to 8 carry the data LSB first, and bit 9 is the
            // chosen stop level; for 'A' (0x41) that is 0, then 1,0,0,0,0,0,1,0, then the stop
            // bit.
            txd = bit == 0 ? false : bit == 9 ? stop : ((data >> (bit - 1)) & 1) != 0;
            modem.update();
            rx.append(line ? '1' : '0');
        }
        // Returns the line to idle so that later idle calls send no new start bit.
        txd = true;
        return rx.toString();
    }

    String idle(int bits) {
        StringBuilder rx = new StringBuilder();
        for (int bit = 0; bit < bits; bit++) {
            modem.update();
            rx.append(line ? '1' : '0');
        }
        return rx.toString();
    }

    @Test
    void framesBothWaysStartEightDataBitsLsbFirstStop() {
        modem.setDTR(true);
        // The modem echoes the command byte: its frame starts in the bit time of the stop bit.
        assertEquals("1111111110", frame('A', true));
        // The echoed 'A' continues with data bits 1,0,0,0,0,0,1,0, then the high stop bit and
        // three idle highs.
        assertEquals("100000101111", idle(12));
        // A low stop bit is a framing error: nothing arrives, so nothing is echoed.
        assertEquals("1111111111", frame('A', false));
        assertEquals("1111", idle(4));
        // With RTS off the byte waits, with DTR off the computer's bytes are ignored.
        rts = false;
        frame('T', true);
        assertEquals("1111", idle(4));
        rts = true;
        // With RTS back on, the held 'T' (0x54) goes out at once: start 0, data 0,0,1,0,1,0,1,0,
        // then the stop bit.
        assertEquals("0001010101", idle(10));
        modem.setDTR(false);
        frame('A', true);
        assertEquals("1111", idle(4));
    }

    @Test
    void hayesParsesCommandLines() {
        RS232.Hayes at = new RS232.Hayes();
        assertEquals(RS232.Hayes.Action.DIAL, at.parse("ATDT 127.0.0.1:6400"));
        assertEquals("127.0.0.1:6400", at.operand.toString());
        assertEquals(RS232.Hayes.Action.DIAL, at.parse("atdbbs.example:23"));
        assertEquals("bbs.example:23", at.operand.toString());
        assertEquals(RS232.Hayes.Action.HANGUP, at.parse("ATH0"));
        assertEquals(RS232.Hayes.Action.ONLINE, at.parse("ATO"));
        assertEquals(RS232.Hayes.Action.RESET, at.parse("ATZ"));
        assertEquals(RS232.Hayes.Action.OK, at.parse("AT&FS0=1X4M0L1Q0I"));
        assertEquals(RS232.Hayes.Action.ERROR, at.parse("ATJ"));
        assertEquals(RS232.Hayes.Action.NONE, at.parse("HELLO"));
        assertEquals("\r\nOK\r\n", at.result(RS232.Hayes.OK));
        // E0V0 switches off echo and worded replies, so the next result is a short numeric code
        // ended by a bare carriage return.
        assertEquals(RS232.Hayes.Action.OK, at.parse("ATE0V0"));
        assertEquals("3\r", at.result(RS232.Hayes.NO_CARRIER));
        // Reset brings back the worded replies wrapped in CR LF.
        at.reset();
        assertEquals("\r\nCONNECT\r\n", at.result(RS232.Hayes.CONNECT));
        // Byte by byte: PETSCII capitals, and a delete edits the line before the return.
        RS232.Hayes.Action action = RS232.Hayes.Action.NONE;
        // 0xC1 and 0xD4 read as A and T, and 20 removes the X, so the return (13) parses ATH.
        for (int c : new int[]{0xc1, 0xd4, 'X', 20, 'H', 13}) action = at.input(c);
        assertEquals(RS232.Hayes.Action.HANGUP, action);
    }

    /** Dials the address with echo off and collects the replies until NO CARRIER. */
    String dial() throws Exception {
        modem.setDTR(true);
        // Echo off keeps the typed command out of the reply, so only result codes and server data
        // are collected.
        modem.hayes.echo = false;
        for (char c : "ATD\r".toCharArray()) {
            // Bytes go in through bufferedByte and processTXD, skipping the bit-level UART; the
            // bare ATD dials whatever getAddress returns.
            modem.bufferedByte = c;
            modem.processTXD();
        }
        StringBuilder reply = new StringBuilder();
        // Polls for up to ten seconds, drains every byte sendData has ready in each round, and
        // stops early once NO CARRIER has arrived.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !reply.toString().contains("NO CARRIER"); ) {
            while (modem.sendData()) reply.append((char) modem.output);
            Thread.sleep(10);
        }
        return reply.toString();
    }

    @Test
    void whatTheServerSendsBeforeItClosesStillArrives() throws Exception {
        // Port 0 lets the system pick a free port; the thread accepts one call, writes BYE and
        // closes, so the reply must carry that data before NO CARRIER.
        try (ServerSocket server = new ServerSocket(0)) {
            address = "127.0.0.1:" + server.getLocalPort();
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.getOutputStream().write("BYE".getBytes());
                } catch (Exception e) {
                    // the assertion tells
                }
            }).start();
            assertEquals("\r\nCONNECT\r\nBYE\r\nNO CARRIER\r\n", dial());
        }
    }

    @Test
    void aDialToANonListeningPortAnswersNoCarrierAndReportsTheFailure() throws Exception {
        int port;
        // Binding and then closing a socket yields a port that nothing listens on when the dial
        // runs.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        address = "127.0.0.1:" + port;
        assertEquals("\r\nNO CARRIER\r\n", dial());
        synchronized (status) {
            assertTrue(status.get(status.size() - 1).startsWith("Connection to " + address + " failed"),
                    status.toString());
        }
        address = "nowhere:port";
        // Calls socket.start directly to check that a malformed address is reported as invalid.
        modem.socket.start();
        assertTrue(status.get(status.size() - 1).startsWith("Invalid address"), status.toString());
    }
}
