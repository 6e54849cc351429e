/*
 * Runs a Swing debugging monitor for the emulated computer: a console for typed commands, a
 * register readout above it and a scrollable disassembly listing beside it. Each console line is
 * split into tokens and handed to process_command. That method dispatches to the assemble,
 * breakpoint, disassemble, memory-dump and execute helpers, or passes unknown commands to the
 * selected device's PLA. All of them act on the shared machineState and its peekAddress, the
 * address that listing, dumping and assembling start from. startUp reconnects to the current host
 * and shows the frame; suspend hides it and starts the game loop again.
 */
package debug;

import app.Application;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import model.MicroComputer;

import mos.cpu.Assemble6502;
import mos.cpu.Decode6502;

import pcb.PLA;

public class MachineMonitorUI extends Application {
    /**
     * PLA of the device being inspected; the device command swaps it, and every command acts on
     * it.
     */
    PLA machineState;
    /**
     * Device prefix printed in the prompt and in listing and dump lines; it is upper-cased when
     * the device command changes it.
     */
    String deviceID = "c:";
    MicroComputer computer;
    /**
     * Host id the monitor is attached to; startUp compares it with the game loop's host to decide
     * whether to reconnect.
     */
    private String hostID = "";
    /**
     * Console scrollback per host id, so returning to a host restores its earlier output instead
     * of writing a fresh banner.
     */
    final Map<String,RTF> rtf=new HashMap<>();
    protected final JFrame frame = new JFrame();
    final JLabel register_labels=new JLabel();
    final JLabel register_values=new JLabel();
    final JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    /**
     * Overridden so the panel reads the machineState field on each call and so follows a device
     * switch.
     */
    DisassemblyPanel disassemblyPanel =new DisassemblyPanel(){
        @Override
        public PLA getMachineState() {
            return(machineState);
        }
    };

    /**
     * Routes each line typed into the console to process_command.
     */
    ConsoleWindow console=new ConsoleWindow() {
        @Override
        protected void command(String[] command) {
            process_command(command);
        }
    };

    /**
     * Builds the layout with the console in the center, the register labels on top and the
     * disassembly panel with its scroll bar on the left; the frame is packed here but only shown
     * by startUp.
     */
    public MachineMonitorUI() {
        final Font debuggerFont = new Font("Monospaced", Font.BOLD, 14);
        console.window.setFont(new Font("Monospaced", Font.PLAIN, 14));
        // Each wheel notch moves the listing five addresses, and negative rotation scrolls up.
        scrollBar.addMouseWheelListener(e -> scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation() * 5));

        final JPanel box = new JPanel(new BorderLayout());
        final JPanel debugger = new JPanel(new BorderLayout());
        debugger.add(console.consoleWindow, BorderLayout.CENTER);
        box.add(debugger, BorderLayout.CENTER);
        final JPanel registers = new JPanel();
        registers.setLayout(new BoxLayout(registers, BoxLayout.PAGE_AXIS));
        register_labels.setFont(debuggerFont);
        register_values.setFont(debuggerFont);
        registers.add(register_labels);
        registers.add(register_values);
        box.add(registers, BorderLayout.NORTH);

        Toolkit.getDefaultToolkit().getScreenSize();
        register_labels.getFontMetrics(debuggerFont);
        scrollBar.setMaximum(65535);
        disassemblyPanel.disassembleWindow.setFont(debuggerFont);
        box.add(disassemblyPanel, BorderLayout.WEST);
        // The bar scrolls the listing through the 64K address space.
        scrollBar.addAdjustmentListener(e -> disassemblyPanel.updateDebugWindow(e.getValue(), true));
        disassemblyPanel.add(scrollBar, BorderLayout.EAST);

        frame.add(box);

        // Closing the window only suspends the monitor and hands control back to the game loop;
        // the frame is kept for the next startUp.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                MachineMonitorUI.this.suspend();
            }
        });
        frame.validate();
        frame.pack();
    }

    /**
     * Moves the shared peek address to the program counter so the next listing, dump or assembly
     * starts there, and scrolls the panel to it.
     */
    private void setToCurrentPC() {
        machineState.peekAddress=machineState.getCurrentPC();
        disassemblyPanel.updateDebugWindow(machineState.getCurrentPC(), true);
    }

    /**
     * The one operand is a cycle count read as hex, so "r 10" runs 16 cycles; no operand or
     * several return ILLEGALOPERAND, and a non-hex count becomes -1 and runs nothing.
     */
    private int execute(final String[] arg) {
        final int[] args=getConvertedArgs(arg);
        if(args.length!=1)return(ErrorHandler.ILLEGALOPERAND);
        machineState.setDefaultBank();
        // "e" runs silently, "step" and "z" print each cycle with fetchCycleOnly set, and "r"
        // prints each full cycle.
        switch (arg[0].toLowerCase()) {
            case "e":
                executeCycle(args[0], false, false);
                break;
            case "step":
            case "z":
                executeCycle(args[0], true, true);
                break;
            case "r":
            default:
                executeCycle(args[0], true, false);
                break;
        }
        return(ErrorHandler.OK);
    }

    private int breakPoint(final String[] arg) {
        int[] args=getConvertedArgs(arg);
        if(args.length>0) {
            boolean repaintRequired=false;
            // Stage 0 skips leading words: "exec" is ignored, and any other non-hex word ends
            // parsing before anything is toggled. The first hex value moves to stage 1 and falls
            // through, and every later token must then be an address, so "bk exec 1000 2000"
            // toggles 0x1000 and 0x2000.
            int stage=0;
            for(int i=0;i<args.length;i++){
                switch (stage) {
                    case 0:
                        // args is offset by one from arg, so arg[i + 1] is the word behind
                        // args[i].
                        if (args[i] == -1)
                            switch (arg[i + 1].toLowerCase()) {
                                case "exec":
                                    continue;
                                default:
                                    i = args.length;
                                    continue;
                            }
                        else stage++;
                    case 1:
                        // A word after an address, as in "bk 1000 exec", is a syntax error, though
                        // earlier addresses stay toggled.
                        if(args[i]==-1)return(ErrorHandler.SYNTAXERROR);
                        // Only the low 16 bits are used, so 11000 toggles 0x1000.
                        args[i] &= 0xFFFF;
                        machineState.toggleBreakpoint(args[i]);
                        // Repeating an address clears its breakpoint again, and only a newly set
                        // one is reported.
                        if (machineState.getBreakpoint(args[i]))
                            console.write("BREAK: "+deviceID + Decode6502.hex(4, args[i]) + " (Stop on exec)");
                        // The listing is repainted only when a toggled address is among the lines
                        // it shows.
                        for (final int debugLine : disassemblyPanel.debugLines)
                            if (debugLine == args[i]) {
                                repaintRequired = true;
                                break;
                            }
                        break;
                    default:
                        return(ErrorHandler.SYNTAXERROR);
                }
            }
            if(repaintRequired)disassemblyPanel.disassembleWindow.repaint();
        }else {
            boolean noBP=true;
            for(int a=0;a<65536;a++)
                if(machineState.getBreakpoint(a)) {
                    noBP = false;
                    console.write("Breakpoint:" + Decode6502.hex(4, a));
                }
            if(noBP)console.write("No breakpoints are set");
        }
        return(ErrorHandler.OK);
    }

    /**
     * Needs an address and at least one instruction token; the address goes through
     * Assemble6502.convert in base 16 and must lie in 0..FFFF. The tokens are rejoined with single
     * spaces for assembleLine, whose code is returned. Two or fewer tokens return END, which ends
     * assembly entry.
     */
    private int assemble(final String[] arg) {
        if(arg.length>2) {
            final int pc= Assemble6502.convert(arg[1], 16);
            if (pc < 0 || pc > 0xFFFF)
                return(ErrorHandler.OUTOFRANGE);
            machineState.peekAddress = pc;
            final StringBuilder s = new StringBuilder();
            for (int i = 2; i < arg.length; i++)
                s.append(arg[i]).append(' ');
            return(machineState.assembleLine(s.toString()));
        }
        return(ErrorHandler.END);
    }

    /**
     * Dispatches on the first token, ignoring case; on OK the register readout and prompt are
     * refreshed, otherwise the code's message is printed in red.
     */
    protected void process_command(final String[] arg) {
        int errorCode=ErrorHandler.OK;
        switch (arg[0].toLowerCase()) {
            case "a":
                errorCode = assemble(arg);
                if (errorCode == ErrorHandler.OK) {
                    setCursor();
                    // After a line assembles, the prompt is pre-filled with "a" and the peek
                    // address assembleLine left behind, so the next instruction can be typed
                    // straight away; the return skips the common tail.
                    console.writeCommand("a " + Decode6502.hex(4, machineState.peekAddress & 0xFFFF) + " ");
                    disassemblyPanel.repaint();
                    return;
                }else if(errorCode==ErrorHandler.END)errorCode=ErrorHandler.OK; // Assemble ended successfully
                break;
            case "break":
            case "bk":
                errorCode = breakPoint(arg);
                break;
            case "bank":
                // Without a name the banks are listed; an unknown name is reported in red but
                // leaves errorCode at OK.
                if (machineState.banksAvailable())
                    if (arg.length == 1) {
                        console.write("Available banks:");
                        console.write(machineState.showBanks());
                    } else if (machineState.setBank(arg[1])) {
                        console.write("Switched to '" + arg[1] + "' bank");
                        disassemblyPanel.disassembleWindow.repaint();
                    } else {
                        console.write("Unknown bank name '" + arg[1] + "'", Color.RED);
                    }
                else console.write("Banks not available in this memspace");
                break;
            case "disass":
            case "d":
                errorCode = disassemble(getConvertedArgs(arg));
                break;
            case "mem":
            case "m":
                errorCode = md(getConvertedArgs(arg));
                break;
            case "device":
                // With no device name this case falls through to execute, which returns
                // ILLEGALOPERAND because no count is given.
                if(arg.length>1) {
                    final PLA newMachineState = computer.getPLA(arg[1]);
                    if (newMachineState == null) {
                        errorCode = ErrorHandler.DEVICENOTFOUND;
                        break;
                    }
                    deviceID = arg[1].toUpperCase();
                    machineState = newMachineState;
                    setToCurrentPC();
                    break;
                }
            case "e":
            case "r":
            case "step":
            case "z":
                errorCode = execute(arg);
                break;
            case "x":
                suspend();
                break;
            case "reset":
                machineState.hardReset();
                break;
            default:
                // Commands not handled here go to the device's own PLA, whose result is treated as
                // an ErrorHandler code.
                errorCode = machineState.command(arg, console);
        }
        if(errorCode==ErrorHandler.OK)
            setCursor();
        else
            console.write(ErrorHandler.getErrorMessage(errorCode), Color.RED);
    }

    /**
     * Converts every token after the command to an int: hex that fits an int becomes its value,
     * anything else -1. A "c:"/"C:" prefix is stripped in place, so "c:1000" gives 0x1000. A bare
     * "c:" is not stripped. The result is empty when only the command is given.
     */
    public static int[] getConvertedArgs(final String[] arg) {
        final int[] args=new int[arg.length-1];
        for(int l=1; l< arg.length; l++){
            // Only a C or c letter is stripped; another prefix such as "d:1000" is left and then
            // fails the hex match, giving -1.
            if(arg[l].length()>2&&arg[l].charAt(1)==':'){
                switch(arg[l].charAt(0)){
                    case 'C':
                    case 'c':
                        arg[l]=arg[l].substring(2);
                        break;
                    default:
                }
            }
            // The pattern allows leading zeros and at most eight significant digits, the first no
            // higher than 7, so the value stays non-negative: "7fffffff" parses, while "80000000"
            // and "0x10" give -1.
            args[l-1]=arg[l].matches("0*[0-7]?[0-9a-fA-F]{1,7}")?Integer.parseInt(arg[l], 16):-1;
        }
        return (args);
    }

    /**
     * The monitor is paused, not discarded: the blinker stops, the frame hides and the game loop
     * is started; startUp later shows the frame and restarts the blinker.
     */
    @Override
    public void suspend() {
        console.stopBlinker();
        frame.setVisible(false);
        GameLoopController.start();
    }

    @Override
    public void shutdown() {

    }

    /**
     * Points the console at the host's scrollback buffer, creating one and writing the banner the
     * first time a host id is seen; console.update then redraws.
     */
    public void setRTF(final String hostID) {
        if (rtf.containsKey(hostID))
            console.rtf = rtf.get(hostID);
        else {
            final RTF rtf=new RTF();
            this.rtf.put(hostID, rtf);
            console.rtf=rtf;
            console.write("Z64K " + hostID + " Emulator [Monitor Version 2.0 - build 2020.02.10]");
            console.write("        Copyright (c) 2014-2020 Alex Example");
            console.write("");
        }
        console.update();
    }

    @Override
    public void startUp(final String[] args) {
        // Reconnects only when the game loop reports a different host: console buffer, computer
        // and the "c:" device are reset, so a later start on the same host keeps the selected
        // device.
        if(!hostID.equals(GameLoopController.hostID)){
            hostID =GameLoopController.hostID;
            setRTF(hostID);
            computer=GameLoopController.microComputer;
            machineState=computer.getPLA("c:");
            deviceID="c:";
        }
        // Startup arguments run as commands before the view is moved to the program counter.
        command(args);
        setToCurrentPC();
        frame.setVisible(true);
        console.startBlinker();
        setCursor();
    }

    /**
     * Each string is one command line, split on runs of whitespace; a leading space leaves an
     * empty first token, which reaches the PLA's own command handler.
     */
    public void command(final String[] args) {
        for(final String arg:args){
            System.out.println(arg);
            final String[] command=arg.split("\\s+");
            process_command(command);
        }
    }

    /**
     * Refreshes the register readout and sets the prompt to the device prefix and program counter,
     * for example "(c:1000) " at PC 0x1000.
     */
    private void setCursor() {
        register_labels.setText(machineState.getStateLabels());
        register_values.setText(machineState.getStateValues());
        console.setCommandString("("+deviceID+Decode6502.hex(4, machineState.getCurrentPC())+") ");
        console.window.requestFocus();
    }

    /**
     * A start address lists 20 instructions from it, or up to an end address inclusive when one is
     * given; with no operands 20 lines continue from the current peek address. A non-hex start or
     * an end below the start returns ILLEGALOPERAND.
     */
    private int disassemble(final int[] args) {
        if(args.length>0){
            if(args[0]<0)return(ErrorHandler.ILLEGALOPERAND);
            machineState.peekAddress=args[0];
            if(args.length>1){
                if(args[1]<machineState.peekAddress)return(ErrorHandler.ILLEGALOPERAND);
                // The loop ends only once machineState.disassemble moves peekAddress past the end.
                while(machineState.peekAddress<=args[1]){
                    console.write("."+deviceID+machineState.disassemble(true));
                }
                return(ErrorHandler.OK);
            }
        }
        for(int i=0;i<20;i++)
            console.write("."+deviceID+machineState.disassemble(true));
        return(ErrorHandler.OK);
    }

    /**
     * Dumps 256 bytes from the peek address by default; one operand sets the start and two give an
     * inclusive range, so "m 1000 100f" shows 16 bytes. Each row holds an address, the byte values
     * and their characters.
     */
    private int md(final int[] args) {
        int address=0;
        int number=256;
        if(args.length>0) {
            if(args.length>2)return(ErrorHandler.ILLEGALOPERAND);
            if(args.length>1){
                if(args[0]>=65536||args[1]<args[0])return(ErrorHandler.ILLEGALOPERAND);
                number = args[1] + 1 - args[0];
            }
            if(args[0]==-1)return(ErrorHandler.ILLEGALOPERAND);
            address = args[0];
            machineState.peekAddress = args[0];
        }else address = machineState.peekAddress;
        final int[] md = machineState.md(number);
        // count is the address where the current row of 16 bytes ends.
        int count = address + 16;
        final StringBuilder text = new StringBuilder(16);
        text.append(Decode6502.hex(4, address)).append(": ");
        // extra space after every group of four bytes
        final int mask = (address - 1) & 3;
        final StringBuilder chars = new StringBuilder(16);
        for (int n:md) {
            if (address == count) {
                // Masking at each row start wraps the dump past FFFF, so a row at FFF8 is followed
                // by one at 0008.
                address &= 0xffff;
                count = address + 16;
                console.write(">" + deviceID + text.toString() + chars.toString());
                chars.setLength(0);
                text.setLength(0);
                text.append(Decode6502.hex(4, address)).append(": ");
            }
            text.append(Decode6502.hex(2, n)).append(" ");
            chars.append(getPetscii((char) n));
            // Groups count from the first byte shown: from 0x1000 the mask is 3, so spaces follow
            // 1003, 1007 and so on; from 0x1001 it is 0, so the first space follows 1004.
            if ((address & 3) == mask) text.append(' ');
            address++;
        }
        // Writes the last row, which may be partial.
        console.write(">" + deviceID + text.toString() + chars.toString());
        return(ErrorHandler.OK);
    }

    /**
     * Only codes 32 to 122, space through 'z', are shown as themselves; all others print as '.'.
     */
    private char getPetscii(final int source){
        if(source<32||source>122)return('.');
        else return((char)source);
    }

    /**
     * A count of zero or less runs nothing. In debug mode each cycle's trace goes to the console,
     * and afterwards the listing moves to the new program counter.
     */
    private void executeCycle(final int number, final boolean debug, final boolean fetchCycleOnly) {
        for (int i = 0; i < number; i++) {
            if (debug) console.write(machineState.debugCycle(fetchCycleOnly));
            else machineState.executeCycle();
        }
        disassemblyPanel.updateDebugWindow(machineState.getCurrentPC(), false);
    }
}
