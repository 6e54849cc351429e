package debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.event.WindowEvent;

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
        Find.waitFor(() -> pla.masterClock.tick > 200_000);

        MachineMonitorUI[] made = new MachineMonitorUI[1];
        SwingUtilities.invokeAndWait(() -> made[0] = Components.getDebugger());
        MachineMonitorUI monitor = made[0];
        SwingUtilities.invokeAndWait(() -> GameLoopController.startDebuggerMenuItem().doClick());
        Find.waitFor(() -> monitor.frame.isVisible());
        int tick = pla.masterClock.tick;
        Thread.sleep(300);
        assertEquals(tick, pla.masterClock.tick, "the machine is stopped");
        int pc = pla.getCurrentPC();
        assertEquals(pc, monitor.disassemblyPanel.debugLines[0], "the listing starts at the PC");
        assertTrue(monitor.register_labels.getText().contains("PC"), monitor.register_labels.getText());

        String registers = monitor.register_values.getText();
        SwingUtilities.invokeAndWait(() -> monitor.process_command(new String[] {"z", "2"}));
        assertTrue(pla.masterClock.tick - tick >= 2, "two instructions ran");
        assertTrue(!registers.equals(monitor.register_values.getText()), "the registers show the step");

        // The interrupt handler, entered through ($0314) every frame.
        int irq = ((pcb.ComputerPLA) pla).getRAM(0x314) | ((pcb.ComputerPLA) pla).getRAM(0x315) << 8;
        String bk = Integer.toHexString(irq);
        SwingUtilities.invokeAndWait(() -> monitor.process_command(new String[] {"bk", bk}));
        int closedAt = pla.masterClock.tick;
        SwingUtilities.invokeAndWait(() -> monitor.frame.dispatchEvent(new WindowEvent(monitor.frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(monitor.frame.isVisible());
        Find.waitFor(() -> monitor.frame.isVisible() && pla.getCurrentPC() == irq);
        assertTrue(pla.masterClock.tick > closedAt, "the machine ran again until the breakpoint");

        SwingUtilities.invokeAndWait(() -> monitor.process_command(new String[] {"bk", bk}));
        SwingUtilities.invokeAndWait(() -> monitor.frame.dispatchEvent(new WindowEvent(monitor.frame, WindowEvent.WINDOW_CLOSING)));
        int resumedAt = pla.masterClock.tick;
        Find.waitFor(() -> pla.masterClock.tick > resumedAt + 100_000);
        assertFalse(monitor.frame.isVisible(), "breakpoint removed");
    }
}
