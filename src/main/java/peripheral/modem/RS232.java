package peripheral.modem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedQueue;

import gameloop.MasterClock;

/**
 * A Hayes-style modem on an RS-232 line whose far end is a TCP connection to "host:port".
 *
 * The line side is given by the subclass: TXD() and RTS() are read from the computer, RXD() and
 * CTS() drive it. update() is the bit-level UART for the user port (call it once per bit time;
 * 1 start bit, 8 data bits LSB first, 1 stop bit, both ways). A byte-level interface (SwiftLink)
 * overrides update() and uses sendData()/output and bufferedByte/processTXD() instead.
 *
 * Bytes from the computer go to the TCP socket while online, otherwise to the AT command parser
 * {@link #hayes} (ATD host:port dials, ATH hangs up, ATO goes back online, +++ with one second of
 * silence before and after returns to command mode). Connecting, and reading the socket, run on a
 * thread of their own; the status line reports progress and failures and the machine runs on.
 */
public abstract class RS232 {

    protected final MasterClock clock;

    /**
     * Data Terminal Ready from the computer; bytes from the computer are ignored while it is off.
     */
    public boolean DTR;

    /**
     * The byte received from the line, for the computer (valid after sendData() returned true).
     */
    public int output;

    /**
     * The byte from the computer, to be sent by processTXD().
     */
    public int bufferedByte;

    /**
     * UART receiver state for TXD: 0 = waiting for a start bit, 1-8 = data bit n next, 9 = stop
     * bit next.
     */
    public int mode;

    public final Hayes hayes = new Hayes();

    public final Link socket = new Link();

    private double baud = 2400;

    /**
     * Modem responses and echo, delivered before anything from the network.
     */
    private final ConcurrentLinkedQueue<Integer> local = new ConcurrentLinkedQueue<>();
    /**
     * Bytes read from the socket, delivered while online.
     */
    private final ConcurrentLinkedQueue<Integer> remote = new ConcurrentLinkedQueue<>();

    /**
     * True while bytes from the computer go to the socket (data mode).
     */
    private volatile boolean online;

    private int txShift, rxMode, rxShift;
    private boolean lastRXD = true, rxdKnown, ctsState;

    /**
     * +++ escape: count of '+' sent and the tick of the last byte sent.
     */
    private int plusCount, lastTXTick;

    public RS232(MasterClock clock) {
        this.clock = clock;
    }

    /**
     * Shows a status text (connecting, connected, failed...). May be called from the network
     * thread.
     */
    public abstract void updateStatus(String text);

    /**
     * Shows the address that an AT dial command chose.
     */
    public abstract void updateAddress(String text);

    /**
     * @return the address to connect to, "host:port".
     */
    protected abstract String getAddress();

    /**
     * Drives Clear To Send towards the computer.
     */
    public abstract void CTS(boolean set);

    /**
     * @return the computer's transmit line (true = mark/idle).
     */
    public abstract boolean TXD();

    /**
     * @return the computer's Request To Send; bytes are delivered to it only while it is on.
     */
    protected abstract boolean RTS();

    /**
     * Drives the receive line towards the computer (true = mark/idle).
     */
    protected void RXD(boolean state) {
    }

    /**
     * Bit-level UART, called once per bit time. Transmit from the computer is sampled in the
     * middle of each bit once the caller has aligned the first call to the middle of the start
     * bit; receive towards the computer sends one bit per call.
     */
    public void update() {
        pollLink();
        // Computer -> modem
        boolean txd = TXD();
        switch (mode) {
            case 0:
                if (!txd) {
                    txShift = 0;
                    mode = 1;
                }
                break;
            case 9:
                mode = 0;
                // A low stop bit is a framing error: the byte is dropped.
                if (txd) {
                    bufferedByte = txShift;
                    processTXD();
                }
                break;
            default:
                if (txd) {
                    txShift |= 1 << (mode - 1);
                }
                mode++;
                break;
        }
        // Modem -> computer
        switch (rxMode) {
            case 0:
                if (RTS() && sendData()) {
                    rxShift = output;
                    setRXD(false);
                    rxMode = 1;
                } else {
                    setRXD(true);
                }
                break;
            case 9:
                setRXD(true);
                rxMode = 0;
                break;
            default:
                setRXD(((rxShift >> (rxMode - 1)) & 1) != 0);
                rxMode++;
                break;
        }
    }

    private void setRXD(boolean state) {
        if (!rxdKnown || state != lastRXD) {
            rxdKnown = true;
            lastRXD = state;
            RXD(state);
        }
    }

    /**
     * Takes the next byte for the computer into {@link #output}.
     *
     * @return true when there was one
     */
    public boolean sendData() {
        pollLink();
        Integer data = local.poll();
        if (data == null && online) {
            data = remote.poll();
        }
        if (data == null) {
            return false;
        }
        output = data;
        return true;
    }

    /**
     * Sends {@link #bufferedByte} from the computer: to the socket while online, otherwise to the
     * command parser. Ignored while DTR is off.
     */
    public void processTXD() {
        if (!DTR) {
            return;
        }
        int data = bufferedByte & 0xFF;
        if (online && socket.isConnected()) {
            int now = now();
            if (data == '+') {
                if (plusCount == 0) {
                    plusCount = elapsed(lastTXTick, now) >= second() ? 1 : 0;
                } else {
                    plusCount = plusCount < 3 ? plusCount + 1 : 0;
                }
            } else {
                plusCount = 0;
            }
            lastTXTick = now;
            socket.send(data);
        } else {
            if (hayes.echo) {
                local.add(data);
            }
            command(hayes.input(data));
        }
    }

    public void setDTR(boolean state) {
        DTR = state;
    }

    /**
     * Resets the UARTs and the command parser. An open connection stays open (see Link.stop()).
     */
    public void reset() {
        mode = 0;
        rxMode = 0;
        txShift = rxShift = 0;
        rxdKnown = false;
        ctsState = false;
        plusCount = 0;
        local.clear();
        hayes.clearLine();
    }

    public void setBaud(double baud) {
        this.baud = baud;
    }

    /**
     * Acts on a parsed command line.
     */
    private void command(Hayes.Action action) {
        switch (action) {
            case NONE:
                break;
            case OK:
                respond(Hayes.OK);
                break;
            case ERROR:
                respond(Hayes.ERROR);
                break;
            case HANGUP:
                socket.stop();
                updateStatus("Hung up");
                respond(Hayes.OK);
                break;
            case RESET:
                socket.stop();
                hayes.reset();
                respond(Hayes.OK);
                break;
            case ONLINE:
                if (socket.isConnected()) {
                    online = true;
                    respond(Hayes.CONNECT);
                } else {
                    respond(Hayes.NO_CARRIER);
                }
                break;
            case DIAL:
                // ATD with no address dials the one in the settings.
                if (hayes.operand.length() > 0) {
                    updateAddress(hayes.operand.toString());
                }
                socket.start(true);
                break;
        }
    }

    private void respond(int code) {
        for (char c : hayes.result(code).toCharArray()) {
            local.add((int) c);
        }
    }

    /**
     * Work that must happen on the emulation thread: CTS follows the modem's readiness, and the
     * +++ escape completes after a second of silence.
     */
    private void pollLink() {
        boolean ready = !socket.connecting;
        if (ready != ctsState) {
            ctsState = ready;
            CTS(ready);
        }
        if (plusCount == 3 && elapsed(lastTXTick, now()) >= second()) {
            plusCount = 0;
            online = false;
            respond(Hayes.OK);
        }
    }

    private int now() {
        return clock == null ? 0 : clock.tick;
    }

    private int second() {
        return clock == null ? 0 : clock.cycles_per_second;
    }

    /**
     * Ticks between two readings; a clock reset in between counts as a long time.
     */
    private static int elapsed(int from, int to) {
        return to >= from ? to - from : Integer.MAX_VALUE;
    }

    /**
     * The TCP connection. start() connects to getAddress() on a thread of its own, which then
     * reads the socket until it closes.
     */
    public class Link {

        private Socket current;
        private OutputStream out;
        /**
         * Increased by every start and stop, so that a superseded thread reports nothing.
         */
        private int generation;
        volatile boolean connecting;
        private volatile boolean connected;

        /**
         * Connects to the address in the settings (connect on power-up).
         */
        public void start() {
            start(false);
        }

        /**
         * @param dialled true for an AT dial: CONNECT / NO CARRIER are then sent to the computer
         */
        synchronized void start(boolean dialled) {
            stop();
            final int gen = generation;
            final String address = getAddress() == null ? "" : getAddress().trim();
            final InetSocketAddress target = parse(address);
            if (target == null) {
                updateStatus("Invalid address \"" + address + "\" (host:port)");
                if (dialled) {
                    respond(Hayes.NO_CARRIER);
                }
                return;
            }
            connecting = true;
            updateStatus("Connecting to " + address);
            Thread thread = new Thread(() -> run(gen, address, target, dialled), "RS232 " + address);
            thread.setDaemon(true);
            thread.start();
        }

        private void run(int gen, String address, InetSocketAddress target, boolean dialled) {
            Socket s = new Socket();
            synchronized (this) {
                if (gen != generation) {
                    return;
                }
                current = s;
            }
            boolean wasConnected = false;
            try {
                // Resolving the name may take a while too, so it happens here and not in start().
                InetSocketAddress resolved = new InetSocketAddress(target.getHostString(), target.getPort());
                if (resolved.isUnresolved()) {
                    throw new UnknownHostException("unknown host " + target.getHostString());
                }
                s.connect(resolved, 10000);
                s.setTcpNoDelay(true);
                InputStream in = s.getInputStream();
                synchronized (this) {
                    if (gen != generation) {
                        return;
                    }
                    out = s.getOutputStream();
                    connected = wasConnected = true;
                    connecting = false;
                    online = true;
                }
                updateStatus("Connected to " + address + " at " + (int) baud + " baud");
                if (dialled) {
                    respond(Hayes.CONNECT);
                }
                int data;
                while ((data = in.read()) >= 0) {
                    remote.add(data);
                }
            } catch (IOException e) {
                if (!wasConnected && gen == generation) {
                    updateStatus("Connection to " + address + " failed: " + e.getMessage());
                }
            } finally {
                boolean report;
                synchronized (this) {
                    report = gen == generation;
                    if (report) {
                        current = null;
                        out = null;
                        connected = connecting = false;
                        online = false;
                    }
                }
                close(s);
                if (report) {
                    // What the far end sent before it closed still reaches the computer.
                    for (Integer data; (data = remote.poll()) != null; ) local.add(data);
                    if (wasConnected) {
                        updateStatus("Disconnected from " + address);
                    }
                    if (dialled) {
                        respond(Hayes.NO_CARRIER);
                    }
                }
            }
        }

        /**
         * Closes the connection, or abandons one being made. Reports nothing.
         */
        public synchronized void stop() {
            generation++;
            close(current);
            current = null;
            out = null;
            connected = connecting = false;
            online = false;
            remote.clear();
        }

        public boolean isConnected() {
            return connected;
        }

        /**
         * Sends one byte; a write error closes the connection.
         */
        synchronized void send(int data) {
            if (out == null) {
                return;
            }
            try {
                out.write(data);
            } catch (IOException e) {
                close(current);
            }
        }

        private void close(Socket s) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    /**
     * "host:port", "[v6]:port" or "host" (port 23).
     */
    static InetSocketAddress parse(String address) {
        String host = address;
        int port = 23;
        int colon = address.lastIndexOf(':');
        if (address.startsWith("[")) {
            int end = address.indexOf(']');
            if (end < 0) {
                return null;
            }
            host = address.substring(1, end);
            colon = address.indexOf(':', end);
        } else if (colon >= 0) {
            host = address.substring(0, colon);
        }
        if (colon >= 0) {
            try {
                port = Integer.parseInt(address.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        host = host.trim();
        if (host.isEmpty() || port < 1 || port > 65535) {
            return null;
        }
        return InetSocketAddress.createUnresolved(host, port);
    }

    /**
     * Hayes AT command parser. Takes the computer's bytes one at a time; a carriage return ends a
     * command line, which must start with "AT". Understood: D[T|P]address (dial; the rest of the
     * line is the address), H[0] (hang up), O (back online), Z (reset), E0/E1 (echo), V0/V1
     * (verbose results); I, L, M, Q, X, S registers and &amp; settings are accepted and ignored.
     */
    public static class Hayes {

        public enum Action {NONE, OK, ERROR, DIAL, HANGUP, ONLINE, RESET}

        public static final int OK = 0, CONNECT = 1, NO_CARRIER = 3, ERROR = 4;

        /**
         * The address of the last dial command.
         */
        public final StringBuilder operand = new StringBuilder();

        public boolean echo = true, verbose = true;

        private final StringBuilder line = new StringBuilder();

        /**
         * Feeds one byte (ASCII; PETSCII capitals are accepted too).
         *
         * @return what the completed line asks for, NONE until a carriage return
         */
        public Action input(int c) {
            c &= 0xFF;
            if (c >= 0xC1 && c <= 0xDA) {
                c -= 0x80;
            }
            switch (c) {
                case 13:
                    String command = line.toString();
                    line.setLength(0);
                    return parse(command);
                case 8, 20, 127:
                    if (line.length() > 0) {
                        line.setLength(line.length() - 1);
                    }
                    return Action.NONE;
                default:
                    if (c >= 32 && c < 127 && line.length() < 255) {
                        line.append((char) c);
                    }
                    return Action.NONE;
            }
        }

        /**
         * Parses one command line (without its carriage return).
         */
        public Action parse(String command) {
            String text = command.trim();
            if (text.length() < 2 || !text.substring(0, 2).equalsIgnoreCase("AT")) {
                return Action.NONE;
            }
            Action action = Action.OK;
            int i = 2;
            while (i < text.length()) {
                char c = Character.toUpperCase(text.charAt(i++));
                switch (c) {
                    case ' ':
                        break;
                    case 'D': {
                        if (i < text.length() && "TPtp".indexOf(text.charAt(i)) >= 0) {
                            i++;
                        }
                        operand.setLength(0);
                        operand.append(text.substring(i).trim());
                        return Action.DIAL;
                    }
                    case 'H':
                        i = skipDigits(text, i);
                        action = Action.HANGUP;
                        break;
                    case 'O':
                        i = skipDigits(text, i);
                        action = Action.ONLINE;
                        break;
                    case 'Z':
                        i = skipDigits(text, i);
                        action = Action.RESET;
                        break;
                    case 'E':
                        echo = number(text, i) != 0;
                        i = skipDigits(text, i);
                        break;
                    case 'V':
                        verbose = number(text, i) != 0;
                        i = skipDigits(text, i);
                        break;
                    case 'I', 'L', 'M', 'Q', 'X':
                        i = skipDigits(text, i);
                        break;
                    case 'S':
                        // Sn=v or Sn?
                        i = skipDigits(text, i);
                        if (i < text.length() && (text.charAt(i) == '=' || text.charAt(i) == '?')) {
                            i = skipDigits(text, i + 1);
                        }
                        break;
                    case '&':
                        if (i < text.length()) {
                            i = skipDigits(text, i + 1);
                        }
                        break;
                    default:
                        return Action.ERROR;
                }
            }
            return action;
        }

        /**
         * The text of a result code, as the verbose setting asks.
         */
        public String result(int code) {
            if (!verbose) {
                return code + "\r";
            }
            String text = switch (code) {
                case OK -> "OK";
                case CONNECT -> "CONNECT";
                case NO_CARRIER -> "NO CARRIER";
                default -> "ERROR";
            };
            return "\r\n" + text + "\r\n";
        }

        /**
         * ATZ: echo and verbose results on, no partial line.
         */
        public void reset() {
            echo = verbose = true;
            line.setLength(0);
        }

        void clearLine() {
            line.setLength(0);
        }

        private static int number(String text, int i) {
            int end = skipDigits(text, i);
            return end == i ? 0 : Integer.parseInt(text.substring(i, Math.min(end, i + 9)));
        }

        private static int skipDigits(String text, int i) {
            while (i < text.length() && Character.isDigit(text.charAt(i))) {
                i++;
            }
            return i;
        }
    }
}
