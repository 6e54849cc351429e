package pcb;

import config.ConfigManager;
import config.SettingsUI;

import gameloop.GameLoopController;

import input.Keyboard;

import java.awt.event.KeyEvent;

import ui.Components;

/**
 * Abstract class representing the Program Logic Array (PLA) for computer
 * systems, which manages the motherboard layout and clock cycle programming.
 */
public abstract class ComputerPLA extends PLA {
    /**
     * Key passed to ConfigManager.getConfig by altKey and requestReset, so it must name a
     * configuration that ConfigManager knows.
     */
    public final String hostID;
    /**
     * Flag used with a test cartridge to support testbench functionality.
     */
    public boolean testBenchON;
    /**
     * Default action to shut down the game loop, 50000 cycles (two or more frames) later, so that
     * the exit screenshot shows what the program left on the screen.
     */
    public static Runnable testbenchCartridge = () -> GameLoopController.scheduler.set_TTL(50000L, GameLoopController::shutDown);
    /**
     * Must be assigned before altKey is called, which reads alt_command and CTRL from it.
     */
    public Keyboard keyboard;

    /**
     * Constructor for creating a PLA for a specific computer system.
     *
     * @param computerID Identifies the computer system.
     */
    public ComputerPLA(String computerID) {
        hostID = computerID;
    }

    /**
     * Handles the "Alt" key followed by another key.
     */
    public void altKey() {
        // Only these four Alt combinations are handled. Any other key falls through with no
        // effect.
        switch (keyboard.alt_command) {
            case KeyEvent.VK_ENTER:
                SettingsUI.fullScreen.toggleFullScreen(Components.getVDU("primary"));
                break;
            case KeyEvent.VK_PAUSE:
                GameLoopController.togglePause();
                break;
            case KeyEvent.VK_R:
                // The CTRL state picks the reset kind, so Ctrl+Alt+R requests a hard reset and
                // Alt+R alone a soft one.
                ConfigManager.getConfig(hostID).reset(keyboard.CTRL);
                break;
            case KeyEvent.VK_W:
                GameLoopController.toggleWarp();
                break;
        }
    }

    public abstract void updateGameLoop();

    /**
     * Requests a reset of the host configuration.
     *
     * @param hard True for a hard reset.
     */
    public void requestReset(boolean hard) {
        ConfigManager.getConfig(hostID).reset(hard);
    }

    /**
     * The field of the same name below runs updateGameLoop, not this method.
     */
    public abstract void setClockSpeed();

    public abstract int getTime();

    /**
     * Runnable task that updates the game loop.
     */
    protected final Runnable setClockSpeed = this::updateGameLoop;

    /**
     * Returns a resource ID for a debug breakpoint. Should be overridden by each
     * class.
     */
    public String id() {
        // Subclasses are expected to return their own breakpoint resource ID.
        return "c";
    }

    /**
     * Required functionality for handling writes to memory addresses.
     *
     * @param address RAM address to write to.
     * @param data    Data value to write.
     */
    public abstract void updateRAM(int address, int data);

    /**
     * Retrieves the current contents of the RAM at a specified address.
     *
     * @param address Address to retrieve the value from.
     * @return The current value at the specified address.
     */
    public int getRAM(int address) {
        // By default every address reads as 0 until a subclass overrides this.
        return 0;
    }

    /**
     * Executes a GPU DMA (Direct Memory Access) refresh cycle on memory reads.
     */
    public void gpuRefreshCycle() {
    }

    /**
     * Clears all circuits in the current PLA design and releases any memory
     * used.
     */
    public void cleanState() {
    }
}
