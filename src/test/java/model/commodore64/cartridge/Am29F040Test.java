/*
 * Drives the flash model only through execute and read, on an image whose bank 9 and bank 16 ROMH
 * chips hold $F0 and $77. Each read therefore shows which bank it reached and whether a command
 * changed it. Commands are the three-write sequences that unlock builds, and getCartridgeBank
 * picks the bank that later writes and reads act on.
 */
package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The flash chip's AMD command state machine, as the EasyFlash drives it through ROMH ($E000).
 */
class Am29F040Test {

    Am29F040 flash;

    @BeforeEach
    void load() throws Exception {
        CartridgeImage image = CartridgeImageTest.image(new C64Rig.Crt(32, 1, 0, "X")
                .chip(0, 0x8000, CartridgeImageTest.fill(0x2000, 0x11))
                .chip(9, 0xe000, CartridgeImageTest.fill(0x2000, 0xf0))
                .chip(16, 0xe000, CartridgeImageTest.fill(0x2000, 0x77)).bytes());
        flash = new Am29F040(0xe000, true, image);
    }

    /**
     * Sends the two unlock cycles at $E555 and $E2AA, then the command byte at $E555. If either
     * address is wrong, the command is ignored, as the second block of the first test shows.
     */
    void unlock(int command) {
        flash.execute(0xe555, 0xaa);
        flash.execute(0xe2aa, 0x55);
        flash.execute(0xe555, command);
    }

    @Test
    void programmingNeedsTheUnlockAndOnlyClearsBits() {
        flash.getCartridgeBank(9);
        flash.execute(0xe010, 0x00);  // a plain write changes nothing
        assertEquals(0xf0, flash.read(0xe010));
        flash.execute(0xe555, 0xaa);  // wrong second unlock address
        flash.execute(0xe2ab, 0x55);
        flash.execute(0xe555, 0xa0);
        flash.execute(0xe010, 0x00);
        assertEquals(0xf0, flash.read(0xe010));
        unlock(0xa0);
        flash.execute(0xa010, 0x3c);  // ROMH writes also arrive as $Axxx
        // Programming ANDs the byte into the cell: $F0 & $3C = $30, so a program step can clear
        // bits but never set them.
        assertEquals(0x30, flash.read(0xe010));
        // Each unlock allows one programmed byte, so this second write is a plain write and $E011
        // keeps its $F0.
        flash.execute(0xe011, 0x00);  // one byte per command
        assertEquals(0xf0, flash.read(0xe011));
    }

    @Test
    void autoselectShowsTheIdsUntilReset() {
        unlock(0x90);
        assertEquals(0x01, flash.read(0xe000));
        assertEquals(0xa4, flash.read(0xe001));
        // After $F0 the read returns array data again, $FF here, instead of an ID byte.
        flash.execute(0xe000, 0xf0);
        assertEquals(0xff, flash.read(0xe000));
    }

    @Test
    void sectorEraseClearsOne64KSectorAndChipEraseAll() {
        flash.getCartridgeBank(12);  // sector 1 = banks 8-15
        unlock(0x80);
        flash.execute(0xe555, 0xaa);
        flash.execute(0xe2aa, 0x55);
        // The sector erase ends with $30 written while bank 12 is selected, so all of banks 8-15
        // are erased. Bank 9's $F0 becomes $FF, while bank 16 lies in the next sector and keeps
        // $77.
        flash.execute(0xe000, 0x30);
        flash.getCartridgeBank(9);
        assertEquals(0xff, flash.read(0xe000));
        flash.getCartridgeBank(16);
        assertEquals(0x77, flash.read(0xe000));
        unlock(0x80);
        flash.execute(0xe555, 0xaa);
        flash.execute(0xe2aa, 0x55);
        // $10 at $E555 erases the whole chip, so bank 16, still selected, now reads $FF too.
        flash.execute(0xe555, 0x10);
        assertEquals(0xff, flash.read(0xe000));
    }
}
