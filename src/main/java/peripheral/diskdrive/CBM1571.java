/*
 * Runs the 1571 drive with a 2 MHz clock that executes the drive on every call while lock_BYTE is
 * set and on every other call otherwise; the disk controller runs on every other call in both
 * cases. On top of the core drive it adds a 6526 for the fast serial link and a WD1770 disk
 * controller, while VIA1 port A switches speed, head and fast-serial direction. getDATA and
 * setDATA decode AB into RAM, the VIAs, the controller, the 6526 and a ROM indexed by 15 bits. SRQ
 * and DATA pass bus levels into the 6526's CNT and SP pins, and its outputs drive SRQIN and the
 * DATA line back.
 */
package peripheral.diskdrive;

import gameloop.MasterClock;

import media.DS_DD_5_25;

import mos.MOS6522;
import mos.MOS6526;

import pcb.signal.Input;
import pcb.signal.SerialBus;

import rom.ROMHandler;

public class CBM1571 extends CBMDriveCore {

    private final WD1770 disk_controller;
    private final int[] kernal;

    /**
     * Fast serial direction from VIA1 port A bit 1; while false, the 6526 serial output does not
     * reach the bus.
     */
    private boolean fastSerialDIR = false;

    private final MOS6526 CIA;
    /**
     * True on the calls where the disk controller is clocked, which is every other call of
     * clockCycle.
     */
    private boolean diskControllerValid;
    private final int fsMask;

    CBM1571(int drive, int drivemask, int atnaMask, int fsMask, SerialBus serialBus, DS_DD_5_25 disk, LED activity, String hostId){
        super(drive, drivemask, atnaMask, serialBus, disk, activity);
        
        // The 6526's interrupts share the CPU's IRQ line.
        CIA = new MOS6526(mos6502.IRQ);

        CIA.cnt_out = new Runnable() {
            @Override
            public void run() {
                // The CNT output is mirrored onto SRQIN using this drive's device_mask.
                if(CIA.CNT.output){
                    serialBus.SRQIN.setState(device_mask);
                }else{
                    serialBus.SRQIN.clearState(device_mask);
                }
            }
        };

        CIA.sp_out = this::fastSerial;

        this.fsMask = fsMask;

        disk_controller = new WD1770(disk, new Input());
        disk_controller.wd1772 = false;
        disk.WRITE_PROTECT(false);// write enabled
        kernal = ROMHandler.getSystemROM(hostId, "1571");
    }

    @Override
    protected MOS6522 cbmDriveVIA1(Input IRQ){
        return new CBMDriveVIA(IRQ){
            @Override
            protected void portAUpdate() {

                int portA = PA.readPortLines();

                // Because == binds before ^, this asks whether port A bit 5 differs from
                // lock_BYTE. On a change, lock_BYTE follows the bit, steps use interval 4 instead
                // of 8, the disk clock is adjusted by 1 or 0.5 when allowed, and the CPU's slow
                // flag follows.
                if(disk.lock_BYTE ^ (portA & 0x20) == 0x20){
                    disk.lock_BYTE = !disk.lock_BYTE;
                    disk.stepper_interval = (disk.lock_BYTE ? 4 : 8);
                    if(disk.allowClockReporting){
                        disk.clock.adjust(disk.lock_BYTE ? 1d : 0.5d);
                    }
                    mos6502.slow = disk.lock_BYTE;
                }
                // Bit 2 selects head 0 or 1.
                disk.select_head((portA & 0x04) >> 2);

                // Bit 1 sets the fast serial direction; the DATA line is driven again at once, so
                // a change takes effect without waiting for the next serial bit.
                if(fastSerialDIR ^ (portA & 0x02) == 0x02){
                    fastSerialDIR = !fastSerialDIR;
                    fastSerial();
                }
            }
        };
    }

    private void fastSerial() {
        // This drive's fsMask bit on DATA is cleared only when the 6526 serial output is high and
        // the direction flag is set; in every other case it is set, as hardReset also leaves it.
        if(CIA.SP.output && fastSerialDIR)
            serialBus.DATA.clearState(fsMask);
        else
            serialBus.DATA.setState(fsMask);
    }

    @Override
    public void connect_disk() {
        super.connect_disk();

        // The track 0 sensor is VIA1 port A bit 0, cleared while the head is on track 0 and set
        // when it leaves.
        disk.action_track_0 = () -> VIA1.PA.device.value &= ~0x01;
        disk.action_exit_track_0 = () -> VIA1.PA.device.value |= 0x01;

        disk.WP_set = () -> {
            VIA1.CA2.setState(false);
            VIA2.PB.device.value &= ~(1<<4);
            // Write protect is passed to the controller as well as to the CA2 and port B bit 4
            // levels.
            disk_controller.write_protect = true;
        };

        disk.WP_reset = () -> {
            VIA1.CA2.setState(true);
            VIA2.PB.device.value |= (1<<4);
            disk_controller.write_protect = false;
        };

        disk.ip = () -> disk_controller.ip(true);

    }

    @Override
    public void SRQ() {
        CIA.CNT.input(serialBus.SRQIN.trigger);
    }

    @Override
    public void DATA() {
        CIA.SP.input(serialBus.DATA.trigger);
    }

    @Override
    public MasterClock initialiseClock() {
        return new gameloop.MasterClock() {

            private boolean execute;

            {cycles_per_second = 2000000;}

            @Override
            public void clockCycle() {
                // execute flips on every call and diskControllerValid copies it. With lock_BYTE
                // clear the drive runs on every second call; with it set the drive runs on every
                // call, but the controller still runs only on every second call.
                if((diskControllerValid = execute = !execute) || disk.lock_BYTE) {
                    if (Motor && disk.inserted) {
                        disk.rotateDisk();
                    }
                    VIA1.clockcycle();
                    VIA2.clockcycle();
                    CIA.clockCycle();
                    mos6502.clockCycle();
                    if(diskControllerValid){
                        disk_controller.clockCycle();
                    }
                }
            }

            @Override
            public boolean validCycle(){
                // Same rule seen from the disk clock: every tick while lock_BYTE is set, otherwise
                // only odd ticks.
                return (disk.lock_BYTE || (disk.clock.tick & 0x01) == 1);
            }

            @Override
            public int getTick() {
                return disk.clock.tick;
            }
        };
    }

    @Override
    public void setClockSpeed(int speed){
        // not supported
    }

    @Override
    public void hardReset() {
        super.hardReset();
        // The fast serial DATA bit starts in its set state, matching fastSerial when the port is
        // idle.
        serialBus.DATA.setState(fsMask);
        CIA.reset();
        disk_controller.reset();
    }

    @Override
    public int getDATA() {
        switch(AB >> 12){
            case 0x0:
                // 0x0000-0x0FFF is 2 KB of RAM seen twice.
                return DATA = ram[AB&0x7FF];
            case 0x1:
                switch (AB & 0xF00){
                    // 0x1800-0x1BFF is VIA1 and 0x1C00-0x1FFF is VIA2, each repeated through its
                    // range; 0x1000-0x17FF is unmapped and returns the last DATA.
                    case 0x800: case 0x900: case 0xA00: case 0xB00:
                        if((AB & 0xF) == 0){
                            serialIN();
                        }
                        return DATA = VIA1.getByte(AB);
                    case 0xC00: case 0xD00: case 0xE00: case 0xF00:
                        DATA = VIA2.getByte(AB);
                        // Any VIA2 access while lock_BYTE is set clears the disk's byte-ready
                        // state, on reads and writes alike.
                        if(disk.lock_BYTE) disk.clear_BYTE_READY();
                        return DATA;
                }
                break;
            case 0x2: case 0x3:
                // 0x2000-0x3FFF goes to the disk controller, and 0x4000-0x7FFF to the 6526.
                return DATA = disk_controller.getByte(AB);
            case 0x4: case 0x5: case 0x6: case 0x7:
                return DATA = CIA.getByte(AB);
            case 0x8: case 0x9: case 0xA: case 0xB: case 0xC: case 0xD: case 0xE: case 0xF:
                // The ROM is indexed by the low 15 bits, filling 0x8000-0xFFFF once.
                return DATA = kernal[AB&0x7FFF];
            default:
        }
        return DATA;
    }

    @Override
    public void setDATA() {
        switch ((AB >> 12)){
            case 0x0:
                ram[AB&0x7FF] = DATA;
                break;
            case 0x1:
                switch(AB & 0xF00) {
                    case 0x800: case 0x900: case 0xA00: case 0xB00:
                        VIA1.setByte(AB,DATA);
                        break;
                    case 0xC00: case 0xD00: case 0xE00: case 0xF00:
                        VIA2.setByte(AB,DATA);
                        if(disk.lock_BYTE) {
                            disk.clear_BYTE_READY();
                        }
                }
                break;
            case 0x2: case 0x3:
                disk_controller.setByte(AB,DATA);
                break;
            case 0x4: case 0x5: case 0x6: case 0x7:
                CIA.setByte(AB,DATA);
                break;
            default:
        }
    }

    @Override
    public int peek() {
        int ret = peek(peekAddress);
        peekAddress++;
        return ret;
    }

    public int peek(int address){
        // Unlike getDATA, this never reads a chip register: every address outside RAM and ROM
        // returns the last DATA, so debugging reads don't disturb the VIAs, the controller or the
        // 6526.
        switch(address >> 12){
            case 0x0:
                return ram[address&0x7FF];
            case 0x1:
                switch (address & 0xF00){
                    default:
                        return DATA;
                }
            case 0x8:
            case 0x9:
            case 0xA:
            case 0xB:
            case 0xC:
            case 0xD:
            case 0xE:
            case 0xF:
                return kernal[address&0x7FFF];
            default:
        }
        return DATA;
    }

    @Override
    protected void createState() {

    }

    /**
     * The drive saves no state: getState gives an empty array, the snapshot size is 0 and include
     * returns false.
     */
    @Override
    public byte[] getState() {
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
