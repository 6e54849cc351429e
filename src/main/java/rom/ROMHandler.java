/*
 * Builds and serves the ROM images of the emulated machines. A ROM group is loaded from bundled
 * resources the first time any id with its prefix is looked up. Each ROM keeps named variants: the
 * bundled default, revisions patched from it, or custom files. getSystemROM assembles per-host
 * memory arrays from those variants and caches them, so later updateROM calls copy new content
 * into the same arrays. getState and restoreState serialise and rebuild the custom ROM sets,
 * reloading each file that still exists as a variant named after its set.
 */
package rom;

import app.Application;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * The ROM Handler provides public methods to access ROMs and apply them to the system. It is also responsible for the
 * management of system ROMs and memory maps.
 */
public class ROMHandler {
    /** Default ROMs currently in use. */
    static final Map<String, int[]> systemROMs = new HashMap<>();
    /**
     * Each group has three rows: the id prefix with a display name, the keys that follow the
     * prefix in a ROM id (here c64_basic, c64_chargen and c64_kernal), and the resource loaded for
     * each key from assets/<prefix>/.
     */
    static final String[][] c64ROMs = {
            // group_name   group_key   default_rom_resource
            {"c64", "Commodore 64"},
            {"basic", "chargen", "kernal"},
            {"basic.rom", "chargen.rom", "kernal.rom"}
    };
    static final String[][] c128ROMs = {
            // group_name   group_key   default_rom_resource
            {"c128", "Commodore 128"},
            {"basic", "chargen", "kernal"},
            {"basic.318022-01.bin", "characters.390059-01.bin", "kernal.318020-03.bin"}
    };
    /**
     * The key row has one more entry than the resource row, so createGroup's loop loads no file
     * for kernalntsc; that ROM is built by patching the PAL KERNAL instead.
     */
    static final String[][] vic20ROMs = {
            // group_name   group_key   default_rom_resource
            {"vic20", "VIC 20"},
            {"basic", "chargen", "kernalpal", "kernalntsc"},
            {"basic.rom", "chargen.rom", "kernal.rom"}
    };
    /**
     * Drive ROM ids are drive_1541, drive_1571 and drive_1581, while getSystemROM caches the
     * assembled drive images under the model number alone.
     */
    static final String[][] driveROMs = {
            // group_name   group_key   default_rom_resource
            {"drive", "Disk Drive"},
            {"1541", "1571", "1581"},
            {"1541-II.251968-03.bin", "1571-rom.310654-05.bin", "1581-rom.318045-02.bin"}
    };
    /**
     * All ROMs by id (prefix, underscore, key), in insertion order; filled by createGroup and
     * insertROM.
     */
    public static final Map<String, ROM> roms = new LinkedHashMap<>();
    /**
     * Custom ROM sets: each set name maps ROM ids to their files. getState writes it out and
     * restoreState rebuilds it from scratch.
     */
    static final Map<String, Map<String, File>> romList = new LinkedHashMap<>();

    /**
     * One ROM slot and its variants; defaultROM keeps the array the slot was created with and
     * serves as the fallback for any unknown variant name.
     */
    public static class ROM {
        public boolean revisionAvailable;
        final byte[] defaultROM;
        /**
         * Starts as the same array as defaultROM; createRevision replaces it with a separate copy
         * the first time a revision is added.
         */
        byte[] defaultRevision;
        public final Map<String, byte[]> romData = new LinkedHashMap<>();

        private ROM(String defaultName, byte[] defaultROM) {
            romData.put(defaultName, defaultROM);
            defaultRevision = defaultROM;
            this.defaultROM = defaultROM;
        }

        /**
         * Converts the chosen variant to unsigned ints, so a stored byte of -1 becomes 255. A name
         * not in romData falls back to defaultROM, so a lookup with "default" gets the data stored
         * under "Default".
         */
        int[] getRom(String id) {
            byte[] currentROM = romData.getOrDefault(id, defaultROM);
            int[] rom = new int[currentROM.length];
            for (int i = 0; i < currentROM.length; i++) {
                rom[i] = currentROM[i] & 0xff;
            }
            return rom;
        }

        /**
         * Stores the patched variant under "version" plus id, so the "2" passed by createGroup
         * becomes version2, the name getSystemROM asks for when it builds the C128 banks.
         */
        void createRevision(String id, byte[] info) {
            if (!revisionAvailable) {
                revisionAvailable = true;
                defaultRevision = new byte[defaultROM.length];
                System.arraycopy(defaultROM, 0, defaultRevision, 0, defaultRevision.length);
            }
            id = "version" + id;
            if (roms.containsKey(id)) return;
            romData.put(id, createROM(info));
        }

        /**
         * info is a list of 3-byte patches: high address byte, low address byte, new value. They
         * are applied to a fresh copy, so the default array itself is left unchanged.
         */
        byte[] createROM(byte[] info) {
            // If the length is not a multiple of three, or three times the length exceeds the ROM
            // size, the default array itself is returned unpatched.
            if (info.length % 3 != 0 || info.length * 3 > defaultROM.length) return defaultROM;
            byte[] dest = new byte[defaultROM.length];
            System.arraycopy(defaultROM, 0, dest, 0, defaultROM.length);
            for (int i = 0; i < info.length; ) {
                // Example: the bytes 0x12, 0x34, 0xAB set dest[0x1234] to 0xAB; the index is
                // evaluated before the right-hand side, so the address bytes are read first.
                dest[(info[i++] & 0xff) << 8 | (info[i++] & 0xff)] = info[i++];
            }
            return dest;
        }
    }

    /**
     * Loads each resource of a group into roms as the "Default" variant under prefix_key. Checking
     * the first key makes this a one-time step per group, which romExists relies on.
     */
    private static void createGroup(String[][] defaultROM) {
        String shortName = defaultROM[0][0];
        if (roms.containsKey(shortName + "_" + defaultROM[1][0])) return;
        for (int i = 0; i < defaultROM[2].length; i++) {
            insertROM(shortName + "_" + defaultROM[1][i], "Default", Application.getResource("assets/" + shortName + "/" + defaultROM[2][i]));

        }
        // The C128 BASIC and KERNAL get a second revision; the VIC 20 NTSC KERNAL is the PAL one
        // with the kernalNTSC patch list applied.
        switch (shortName) {
            case "c128" -> {
                roms.get("c128_basic").createRevision("2", Application.getResource("assets/c128/basic.318022-02"));
                roms.get("c128_kernal").createRevision("2", Application.getResource("assets/c128/kernal.318020-05"));
            }
            case "vic20" ->
                    insertROM("vic20_kernalntsc", "Default", roms.get("vic20_kernalpal").createROM(Application.getResource("assets/vic20/kernalNTSC")));
        }
    }

    /**
     * For an existing id, adds or replaces the named variant; for a new id, the data becomes that
     * ROM's default.
     */
    static void insertROM(String id, String name, byte[] data) {
        if (roms.containsKey(id)) {
            roms.get(id).romData.put(name, data);
        } else {
            roms.put(id, new ROM(name, data));
        }
    }

    /**
     * The id must already be in roms.
     */
    static void removeROM(String id, String name) {
        roms.get(id).romData.remove(name);
    }

    public static int[] getROM(String id, String name) {
        return romExists(id) ? roms.get(id).getRom(name) : new int[0];
    }

    /**
     * Builds the group named by the id's prefix on demand, e.g. drive_1571 triggers
     * createGroup(driveROMs). An id with no underscore returns false, and an unknown prefix builds
     * nothing.
     */
    static boolean romExists(String id) {
        if (roms.containsKey(id)) return true;
        String[] s = id.split("_");
        if (s.length < 2) return false;
        String shortName = s[0];
        switch (shortName) {
            case "c64" -> createGroup(c64ROMs);
            case "c128" -> createGroup(c128ROMs);
            case "vic20" -> createGroup(vic20ROMs);
            case "drive" -> createGroup(driveROMs);
        }
        return roms.containsKey(id);
    }

    static int getDefaultSize(String id) {
        if (romExists(id))
            return roms.get(id).defaultROM.length;
        return 0;
    }

    /**
     * Per set: a 21-byte header (the name cut or zero-padded to 16 bytes, a type byte of 0, then
     * the record length as 4 bytes, low byte first). Then, for each ROM: one byte of key length,
     * three bytes of file-name length (low first), the key and the file name.
     */
    public static byte[] getState() {
        Queue<byte[]> temp = new LinkedList<>();
        for (Map.Entry<String, Map<String, File>> entry : romList.entrySet()) {
            // Starts at the header size and grows by 4 plus the key and name lengths per entry; a
            // 9-character key with a 20-byte file name adds 33, giving 54.
            int romSetSize = 21;
            byte[] id = entry.getKey().getBytes();
            byte[] header = new byte[romSetSize];
            int length = Math.min(id.length, 16);
            System.arraycopy(id, 0, header, 0, length);
            for (int i = length; i < 16; i++) header[i] = 0;
            header[16] = 0;  //type
            // The header is queued before its length bytes are known; the same array is filled in
            // after the entries, so the queued header carries the final size.
            temp.add(header);
            for (Map.Entry<String, File> e : entry.getValue().entrySet()) {
                String key = e.getKey();
                byte[] fileName = e.getValue().toString().getBytes();
                int fileNameSize = fileName.length;
                byte[] data = new byte[4];
                int keySize = key.length();
                romSetSize += keySize + fileNameSize + 4;
                data[0] = (byte) keySize;
                for (int i = 1; i < 4; i++) {
                    data[i] = (byte) fileNameSize;
                    fileNameSize >>= 8;
                }
                temp.add(data);
                temp.add(key.getBytes());
                temp.add(fileName);
            }
            for (int i = 17; i < 21; i++) {
                header[i] = (byte) romSetSize;
                romSetSize >>= 8;
            }
        }
        int size = 0;
        for (byte[] t : temp) size += t.length;
        byte[] snapshot = new byte[size];
        int pos = 0;
        for (byte[] t : temp) {
            System.arraycopy(t, 0, snapshot, pos, t.length);
            pos += t.length;
        }
        return snapshot;
    }

    /**
     * Replaces romList with the sets read from state, adds each existing file as a ROM variant
     * named after its set, then has ROMConfiguration refresh. A set or entry that would run past
     * the data stops reading.
     */
    public static void restoreState(byte[] state) {
        romList.clear();
        int pos = 0;
        // Another set is read while a full header remains (a set with no ROM is just the header).
        while (pos + 21 <= state.length) {
            int end = pos + 16;
            int start = pos;
            while (pos < end && state[pos] != 0) pos++;
            String romSetName = new String(state, start, pos - start);
            pos = end;
            int type = state[pos++];  // ignored for now.
            int romSetSize = (state[pos++] & 0xff) | ((state[pos++] & 0xff) << 8) | ((state[pos++] & 0xff) << 16) | (state[pos++] << 24);
            if (romSetSize + pos - 21 > state.length) break;
            Map<String, File> customROM = new HashMap<>();
            // pos already sits past the header, so the 21 header bytes counted in the length are
            // subtracted here.
            end = pos + romSetSize - 21;
            while (pos < state.length && pos < end) {
                int keySize = state[pos++] & 0xff;
                int fileNameSize = 0;
                // Reads the three length bytes from the highest down, so 0x14, 0x00, 0x00 gives
                // 20.
                for (int i = 2; i >= 0; i--) {
                    fileNameSize <<= 8;
                    fileNameSize |= state[pos + i] & 0xff;
                }
                pos += 3;
                if (keySize + fileNameSize + pos > state.length) break;
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < keySize; i++) key.append((char) state[pos++]);
                // Decoded as getState encoded it, so a name with multi-byte characters comes back.
                String fileName = new String(state, pos, fileNameSize);
                pos += fileNameSize;
                File file = new File(fileName);
                if (file.exists()) {
                    // Building the group first makes insertROM add the file as a variant beside
                    // the bundled default rather than as the default of a new ROM.
                    romExists(key.toString());
                    customROM.put(key.toString(), file);
                    insertROM(key.toString(), romSetName, Application.readFile(file));
                }
            }
            romList.put(romSetName, customROM);
        }
        ROMConfiguration.updateROMS();
    }

    /**
     * Returns the array cached under hostID_name, building it on first request; the update methods
     * then write new ROM content into this same array.
     */
    public static int[] getSystemROM(String hostID, String name) {
        String id = hostID + "_" + name;
        if (systemROMs.containsKey(id)) return systemROMs.get(id);
        int[] newROM;
        switch (name) {
            case "c64" -> {
                // 64K map with BASIC at 0xA000, the character ROM at 0xD000 and the KERNAL at
                // 0xE000; every other byte stays 0.
                newROM = new int[65536];
                updateC64Rom("basic", getROM("c64_basic", "default"), newROM);
                updateC64Rom("chargen", getROM("c64_chargen", "default"), newROM);
                updateC64Rom("kernal", getROM("c64_kernal", "default"), newROM);
            }
            // The VIC 20's 64K ROM space: BASIC at 0xC000, the character ROM at 0x8000. Each
            // KERNAL (PAL, NTSC) is an 8K array of its own; VIC20PLA copies one to 0xE000.
            case "vic20" -> {
                newROM = new int[65536];
                updateVIC20Rom(hostID, "basic", getROM("vic20_basic", "default"), newROM);
                updateVIC20Rom(hostID, "chargen", getROM("vic20_chargen", "default"), newROM);
            }
            case "kernalpal", "kernalntsc" -> newROM = getROM("vic20_" + name, "default");
            case "1541" -> {
                // A 1541 image is the first 16K of its ROM; 1571 and 1581 images are the first
                // 32K.
                newROM = new int[0x4000];
                updateDriveRom(getROM("drive_1541", "default"), newROM);
            }
            case "1571", "1581" -> {
                newROM = new int[0x8000];
                updateDriveRom(getROM("drive_" + name, "default"), newROM);
            }
            case "cpmrom" -> {
                newROM = new int[4096];
                int[] kernal = getROM("c128_kernal", "default");
                System.arraycopy(kernal, 0x1000, newROM, 0, newROM.length);
            }
            case "lowrom" -> {
                // lowrom and midrom are the lower and upper 16K halves of the version2 C128 BASIC,
                // and cpmrom is KERNAL offsets 0x1000 to 0x1FFF.
                newROM = new int[16384];
                int[] basic = getROM("c128_basic", "version2");
                System.arraycopy(basic, 0, newROM, 0, newROM.length);
            }
            case "midrom" -> {
                newROM = new int[16384];
                int[] basic = getROM("c128_basic", "version2");
                System.arraycopy(basic, 0x4000, newROM, 0, newROM.length);
            }
            case "hirom" -> {
                // KERNAL offsets 0x0000-0x0FFF, then the character ROM's first 4K at 0x1000, then
                // KERNAL offsets 0x2000-0x3FFF.
                newROM = new int[16384];
                int[] kernal = getROM("c128_kernal", "version2");
                int[] chargen = getROM("c128_chargen", "default");
                System.arraycopy(kernal, 0, newROM, 0, 0x1000);
                System.arraycopy(chargen, 0, newROM, 0x1000, 0x1000);
                System.arraycopy(kernal, 0x2000, newROM, 0x2000, 0x2000);
            }
            default -> {
                newROM = new int[16384];
            }
        }
        systemROMs.put(id, newROM);
        return newROM;
    }

    /**
     * Copies variant romSet of ROM name_type into the host's cached arrays; e.g. (h, "c64",
     * "MySet", "kernal") copies c64_kernal's MySet variant to 0xE000 of h_c64. Drive images are
     * keyed by type, not "drive".
     */
    public static void updateROM(String hostID, String name, String romSet, String type) {
        System.out.println(hostID + " " + name + " " + romSet + " " + type);
        switch (name) {
            case "c64" -> updateC64Rom(type, getROM(name + "_" + type, romSet), getSystemROM(hostID, name));
            case "c128" -> updateC128Rom(hostID, type, getROM(name + "_" + type, romSet));
            case "vic20" -> updateVIC20Rom(hostID, type, getROM(name + "_" + type, romSet), getSystemROM(hostID, name));
            case "drive" -> updateDriveRom(getROM(name + "_" + type, romSet), getSystemROM(hostID, type));
        }
    }

    /**
     * data must hold at least 8K for BASIC or the KERNAL and 4K for the character ROM, or
     * arraycopy throws; an unknown type copies nothing.
     */
    private static void updateC64Rom(String type, int[] data, int[] rom) {
        switch (type) {
            case "basic" -> System.arraycopy(data, 0, rom, 0xa000, 0x2000);
            case "chargen" -> System.arraycopy(data, 0, rom, 0xd000, 0x1000);
            case "kernal" -> System.arraycopy(data, 0, rom, 0xe000, 0x2000);
        }
    }

    /**
     * BASIC and the character ROM go into the VIC 20's ROM space rom; a KERNAL replaces the
     * host's "kernalpal" or "kernalntsc" array, which VIC20PLA copies to 0xE000 at its next reset
     * or PAL/NTSC switch.
     */
    private static void updateVIC20Rom(String hostID, String type, int[] data, int[] rom) {
        switch (type) {
            case "basic" -> System.arraycopy(data, 0, rom, 0xc000, 0x2000);
            case "chargen" -> System.arraycopy(data, 0, rom, 0x8000, 0x1000);
            case "kernalpal", "kernalntsc" -> System.arraycopy(data, 0, getSystemROM(hostID, type), 0, 0x2000);
        }
    }

    /**
     * Spreads each C128 ROM over the host's 16K banks in the layout getSystemROM builds, so bank
     * contents stay consistent after an update.
     */
    public static void updateC128Rom(String hostId, String type, int[] data) {
        switch (type) {
            case "basic" -> {
                System.arraycopy(data, 0, getSystemROM(hostId, "lowrom"), 0, 0x4000);
                System.arraycopy(data, 0x4000, getSystemROM(hostId, "midrom"), 0, 0x4000);
            }
            case "chargen" -> System.arraycopy(data, 0, getSystemROM(hostId, "hirom"), 0x1000, 0x1000);
            case "kernal" -> {
                int[] hiROM = getSystemROM(hostId, "hirom");
                System.arraycopy(data, 0x0000, hiROM, 0x0000, 0x1000);
                System.arraycopy(data, 0x1000, getSystemROM(hostId, "cpmrom"), 0, 0x1000);
                System.arraycopy(data, 0x2000, hiROM, 0x2000, 0x2000);
            }
        }
    }

    /**
     * Copies as many words as the destination holds, so the source must be at least that long.
     */
    private static void updateDriveRom(int[] source, int[] rom) {
        System.arraycopy(source, 0, rom, 0, rom.length);
    }

}
