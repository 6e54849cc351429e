package app.prinovia;

import app.Application;
import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.MicroComputer;
import model.commodore64.C64Core;

import mos.cpu.Decode6502;

/**
 * The SID player: HVSC folder, tune information, sub-tune choice, time against the HVSC song
 * length, STIL text and play/pause. A tune plays on a C64 core: the machine "vsid" when started
 * from the portal or the command line, or the running C64 when opened from its menu.
 * <p>
 * A PSID with a play address is started straight after a hard reset, without the KERNAL: its data
 * and a small driver go into RAM, the CPU jumps to the driver, which banks the ROMs out (I/O stays
 * in), points the IRQ vector at itself, sets up a raster interrupt (or a CIA timer when the tune's
 * speed bit asks for one), calls init with the sub-tune number in A and then calls play on every
 * interrupt. An RSID, or a PSID without a play address, is started once the KERNAL has reached its
 * idle loop: the driver calls init and then waits, the tune running its own interrupts.
 */
public class PrinoVia extends Application {
    private static final int[] DRIVER_PLACES = {0x0340, 0xC000, 0xCF00, 0x0200, 0x1000, 0x8000};

    public final PSID psid = new PSID() {
        @Override
        protected void actionOnLoad() {
            tuneLoaded();
        }
    };

    private String host = "vsid";
    private int song = 1;
    private boolean tuneReady;
    private volatile int songStartTick;
    private volatile C64Core playing;
    /**
     * A start waiting for the vsid machine's next refresh (see takePendingStart).
     */
    private volatile Runnable pendingStart;

    public final JPanel panel = new JPanel(new BorderLayout());
    private JFrame window;
    private final JLabel name = new JLabel(" ");
    private final JLabel author = new JLabel(" ");
    private final JLabel released = new JLabel(" ");
    private final JLabel format = new JLabel(" ");
    private final JLabel addresses = new JLabel(" ");
    private final JLabel md5 = new JLabel(" ");
    private final JLabel songLabel = new JLabel("Song 0 / 0");
    private final JLabel time = new JLabel("0:00");
    private final JTextArea stil = new JTextArea(8, 40);
    private final JButton pause = new JButton("Play/Pause", pauseIcon);
    private final Timer timer = new Timer(250, e -> updateTime());

    public PrinoVia() {
        JPanel top = new JPanel(new BorderLayout());
        JPanel hvsc = new JPanel(new BorderLayout());
        hvsc.setBorder(BorderFactory.createTitledBorder("HVSC"));
        hvsc.add(psid.fileSelector, BorderLayout.CENTER);
        hvsc.add(PSID.psid_status, BorderLayout.SOUTH);
        top.add(hvsc, BorderLayout.NORTH);

        JPanel info = new JPanel(new GridLayout(7, 1));
        info.setBorder(BorderFactory.createTitledBorder("Tune"));
        for (JLabel l : new JLabel[]{name, author, released, format, addresses, md5, time}) info.add(l);
        top.add(info, BorderLayout.CENTER);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton load = new JButton("Load tune...");
        load.addActionListener(e -> chooseTune(panel, host));
        JButton previous = new JButton("<");
        previous.addActionListener(e -> selectSong(song - 1));
        JButton next = new JButton(">");
        next.addActionListener(e -> selectSong(song + 1));
        pause.addActionListener(e -> togglePause());
        controls.add(load);
        controls.add(previous);
        controls.add(songLabel);
        controls.add(next);
        controls.add(pause);
        time.setFont(new Font("Monospaced", Font.BOLD, 14));
        top.add(controls, BorderLayout.SOUTH);

        stil.setEditable(false);
        stil.setLineWrap(true);
        stil.setWrapStyleWord(true);
        JScrollPane stilPane = new JScrollPane(stil);
        stilPane.setBorder(BorderFactory.createTitledBorder("STIL"));
        stilPane.setPreferredSize(new Dimension(480, 180));

        panel.add(top, BorderLayout.NORTH);
        panel.add(stilPane, BorderLayout.CENTER);
    }

    /**
     * args[0] is the machine to play on. Any machine but "vsid" gets the player in its own window;
     * the vsid machine shows it in the main window itself.
     */
    @Override
    public void startUp(String[] args) {
        host = args.length > 0 ? args[0] : "vsid";
        SwingUtilities.invokeLater(() -> {
            if (!host.equals("vsid")) {
                if (window == null) {
                    window = new JFrame("PrinoVia SID Player");
                    window.setContentPane(panel);
                    window.pack();
                    window.setLocationByPlatform(true);
                }
                window.setVisible(true);
                window.toFront();
            }
            timer.start();
        });
    }

    @Override
    public void suspend() {
        timer.stop();
        if (window != null) window.setVisible(false);
    }

    @Override
    public void shutdown() {
        timer.stop();
    }

    /**
     * Asks for a tune (dialog over parent) and plays it on machine hostId.
     */
    void chooseTune(Component parent, String hostId) {
        JFileChooser chooser = new JFileChooser(PSID.root_directory.isDirectory() ? PSID.root_directory : new File(System.getProperty("user.dir")));
        chooser.setFileFilter(new FileNameExtensionFilter("SID tunes (*.sid)", "sid"));
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) loadTune(chooser.getSelectedFile(), hostId);
    }

    /**
     * Reads a tune and starts its start song on machine hostId.
     */
    public void loadTune(File file, String hostId) {
        host = hostId;
        tuneReady = false;
        psid.loadFile(file.getAbsolutePath());
    }

    /**
     * Called by the PSID parser once a file is read.
     */
    private void tuneLoaded() {
        boolean valid = psid.header.equals("PSID") || psid.header.equals("RSID");
        tuneReady = valid && psid.data.length > (psid.loadAddress == 0 ? 2 : 0);
        if (!tuneReady) {
            System.out.println("Not a SID tune: " + psid.header);
            SwingUtilities.invokeLater(() -> name.setText("Not a PSID/RSID file"));
            return;
        }
        song = Math.max(1, psid.startSong);
        SwingUtilities.invokeLater(this::showInfo);
        start();
    }

    private void showInfo() {
        name.setText("Name: " + psid.name);
        author.setText("Author: " + psid.author);
        released.setText("Released: " + psid.released);
        int sids = 1 + (psid.secondSIDAddress != 0 ? 1 : 0);
        format.setText(psid.header + " v" + psid.version + "   SIDs: " + sids + ((psid.flags >> 2 & 3) == 2 ? "   NTSC" : "   PAL"));
        addresses.setText("Load $" + Decode6502.hex(4, effectiveLoadAddress()) + "  Init $" + Decode6502.hex(4, psid.initAddress)
                + "  Play $" + Decode6502.hex(4, psid.playAddress));
        md5.setText("MD5: " + psid.checksum + (psid.hvsc.filename.isEmpty() ? "" : "  " + psid.hvsc.filename.trim()));
        showSong();
    }

    private void showSong() {
        songLabel.setText("Song " + song + " / " + psid.songs);
        String text = psid.hvsc.getStil(song);
        stil.setText(text.isEmpty() ? "(no STIL entry)" : text);
        stil.setCaretPosition(0);
        updateTime();
    }

    private void selectSong(int n) {
        if (!tuneReady || n < 1 || n > psid.songs) return;
        song = n;
        showSong();
        start();
    }

    private void togglePause() {
        GameLoopController.togglePause();
    }

    /**
     * Elapsed time of the song, against its HVSC length when known.
     */
    private void updateTime() {
        C64Core pla = playing;
        int seconds = 0;
        if (pla != null && pla.masterClock.cycles_per_second > 0) {
            seconds = (pla.masterClock.tick - songStartTick) / pla.masterClock.cycles_per_second;
        }
        int length = psid.hvsc == null ? 0 : psid.hvsc.getLength(song);
        time.setText("Time: " + timerOutput(Math.max(0, seconds), false) + (length > 0 ? " / " + timerOutput((length + 999) / 1000, false) : ""));
    }

    /**
     * Starts the current song: on the vsid machine at its next refresh, on any other machine as a
     * command between two batches of its game loop.
     */
    private void start() {
        if (!tuneReady) return;
        final int n = song;
        final String h = host;
        Runnable r = () -> {
            Application app = ApplicationManager.getApp(h);
            if (app instanceof MicroComputer computer && computer.getPLA("c:") instanceof C64Core pla) {
                startTune(pla, n);
            }
        };
        if (h.equals("vsid")) pendingStart = r;
        else GameLoopController.scheduler.executeCommand(r, true);
    }

    /**
     * The start waiting for the vsid machine, or null; called on its game loop thread.
     */
    Runnable takePendingStart() {
        Runnable r = pendingStart;
        pendingStart = null;
        return r;
    }

    /**
     * Hard reset, then the tune and its driver into RAM and the CPU onto the driver. Runs on the
     * game loop thread.
     */
    private void startTune(C64Core pla, int n) {
        pla.hardReset();
        playing = pla;
        songStartTick = pla.masterClock.tick;
        boolean kernal = psid.header.equals("RSID") || psid.playAddress == 0;
        if (kernal) {
            // Wait for the KERNAL to finish its start-up; the CPU is then changed between cycles.
            pla.mos6510.execute_at_idle(() -> GameLoopController.scheduler.executeCommand(() -> inject(pla, n, true), true), true);
        } else {
            inject(pla, n, false);
        }
    }

    private int effectiveLoadAddress() {
        byte[] d = psid.data;
        if (psid.loadAddress != 0 || d.length < 2) return psid.loadAddress;
        return (d[0] & 0xFF) | (d[1] & 0xFF) << 8;
    }

    private void inject(C64Core pla, int n, boolean kernal) {
        byte[] d = psid.data;
        int from = psid.loadAddress == 0 ? 2 : 0;
        int load = effectiveLoadAddress();
        int length = d.length - from;
        for (int i = 0; i < length; i++) {
            pla.updateRAM((load + i) & 0xFFFF, d[from + i] & 0xFF);
        }
        int init = psid.initAddress == 0 ? load : psid.initAddress;

        int size = kernal ? 16 : 160;
        int driver = driverAddress(load, length, size);
        int[] code = kernal ? kernalDriver(driver, init, n) : driver(pla, driver, init, psid.playAddress, n);
        for (int i = 0; i < code.length; i++) {
            pla.updateRAM(driver + i, code[i]);
        }

        if (psid.secondSIDAddress != 0) {
            pla.sidController.setSID2Address(psid.secondSIDAddress);
            try {
                pla.sidController.enableSecondSid(true);
            } catch (NullPointerException e) {
                System.out.println("Second SID not available on this machine");
            }
        }

        setCPU(pla, driver, kernal ? 0xF6 : 0xFF, kernal ? 0x20 : 0x24, code[0]);
        songStartTick = pla.masterClock.tick;
    }

    /**
     * Puts the CPU at pc as if it had just fetched opcode there: A, X, Y = 0, stack pointer sp,
     * status p, read cycle, no interrupt pending. Uses the CPU's own snapshot record (AC, X, Y,
     * SP, PC, P, DL, opcode, AB, state, halt, SB, index, two flag bytes, interrupt flags).
     */
    private static void setCPU(C64Core pla, int pc, int sp, int p, int opcode) {
        byte[] st;
        try {
            st = pla.mos6510.getState();
        } catch (NullPointerException e) {
            // A CPU that has not run a cycle yet has no record: all its flags are clear.
            st = new byte[21];
        }
        st[0] = st[1] = st[2] = 0;
        st[3] = (byte) sp;
        st[4] = (byte) pc;
        st[5] = (byte) (pc >> 8);
        st[6] = (byte) p;
        st[7] = (byte) opcode;
        st[8] = (byte) opcode;
        st[9] = (byte) pc;
        st[10] = (byte) (pc >> 8);
        // state 107 decodes the fetched opcode
        st[11] = 107;
        st[12] = 0;
        // next interrupt through $FFFE; bus mode: read, ready
        st[15] = 6 | 1 << 4;
        // keep only the RDY latch
        st[16] &= 1;
        pla.mos6510.restoreState(st);
    }

    /**
     * A free place for size bytes of driver: the tune's own free pages if it names them, else
     * the first of a few usual places that the tune does not cover.
     */
    private int driverAddress(int load, int length, int size) {
        List<Integer> places = new ArrayList<>();
        if (psid.startPage != 0 && psid.startPage != 0xFF && psid.pageLength > 0) places.add(psid.startPage << 8);
        for (int p : DRIVER_PLACES) places.add(p);
        for (int p : places) {
            if (p + size <= load || p >= load + length) return p;
        }
        return 0x0340;
    }

    /**
     * LDA #song-1; JSR init; then wait in a loop.
     */
    private static int[] kernalDriver(int at, int init, int n) {
        Code c = new Code(at);
        c.op(0xA9, n - 1);
        c.op(0x20, init & 0xFF, init >> 8);
        int loop = c.pc();
        c.op(0x4C, loop & 0xFF, loop >> 8);
        return c.bytes();
    }

    /**
     * The bare driver for a PSID with a play address (see the class comment).
     */
    private int[] driver(C64Core pla, int at, int init, int play, int n) {
        final int bank = 0x35;
        boolean cia = psid.header.equals("RSID") || ((n > 32 ? psid.speed >>> 31 : psid.speed >>> (n - 1)) & 1) == 1;
        int clock = pla.masterClock.cycles_per_second > 0 ? pla.masterClock.cycles_per_second : 985248;
        int latch = Math.round(clock / 60f);

        Code c = new Code(at);
        c.op(0x78);                     // SEI
        c.op(0xD8);                     // CLD
        c.op(0xA2, 0xFF); c.op(0x9A);   // LDX #$FF; TXS
        c.op(0xA9, 0x2F); c.op(0x85, 0x00);
        c.op(0xA9, bank); c.op(0x85, 0x01);
        int irqRef = c.pc();
        c.op(0xA9, 0); c.op(0x8D, 0xFE, 0xFF);      // IRQ vector low, patched below
        c.op(0xA9, 0); c.op(0x8D, 0xFF, 0xFF);      // IRQ vector high
        c.op(0xA9, 0); c.op(0x8D, 0xFA, 0xFF);      // NMI vector low
        c.op(0xA9, 0); c.op(0x8D, 0xFB, 0xFF);      // NMI vector high
        c.op(0xA9, 0x7F); c.op(0x8D, 0x0D, 0xDC); c.op(0x8D, 0x0D, 0xDD);
        c.op(0xAD, 0x0D, 0xDC); c.op(0xAD, 0x0D, 0xDD);
        c.op(0xA9, 0x00); c.op(0x8D, 0x1A, 0xD0);
        c.op(0xA9, 0xFF); c.op(0x8D, 0x19, 0xD0);
        if (cia) {
            // CIA 1 timer A, continuous, about 60 Hz; init may set its own rate.
            c.op(0xA9, latch & 0xFF); c.op(0x8D, 0x04, 0xDC);
            c.op(0xA9, latch >> 8); c.op(0x8D, 0x05, 0xDC);
            c.op(0xA9, 0x81); c.op(0x8D, 0x0D, 0xDC);
            c.op(0xA9, 0x11); c.op(0x8D, 0x0E, 0xDC);
        } else {
            // Raster interrupt once per frame at line $30.
            c.op(0xA9, 0x1B); c.op(0x8D, 0x11, 0xD0);
            c.op(0xA9, 0x30); c.op(0x8D, 0x12, 0xD0);
            c.op(0xA9, 0x01); c.op(0x8D, 0x1A, 0xD0);
        }
        c.op(0xA9, n - 1);              // song number
        c.op(0x20, init & 0xFF, init >> 8);
        c.op(0x78);                     // SEI, in case init left interrupts on
        c.op(0xA9, 0xFF); c.op(0x8D, 0x19, 0xD0);
        c.op(0xAD, 0x0D, 0xDC);
        c.op(0x58);                     // CLI
        int loop = c.pc();
        c.op(0x4C, loop & 0xFF, loop >> 8);

        int irq = c.pc();
        c.op(0x48); c.op(0x8A); c.op(0x48); c.op(0x98); c.op(0x48);
        c.op(0xA5, 0x01); c.op(0x48);
        c.op(0xA9, bank); c.op(0x85, 0x01);
        c.op(0xA9, 0xFF); c.op(0x8D, 0x19, 0xD0);
        c.op(0xAD, 0x0D, 0xDC);
        c.op(0x20, play & 0xFF, play >> 8);
        c.op(0x68); c.op(0x85, 0x01);
        c.op(0x68); c.op(0xA8); c.op(0x68); c.op(0xAA); c.op(0x68);
        int nmi = c.pc();
        c.op(0x40);                     // RTI

        int[] code = c.bytes();
        int o = irqRef - at;
        code[o + 1] = irq & 0xFF;
        code[o + 6] = irq >> 8;
        code[o + 11] = nmi & 0xFF;
        code[o + 16] = nmi >> 8;
        return code;
    }

    /**
     * Collects 6502 code bytes from a start address.
     */
    private static final class Code {
        private final int origin;
        private final List<Integer> bytes = new ArrayList<>();

        Code(int origin) {
            this.origin = origin;
        }

        void op(int... b) {
            for (int x : b) bytes.add(x & 0xFF);
        }

        int pc() {
            return origin + bytes.size();
        }

        int[] bytes() {
            int[] out = new int[bytes.size()];
            for (int i = 0; i < out.length; i++) out[i] = bytes.get(i);
            return out;
        }
    }
}
