package rom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * VIC 20 ROMs for board tests: an empty BASIC and character set, and a KERNAL whose reset only
 * loops (`jmp $E000`), so the CPU leaves the VIAs to the test. They are in the ROM cache only
 * while the board is made, which copies them.
 */
public final class ParkedVIC20ROMs {
    private static final String[] IDS = {"vic20_basic", "vic20_chargen", "vic20_kernalpal", "vic20_kernalntsc"};
    /** The host "vic20"'s system ROMs (VIC20PLA shares them), made afresh from the parked ROMs. */
    private static final String[] SYSTEM = {"vic20_vic20", "vic20_kernalpal", "vic20_kernalntsc"};

    private ParkedVIC20ROMs() {
    }

    public static <T> T with(Supplier<T> make) {
        final byte[] kernal = new byte[8192];
        kernal[0] = 0x4C; // jmp $E000
        kernal[1] = 0x00;
        kernal[2] = (byte) 0xE0;
        kernal[0x1FFC] = 0x00; // reset vector
        kernal[0x1FFD] = (byte) 0xE0;
        final Map<String, ROMHandler.ROM> saved = new HashMap<>();
        for (String id : IDS)
            saved.put(id, ROMHandler.roms.remove(id));
        final Map<String, int[]> savedSystem = new HashMap<>();
        for (String id : SYSTEM)
            savedSystem.put(id, ROMHandler.systemROMs.remove(id));
        try {
            ROMHandler.insertROM(IDS[0], "Default", new byte[8192]);
            ROMHandler.insertROM(IDS[1], "Default", new byte[4096]);
            ROMHandler.insertROM(IDS[2], "Default", kernal);
            ROMHandler.insertROM(IDS[3], "Default", kernal.clone());
            return make.get();
        } finally {
            for (String id : IDS) {
                ROMHandler.roms.remove(id);
                if (saved.get(id) != null)
                    ROMHandler.roms.put(id, saved.get(id));
            }
            for (String id : SYSTEM) {
                ROMHandler.systemROMs.remove(id);
                if (savedSystem.get(id) != null)
                    ROMHandler.systemROMs.put(id, savedSystem.get(id));
            }
        }
    }
}
