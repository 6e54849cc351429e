/*
 * Emulates a disk drive built from a 6502 CPU, a 6526 CIA, a WD1770 controller, 8K of RAM and a
 * system ROM, attached to a shared serial bus. Every CPU access goes through getDATA and setDATA,
 * which pick RAM, CIA, controller or ROM from the top four bits of the address bus AB. CIA
 * register traffic is then turned into bus line states by serialIN and serialOUT, and into head,
 * motor and LED states by diskOUT. Bus changes come back in through the ATN, SRQ and DATA
 * callbacks. The clock from initialiseClock steps disk rotation, the CIA, the CPU and the
 * controller.
 */
package peripheral.diskdrive;

import gameloop.MasterClock;

import java.util.Arrays;

import media.DS_DD_3_5;

import mos.MOS6526;
import mos.cpu.MOS6502;

import pcb.signal.Input;
import pcb.signal.SerialBus;

import rom.ROMHandler;

public class CBM1581 extends FloppyDrive {

    /**
     * ROM image indexed with AB & 0x7fff, so CPU addresses 0x8000-0xFFFF read indices 0 to 0x7FFF.
     */
    private final int[] kernal;

    /**
     * Set by diskOUT from CIA port A bit 2, where a clear bit means on; clockCycle only rotates
     * the disk while it is true.
     */
    private boolean Motor = false;

    private final DS_DD_3_5 disk;

    private final WD1770 diskController;  // 1581 controller chip

    private final MOS6502 mos6502;

    private final MOS6526 CIA;         // CIA chip

    private final SerialBus serialBus;

    /**
     * CIAPA34 puts the drive number offset into port A bits 3-4; drive 9 gives (9-8)<<3 = 0b01000.
     * device_mask is this drive's bit on the shared bus lines.
     */
    private final int CIAPA34, device_mask;

    /**
     * Mapped at 0x0000-0x1FFF, which is what the AB >> 12 cases 0 and 1 select.
     */
    private final int[] ram = new int[0x2000];

    /**
     * Flipped on every clock cycle so that the controller is clocked only on alternate cycles.
     */
    private boolean execute;

    /**
     * Tracks CIA port B bit 5. While set, incoming DATA edges are not shifted into the CIA, and an
     * active CIA serial output stops this drive from setting DATA.
     */
    private boolean fastSerialDIR;

    private final LED powerLED;
    private final LED activity;

    private final int driveNumber;

    CBM1581(int drive, int drivemask, SerialBus serialBus, DS_DD_3_5 disk,
                   LED powerLED, LED activity, String hostId) {

        super(disk);

        // The initializer block of the anonymous subclass sets slow to false on this CPU.
        cpu = mos6502 = new MOS6502(this) {{slow = false;}};

        CIA = new MOS6526(mos6502.IRQ);

        // Mirrors the CIA CNT output onto the SRQIN bus line under this drive's mask.
        CIA.cnt_out = new Runnable() {
            public void run() {
                if (CIA.CNT.output)
                    CBM1581.this.serialBus.SRQIN.setState(device_mask);
                else
                    CBM1581.this.serialBus.SRQIN.clearState(device_mask);
            }
        };
        
        CIA.sp_out = this::serialOUT;

        driveNumber = drive;

        // Marks the medium as inserted, positions the head and clears write-protect before the
        // controller is built over it.
        disk.inserted = true;
        disk.set_track();
        disk.WRITE_PROTECT(false);

        this.serialBus = serialBus;
        this.disk = disk;
        this.powerLED = powerLED;
        this.activity = activity;

        CIAPA34 = (drive - 8) << 3;
        device_mask = drivemask;
        
        // Each controller step pulse moves the head in when direction is true and out otherwise.
        // It also clears diskChanged, which makes port A bit 7 read as set.
        diskController = new WD1770(disk, new Input()) {
            @Override
            public void stepPulse() {
                if (direction)
                    disk.move_head_IN();
                else
                    disk.move_head_OUT();
                disk.diskChanged = false;
            }
        };

        kernal = ROMHandler.getSystemROM(hostId, "1581");
    }

    @Override
    public void ATN() {
        // The FLAG pin receives inverted ATN. serialOUT runs again because whether this drive sets
        // DATA depends on ATN.
        CIA.flag.setState(!serialBus.ATN);
        serialOUT();
    }

    /**
     * Rebuilds the port B input byte on each call. Bits 1, 3 and 4 are always set. Example: ATN,
     * CLK and DATA all true with write-protect off gives 0b00011010 | 0x40 = 0x5A.
     */
    private void serialIN() {

        int serial = 0b00011010;

        if (!serialBus.ATN)
            serial |= 0b10000000;
        if (!diskController.write_protect) // Active low
            serial |= 0b01000000;
        if (!serialBus.CLK)
            serial |= 0b00000100;
        if (!serialBus.get_DATA())                                    // Active low
            serial |= 0b00000001;

        CIA.PB.device.value = serial;
    }

    private void serialOUT() {

        int portB = CIA.PB.read();

        // Flips only when bit 5 differs from the stored flag, so afterwards fastSerialDIR equals
        // bit 5.
        if (((portB & 0b00100000) == 32) ^ fastSerialDIR)
            fastSerialDIR = !fastSerialDIR;

        if ((portB & 8) == 0)
            serialBus.setCLK(device_mask);
        else
            serialBus.clrCLK(device_mask);

        // DATA is set only if bit 1 is clear, ATN is true or bit 4 is clear, and the CIA serial
        // port is not outputting while fast direction is on. Example: bit 1 clear, bit 4 set and
        // ATN false clears it.
        if ((portB & 2) == 0 && (serialBus.ATN || (portB & 0b00010000) == 0) &&
                (!CIA.SP.output || !fastSerialDIR))
            serialBus.DATA.setState(device_mask);
        else
            serialBus.DATA.clearState(device_mask);
    }

    /**
     * Decodes CIA port A: bit 0 selects the head, a clear bit 2 runs the motor, and bits 5 and 6
     * switch the power and activity LEDs, stamped with the disk clock tick.
     */
    private void diskOUT() {

        int new_value = CIA.PA.read();

        disk.select_head(new_value & 1);

        Motor = (new_value & 0b00000100) == 0;

        powerLED.switch_on((new_value & 0b00100000) == 32, disk.clock.tick);
        activity.switch_on((new_value & 0b01000000) == 64, disk.clock.tick);
    }

    @Override
    public void connect_disk() {
        // Connects the disk's track 0 sensor, index pulse and write-protect events to the
        // controller.
        disk.action_track_0 = () -> diskController.track0(true);
        disk.action_exit_track_0 = () -> diskController.track0(false);
        disk.ip = () -> diskController.ip(true);
        disk.WP_set = () -> diskController.write_protect = true;
        disk.WP_reset = () -> diskController.write_protect = false;
    }

    @Override
    public void SRQ() {
        CIA.CNT.input(serialBus.SRQIN.trigger);
    }

    @Override
    public void DATA() {
        // DATA edges reach the CIA shift register only while fastSerialDIR is false.
        if (!fastSerialDIR)
            CIA.SP.input(serialBus.DATA.trigger);
    }

    @Override
    public int[] getRAM() {
        return ram;
    }

    @Override
    public MasterClock initialiseClock() {
        // 2,000,000 cycles per second; with the alternating flag the controller gets 1,000,000
        // clockCycle calls per second.
        return new MasterClock() {{
            cycles_per_second = 2000000;
        }

            public void clockCycle() {

                if (Motor && disk.inserted) {
                    disk.rotateDisk();
                    diskController.update();
                }

                CIA.clockCycle();
                mos6502.clockCycle();

                // Disk controller runs at half the CPU clock
                if (execute = !execute)
                    diskController.clockCycle();
            }

            @Override
            public int getTick() {
                // Reports the disk clock's tick rather than a count kept here.
                return disk.clock.tick;
            }
        };
    }

    @Override
    public void setClockSpeed(int clockSpeed) {
        // 1581 clockspeed fixed
    }

    @Override
    public void hardReset() {
        // Raises this drive's DATA and CLK bits and resets the CIA before diskOUT, so that diskOUT
        // applies the reset port A value. ATN is called last to resync FLAG and DATA.
        serialBus.DATA.setState(device_mask);
        serialBus.setCLK(device_mask);
        CIA.reset();
        diskOUT();
        Arrays.fill(ram, 0);
        mos6502.defaultState();
        diskController.reset();
        ATN();
    }

    @Override
    public int getDATA() {

        switch (AB >> 12) {

            case 0: case 1:
                return DATA = ram[AB];

            case 4: case 5:
                // A read of register 0 refreshes the port A inputs first, and a read of register 1
                // refreshes port B through serialIN. Example: drive 8, disk inserted, diskChanged
                // false gives 0x80 | 0x65 = 0xE5. Only the low four bits are tested, so every
                // 16-byte mirror behaves the same.
                if ((AB & 0x000f) == 0)  {

                    int portA = disk.inserted ? 0 : 2;

                    if (!disk.diskChanged)
                        portA |= 0b10000000;

                    CIA.PA.device.value = portA | CIAPA34 | 0b01100101;

                } else if ((AB & 0x000f) == 0x0001)
                    serialIN();

                return DATA = CIA.getByte(AB);

            case 6: case 7:
                return DATA = diskController.getByte(AB);

            case 8: case 9:
            case 10: case 11:
            case 12: case 13:
            case 14: case 15:
                // 0x8000-0xFFFF reads ROM; 0x2000-0x3FFF falls through and returns the previous
                // DATA value.
                return DATA = kernal[AB & 0x7fff];
        }
        return DATA;
    }

    @Override
    public void setDATA() {

        switch (AB >> 12) {

            case 0: case 1:
                ram[AB] = DATA;
                break;

            case 4: case 5:

                CIA.setByte(AB, DATA);

                // In 6526 terms, offsets 0 and 2 are port A and its direction register, and 1 and
                // 3 are port B and its direction register. A change to either port is pushed out
                // at once. Writes to ROM or unmapped space are ignored.
                if ((AB & 0x000f) == 0x0000 || (AB & 0x000f) == 0x0002)
                    diskOUT();
                else if ((AB & 0x000f) == 0x0001 || (AB & 0x000f) == 0x0003)
                    serialOUT();
                break;

            case 6: case 7:
                diskController.setByte(AB, DATA);
                break;

            default:
        }
    }

    /**
     * Breakpoints are not kept for this drive, and getBreakpoint always reports false.
     */
    @Override
    public void toggleBreakpoint(int address) {
    }

    @Override
    public void setBreakpoint(int address, boolean set) {
    }

    @Override
    public boolean getBreakpoint(int address) {
        return false;
    }

    @Override
    public int idleAddress() {
        return 0;
    }

    @Override
    public int peek() {
        // Sequential peeks walk memory by advancing peekAddress after each read.
        int ret = peek(peekAddress);
        peekAddress++;
        return ret;
    }

    /**
     * Uses the same map as getDATA but without refreshing the port inputs, so values from CIA port
     * reads can be stale. It still overwrites DATA.
     */
    public int peek(int address) {

        switch (address >> 12) {

            case 0: case 1:
                return DATA = ram[address];

            case 4: case 5:
                return DATA = CIA.peek(address);

            case 6: case 7:
                return DATA = diskController.peek(address);

            case 8: case 9:case 10: case 11:case 12:
            case 13: case 14: case 15:
                return DATA = kernal[address & 0x7fff];

            default:
                return DATA;
        }
    }

    public String id() {
        // Returns the drive number as a decimal string.
        return ""+ driveNumber;
    }

    @Override
    protected void createState() {
        
    }

    @Override
    public byte[] getState() {
        // No snapshot data: the state is empty and the size is 0.
        return new byte[0];
    }

    @Override
    public void restoreState(byte[] state) {
        
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }
}
