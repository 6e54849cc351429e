package rom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import model.vic20.VIC20PLA;

import org.junit.jupiter.api.Test;

/**
 * A VIC 20 ROM chosen in the settings (ROMConfiguration's combo boxes call updateROM) reaches a
 * running VIC 20: BASIC at once, the KERNAL of the current video standard at the next reset.
 */
class VIC20ROMChoiceTest {

    @Test
    void chosenBasicAndKernalReachTheMachine() {
        final VIC20PLA pla = new VIC20PLA("vic20");
        final byte[] basic = new byte[8192];
        final byte[] kernal = new byte[8192];
        basic[0] = 0x12;
        kernal[0] = 0x34;
        kernal[0x1FFC] = 0x00; // reset vector $E000
        kernal[0x1FFD] = (byte) 0xE0;
        ROMHandler.insertROM("vic20_basic", "chosen", basic);
        ROMHandler.insertROM("vic20_kernalpal", "chosen", kernal);
        try {
            ROMHandler.updateROM("vic20", "vic20", "chosen", "basic");
            ROMHandler.updateROM("vic20", "vic20", "chosen", "kernalpal");
            assertEquals(0x12, pla.peek(0xC000));
            pla.switchVideo(true);
            pla.hardReset();
            assertEquals(0x34, pla.peek(0xE000));
        } finally {
            ROMHandler.updateROM("vic20", "vic20", "Default", "basic");
            ROMHandler.updateROM("vic20", "vic20", "Default", "kernalpal");
            ROMHandler.removeROM("vic20_basic", "chosen");
            ROMHandler.removeROM("vic20_kernalpal", "chosen");
        }
    }
}
