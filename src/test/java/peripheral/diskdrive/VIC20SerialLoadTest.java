package peripheral.diskdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.ConfigManager;

import media.CBMDISK525;

import model.vic20.VIC20PLA;

import org.junit.jupiter.api.Test;

import ui.Components;

/**
 * LOAD over the serial bus on the VIC 20 as a user types it: the stand-in VIC 20 KERNAL drives
 * ATN on VIA1 PA7, CLK and DATA on VIA2 CA2/CB2 and reads them on VIA1 PA0/PA1, talking to a
 * 1541's stand-in DOS; the loaded program writes 0 to $910F.
 */
class VIC20SerialLoadTest {

    /** 10 SYS4109: LDA #0, STA $910F, JMP *. */
    private static final byte[] PRG = {0x01, 0x10, 0x0b, 0x10, 0x0a, 0x00, (byte) 0x9e, 0x34, 0x31, 0x30, 0x39, 0x00,
            0x00, 0x00, (byte) 0xa9, 0x00, (byte) 0x8d, 0x0f, (byte) 0x91, 0x4c, 0x13, 0x10};

    private VIC20PLA pla;

    /** Boots with a 1541 (or none) as device 8, types the text; the $910F byte or -1. */
    private int run(String model, String typed, int cycles) {
        pla = new VIC20PLA("vic20");
        pla.vic.connectVDU(Components.getVDU("primary"));
        pla.switchVideo(true);
        for (int d = 8; d < 12; d++)
            pla.diskDriveController.setDriveModel(d, d == 8 ? model : "none");
        pla.diskDriveController.updateDrives();
        final CBMDISK525 dos = (CBMDISK525) ConfigManager.getConfig("vic20").getDiskImageFormat("cbm", 8);
        dos.d64.prepareFileBuffer(SerialLoadTest.image("d64", PRG, "DEMO", "HELLO"));
        dos.disk.change_disk();
        pla.hardReset();
        pla.diskDriveController.reset();
        return SerialLoadTest.typeAndRun(pla, pla.diskDriveController, typed, cycles);
    }

    private String screen() {
        return SerialLoadTest.screen(pla, 0x1E00, 22, 23);
    }

    @Test
    void a1541LoadsAndRunsAProgram() {
        assertEquals(0, run("1541", "LOAD\"HELLO\",8\rRUN\r", 8_000_000), screen());
        assertTrue(screen().contains("SEARCHING FOR HELLO\nLOADING"), screen());
    }

    @Test
    void withNoDriveTheDeviceIsNotPresent() {
        assertEquals(-1, run("none", "LOAD\"HELLO\",8\r", 1_000_000));
        assertTrue(screen().contains("?DEVICE NOT PRESENT"), screen());
    }
}
