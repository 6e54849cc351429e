/*
 * Holds integer constants: machine ids, then bit values for several separate flag words (reset and
 * load actions, hardware config bits, and drive actions). The same numbers are reused across these
 * groups, so a constant is only meaningful inside the word it belongs to. getApplicationShortName
 * maps a machine id to its short name.
 */
package config;

public class ConfigConstants {
    // Computer flag mnemonics

    public static final int ATARI2600 = 0;
    public static final int C64 = 1;
    public static final int C128 = 2;
    public static final int PRINOVIA = 3;
    public static final int TB = 4;
    public static final int VIC20 = 5;

    // Reconfig flags
    public static final int RESETPENDING = 1;
    /**
     * The value includes the RESETPENDING bit, so a test for RESETPENDING is also true on a hard
     * reset.
     */
    public static final int HARDRESET = 3;
    public static final int LOAD_PRG = 4;
    public static final int AUTO_RUN = 8;
    public static final int DEFAULTSTATE = 16;
    public static final int CIA1 = 1;
    public static final int CIA2 = 2;
    public static final int NTSCMask = 4;
    /**
     * The value includes the NTSCMask bit and one bit above it.
     */
    public static final int OLDNTSCMask = 12;
    public static final int SID = 16;
    public static final int MOUSE = 32;

    public static final int VDC64 = 64;
    public static final int VDCACTIVE = 128;
    public static final int C256 = 256;
    public static final int RS232USER = 512;

    public static final int UPDATE_PORTS = 32;
    public static final int SET_TTL = 64;
    public static final int GO64 = 128;
    public static final int CRT_ACTION = 256;
    public static final int TESTBENCH = 512;
    public static final int AUTOKEY = 1024;
    public static final int LOAD_CRT = 2048;

    public static final int ENABLE_REU = 4096;
    public static final int LOAD_REU = 8192;
    public static final int LOAD_GEO = 16384;
    public static final int LOAD_CPM = 32768;
    public static final int RSBAUD = 65536;

    // BIT MASKS for drive options
    public static final int DRIVE8MODEL = 1;
    public static final int DRIVE9MODEL = 2;
    public static final int DRIVE10MODEL = 4;
    public static final int DRIVE11MODEL = 8;
    public static final int UPDATEDRIVEWIDGETS = 16;

    public static final int UPDATE_MEM = 32;


    /**
     * Returns an empty string for any id not listed.
     */
    public static String getApplicationShortName(int id) {

        switch (id) {
            case ATARI2600:
                return "atari2600";
            case C64:
                return "c64";
            case C128:
                return "c128";
            case PRINOVIA:
                return "vsid";
            case TB:
                return "testbench";
            case VIC20:
                return "vic20";
            default:
                return "";
        }

    }
}
