/*
 * Provides the shared core of drives built from a 6502 CPU, two 6522 VIAs, 2K of RAM and a
 * 5.25-inch disk on a serial bus. VIA1, made by the overridable cbmDriveVIA1, drives CLK, DATA and
 * an ATN acknowledge from its port B, and serialIN fills that port's inputs from the bus. VIA2's
 * port B runs the motor, activity LED, stepper speed and head stepping, and connect_disk routes
 * the disk's SYNC and BYTE READY events into both VIAs and the CPU's V flag. ATN edges pass to
 * VIA1 CA1 and re-evaluate the acknowledge line.
 */
package peripheral.diskdrive;

import input.InputDevice;

import java.util.Arrays;

import media.DS_DD_5_25;

import mos.MOS6522;
import mos.cpu.MOS6502;

import pcb.signal.Input;
import pcb.signal.SerialBus;

abstract class CBMDriveCore extends FloppyDrive {

    /**
     * One flag per 64K address; every accessor masks with 0xffff.
     */
    private boolean[] breakpoints = new boolean[65536];

    // Allocate only 2K RAM.
    final int[] ram = new int[0x0800];

    /**
     * Drive number offset placed in port B bits 5-6; drive 9 gives (9-8)<<5 = 0x20.
     */
    private final int VIA1PB56;

    final int device_mask;
    /**
     * Separate DATA line bit used only for the ATN acknowledge.
     */
    private final int atnaMask;

    final MOS6502 mos6502;

    final MOS6522 VIA1;   // 6522 SERIAL

    final MOS6522 VIA2;   // 6522 FLOPPY

    private final InputDevice serialConnection;

    final SerialBus serialBus;
    final DS_DD_5_25 disk;

    boolean Motor;

    private final int driveNumber;

    CBMDriveCore(int drive, int drivemask,int atnaMask, SerialBus serialBus, DS_DD_5_25 disk, LED activity) {
        super(disk);

        this.driveNumber = drive;
        this.device_mask = drivemask;
        this.atnaMask = atnaMask;

        this.serialBus = serialBus;
        this.disk = disk;

        cpu = mos6502 = new MOS6502(this);

        VIA1 = cbmDriveVIA1(mos6502.IRQ);

        VIA2 = new MOS6522(mos6502.IRQ) {
            @Override
            protected void portBUpdate() {

                final int new_value = PB.readPortLines();

                // Bit 2: motor on, bit 3: activity LED, bits 5-6: stepper speed
                if ((Motor ^ (new_value & 0b00000100) == 0b00000100)) {
                    // Toggles only when bit 2 differs from Motor, and each change invalidates the
                    // cached RPM.
                    Motor = !Motor;
                    disk.RPM_valid = false;
                }

                activity.switch_on((new_value & 0b1000) == 0b1000, disk.clock.tick);

                // Bits 5-6 shifted right by 4 give 0, 2, 4 or 6, so the speed is 32, 30, 28 or 26.
                disk.set_stepper_speed(32 - ((new_value & 0b01100000) >> 4));

                if (Motor) {

                    // Bits 0-1 are the stepper phase relative to the current half track
                    int step_count = (new_value - (disk.track_number - 2) & 3);

                    // Example: track_number 36 and phase 3 gives (3 - 34) & 3 = 1, which steps
                    // out; a result of 3 steps in, and 0 or 2 leaves the head where it is.
                    if (step_count == 1)
                        disk.move_head_OUT();
                    else if (step_count == 3)
                        disk.move_head_IN();
                }
            }
        };

        // The input source of VIA1 port B, rewritten by serialIN.
        serialConnection = VIA1.PB.device;

        VIA1PB56 = (drive - 8) << 5;

        // CB2 changes switch the head between read and write; port A CL2 changes update BYTE
        // READY.
        VIA2.PB.stateChangeCL2 = ()->disk.set_rw_head(VIA2.CB2.trigger);

        VIA2.PA.stateChangeCL2 = disk::set_BYTE_READY;
    }

    class CBMDriveVIA extends MOS6522 {

        /**
         * A clear port B bit 3 sets CLK, a clear bit 1 sets DATA, and bit 4 feeds the ATN
         * acknowledge.
         */
        CBMDriveVIA(Input IRQ) {
            super(IRQ);
        }

        @Override
        protected void portBUpdate() {

            final int bus = PB.readPortLines();

            if ((bus & 0b00001000) == 0)
                serialBus.setCLK(device_mask);
            else
                serialBus.clrCLK(device_mask);

            if ((bus & 0b00000010) == 0)
                serialBus.DATA.setState(device_mask);
            else
                serialBus.DATA.clearState(device_mask);

            ATNA((bus & 16) == 0);
        }
    }

    protected MOS6522 cbmDriveVIA1(Input IRQ) {
        return new CBMDriveVIA(IRQ);
    }

    void serialIN() {

        // Rebuilt from scratch on each call. Example: drive 8 with ATN and DATA true and CLK false
        // gives 0b00011010 | 0b100 = 0x1E.
        serialConnection.value = VIA1PB56 | 0b00011010;

        if (!serialBus.ATN)
            serialConnection.value |= 0b10000000;

        if (!serialBus.CLK)
            serialConnection.value |= 0b00000100;

        if (!serialBus.get_DATA())                                    // Active low
            serialConnection.value |= 0b00000001;
    }

    @Override
    public void ATN() {
        // ATNA is re-evaluated with the current bit 4 because the acknowledge depends on both ATN
        // and that bit.
        VIA1.CA1.setState(!serialBus.ATN);
        ATNA((VIA1.PB.readPortLines() & 16) == 0);
    }

    public void softReset() {

    }

    @Override
    public void hardReset() {

        // Sets every bit this drive owns, including atnaMask, before resetting the VIAs and the
        // CPU. The head is then placed at track 34.
        serialBus.SRQIN.setState(device_mask);
        serialBus.DATA.setState(device_mask);
        serialBus.DATA.setState(atnaMask);

        serialBus.setCLK(device_mask);

        VIA1.reset();
        VIA2.reset();

        mos6502.defaultState();

        ATN();

        disk.track_number = 34;
        disk.set_track();

        Arrays.fill(ram, 0);
    }

    @Override
    public int[] getRAM() {
        return ram;
    }

    @Override
    public void toggleBreakpoint(int address ) {
        breakpoints[address & 0xffff ] = !breakpoints[address & 0xffff ];
    }

    @Override
    public void setBreakpoint(int address, boolean set ) {
        breakpoints[address & 0xffff] = set;
    }

    @Override
    public boolean getBreakpoint(int address ) {
        return breakpoints[address & 0xffff];
    }

    @Override
    public int idleAddress() {
        return 0;
    }

    private void ATNA(boolean atna) {

        // The acknowledge bit is cleared when ATN and atna differ and set when they match.
        // Example: ATN true with bit 4 set clears it.
        if (serialBus.ATN ^ atna)
            serialBus.DATA.clearState(atnaMask);
        else
            serialBus.DATA.setState(atnaMask);
    }

    @Override
    public void connect_disk() {

        // SYNC clears VIA2 port B input bit 7. BYTE READY sets the CPU V flag, clears VIA1 port A
        // bit 7 and lowers VIA2 CA1. Its reset restores both lines but leaves V alone.
        disk.connect(VIA2.PA, VIA2.CA2);

        disk.SYNC_set = ()-> VIA2.PB.device.value &= ~0x80;

        disk.SYNC_reset = ()-> VIA2.PB.device.value |= 0x80;

        disk.BYTE_set = ()-> {
            mos6502.setV_flag(true);
            VIA1.PA.device.value &= ~0x80;
            VIA2.CA1.setState(false);
        };

        disk.BYTE_reset = ()-> {
            VIA1.PA.device.value |= 0x80;
            VIA2.CA1.setState(true);
        };
    }

    public String id() {
        // Returns the drive number as a decimal string.
        return ""+ driveNumber;
    }
}
