/*
 * Drives the machine monitor on a running C64 from the test thread, doing each Swing step with
 * invokeAndWait and waiting with Find. It checks that the machine stops while the monitor shows,
 * that z steps it, and how device choice follows the host. Closing the window resumes the machine,
 * and a breakpoint both stops it and reopens the monitor. The breakpoint is set on the IRQ handler
 * because the machine enters it regularly. The second test runs monitor console commands and a
 * wide-character row through the text renderer without starting a machine.
 */
package debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.Application;
import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

import model.commodore64.StartC64;

import org.junit.jupiter.api.Test;

import pcb.PLA;

import ui.Components;
import ui.Find;

/**
 * The monitor on a running C64: Applications > Debugger stops the machine and shows registers and
 * disassembly at the PC; z steps; closing resumes; a breakpoint stops the machine and opens it
 * again.
 */
class MachineMonitorUITest {

    @Test
    void debuggerOpensStepsResumesOnCloseAndOpensOnABreakpoint() throws Exception {
        ApplicationManager.initialise();
        StartC64 c64 = (StartC64) ApplicationManager.getApp("c64");
        c64.startUp(new String[0]);
        PLA pla = c64.getPLA("c:");
        // Waiting for the clock lets the C64 finish starting before the debugger is opened.
        Find.waitFor(() -> pla.masterClock.tick > 200_000);

        MachineMonitorUI[] made = new MachineMonitorUI[1];
        // The one-element array carries the debugger out of the event-thread lambda.
        SwingUtilities.invokeAndWait(() -> made[0] = Components.getDebugger());
        MachineMonitorUI monitor = made[0];
        SwingUtilities.invokeAndWait(() -> GameLoopController.startDebuggerMenuItem().doClick());
        Find.waitFor(() -> monitor.frame.isVisible());
        int tick = pla.masterClock.tick;
        // A clock that has not moved after 300 ms shows the machine is stopped, not just slow.
        Thread.sleep(300);
        assertEquals(tick, pla.masterClock.tick, "the machine is stopped");
        int pc = pla.getCurrentPC();
        // The first disassembly line is expected at the PC where the machine stopped.
        assertEquals(pc, monitor.disassemblyPanel.debugLines[0], "the listing starts at the PC");
        assertTrue(monitor.register_labels.getText().contains("PC"), monitor.register_labels.getText());

        String registers = monitor.register_values.getText();
        // "z 2" steps two instructions, so the clock is expected to move at least two ticks and
        // the register text to change.
        SwingUtilities.invokeAndWait(() -> monitor.process_command(new String[] {"z", "2"}));
        assertTrue(pla.masterClock.tick - tick >= 2, "two instructions ran");
        assertTrue(!registers.equals(monitor.register_values.getText()), "the registers show the step");

        // A device chosen, then the monitor started for another host: the prompt names its computer.
        SwingUtilities.invokeAndWait(() -> monitor.process_command(new String[] {"device", "c:"}));
        // The chosen device is shown in capitals.
        assertEquals("C:", monitor.deviceID);
        String host = GameLoopController.hostID;
        // hostID is switched only for one startUp and restored before the second; after that the
        // device is expected back as "c:" for this computer.
        GameLoopController.hostID = "another";
        SwingUtilities.invokeAndWait(() -> monitor.startUp(new String[0]));
        GameLoopController.hostID = host;
        SwingUtilities.invokeAndWait(() -> monitor.startUp(new String[0]));
        assertEquals("c:", monitor.deviceID);

        // The interrupt handler, entered through ($0314) every frame.
        int irq = ((pcb.ComputerPLA) pla).getRAM(0x314) | ((pcb.ComputerPLA) pla).getRAM(0x315) << 8;
        String bk = Integer.toHexString(irq);
        SwingUtilities.invokeAndWait(() -> monitor.process_command(new String[] {"bk", bk}));
        int closedAt = pla.masterClock.tick;
        // A WINDOW_CLOSING event closes the monitor the way a user would, which lets the machine
        // run again.
        SwingUtilities.invokeAndWait(() -> monitor.frame.dispatchEvent(new WindowEvent(monitor.frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(monitor.frame.isVisible());
        // The breakpoint is expected to reopen the monitor with the PC on the handler.
        Find.waitFor(() -> monitor.frame.isVisible() && pla.getCurrentPC() == irq);
        assertTrue(pla.masterClock.tick > closedAt, "the machine ran again until the breakpoint");

        // The same bk command again is expected to remove the breakpoint, as the final check
        // shows.
        SwingUtilities.invokeAndWait(() -> monitor.process_command(new String[] {"bk", bk}));
        SwingUtilities.invokeAndWait(() -> monitor.frame.dispatchEvent(new WindowEvent(monitor.frame, WindowEvent.WINDOW_CLOSING)));
        int resumedAt = pla.masterClock.tick;
        // 100,000 more ticks with the window still hidden show the handler no longer stops the
        // machine.
        Find.waitFor(() -> pla.masterClock.tick > resumedAt + 100_000);
        assertFalse(monitor.frame.isVisible(), "breakpoint removed");
    }

    /** cd in capitals and cd to a file; a row of two-byte characters scrolled past its length. */
    @Test
    void consoleCdAndWideCharacters() throws Exception {
        // A real temporary file, so "cd" is tried against a file rather than a folder.
        File file = File.createTempFile("monitor", ".txt");
        file.deleteOnExit();
        RTF[] rtf = new RTF[1];
        SwingUtilities.invokeAndWait(() -> {
            ConsoleWindow c = new MachineMonitorUI().console;
            for (String line : new String[] {"CD..", "CD", "cd " + file, "dir"}) {
                c.insert(line);
                // Each line is entered by typing a newline through the console's first key
                // listener.
                c.window.getKeyListeners()[0].keyTyped(new KeyEvent(c.window, KeyEvent.KEY_TYPED, 0, 0, 0, '\n'));
            }
            rtf[0] = c.rtf;
        });
        String text = "";
        for (int i = 0; i < rtf[0].rows.size(); i++) text += rtf[0].getLineText(i) + "\n";
        // Changing into the file is expected to print this error.
        assertTrue(text.contains("The system cannot find the path specified"), text);
        // After the CD commands, dir is expected to list the parent of the jar's folder.
        assertTrue(text.contains("Directory of " + new File(Application.jarDir).getAbsoluteFile().getParent()), text);
        // Four two-byte characters, with the horizontal start set to 5, past the row's length.
        // Drawing the row is expected to return 0 without throwing.
        rtf[0].write("\u00e9\u00e9\u00e9\u00e9");
        rtf[0].displayStartH = 5;
        assertEquals(0, rtf[0].processLine(new BufferedImage(9, 9, BufferedImage.TYPE_INT_RGB).getGraphics(), 9, rtf[0].rows.size() - 1));
    }
}
