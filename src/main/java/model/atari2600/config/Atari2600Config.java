/*
 * Turns command-line arguments into pending state and applies it to the console's PLA. command
 * scans the arguments, records a cartridge path and routes each -name or +name switch to the
 * switch handler, which sets action-flag bits, a cycle limit or warp mode. applyAction, called
 * with the PLA, then inserts that cartridge, performs any requested reset, installs the cycle
 * limit and refreshes the GPU. Settings UI requests are forwarded to the UI object registered
 * under the same host ID.
 */
package model.atari2600.config;

import config.Config;
import config.ConfigConstants;
import config.ConfigManager;

import files.FileFormat;

import gameloop.GameLoopController;

import model.atari2600.Atari2600PLA;

public class Atari2600Config extends Config {

    public final String hostID;

    public Atari2600Config(String machineID) {
        this.hostID = machineID;
    }

    @Override
    public void createSettingsUI(boolean isOpen) {
        Atari2600ConfigUI ui = (Atari2600ConfigUI) ConfigManager.getConfigUI(hostID);
        ui.createSettingsUI(isOpen);
    }

    @Override
    protected FileFormat createFileFormat(String fileExtension) {
        return null;
    }

    @Override
    protected void createState() {

    }

    @Override
    public void restoreState(byte[] state) {

    }

    @Override
    public void shutDown() {

    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public void command(String[] arguments) {

        // Arguments of one character are skipped; the switch handler returns the index of the last
        // argument it consumed, so the loop resumes after any value it took.
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].length() > 1) {
                char command = arguments[i].charAt(0);

                if (command == '-' || command == '+') {
                    i = command(arguments[i].substring(1), command, arguments, i);
                } else if (new java.io.File(arguments[i]).isFile()) {
                    // a bare file name is a cartridge image
                    cartridgeFile = arguments[i];
                }
            }
        }
    }

    /**
     * Cartridge image named on the command line, plugged in by the next applyAction.
     */
    private String cartridgeFile;
    /**
     * Cycle limit parsed by limitcycles, read by applyAction only when the SET_TTL bit is set.
     */
    private long TTL;

    public void applyAction(Atari2600PLA pla) {
        if (cartridgeFile != null) {
            pla.atari2600_cartridge.insert(cartridgeFile);
            // Cleared so the image is inserted only on the first applyAction after it was named.
            cartridgeFile = null;
        }
        pla.atari2600_cartridge.insertPending();
        int action = getActionFlag();

        if (action != 0) {
            // bit 0: reset requested, bit 1: hard reset
            boolean reset = (action & ConfigConstants.RESETPENDING) != 0;

            if (reset) {
                // Reached only when the RESETPENDING bit is also set; all HARDRESET bits must be
                // present to choose a hard reset over a soft one.
                if ((action & ConfigConstants.HARDRESET) == ConfigConstants.HARDRESET) {
                    pla.hardReset();
                } else {
                    pla.softReset();
                }
            }
            if ((action & ConfigConstants.SET_TTL) != 0) {
                GameLoopController.scheduler.set_TTL(TTL, GameLoopController.scheduler.defaultTTL);
            }
        }
        pla.gpuRefreshCycle();
    }

    protected int command(String commandString, char sign, String[] arguments, int index) {

        switch (commandString) {
            case "warp":
                // A minus sign turns warp on, a plus sign turns it off.
                GameLoopController.setWarpMode(sign == '-');
                break;

            case "hardreset":
                setActionFlagMask(ConfigConstants.HARDRESET);
                break;

            case "softreset":
                setActionFlagMask(ConfigConstants.RESETPENDING);
                break;

            case "limitcycles":
                // ends the run after this many CPU cycles (applied by applyAction)
                if (index + 1 < arguments.length) {
                    try {
                        // The index advances before parsing, so a non-numeric value is still
                        // consumed but leaves TTL and the flag unchanged; for example -limitcycles
                        // 5000 sets TTL to 5000 and returns i+1, so the loop skips 5000.
                        TTL = Long.parseLong(arguments[++index]);
                        setActionFlagMask(ConfigConstants.SET_TTL);
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;

            case "exitscreenshot":
                // taken by the launcher; skip the file name
                index++;
                break;

            case "console":
            case "debugcart":
                break;

            default:
                // Unknown switch names are printed and otherwise ignored.
                System.out.println(commandString);
                break;
        }
        return index;
    }
}
