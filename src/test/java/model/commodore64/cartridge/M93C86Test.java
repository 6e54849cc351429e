package model.commodore64.cartridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gameloop.MasterClock;

import org.junit.jupiter.api.Test;

/**
 * The GMOD2's Microwire EEPROM: start bit, opcode, 10 address bits, 16 data bits, MSB first.
 */
class M93C86Test {

    final MasterClock clock = new MasterClock() {
        @Override
        public void clockCycle() {
        }
    };
    final M93C86 eeprom = new M93C86(clock);

    {
        clock.cycles_per_second = 1000000;
    }

    /** Clocks bits in (DI set before the rising edge) and returns DO after each edge. */
    int send(int bits, int count) {
        int out = 0;
        for (int i = count - 1; i >= 0; i--) {
            eeprom.data(((bits >> i) & 1) != 0);
            eeprom.clock(false);
            eeprom.clock(true);
            out = out << 1 | (eeprom.readData() >> 7);
        }
        return out;
    }

    /** A command: chip select, start bit, opcode and address. */
    int command(int opcode, int address, int extraBits) {
        eeprom.chipSelect(false);
        eeprom.chipSelect(true);
        send(1 << 12 | opcode << 10 | address, 13);
        return send(0, extraBits);
    }

    @Test
    void writesNeedEnablingAndReadBackAfterADummyZero() {
        command(1, 5, 0);
        send(0x1234, 16);  // write while disabled
        assertEquals(0xffff, command(2, 5, 16));
        command(0, 0x300, 0);  // EWEN
        command(1, 5, 0);
        send(0x1234, 16);
        eeprom.chipSelect(false);
        eeprom.chipSelect(true);
        assertEquals(0, eeprom.readData());  // busy programming
        clock.tick += clock.cycles_per_second / 100;
        assertEquals(0x80, eeprom.readData());  // ready
        eeprom.chipSelect(false);
        eeprom.chipSelect(true);
        // READ: the dummy 0 comes with the last address bit, then D15..D0, then the next word.
        assertEquals(0, send(1 << 12 | 2 << 10 | 5, 13) & 1);
        assertEquals(0x1234, send(0, 16));
        assertEquals(0xffff, send(0, 16));
    }

    @Test
    void eraseAllAndDisableProtect() {
        command(0, 0x300, 0);  // EWEN
        command(1, 7, 0);
        send(0, 16);
        clock.tick += clock.cycles_per_second / 100;
        command(0, 0x200, 0);  // ERAL
        clock.tick += clock.cycles_per_second / 100;
        assertEquals(0xffff, command(2, 7, 16));
        command(0, 0, 0);  // EWDS
        command(1, 7, 0);
        send(0, 16);
        assertEquals(0xffff, command(2, 7, 16));
        eeprom.chipSelect(false);
        assertEquals(0x80, eeprom.readData());  // DO released when not selected
    }
}
