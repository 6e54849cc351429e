/*
 * Turns command-line options into requested status bits and queued action flags, then applies them
 * to a VIC20PLA. command gathers the options into newState and commits the result once through
 * updateUIState, which stores it as the requested status and moves the settings widgets.
 * applyAction runs the queued actions (loads, typed keys, resets, cycle limit) against the board,
 * then passes the bits from getConfigDifferences to applyState for the video standard and memory
 * map. The same 5-bit memory mask, shifted by MEMORY_SHIFT, is shared by memoryBlocks,
 * VIC20PLA.setMemory and the UI check boxes.
 */
package model.vic20.config;


import config.CBMConfig;
import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;

import gameloop.GameLoopController;

import java.io.File;

import model.vic20.VIC20PLA;

import mos.videochip.vic.DecodeVIC;

/**
 * Settings and queued actions of the VIC 20.
 * <p>
 * Status bits: bit 2 (NTSCMask) selects NTSC; bits 8-12 hold the memory blocks handed to
 * VIC20PLA.setMemory (bit 8: 3K at $0400, 9-11: BLK1-3, 12: BLK5).
 */
public class VIC20Config extends CBMConfig {

    /**
     * Bits 8-12 of the status: 0x1F << 8 = 0x1F00.
     */
    static final int MEMORY_SHIFT = 8;
    static final int MEMORY_MASK = 0x1F << MEMORY_SHIFT;

    /**
     * Value given after -limitcycles; applyAction passes it to the scheduler when SET_TTL is
     * queued.
     */
    private long TTL;
    /**
     * Working copy of the status bits while options are parsed.
     */
    private int newState;

    public VIC20Config(String hostId) {
        super(hostId);
        setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
    }

    /**
     * PAL, no memory expansion.
     */
    @Override
    protected int getDefaultState() {
        return 0;
    }

    @Override
    public void createSettingsUI(boolean full) {
        ((VIC20ConfigUI) ConfigManager.getConfigUI(hostID)).createSettingsUI(full);
    }

    @Override
    public void command(String[] args) {
        // Starts from the requested status so each option changes only the bits it names; the
        // result is committed once at the end.
        newState = requestedStatus;
        for (int pos = 0; pos < args.length; pos++) {
            // Arguments of one character are ignored. An argument opening with - or + is an
            // option, and the helper returns the index of the last argument it used, so a value
            // such as the file after -8 is not parsed again.
            if (args[pos].length() > 1) {
                char identifier = args[pos].charAt(0);
                if (identifier == '-' || identifier == '+') {
                    pos = command(args[pos].substring(1), identifier, args, pos);
                } else {
                    // bare words ("Z64K.jar", "vic20") are skipped unless they name a file
                    load(args[pos], 8);
                }
            }
        }
        updateUIState(newState);
    }

    private void load(String str, int device) {
        File file = new File(str);
        // Anything that is not an existing file, or ends in .jar, is dropped. A .prg is read
        // through the prg file format and flagged for auto-run; any other file goes to loadDisk
        // for the given device.
        if (!file.isFile() || str.toLowerCase().endsWith(".jar")) return;
        if (str.toLowerCase().endsWith(".prg")) {
            getFileFormat("prg").loadFile(str);
            setActionFlagMask(ConfigConstants.AUTO_RUN);
        } else {
            loadDisk(str, device, -1);
        }
    }

    protected int command(String str, char identifier, String[] strs, int pos) {
        // Returns pos, moved on by one for options that take a value; identifier is the leading -
        // or +.
        switch (str) {
            case "8":
            case "9":
            case "10":
            case "11":
                // -8 to -11 take the next argument as a file for that device number; with no
                // argument left nothing is loaded.
                if (++pos < strs.length) load(strs[pos], Integer.parseInt(str));
                break;
            case "warp":
                // A leading - turns warp on and + turns it off.
                GameLoopController.setWarpMode(identifier == '-');
                break;
            case "hardreset":
                setActionFlagMask(ConfigConstants.HARDRESET);
                break;
            case "softreset":
                setActionFlagMask(ConfigConstants.RESETPENDING);
                break;
            case "default":
                // restoreState commits the default state (PAL, no memory) to the requested status,
                // so newState is reloaded from it and later options build on the defaults.
                restoreState();
                newState = requestedStatus;
                break;
            case "debugcart":
                setActionFlagMask(ConfigConstants.TESTBENCH);
                break;
            case "limitcycles":
                // A value that is not a decimal long is still consumed but leaves TTL and the flag
                // unchanged.
                if (++pos < strs.length) {
                    try {
                        TTL = Long.parseLong(strs[pos], 10);
                        setActionFlagMask(ConfigConstants.SET_TTL);
                    } catch (NumberFormatException ignored) {
                    }
                }
                break;
            case "pal":
                newState &= ~ConfigConstants.NTSCMask;
                break;
            case "ntsc":
                newState |= ConfigConstants.NTSCMask;
                break;
            case "memory":
                if (++pos < strs.length) {
                    // Only the five memory bits are replaced: -memory 16k gives 6 << 8 = 0x600 and
                    // keeps the NTSC bit as it was.
                    newState = newState & ~MEMORY_MASK | memoryBlocks(strs[pos]) << MEMORY_SHIFT;
                }
                break;
            // options with a value that this machine takes no notice of
            case "VICfilter":
            case "VICpalette":
            case "georamsize":
            case "exitscreenshot":
                // These options take a value, which is skipped.
                ++pos;
                break;
            case "VICextpal":
            case "basicload":
            case "console":
            case "georam":
                break;
            default:
                System.out.println(str + " not implemented");
        }
        return pos;
    }

    /**
     * Memory option: "all", "none", "3k", "8k", "16k", "24k", or a comma list of blocks
     * (0 = 3K at $0400, 1-3 = BLK1-3, 5 = BLK5).
     */
    static int memoryBlocks(String value) {
        // Bit i of the result is check box i in VIC20ConfigUI. Presets: 3k is block 0 only, 8k is
        // BLK1, 16k BLK1-2, 24k BLK1-3, all every block.
        switch (value.toLowerCase()) {
            case "all":
                return 0x1F;
            case "none":
            case "":
                return 0;
            case "3k":
                return 1;
            case "8k":
                return 2;
            case "16k":
                return 6;
            case "24k":
                return 14;
            default:
                int mask = 0;
                // Tokens are trimmed and unknown ones ignored, so "1, 5" gives 2 | 16 = 18, and an
                // unknown single word such as "32k" gives 0.
                for (String block : value.split(",")) {
                    switch (block.trim()) {
                        case "0": mask |= 1; break;
                        case "1": mask |= 2; break;
                        case "2": mask |= 4; break;
                        case "3": mask |= 8; break;
                        case "5": mask |= 16; break;
                        default: break;
                    }
                }
                return mask;
        }
    }

    public void applyAction(VIC20PLA pla) {
        // Drive actions run first, then the queued action flags, then status changes, and every
        // call ends with a screen refresh.
        applyDriveAction(pla.diskDriveController);
        int actionFlag = getActionFlag();
        if (actionFlag != 0) {
            if ((actionFlag & ConfigConstants.TESTBENCH) != 0) {
                // The test bench adds HARDRESET only to this call's copy of the flags, so a reset
                // that is pending is done as a hard reset.
                pla.testBenchON = true;
                actionFlag |= ConfigConstants.HARDRESET;
            }
            boolean resetPending = (actionFlag & ConfigConstants.RESETPENDING) != 0;

            // The PRG is loaded when the CPU is idle. A 40000 timer is armed alongside, whose
            // expiry flags a reset, and the idle action cancels it; neither happens while a reset
            // is pending or scheduler.limitArmed() is true.
            if ((actionFlag & ConfigConstants.LOAD_PRG) != 0) {
                boolean autoRun = (actionFlag & ConfigConstants.AUTO_RUN) != 0;
                pla.cpu.execute_at_idle(() -> {
                    // A successful load with AUTO_RUN sets AUTOKEY, which a later applyAction call
                    // picks up to type the keys.
                    if (pla.loadPRG(getFileFormat("prg").dataBuffer, true) && autoRun) {
                        // types "RUN:" and RETURN once the load is done
                        autokey = new int[]{82, 85, 78, 58, 13};
                        setActionFlagMask(ConfigConstants.AUTOKEY);
                    }
                    if (!resetPending && !GameLoopController.scheduler.limitArmed()) GameLoopController.scheduler.cancelTTL();
                }, true);
                if (!resetPending && !GameLoopController.scheduler.limitArmed())
                    GameLoopController.scheduler.set_TTL(40000L, () -> setActionFlagMask(ConfigConstants.RESETPENDING));
            }
            if ((actionFlag & ConfigConstants.AUTOKEY) != 0) {
                // The array is taken now, so the idle action types the keys that were set when
                // this flag was raised.
                final int[] keys = autokey;
                pla.cpu.execute_at_idle(() -> {
                    pla.keyboard.autoPetscii(keys, false);
                    if (!resetPending && !GameLoopController.scheduler.limitArmed()) GameLoopController.scheduler.cancelTTL();
                }, true);
                if (!resetPending && !GameLoopController.scheduler.limitArmed())
                    GameLoopController.scheduler.set_TTL(40000L, () -> setActionFlagMask(ConfigConstants.RESETPENDING));
            }
            if (resetPending) {
                // HARDRESET is compared as a whole mask; without it a pending reset is soft.
                if ((actionFlag & ConfigConstants.HARDRESET) == ConfigConstants.HARDRESET) pla.hardReset();
                else pla.softReset();
            }
            if ((actionFlag & ConfigConstants.SET_TTL) != 0)
                GameLoopController.scheduler.set_TTL(TTL, GameLoopController.scheduler.defaultTTL);
        }
        // Status changes are applied after any reset done in this call.
        int differences = getConfigDifferences();
        if (differences != 0) applyState(differences, pla);
        pla.gpuRefreshCycle();
    }

    private void applyState(int differences, VIC20PLA pla) {
        if ((differences & ConfigConstants.NTSCMask) != 0) {
            // Reads the applied status: a clear NTSC bit means PAL, which picks both the board
            // timing and the VIC model.
            boolean pal = (status & ConfigConstants.NTSCMask) == 0;
            pla.switchVideo(pal);
            pla.vic.requestMode(pal ? DecodeVIC.MODEL.PAL : DecodeVIC.MODEL.NTSC);
        }
        if ((differences & MEMORY_MASK) != 0) {
            // The memory bits reach setMemory as a 0-31 mask, e.g. 0x600 >> 8 = 6 for BLK1 and
            // BLK2.
            pla.setMemory((status & MEMORY_MASK) >> MEMORY_SHIFT);
        }
    }

    /**
     * Sets the requested status and moves the settings widgets to match.
     */
    private void updateUIState(int newStatus) {
        // diff holds the bits that changed, so only the widgets of changed groups move; button 0
        // is PAL and button 1 NTSC.
        int diff = setConfigFlagMaskValue(newStatus);
        VIC20ConfigUI ui = (VIC20ConfigUI) ConfigManager.getConfigUI(hostID);
        if ((diff & ConfigConstants.NTSCMask) != 0)
            ui.getGroupedButtons("vic").setButton((newStatus & ConfigConstants.NTSCMask) == 0 ? 0 : 1);
        if ((diff & MEMORY_MASK) != 0) ui.updateMemory((newStatus & MEMORY_MASK) >> MEMORY_SHIFT);
    }

    @Override
    public void restoreState() {
        updateUIState(defaultState);
    }

    @Override
    public void shutDown() {
        CBMConfigUI configUI = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        // Closes the serial drive panel of this host's settings UI.
        configUI.getSerialUI().close();
    }
}
