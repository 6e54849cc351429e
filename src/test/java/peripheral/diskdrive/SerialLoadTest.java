package peripheral.diskdrive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.ConfigManager;

import files.DiskImageFormat;

import input.CBMKeyboard;

import media.CBMDISK35;
import media.CBMDISK525;

import model.commodore128.C128PLA;
import model.commodore64.C64PLA;

import org.junit.jupiter.api.Test;

import pcb.ComputerPLA;

import ui.Components;

/**
 * LOAD over the serial bus as a user types it: the stand-in KERNAL talks to the stand-in DOS of a
 * 1541, 1571 or 1581, which finds the file on a disk image (made here) through the drive's own
 * hardware and sends it; the loaded program writes 0 to $D7FF.
 */
class SerialLoadTest {

    /** 10 SYS2061: LDA #0, STA $D7FF, JMP *. */
    private static final byte[] PRG = {0x01, 0x08, 0x0b, 0x08, 0x0a, 0x00, (byte) 0x9e, 0x32, 0x30, 0x36, 0x31, 0x00,
            0x00, 0x00, (byte) 0xa9, 0x00, (byte) 0x8d, (byte) 0xff, (byte) 0xd7, 0x4c, 0x13, 0x08};

    private static int sectors(String kind, int track) {
        if (kind.equals("d81")) return 40;
        int t = track > 35 ? track - 35 : track;
        return t <= 17 ? 21 : t <= 24 ? 19 : t <= 30 ? 18 : 17;
    }

    /**
     * A disk with files of the given names, each holding prg, in a directory on track 18 (40 on
     * a D81) and the data on track 17 (39), as a DOS would lay them out next to the directory.
     */
    static byte[] image(String kind, byte[] prg, String... names) {
        int tracks = kind.equals("d64") ? 35 : kind.equals("d71") ? 70 : 80;
        int[] offset = new int[tracks + 2];
        for (int t = 1; t <= tracks; t++)
            offset[t + 1] = offset[t] + sectors(kind, t) * 256;
        byte[] img = new byte[offset[tracks + 1]];
        int dirTrack = kind.equals("d81") ? 40 : 18;
        int dirSector = kind.equals("d81") ? 3 : 1;
        int header = offset[dirTrack];
        img[header] = (byte) dirTrack;
        img[header + 1] = (byte) dirSector;
        img[header + 2] = kind.equals("d81") ? (byte) 'D' : (byte) 'A';
        if (kind.equals("d71"))
            img[header + 3] = (byte) 0x80; // double-sided
        int dir = offset[dirTrack] + dirSector * 256;
        img[dir + 1] = (byte) 0xFF;
        for (int f = 0; f < names.length; f++) {
            int e = dir + f * 32;
            img[e + 2] = (byte) 0x82;
            img[e + 3] = (byte) (dirTrack - 1);
            img[e + 4] = (byte) (f * 3);
            for (int i = 0; i < 16; i++)
                img[e + 5 + i] = i < names[f].length() ? (byte) names[f].charAt(i) : (byte) 0xA0;
            img[e + 30] = 1;
            int data = offset[dirTrack - 1] + f * 3 * 256;
            img[data + 1] = (byte) (prg.length + 1);
            System.arraycopy(prg, 0, img, data + 2, prg.length);
        }
        return img;
    }

    private C64PLA pla;
    private String machine = "c64";

    /**
     * Boots a C64 (or the C128 in C128 mode) with the drive model as the device and the image in
     * it, types the text and returns the byte written to $D7FF (-1 if none within the cycles).
     */
    int run(int device, String model, String kind, byte[] image, String typed, int cycles) {
        pla = machine.equals("c128") ? new C128PLA(machine) : new C64PLA(machine);
        pla.vicii.connectVDU(Components.getVDU("primary"));
        for (int d = 8; d < 12; d++)
            pla.diskDriveController.setDriveModel(d, d == device ? model : "none");
        pla.diskDriveController.updateDrives();
        DiskImageFormat dos = ConfigManager.getConfig(machine).getDiskImageFormat(kind.equals("d81") ? "cbm10" : "cbm", device);
        if (dos instanceof CBMDISK35)
            ((CBMDISK35) dos).d81.prepareFileBuffer(image);
        else if (kind.equals("d71"))
            ((CBMDISK525) dos).d71.prepareFileBuffer(image);
        else
            ((CBMDISK525) dos).d64.prepareFileBuffer(image);
        dos.disk.change_disk();
        pla.hardReset();
        pla.diskDriveController.reset();
        return typeAndRun(pla, pla.diskDriveController, typed, cycles);
    }

    /**
     * Clocks the machine and its drives (twice per cycle for a 2 MHz drive), types the text after
     * 300000 cycles (1.5 million on the C128, which first fills the VDC's character set) and
     * returns the byte written to the test bench exit (-1 if none).
     */
    static int typeAndRun(ComputerPLA pla, DiskDriveController drives, String typed, int cycles) {
        final int[] written = {-1};
        final Runnable before = ComputerPLA.testbenchCartridge;
        ComputerPLA.testbenchCartridge = () -> written[0] = gameloop.Scheduler.exitCode;
        pla.testBenchON = true;
        try {
            final gameloop.MasterClock drive = drives.driveClock;
            final int perCycle = drive == null ? 0 : drive.cycles_per_second > 1_500_000 ? 2 : 1;
            for (int i = 0; i < cycles && written[0] < 0; i++) {
                pla.masterClock.clockCycle();
                pla.masterClock.tick++;
                for (int d = 0; d < perCycle; d++) {
                    drive.clockCycle();
                    drive.tick++;
                }
                if (i % 20_000 == 0)
                    pla.masterClock.powerCycle();
                if (i == (pla instanceof C128PLA ? 1_500_000 : 300_000))
                    pla.keyboard.autoPetscii(CBMKeyboard.asciiToPetscii(typed), true);
            }
        } finally {
            ComputerPLA.testbenchCartridge = before;
        }
        return written[0];
    }

    private String screen() {
        return screen(pla, 0x400, 40, 25);
    }

    /** The screen lines as text (screen codes 1-26 as letters, 32-63 as they are). */
    static String screen(ComputerPLA pla, int address, int columns, int rows) {
        final StringBuilder s = new StringBuilder();
        for (int l = 0; l < rows; l++) {
            final StringBuilder line = new StringBuilder();
            for (int i = 0; i < columns; i++) {
                final int c = pla.getRAM(address + l * columns + i) & 0x7F;
                line.append(c >= 1 && c <= 26 ? (char) ('A' + c - 1) : c >= 32 && c < 64 ? (char) c : '~');
            }
            s.append(line.toString().stripTrailing()).append('\n');
        }
        return s.toString();
    }

    private static final String LOAD_RUN = "LOAD\"HELLO\",8,1\rRUN\r";

    @Test
    void a1541LoadsAndRunsAProgramFromAD64() {
        assertEquals(0, run(8, "1541", "d64", image("d64", PRG, "DEMO", "HELLO"), LOAD_RUN, 8_000_000), screen());
        assertTrue(screen().contains("SEARCHING FOR HELLO\nLOADING"), screen());
    }

    @Test
    void a1571LoadsAndRunsAProgramFromAD71() {
        assertEquals(0, run(8, "1571", "d71", image("d71", PRG, "HELLO"), LOAD_RUN, 8_000_000), screen());
    }

    @Test
    void a1581LoadsAndRunsAProgramFromAD81() {
        assertEquals(0, run(8, "1581", "d81", image("d81", PRG, "DEMO", "HELLO"), LOAD_RUN, 8_000_000), screen());
    }

    @Test
    void theC128LoadsAndRunsAProgramForItsBasicStart() {
        machine = "c128";
        final byte[] prg = {0x01, 0x1c, 0x0b, 0x1c, 0x0a, 0x00, (byte) 0x9e, 0x37, 0x31, 0x38, 0x31, 0x00, 0x00, 0x00,
                (byte) 0xa9, 0x00, (byte) 0x8d, (byte) 0xff, (byte) 0xd7, 0x4c, 0x12, 0x1c}; // 10 SYS7181
        assertEquals(0, run(8, "1541", "d64", image("d64", prg, "HELLO"), "LOAD\"HELLO\",8\rRUN\r", 10_000_000), screen());
    }

    @Test
    void aNameMissingFromTheDirectoryIsFileNotFound() {
        assertEquals(-1, run(8, "1541", "d64", image("d64", PRG, "HELLO2", "HELL"), LOAD_RUN, 1_500_000));
        assertTrue(screen().contains("?FILE NOT FOUND ERROR"), screen());
    }

    @Test
    void device9AnswersAndDevice8IsThenNotPresent() {
        assertEquals(0, run(9, "1541", "d64", image("d64", PRG, "HELLO"), "LOAD\"HELLO\",9,1\rRUN\r", 8_000_000), screen());
        assertEquals(-1, run(9, "1541", "d64", image("d64", PRG, "HELLO"), LOAD_RUN, 2_000_000));
        assertTrue(screen().contains("?DEVICE NOT PRESENT ERROR"), screen());
    }

    @Test
    void withNoDriveTheDeviceIsNotPresent() {
        assertEquals(-1, run(8, "none", "d64", image("d64", PRG, "HELLO"), LOAD_RUN, 1_000_000));
        assertTrue(screen().contains("?DEVICE NOT PRESENT ERROR"), screen());
    }
}
