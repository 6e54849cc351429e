/*
 * Parses hand-built CRT images from C64Rig.Crt with CartridgeImage.populate. The tests check the
 * header fields and the banks that getCartridgeBank returns, where true asks for ROMH and false
 * for ROML. fill and image are shared helpers that the other cartridge tests use to build chip
 * data and parsed images.
 */
package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The CRT parse: header fields, the EXROM/GAME lines, and how CHIP packets fill the banks.
 */
class CartridgeImageTest {

    static byte[] fill(int size, int value) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) value);
        return data;
    }

    static CartridgeImage image(byte[] crt) {
        CartridgeImage image = new CartridgeImage();
        image.populate(crt);
        return image;
    }

    @Test
    void headerFieldsSitAtTheirOffsets() throws Exception {
        CartridgeImage image = image(new C64Rig.Crt(19, 0, 1, "A NAME OF 32 CHARACTERS........!")
                .chip(0, 0x8000, fill(0x2000, 0x11)).bytes());
        assertEquals(19, image.type);
        assertEquals(1, image.defaultType);  // 8K: EXROM active, GAME not
        assertEquals("A NAME OF 32 CHARACTERS........!", image.name);
        // The header's version field is written as 0x0100, which getVersion reports ending in
        // 01.00.
        assertTrue(image.getVersion().endsWith("01.00"), image.getVersion());
        assertEquals(0x11, image.getCartridgeBank(0, false)[0x1fff]);
    }

    @Test
    void chipsFillLowAndHighHalvesByAddressAndSize() throws Exception {
        byte[] half = new byte[0x1000];
        half[0] = 0x44;
        byte[] sixteen = fill(0x4000, 0x22);
        sixteen[0x2000] = 0x33;
        CartridgeImage image = image(new C64Rig.Crt(0, 0, 0, "X")
                .chip(0, 0x8000, half)  // 4K: mirrored through the 8K window
                .chip(1, 0x8000, sixteen)  // 16K: split into ROML and ROMH
                .chip(2, 0xe000, fill(0x2000, 0x55))  // Ultimax ROMH
                .bytes());
        int[] rom0 = image.getCartridgeBank(0, false);
        assertEquals(0x44, rom0[0]);
        assertEquals(0x44, rom0[0x1000]);
        assertEquals(0x22, image.getCartridgeBank(1, false)[0x1fff]);
        // The second 8K of the 16K chip becomes bank 1's ROMH, so its first byte is the $33 placed
        // at offset $2000.
        assertEquals(0x33, image.getCartridgeBank(1, true)[0]);
        assertTrue(image.bankExists(2, true));
        assertFalse(image.bankExists(2, false));
        assertEquals(0x55, image.getCartridgeBank(2, true)[0x100]);
        // A bank without a ROML chip gives its ROMH; an absent bank reads $FF.
        assertEquals(0x55, image.getCartridgeBank(2, false)[0x100]);
        assertEquals(0xff, image.getCartridgeBank(7, true)[0]);
    }

    @Test
    void parsingStopsAtABadOrShortPacket() throws Exception {
        byte[] good = new C64Rig.Crt(0, 0, 1, "X").chip(0, 0x8000, fill(0x2000, 1)).bytes();
        // bad is good followed by a copy of its $2010-byte CHIP packet, taken from offset $40,
        // with its magic spoiled.
        byte[] bad = Arrays.copyOf(good, good.length + 0x2010);
        System.arraycopy(good, 0x40, bad, good.length, 0x2010);
        bad[good.length] = 'X';  // "XHIP"
        // Offset 11 of a packet is the low byte of its big-endian bank word, so the copy claims
        // bank 1. The parse must stop at the bad magic, which leaves bank 1 absent.
        bad[good.length + 11] = 1;  // bank 1
        assertFalse(image(bad).bankExists(1, false));
        // $4C bytes hold the $40-byte header and only 12 bytes of the packet, less than its
        // $10-byte packet header, so bank 0 is never filled.
        byte[] shortPacket = Arrays.copyOf(good, 0x4c);
        assertFalse(image(shortPacket).bankExists(0, false));
        // An empty array leaves the type at -1, and every bank reads $FF.
        CartridgeImage empty = image(new byte[0]);
        assertEquals(-1, empty.type);
        assertEquals(0xff, empty.getCartridgeBank(0, false)[0x1234]);
    }
}
