/*
 * Emulates a tape deck that plays pulses from a TAP image (or a T64 image loaded through the same
 * loader) into a read line, and records pulses from the CDO level back into the TAP data. A caller
 * runs getPulse once per machine cycle, usually through the Runnable from pulseCycle. getPulse
 * counts cycles in tape_pulse_delay, times the motor switch-off, and then either fires a pulse
 * when the count reaches the next scheduled delay or encodes the gap between rising CDO edges into
 * write_buffer. The menu and Tape Player keys change CSS and rw, which together with CMSC decide
 * the motor, and updateStatus queues a window refresh on the Swing thread. Recorded bytes are
 * copied into tap.dataBuffer at record_start when the buffer nearly fills or when the motor turns
 * off.
 */
package peripheral;

import app.Application;

import files.FileFormat;
import files.FileLoader;
import files.T64;
import files.TAP;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import pcb.ComputerPLA;
import pcb.signal.Input;

public abstract class CBM1530{
    /** Write buffer used to build write pulse-stream before inserted it into the tape file */
    private final byte[] write_buffer = new byte[65536];
    /**
     * Count of bytes in write_buffer not yet copied into the tape data; it is nonzero only while
     * recorded pulses wait to be flushed.
     */
    private int write_buffer_pos;

    /**
     * True while playing or stopped, false while recording; getPulse takes its record branch only
     * when this is false.
     */
    private boolean rw = true;

    /**
     * Counter shown on the player, wrapping from 999 back to 0.
     */
    private int timer;

    /**
     * Value of tape_pulse_delay at the last rising CDO edge, so the next edge can measure the gap
     * in cycles.
     */
    private int last_tape_pulse;

    /**
     * Last CDO level seen by getPulse; rising edges are found by comparing CDO with it.
     */
    private boolean last_CDO;

    /**
     * Value of tape_pulse_delay at which the next play pulse is due, advanced by each delay read
     * from the tape.
     */
    private int next;

    /**
     * Cycle count since the last rewind, incremented on every getPulse call in both play and
     * record.
     */
    private int tape_pulse_delay = 0;

    public boolean motorON =false;

    public final FileLoader file_loader;

    private final TAP tap;

    private final T64 t64;

    /** The Tape Player window, made the first time the menu item is chosen. */
    private JFrame player;
    private JLabel counterLabel, stateLabel, positionLabel;

    /**
     * Level written by the machine; while recording, each rising edge ends one pulse.
     */
    public boolean CDO = false;

    /**
     * True means the deck is stopped (shown as STOP); play clears it and stop sets it.
     */
    public boolean CSS = true;

    /**
     * Motor control level from the machine; together with CSS it decides whether the motor runs.
     */
    private boolean CMSC = false;

    public int clockAdjust = 0;

    /**
     * Calls of getPulse left before the motor turns off; 0 means no switch-off is pending.
     */
    private int motor_ttl;

    public CBM1530(ComputerPLA memory) {

        t64 = new T64(memory);
        tap = new TAP();

        // Load rewinds after reading, so playback starts from the first pulse; newFile gives an
        // empty tape with zero length.
        file_loader = new FileLoader(new FileFormat[]{tap,t64},
                "tape", new File(Application.paths.getFilename(memory.hostID + "_TAPE"))) {

            @Override
            public void load() {
                super.load();
                rewind();
            }

            @Override
            public void newFile(){
                tap.dataBuffer = new byte[0];
                reset_tape();
                tap.total_time = 0;
                updateStatus();
            }
        };
    }

    abstract protected void motorChanged();

    public void set_CMSC(boolean set){
        // Acts only when the level changes, so repeated writes of the same value don't restart the
        // motor timer.
        if(set ^ CMSC){
            CMSC = set;
            update_motor();
        }
    }

    private void update_motor() {
        // The motor runs only when both CMSC and CSS are false, and turning it on cancels any
        // pending switch-off. Otherwise a running motor is given 32000 getPulse calls before it
        // stops, and a stopped motor stays off.
        if(!CMSC && !CSS){
            setMotor(true);
            motor_ttl = 0;
        }else{
            if(motorON)  motor_ttl = 32000;
        }
    }

    private int getTapePulseDelay(){
        // Reaching the end of the image while running presses stop, which sets CSS and ends
        // recording, before the next delay is fetched.
        if(tap.eoi && !CSS) {
            stop();
            updateStatus();
        }

        return tap.get_next_pulse();
    }

    private void reset_tape(){
        // tape_pulse_delay and next restart together, so the first pulse fires after the tape's
        // first delay; last_CDO is synced so that a CDO level already high does not count as an
        // edge.
        tap.reset();
        tape_pulse_delay = 0;
        stop();
        next = getTapePulseDelay();
        last_CDO = CDO;
    }

    public JMenu menu(){
        JMenu menu = new JMenu("Datasette");
        menu.add(file_loader.getAction(0));
        menu.add(file_loader.getAction(1));
        menu.add(file_loader.getAction(3));
        menu.add(record);
        menu.add(play);
        menu.add(stop);
        menu.add(rewind);
        menu.add(new AbstractAction("Tape Player") {
            public void actionPerformed(ActionEvent e) {
                showPlayer();
            };
        });
        return menu;
    }

    private final AbstractAction record = new AbstractAction("Record") {
        public void actionPerformed(ActionEvent e) {
            // Ignored while already recording. Recording starts at the current read position
            // tap.p, overwriting from there, and measures its first gap from the current cycle
            // count.
            if(rw) {
                write_buffer_pos = 0;
                rw = false;
                last_tape_pulse = tape_pulse_delay;
                record_start = tap.p;
                tap.eoi = false;
                play();
            }
        }
    };

    private final AbstractAction play = new AbstractAction("Play") {
        public void actionPerformed(ActionEvent e) {
            // Starts only from stop and only when not at end of tape; clearing CSS starts the
            // motor if CMSC is also false.
            if(CSS && !tap.eoi)CSS(false);
        }
    };

    protected void CSS(boolean b) {
        // Shared by play and stop; update_motor must follow each change of CSS so that the motor
        // and its timer match it.
        CSS = b;
        update_motor();
        updateStatus();
    }

    private void play(){
        if(CSS && !tap.eoi)CSS(false);
    }

    private void rewind() {
        reset_tape();
        timer = 0;
        updateStatus();
    }

    /**
     * Attaches a tape image by name (.tap or .t64), as the Load menu item does.
     */
    public void attach(String filename) {
        // An image whose name matches T64's suffix goes to T64; any other name is read as TAP.
        if (t64.containsSuffix(filename)) t64.loadFile(filename);
        else tap.loadFile(filename);
        rewind();
    }

    /**
     * The three-digit tape counter: it advances about once a second of tape motion.
     */
    public int getCounter() {
        return timer;
    }

    /**
     * Shows the Tape Player: the counter, the deck's state and its keys.
     */
    private void showPlayer() {
        // The window and labels are built once and reused; later calls only refresh and show the
        // window.
        if (player == null) {
            player = new JFrame("Tape Player");
            counterLabel = new JLabel("000", SwingConstants.CENTER);
            counterLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
            counterLabel.setBorder(BorderFactory.createTitledBorder("Counter"));
            stateLabel = new JLabel("", SwingConstants.CENTER);
            positionLabel = new JLabel("", SwingConstants.CENTER);
            final JPanel info = new JPanel(new GridLayout(3, 1));
            info.add(counterLabel);
            info.add(stateLabel);
            info.add(positionLabel);
            final JPanel keys = new JPanel(new GridLayout(1, 4));
            keys.add(new JButton(record));
            keys.add(new JButton(play));
            keys.add(new JButton(rewind));
            keys.add(new JButton(stop));
            player.getContentPane().add(info, BorderLayout.CENTER);
            player.getContentPane().add(keys, BorderLayout.SOUTH);
            player.pack();
            player.setLocationByPlatform(true);
        }
        refreshPlayer();
        player.setVisible(true);
    }

    private void refreshPlayer() {
        if (player == null) return;
        counterLabel.setText(String.format("%03d", timer));
        // CSS takes precedence, so a stopped deck reads STOP even when rw is false.
        final String deck = CSS ? "STOP" : rw ? "PLAY" : "RECORD";
        stateLabel.setText(deck + (motorON ? ", motor on" : ", motor off") + (tap.eoi && CSS ? ", end of tape" : ""));
        final int length = Math.max(0, tap.dataBuffer.length - TAP.HEADER);
        // While recording, the position is where the next flushed byte will land, record_start
        // plus the pending bytes, clamped to 0..length. With 1000 data bytes after the header and
        // a position 250 bytes in, the label reads 25%; the long multiply keeps at*100 from
        // overflowing.
        final int at = Math.max(0, Math.min(length, (rw ? tap.p : record_start + write_buffer_pos) - TAP.HEADER));
        // total_time is shown in seconds by dividing it by 1,000,000.
        positionLabel.setText(length == 0 ? "no tape data" : (at * 100L / length) + "% of " + (tap.total_time / 1000000) + " s");
    }

    /**
     * Brings the Tape Player up to date; called on the machine's thread, so the window is changed
     * later on the Swing thread.
     */
    private void updateStatus(){
        // Does nothing until the window exists.
        if (player != null) SwingUtilities.invokeLater(this::refreshPlayer);
    }

    private final AbstractAction stop = new AbstractAction("Stop") {
        public void actionPerformed(ActionEvent e) {
            stop();
        };
    };

    private void stop() {
        // Only a running deck is stopped. Clearing rw ends recording, while bytes still in
        // write_buffer stay there until the motor timer runs out.
        if(!CSS) {
            CSS(true);
            rw = true;
        }
    }

    private final AbstractAction rewind = new AbstractAction("Rewind") {
        public void actionPerformed(ActionEvent e) {
            rewind();
        };
    };

    public boolean getPulse(){

        boolean pulse = false;

        // When the switch-off delay runs out, the motor stops and any recorded bytes still
        // buffered are written to the tape.
        if(motor_ttl > 0) {
            if (--motor_ttl == 0) {
                setMotor( false);
                if(write_buffer_pos>0){
                    insert_new_data();
                }
            }
        }

        // periodically update status display
        if((tape_pulse_delay & 0xFFFFF) == 0xFFFFF){
            // The counter steps once every 1,048,576 calls, when the low 20 bits of
            // tape_pulse_delay are all ones, whether playing, recording or stopped.
            timer++;
            if(timer>999) timer = 0;
            updateStatus();
        }

        if(!rw) {
            // record
            if (last_CDO ^ CDO) {
                // Only rising edges are measured; a falling edge just updates last_CDO.
                last_CDO = CDO;
                if (CDO) {
                    // The gap is stored in units of 8 cycles: 400 cycles gives the byte 50, and
                    // the largest short form is 2040, giving 255. Longer gaps are written as a 0
                    // marker followed by the cycle count in three bytes, low byte first, so 3000
                    // cycles becomes 0, 0xB8, 0x0B, 0x00.
                    int value = tape_pulse_delay - last_tape_pulse;
                    if (value > (255 << 3)) {
                        write_buffer[write_buffer_pos++] = 0;
                        write_buffer[write_buffer_pos++] = (byte) (value & 0xFF);
                        write_buffer[write_buffer_pos++] = (byte) ((value >> 8) & 0xFF);
                        write_buffer[write_buffer_pos++] = (byte) ((value >> 16) & 0xFF);
                    } else if (value < 8) {
                        // Gaps under 8 cycles would encode as 0, the long-gap marker, so nothing
                        // is stored for them; last_tape_pulse still moves on, so the next gap is
                        // measured from this edge.
                        System.out.println("Write error");
                    } else {
                        write_buffer[write_buffer_pos++] = (byte) (value >> 3);
                    }

                    // Flushes once 65532 bytes are used, so 4 free bytes always remain for the
                    // longest entry.
                    if (write_buffer_pos>=(write_buffer.length-4)) {
                        insert_new_data();
                    }
                    last_tape_pulse = tape_pulse_delay;
                }
            }
            tape_pulse_delay++;
        }else{
            // play
            // test if its time to generate another pulse and if so fetch
            // the delay to the following pulse.
            if((tape_pulse_delay++) == next) {
                next += getTapePulseDelay();
                pulse = true;
            }
        }
        return pulse;
    }


    public Runnable pulseCycle(Input readLine) {
        // The line's state number is read once; each pulse sets the state and at once clears it,
        // giving one brief assertion per pulse.
        int pulseMask = readLine.getStateNumber();
        return () -> {
            if (getPulse()) {
                readLine.setState(pulseMask);
                readLine.clearState(pulseMask);
            }
        };
    }

    private void setMotor(boolean set){
        // Returns without effect when unchanged, so motorChanged runs only on a real change.
        if(set == motorON){
            return;
        }

        motorON = set;

        motorChanged();
        updateStatus();
    }

    /**
     * Offset in tap.dataBuffer where the next flushed recorded bytes go; it starts at tap.p when
     * recording begins.
     */
    private int record_start;

    private void insert_new_data() {
        // The array grows only when the recorded bytes run past its end, keeping everything before
        // record_start; otherwise the copy overwrites in place, and any bytes after the new data
        // remain.
        if(write_buffer_pos + record_start >tap.dataBuffer.length){
            byte[] temp = new byte[write_buffer_pos + record_start];
            System.arraycopy(tap.dataBuffer, 0, temp, 0, tap.dataBuffer.length);
            tap.dataBuffer = temp;
        }

        System.arraycopy(write_buffer, 0, tap.dataBuffer, record_start, write_buffer_pos);
        record_start += write_buffer_pos;
        write_buffer_pos = 0;
        tap.update_tape_info();
        updateStatus();
    }
}
