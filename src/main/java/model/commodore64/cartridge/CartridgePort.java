/*
 * Manages the three cartridge slots in c64Cartridge. createCartridge builds ROM cartridges from a
 * CartridgeImage and puts them in slot 1, while insert places expansion devices in slots 0 to 2.
 * Devices come from getCartridge, which builds one object per type and caches it, so inserting a
 * type again reuses the same object and its state. The mode bit set selects a cached per-cycle
 * callback that the core runs to clock the REU, the SwiftLink or both. The port also sets and
 * clears its own state numbers on the 6510 IRQ and NMI lines.
 */
package model.commodore64.cartridge;

import config.Config;
import config.ConfigManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import model.commodore64.C64Core;

import pcb.StateMachine;

public class CartridgePort {

    /**
     * Bit set read by getCartridgeCycle: bit 0 adds the REU and bit 1 adds the SwiftLink, so a
     * value of 3 clocks both.
     */
    int mode = 0;

    /**
     * Cache for getCartridge, keyed by device type. Unknown types are never stored and resolve to
     * empty.
     */
    private Map<Integer, C64Cartridge> cartridges = new HashMap<>();

    /**
     * Callbacks keyed by mode value, so each mode's callback is built once and later calls return
     * the same instance.
     */
    private Map<Integer, StateMachine> cartridgeCycle = new HashMap<>();

    final Config config;

    C64Core memory;

    final C64Cartridge empty;

    /**
     * Values taken from getStateNumber on the CPU's IRQ and NMI lines at construction, then passed
     * to their setState and clearState calls.
     */
    private final int cartridgeIRQmask, cartridgeNMImask;

    /**
     * Set to 1 when createCartridge recognises the image type, and back to 0 when the type falls
     * to the default branch.
     */
    int currentCartridgeType = 0;

    /**
     * Read by reset: a non-zero entry at index 0, 1 or 2 makes reset call reset on the cartridge
     * in the matching slot.
     */
    public final int[] owner = new int[4];

    /**
     * Every slot starts with the shared empty cartridge until insert or createCartridge replaces
     * it. createCartridge only writes index 1.
     */
    public final C64Cartridge[] c64Cartridge = new C64Cartridge[3];

    /**
     * memory.mos6510 must already exist, since both state numbers are read from it. The config is
     * looked up by the core's hostID.
     */
    public CartridgePort(C64Core memory) {
        this.memory = memory;
        config = ConfigManager.getConfig(memory.hostID);
        empty = new C64Cartridge(memory);
        Arrays.fill(c64Cartridge, empty);
        cartridgeIRQmask = memory.mos6510.IRQ.getStateNumber();
        cartridgeNMImask = memory.mos6510.NMI.getStateNumber();
    }

    /**
     * Returns the cached callback for the current mode, or builds one and caches it. Mode 1 clocks
     * the REU, 2 the SwiftLink, and 3 the REU then the SwiftLink; any other value yields a no-op.
     * For example, insertREU from mode 0 gets reu::clockCycle for mode 1; a later mode 3 builds a
     * separate lambda, and the mode 1 entry stays in the map.
     */
    public StateMachine getCartridgeCycle() {
        if (cartridgeCycle.containsKey(mode)) {
            return cartridgeCycle.get(mode);
        }
        StateMachine newCartridgeCycle;
        switch (mode) {
            case 1: {
                // The casts rely on getCartridge(REU) and getCartridge(SWIFTLINK) always building an
                // REUCartridge and a SwiftLink.
                REUCartridge reu = (REUCartridge) getCartridge(C64CartridgeConstants.REU);
                newCartridgeCycle = reu::clockCycle;
                break;
            }
            case 2: {
                SwiftLink swiftLink = (SwiftLink) getCartridge(C64CartridgeConstants.SWIFTLINK);
                newCartridgeCycle = swiftLink::clockCycle;
                break;
            }
            case 3: {
                REUCartridge reu = (REUCartridge) getCartridge(C64CartridgeConstants.REU);
                SwiftLink swiftLink = (SwiftLink) getCartridge(C64CartridgeConstants.SWIFTLINK);
                newCartridgeCycle = () -> {
                    reu.clockCycle();
                    swiftLink.clockCycle();
                };
                break;
            }
            default:
                newCartridgeCycle = () -> {

                };
                break;
        }
        cartridgeCycle.put(mode, newCartridgeCycle);
        return newCartridgeCycle;
    }

    /**
     * Points the I/O handler of zone 0 (D7xx), 1 (DExx) or 2 (DFxx) back at the core's floating
     * handler. Any other zone value changes nothing.
     */
    public void release(int zone) {
        switch (zone) {
            case 0:
                memory.d7xxIO = memory.floating;
                break;
            case 1:
                memory.dexxIO = memory.floating;
                break;
            case 2:
                memory.dfxxIO = memory.floating;
                break;
        }
    }

    /**
     * Builds the ROM cartridge for image.type, connects it, initialises it and stores it in slot
     * 1. Types 6, 32 and 36 do not construct a new object: they reuse the cached EXPERT, EF and RR
     * devices from getCartridge and load the image into them with populate. Unknown types install
     * empty and reset currentCartridgeType to 0.
     */
    public void createCartridge(CartridgeImage image) {
        currentCartridgeType = 1;
        C64Cartridge newCartridge;
        switch (image.type) {
            case 0:
                newCartridge = new SwitchableCartridge(memory, image);
                break;
            case 1:
                newCartridge = new ActionReplay(memory, image);
                break;
            case 2:
                newCartridge = new KCSPowerCartridge(memory, image);
                break;
            case 3:
                newCartridge = new FinalCartridgeIII(memory, image);
                break;
            case 4:
                newCartridge = new SimonsBASIC(memory, image);
                break;
            case 5:
                newCartridge = new OceanType1(memory, image);
                break;
            case 6:
                newCartridge = getCartridge(C64CartridgeConstants.EXPERT);
                ((Expert) newCartridge).populate(image);
                break;
            case 8:
                newCartridge = new SuperGames(memory, image);
                break;
            case 13:
                newCartridge = new FinalCartridge1(memory, image);
                break;
            case 15:
                newCartridge = new GameSystem(memory, image);
                break;
            case 17:
                newCartridge = new Dinamic(memory, image);
                break;
            case 18:
                newCartridge = new Zaxxon(memory, image);
                break;
            case 19:
                newCartridge = new MagicDesk(memory, image);
                break;
            case 20:
                newCartridge = new SuperSnapshotV5(memory, image);
                break;
            case 21:
                newCartridge = new Comal80(memory, image);
                break;
            case 32:
                newCartridge = getCartridge(C64CartridgeConstants.EF);
                ((SwitchableCartridge) newCartridge).populate(image);
                break;
            case 36:
                newCartridge = getCartridge(C64CartridgeConstants.RR);
                ((SwitchableCartridge) newCartridge).populate(image);
                break;
            case 40:
                newCartridge = new SuperSnapshotV4(memory, image);
                break;
            case 47:
                newCartridge = new Snapshot64(memory, image);
                break;
            case 53:
                newCartridge = new PageFox(memory, image);
                break;
            case 60:
                newCartridge = new GMOD2(memory, image);
                break;
            default:
                newCartridge = empty;
                currentCartridgeType = 0;
        }
        // Also runs for the empty fallback, so an unknown type still calls connect and then
        // initialise on empty.
        newCartridge.connect();
        newCartridge.initialise();
        c64Cartridge[1] = newCartridge;
    }

    /**
     * Only restores the core's default memory banks; the slot array and the I/O handlers are left
     * unchanged.
     */
    public void eject() {
        memory.setDefaultMemoryBanks();
    }

    /**
     * Sets or clears the port's IRQ state number; used by cartridges to drive the CPU interrupt
     * line.
     */
    void cartridgeSetIRQ(boolean set) {
        if (set) {
            memory.mos6510.IRQ.setState(cartridgeIRQmask);
        } else {
            memory.mos6510.IRQ.clearState(cartridgeIRQmask);
        }
    }

    /**
     * Same as cartridgeSetIRQ, but for the NMI line.
     */
    void cartridgeSetNMI(boolean set) {
        if (set) {
            memory.mos6510.NMI.setState(cartridgeNMImask);
        } else {
            memory.mos6510.NMI.clearState(cartridgeNMImask);
        }
    }

    /**
     * Sets both state numbers through the set branches of the two helpers. FinalCartridge1 calls
     * this when it executes a freeze.
     */
    void resetCartridgeInterrupts() {
        cartridgeSetIRQ(true);
        cartridgeSetNMI(true);
    }

    /**
     * Returns the cached device for a type, creating and caching it on first request. Types
     * outside the switch return empty without caching, so every such call runs the switch again.
     */
    C64Cartridge getCartridge(int type) {
        if (cartridges.containsKey(type)) {
            return cartridges.get(type);
        }
        C64Cartridge newCartridge;
        switch (type) {
            case 2:
                newCartridge = new Digimax(memory);
                break;
            case 3:
                newCartridge = new GeoRAM(memory);
                break;
            case 4:
                newCartridge = new CPMCartridge(memory);
                break;
            case 5:
                newCartridge = new REUCartridge(memory);
                break;
            case 6:
                newCartridge = new Expert(memory);
                break;
            case 7:
                newCartridge = new SwiftLink(memory);
                break;
            case 8:
                newCartridge = new PIACart(memory);
                break;
            case 9:
                newCartridge = new EasyFlash(memory);
                break;
            case 11:
                newCartridge = new RetroReplay(memory);
                break;
            default:
                return empty;
        }
        cartridges.put(type, newCartridge);
        return newCartridge;
    }

    /**
     * Places a device in slot zone. Types 2, 7 and 8 are RelocatableIO devices and also take over
     * that zone's I/O handler through their io field. For a zone outside 0 to 2 they skip the I/O
     * change and reach the final store. Types 3, 4, 5, 6, 9 and 11 are stored without touching the
     * I/O map. Any other type releases the zone and stores empty.
     */
    public void insert(int type, int zone) {
        C64Cartridge newCartridge;
        switch (type) {
            case 2:
            case 7:
            case 8:
                newCartridge = getCartridge(type);
                switch (zone) {
                    case 0:
                        memory.d7xxIO = ((RelocatableIO) newCartridge).io;
                        c64Cartridge[zone] = newCartridge;
                        return;
                    case 1:
                        memory.dexxIO = ((RelocatableIO) newCartridge).io;
                        c64Cartridge[zone] = newCartridge;
                        return;
                    case 2:
                        memory.dfxxIO = ((RelocatableIO) newCartridge).io;
                        c64Cartridge[zone] = newCartridge;
                        return;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 11:
                newCartridge = getCartridge(type);
                break;
            default:
                release(zone);
                newCartridge = empty;
        }
        c64Cartridge[zone] = newCartridge;
    }

    /**
     * Delegates to the device's own eject; the slots and mode are not changed here.
     */
    public void eject(int type) {
        getCartridge(type).eject();
    }

    /**
     * Connects the cached REU, sets mode bit 0 and installs the matching cycle callback in the
     * core before create receives the buffer. For example, from mode 2 the mode becomes 3, so the
     * core then clocks both the REU and the SwiftLink.
     */
    public void insertREU(byte[] buffer) {
        getCartridge(C64CartridgeConstants.REU).connect();
        mode |= 1;
        memory.cartridgeCycle = getCartridgeCycle();
        ((REUCartridge) getCartridge(C64CartridgeConstants.REU)).create(buffer);
    }

    /**
     * Resets each slot whose owner entry is non-zero. Slot 2 is skipped when owner[1] equals
     * owner[2], so a cartridge recorded in both entries is reset only once.
     */
    public void reset() {
        if (owner[0] != 0) {
            c64Cartridge[0].reset();
        }
        if (owner[1] != 0) {
            c64Cartridge[1].reset();
        }
        if (owner[2] != 0 && owner[1] != owner[2]) {
            c64Cartridge[2].reset();
        }
    }

}
