package model.commodore64.cartridge;

import java.util.Arrays;

import gameloop.MasterClock;

/**
 * 93C86 Microwire serial EEPROM, 16 Kbit organised as 1024 words of 16 bits (ORG high), as on the
 * GMOD2. DI is sampled on the rising edge of the clock while chip select is high; DO changes after
 * the rising edge.
 *
 * A command is a start bit (1), a 2-bit opcode and a 10-bit address: 10 READ (DO gives a dummy 0,
 * then D15..D0, and goes on with the next word while clocked), 01 WRITE + 16 data bits, 11 ERASE,
 * and with opcode 00 the top address bits give 00 EWDS, 01 WRAL + 16 data bits, 10 ERAL, 11 EWEN.
 * Programming needs EWEN first. After a programming command, raising chip select again shows
 * READY (1) or BUSY (0) on DO until the next start bit.
 */
public class M93C86 {

    private static final int WORDS = 1024, ADDRESS_BITS = 10;
    private static final int IDLE = 0, COMMAND = 1, READING = 2, DATA_IN = 3;

    private final MasterClock clock;
    private final int[] memory = new int[WORDS];

    /**
     * Chip select; read by the cartridge to decide whether DO drives the bus.
     */
    boolean selected;

    private int state = IDLE;
    private boolean di, lastClock, dout = true;
    private int shift, bitCount, opcode, address, word;
    private boolean writeEnabled;
    /**
     * True after a programming command until the next start bit: DO then shows READY/BUSY.
     */
    private boolean showStatus;
    private int busyStart, busyCycles;

    public M93C86(MasterClock clock) {
        this.clock = clock;
        Arrays.fill(memory, 0xFFFF);
    }

    /**
     * Resets the serial interface (not the stored data, and not the write enable latch, which only
     * a power cycle clears).
     */
    public void reset() {
        selected = false;
        state = IDLE;
        lastClock = false;
        dout = true;
        showStatus = false;
        busyCycles = 0;
    }

    public void chipSelect(boolean select) {
        if (select && !selected) {
            state = IDLE;
            bitCount = 0;
        } else if (!select) {
            state = IDLE;
        }
        selected = select;
    }

    /**
     * The DI line, sampled at the next rising clock edge.
     */
    public void data(boolean state) {
        di = state;
    }

    public void clock(boolean high) {
        boolean rising = high && !lastClock;
        lastClock = high;
        if (rising && selected) {
            shift();
        }
    }

    /**
     * @return DO as bit 7 (0x80 or 0).
     */
    public int readData() {
        return peekData();
    }

    /**
     * @return DO as bit 7, without side effects.
     */
    public int peekData() {
        boolean out;
        if (state == READING) {
            out = dout;
        } else if (showStatus) {
            out = !busy();
        } else {
            out = true; // high impedance, pulled up
        }
        return out ? 0x80 : 0;
    }

    private boolean busy() {
        if (busyCycles == 0 || clock == null) {
            return false;
        }
        int elapsed = clock.tick - busyStart;
        if (elapsed < 0 || elapsed >= busyCycles) {
            busyCycles = 0;
            return false;
        }
        return true;
    }

    private void shift() {
        switch (state) {
            case IDLE:
                // Leading zeros are ignored; the first 1 is the start bit.
                if (di && !busy()) {
                    showStatus = false;
                    state = COMMAND;
                    shift = 0;
                    bitCount = 0;
                }
                break;
            case COMMAND:
                shift = (shift << 1) | (di ? 1 : 0);
                if (++bitCount == 2 + ADDRESS_BITS) {
                    opcode = shift >> ADDRESS_BITS;
                    address = shift & (WORDS - 1);
                    decode();
                }
                break;
            case READING:
                if (bitCount == 0) {
                    // Sequential read: the next word follows without a dummy bit.
                    address = (address + 1) & (WORDS - 1);
                    word = memory[address];
                    bitCount = 16;
                }
                dout = ((word >> --bitCount) & 1) != 0;
                break;
            case DATA_IN:
                shift = (shift << 1) | (di ? 1 : 0);
                if (++bitCount == 16) {
                    int data = shift & 0xFFFF;
                    if (opcode == 1) {
                        program(address, address, data);
                    } else {
                        program(0, WORDS - 1, data);
                    }
                    state = IDLE;
                }
                break;
        }
    }

    private void decode() {
        state = IDLE;
        switch (opcode) {
            case 2: // READ
                state = READING;
                word = memory[address];
                bitCount = 16;
                dout = false; // dummy bit
                break;
            case 1: // WRITE
                state = DATA_IN;
                shift = 0;
                bitCount = 0;
                break;
            case 3: // ERASE
                program(address, address, 0xFFFF);
                break;
            default:
                switch (address >> (ADDRESS_BITS - 2)) {
                    case 0 -> writeEnabled = false; // EWDS
                    case 1 -> { // WRAL
                        state = DATA_IN;
                        shift = 0;
                        bitCount = 0;
                    }
                    case 2 -> program(0, WORDS - 1, 0xFFFF); // ERAL
                    default -> writeEnabled = true; // EWEN
                }
        }
    }

    private void program(int first, int last, int data) {
        if (!writeEnabled) {
            return;
        }
        for (int a = first; a <= last; a++) {
            memory[a] = data;
        }
        showStatus = true;
        if (clock != null) {
            // About 4 ms of programming time.
            busyStart = clock.tick;
            busyCycles = Math.max(1, clock.cycles_per_second / 250);
        }
    }
}
