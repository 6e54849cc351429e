package mos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The PIA's register file: DDR or data chosen by control bit 2, pins mixed by the DDR.
 */
class MC6821Test {

    @Test
    void controlBit2ChoosesDirectionOrDataAndPinsFollowTheDirection() {
        MC6821 pia = new MC6821();
        for (int port = 0; port <= 2; port += 2) {
            pia.setByte(port, 0x0f);                     // after reset: DDR
            pia.setByte(port + 1, 0x04);
            pia.setByte(port, 0xa5);                     // now: output register
            (port == 0 ? pia.PA : pia.PB).device.value = 0x30;
            assertEquals(0x35, pia.getByte(port));
            pia.setByte(port + 1, 0x00);
            assertEquals(0x0f, pia.getByte(port));
        }
        pia.setByte(0xdf81, 0xff);                       // flags (bits 6-7) are read-only
        assertEquals(0x3f, pia.getByte(0xdf81));
        pia.reset();
        assertEquals(0, pia.getByte(0xdf80));
    }
}
