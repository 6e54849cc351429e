/*
 * Holds the shared numeric codes for the cartridge classes: the four banking modes, bit flags for
 * the IO pages a cartridge decodes, capability codes and the cartridge type numbers found in CRT
 * headers. Capability codes and type numbers are separate number spaces. getCRTType turns a
 * capability code into a label, and getCRTName does the same for a type number.
 */
package model.commodore64.cartridge;

/**
 * Banking modes run from 0 to 3. ActionReplay turns its two register bits into these values by XOR
 * with 1.
 */
public class C64CartridgeConstants {

    /**
     * bankingMode values
     *
     * GAMEMODE16K 16K game mode
     * GAMEMODE8K 8K game mode
     * ULTIMAX Ultimax mode
     * SYSTEMDEFAULT Normal C64
     */
    final static int GAMEMODE16K=0,GAMEMODE8K=1,ULTIMAX=2,SYSTEMDEFAULT=3;
    /**
     * PartialAddress ranges for $d000-$dfff partial address ranges
     * D7XXIOSPACE $d700-$d7ff
     * DEXXIOSPACE $de00-$deff
     * DFXXIOSPACE $df00-$dfff
     */
    public final static int D7XXIOSPACE=1,DEXXIOSPACE=2,DFXXIOSPACE=4;
    /**
     * signal that this cartridge uses bank switching
     */
    public final static int BANKSWITCH=8;

    /**
            Cartridge constants
     */
    // Cartridge Capabilities
    final static int
            NONE=0,
            CRT=1,
            DIGIMAX=2;
    /**
     * The IO space flags are single bits, so they can be combined with OR: DEXXIOSPACE|DFXXIOSPACE
     * gives 6. BANKSWITCH, at 8, sits above all three.
     */
    final static public int
            GEORAM=3,
            CPM=4,
            REU=5;
    final static int
            SWIFTLINK=7,
            PIA=8,
            EF=9,
    FREEZECART=10,
     RR=11;

    /**
     * The EXPERT case uses the type constant 6, which falls between REU (5) and SWIFTLINK (7).
     * NONE has no case here and yields "unknown".
     */
    static String getCRTType(int type){
        switch(type){
            case CRT: return "C64 CRT";
            case DIGIMAX: return "DIGIMAX";
            case GEORAM: return "GEORAM";
            case CPM: return "CP/M";
            case REU: return "REU";
            case EXPERT: return "Expert";
            case SWIFTLINK: return "SwiftLink";
            case PIA: return "PIA";
            case EF: return "EasyFlash";
            case RR: return "Retro Replay";
            default: return "unknown";
        }
    }

    /**
     * Keyed by the type number from a CRT header. Any value without a case falls through to
     * "unknown".
     */
    static String getCRTName(int type){
        switch(type){
            case NORMAL: return "Normal";
            case ACTIONREPLAY:
            return "Action Replay";
            case KCSPOWERCARTRIDGE: return "KCS Power Cartridge";
            case SIMONSBASIC: return "Simons' BASIC";
            case OCEANTYPE1: return "Ocean Type 1";
            case EXPERT: return "Expert";
            case SUPERGAMES: return "Super Games";
            case FINALCARTRIDGE1: return "Final Cartridge I";
            case GAMESSYSTEM: return "C64 Game System, System 3";
            case DINAMIC: return "Dinamic";
            case ZAXXON: return "Zaxxon, Super Zaxxon (SEGA)";
            case MAGICDESK: return "Magic Desk, Domark, HES Australia";
            case SUPERSNAPSHOTV5: return "Super Snapshot V5";
            case COMAL80: return "Comal-80";
            case EASYFLASH: return "EasyFlash";
            case RETROREPLAY: return "Retro Replay";
            case SUPERSNAPSHOTV4: return "Super Snapshot V4";
            case SNAPSHOT64: return "Snapshot64";
            case PAGEFOX: return "PageFox";
            case GMOD2: return "Gmod2";
        }
        return "unknown";
    }
    /**
        Cartridge regular Types
     */

    static final int NORMAL=0x0,
        ACTIONREPLAY=0x01,
        KCSPOWERCARTRIDGE=0x02,
        FINALCARTRIDGEIII=0x03,
        SIMONSBASIC=0x04,
        OCEANTYPE1=0x05,
        EXPERT=0x06,
        SUPERGAMES=0x08,
        FINALCARTRIDGE1=0x0d,
        GAMESSYSTEM=0x0f,
        DINAMIC=0x11,
        ZAXXON=0x12,
        MAGICDESK=0x13,
        SUPERSNAPSHOTV5=0x14,
        COMAL80=0x15,
        EASYFLASH=0x20,
        RETROREPLAY=0x24,
        SUPERSNAPSHOTV4=0x28,
        SNAPSHOT64=0x2F,
        PAGEFOX=0x35,
        GMOD2=0x3c;

}
