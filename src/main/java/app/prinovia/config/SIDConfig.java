/*
 * Turns an array of command-line style arguments into pending configuration bits and one-shot
 * action flags for the emulated machine, then applies them when applyAction is called with the
 * machine. command builds newState from requestedStatus, lets the option helper edit it, and
 * commits it through updateUIState, while load and the cartridge format set action bits such as
 * AUTO_RUN or LOAD_CRT. applyAction handles the action flags in a fixed order (test bench,
 * cartridge, program load, key input, reset, cycle limit), then pushes changed configuration bits
 * to the chips through applyState. Arguments therefore take effect only on the next applyAction
 * call.
 */
package app.prinovia.config;

import app.Application;
import app.ApplicationManager;
import app.prinovia.PrinoVia;
import app.prinovia.SIDPLA;

import config.CBMConfig;
import config.ConfigConstants;

import files.FileFormat;

import gameloop.GameLoopController;

import java.io.File;

import model.commodore64.C64Core;
import model.commodore64.cartridge.CartridgeImage;

import mos.videochip.vicii.DecodeVICII;

public class SIDConfig extends CBMConfig {
    /**
     * Cartridge held between loadCartridge and the LOAD_CRT branch of applyAction, which builds
     * the cartridge from it.
     */
    CartridgeImage image;
    /**
     * Working copy of the configuration bits during one command call; the option helper edits it
     * and updateUIState commits it at the end.
     */
    protected int newState;
    /**
     * Cycle limit from -limitcycles; applyAction hands it to the scheduler, multiplied by
     * ttlMultiplier, when SET_TTL is set.
     */
    private long TTL;

    public SIDConfig(String name) {
        super(name);
        // PAL video, new CIA models
        defaultState = ConfigConstants.CIA1 | ConfigConstants.CIA2;
        // defaultState is also what restoreState and the "-default" option return to.
        setConfigFlagMask(defaultState);
        setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
    }

    @Override
    protected void createState() {
    }

    @Override
    public void createSettingsUI(boolean showDebug) {
    }

    @Override
    public void command(String[] cmds) {
        // Arguments of one character are skipped. A leading '-' or '+' marks an option; any other
        // argument is taken as a file name. Example: {"-ntsc", "game.prg"} sets newState to NTSC,
        // then loads the program with AUTO_RUN.
        int pos = 0;
        // Starting from the requested bits means each option changes only the bits it names.
        newState = requestedStatus;
        while(pos < cmds.length) {
            if(cmds[pos].length() > 1) {
                char identifier = cmds[pos].charAt(0);
                switch (identifier) {
                    case '-':
                    case '+':
                        // The helper returns the index of the last argument it used, so pos++
                        // below skips a consumed value. Example: "-ciamodel", "1" at index 0
                        // returns 1, and the loop resumes at 2.
                        pos = command(cmds[pos].substring(1), identifier, cmds, pos);
                        break;
                    default:
                        load(cmds[pos], 8);
                }
            }
            pos++;
        }
        // All options are committed together, so one difference mask covers the whole array.
        updateUIState(newState);
    }

    private void load(String filename, int device) {
        File file = Application.getFile(filename);
        if(file != null) {
            // The ".prg" check ignores case. AUTO_RUN is the autoLoad bit read in applyAction, which
            // types RUN once the program is loaded.
            if(filename.toLowerCase().endsWith(".prg")) {
                getFileFormat("prg").loadFile(filename);
                setActionFlagMask(ConfigConstants.AUTO_RUN);
            } else if(filename.toLowerCase().endsWith(".sid")) {
                // Tunes go to the player, which starts them on this machine.
                ((PrinoVia) ApplicationManager.getApp("prinovia")).loadTune(file, hostID);
            } else
                // The SID player has no drives.
                System.out.println("Unsupported file format: " + filename);
        }
    }

    protected int command(String command, char identifier, String[] cmds, int pos) {
        switch(command) {
            case "warp":
                GameLoopController.setWarpMode(identifier == '-');
                break;
            case "hardreset":
                // This only marks the kind of reset; applyAction resets only when RESETPENDING is
                // also set.
                setActionFlagMask(ConfigConstants.HARDRESET);
                break;
            case "softreset":
                setActionFlagMask(ConfigConstants.RESETPENDING);
                break;
            case "cartcrt":
                // Options that take a value check that one follows; when it doesn't, pos ends at
                // cmds.length and nothing is set.
                if(++pos<cmds.length)
                    getFileFormat("crt").loadFile(cmds[pos]);
                break;
            case "default":
                // newState is read again so that edits from earlier options in this array are
                // dropped and later ones build on the restored state.
                restoreState();
                newState = requestedStatus;
                break;
            case "debugcart":
                // In applyAction this turns on test-bench mode, ejects the cartridge unless one is
                // being loaded, and forces a hard reset.
                setActionFlagMask(ConfigConstants.TESTBENCH);
                break;
            case "limitcycles":
                // A value that is not a base-10 long throws; the exception is swallowed, leaving
                // TTL unchanged and SET_TTL unset.
                if(++pos<cmds.length)
                try {
                    TTL = Long.parseLong(cmds[pos], 10);
                    setActionFlagMask(ConfigConstants.SET_TTL);
                } catch (Exception e) {
                }
                break;
            case "ciamodel":
                // Only "0" and "1" are recognised; any other value is consumed without changing
                // the CIA bits.
                if(++pos<cmds.length)
                    switch(cmds[pos]) {
                        case "0":
                            newState &= ~(ConfigConstants.CIA1 | ConfigConstants.CIA2);
                            break;
                        case "1":
                            newState |= ConfigConstants.CIA1 | ConfigConstants.CIA2;
                            break;
                    }
                break;
            case "pal":
                // OLDNTSCMask includes the NTSC bit, so clearing it leaves 0, which applyState
                // maps to PAL.
                newState &= ~ConfigConstants.OLDNTSCMask;
                break;
            case "ntsc":
                newState &= ~ConfigConstants.OLDNTSCMask;
                // Clearing first leaves exactly NTSCMask even after an earlier "-ntscold";
                // applyState's switch needs that exact value.
                newState |= ConfigConstants.NTSCMask;
                break;
            case "ntscold":
                newState |= ConfigConstants.OLDNTSCMask;
                break;
            case "sidenginemodel":
                if(++pos<cmds.length)
                    switch(cmds[pos]) {
                        case "256":
                            newState &= ~ConfigConstants.SID;
                            break;
                        case "257":
                            newState |= ConfigConstants.SID;
                            break;
                        default:
                            System.out.println(cmds[pos]);
                    }
                break;
            case "VICIIfilter":
                // The value is consumed so the loop does not take it as a file name.
                if(++pos<cmds.length) {}
                break;
            case "VICIIpalette":
                if(++pos<cmds.length) {}
                break;
            case "exitscreenshot":
                if(++pos<cmds.length) {}
                break;
            default:
                System.out.println(command);
        }
        return pos;
    }

    private void setButton(String option, int switchPosition) {
    }

    /**
     * Only groups whose bits are set in statusChanged are applied, and their values come from
     * status. A video change requests the new mode and then recalculates the clock speed.
     */
    protected void applyState(int statusChanged, C64Core pla) {
        if((statusChanged & ConfigConstants.CIA1) != 0) {
            pla.cia1.newCIA = (status & ConfigConstants.CIA1) != 0;
        }
        if((statusChanged & ConfigConstants.CIA2) != 0) {
            pla.cia2.newCIA = (status & ConfigConstants.CIA2) != 0;
        }
        if((statusChanged & ConfigConstants.OLDNTSCMask) != 0) {
            switch (status & ConfigConstants.OLDNTSCMask) {
                case 0:
                    pla.vicii.requestMode(DecodeVICII.MODEL.PAL);
                    break;
                case ConfigConstants.NTSCMask:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSC);
                    break;
                case ConfigConstants.OLDNTSCMask:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSCOLD);
                    break;
            }
            pla.setClockSpeed();
        }
        if((statusChanged & ConfigConstants.SID) != 0) {
            int set = (status & ConfigConstants.SID) != 0 ? 1 : 0;
            pla.sidController.switch_type(set);
        }
    }

    /**
     * TESTBENCH and LOAD_CRT add HARDRESET to the local flag copy before the reset is chosen.
     * Configuration differences are applied even when no action flag is set, and gpuRefreshCycle
     * runs on every call.
     */
    public void applyAction(SIDPLA pla) {
        int actionFlag = getActionFlag();
        if(actionFlag != 0) {
            boolean loadCRT = (actionFlag & ConfigConstants.LOAD_CRT) != 0;
            if((actionFlag & ConfigConstants.TESTBENCH) != 0) {
                pla.testBenchON = true;
                if(!loadCRT)
                    pla.cartridgePort.eject();
                actionFlag |= ConfigConstants.HARDRESET;
            }
            if(loadCRT) {
                pla.cartridgePort.createCartridge(image);
                pla.cartridgePort.owner[1] = 1;
                actionFlag |= ConfigConstants.HARDRESET;
            }
            boolean resetPending = (actionFlag & ConfigConstants.RESETPENDING) != 0;
            if((actionFlag & ConfigConstants.LOAD_PRG) != 0) {
                boolean autoLoad = (actionFlag & ConfigConstants.AUTO_RUN) != 0;
                // The load waits until the CPU is idle. RUN is typed only when loadPRG reports
                // success and AUTO_RUN was set.
                pla.mos6510.execute_at_idle(() -> {
                    if (pla.loadPRG(getFileFormat("prg").dataBuffer, true))
                        if (autoLoad)
                            pla.keyboard.autoPetscii(new int[]{'R', 'U', 'N', ':', 13}, false);
                    if (!resetPending)
                        GameLoopController.scheduler.cancelTTL();
                }, true);
                // With no reset requested, the callback sets RESETPENDING when the 40000 TTL runs
                // out; the load above cancels it once it has run.
                if(!resetPending) {
                    Runnable r = () -> setActionFlagMask(ConfigConstants.RESETPENDING);
                    GameLoopController.scheduler.set_TTL(40000L, r);
                }
            }
            if((actionFlag & ConfigConstants.AUTOKEY) != 0)
                pla.keyboard.autoPetscii(autokey, !resetPending);
            if(resetPending)
                if((actionFlag & ConfigConstants.HARDRESET) == ConfigConstants.HARDRESET)
                    pla.hardReset();
                else
                    pla.softReset();
            if((actionFlag & ConfigConstants.SET_TTL) != 0)
                GameLoopController.scheduler.set_TTL(TTL*ttlMultiplier(), GameLoopController.scheduler.defaultTTL);
        }
        int statusChanged = getConfigDifferences();
        if(statusChanged != 0)
            applyState(statusChanged, pla);
        pla.gpuRefreshCycle();
    }

    /**
     * Scales the -limitcycles value; it is 1 here, so the value passes through unchanged.
     */
    protected int ttlMultiplier(){
        return 1;
    }

    @Override
    public boolean include(){
        return false;
    }

    @Override
    public void shutDown() {
    }

    @Override
    public void restoreState() {
        // This goes through updateUIState, so the difference mask and buttons update just as they
        // do after a command.
        updateUIState(defaultState);
    }
    private void updateUIState(int newStatus) {
        // The returned mask holds the bits that changed; only those groups update their buttons.
        // Video maps PAL to 2, NTSC to 0 and old NTSC to 1.
        int diff = setConfigFlagMaskValue(newStatus);
        if((diff & ConfigConstants.CIA1) != 0)
            setButton("cia1", (newStatus & ConfigConstants.CIA1) == 0 ? 0 : 1);
        if((diff & ConfigConstants.CIA2) != 0)
            setButton("cia2", (newStatus & ConfigConstants.CIA2) == 0 ? 0 : 1);
        if((diff & ConfigConstants.OLDNTSCMask) != 0) {
            switch (newStatus & ConfigConstants.OLDNTSCMask) {
                case 0:
                    setButton("vicii", 2);
                    break;
                case ConfigConstants.NTSCMask:
                    setButton("vicii", 0);
                    break;
                case ConfigConstants.OLDNTSCMask:
                    setButton("vicii", 1);
                    break;
            }
        }
        if((diff & ConfigConstants.SID) != 0)
            setButton("sid", (defaultState & ConfigConstants.SID) == 0 ? 0 : 1);
    }
    @Override
    public void loadCartridge(CartridgeImage image) {
        this.image = image;
        // The load-cartridge bit is consumed in applyAction.
        setActionFlagMask(ConfigConstants.LOAD_CRT);
    }
    @Override
    protected FileFormat createFileFormat(String name) {
        switch(name) {
            case "crt":
                return new FileFormat("crt") {
                    @Override
                    public void loadFile(String filename) {
                        super.loadFile(filename);
                        // A new image is built on each load and filled from the file's bytes
                        // before the flag is set.
                        SIDConfig.this.image = new CartridgeImage();
                        SIDConfig.this.image.populate(Application.readFile(new File(filename)));
                        // Going through loadCartridge sets the LOAD_CRT action flag, not just the
                        // image.
                        SIDConfig.this.loadCartridge(SIDConfig.this.image);
                    }
                };
            case "reu":
                return new FileFormat("reu") {
                    @Override
                    public void loadFile(String filename) {
                        super.loadFile(filename);
                        SIDConfig.this.setActionFlagMask(ConfigConstants.ENABLE_REU | ConfigConstants.LOAD_REU);
                    }
                };
            default:
                return super.createFileFormat(name);
        }
    }
    @Override
    public void restoreState(byte[] state) {
    }

}
