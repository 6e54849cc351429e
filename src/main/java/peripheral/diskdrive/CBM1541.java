/*
 * Runs the 1541 drive on a 1 MHz clock: each valid cycle spins an inserted disk when the motor is
 * on, then clocks both VIAs and the CPU, in that order. getDATA and setDATA decode the CPU address
 * bus AB into mirrored 2 KB RAM, the two VIAs and a ROM indexed by the low 14 bits, and peek reads
 * the same map without touching the VIAs. Write-protect changes from the disk drive VIA1's CA2
 * line and bit 4 of VIA2's port B.
 */
package peripheral.diskdrive;

import gameloop.MasterClock;

import media.DS_DD_5_25;

import mos.cpu.Decode6502;

import pcb.signal.SerialBus;

import rom.ROMHandler;

public class CBM1541 extends CBMDriveCore {

    private final int[] kernal;

    CBM1541(int drive, int drivemask, int atnaMask, SerialBus serialBus, DS_DD_5_25 disk, LED activity, String hostId){
        super(drive, drivemask, atnaMask, serialBus, disk, activity);
        kernal = ROMHandler.getSystemROM(hostId, "1541");
    }

    Runnable sleep = () -> {
        if(peek(0x26C) == 0 && disk.inserted && serialBus.ATN && !Motor) {
            System.out.println("Sleep time!");
        }
    };

    @Override
    public void connect_disk() {
        super.connect_disk();
        disk.WP_set = () -> {
            // Write protect on drives CA2 low and clears VIA2 port B bit 4; WP_reset sets both
            // again.
            VIA1.CA2.setState(false);
            VIA2.PB.device.value &= ~(1<<4);
        };

        disk.WP_reset = () -> {
            VIA1.CA2.setState(true);
            VIA2.PB.device.value |= (1<<4);
        };
    }

    @Override
    public void SRQ() {
    }

    @Override
    public void DATA() {
    }

    @Override
    public MasterClock initialiseClock() {
        return new gameloop.MasterClock() {
           {cycles_per_second = 1000000;}
            @Override
            public void clockCycle() {
                if (Motor && disk.inserted) {
                    disk.rotateDisk();
                }
                VIA1.clockcycle();
                VIA2.clockcycle();
                mos6502.clockCycle();
            }

            @Override
            public int getTick() {
                return disk.clock.tick;
            }

            @Override
            public boolean validCycle() {
                // At 1 MHz every tick counts; at any other disk clock rate only odd ticks run, so
                // the drive runs on every second tick.
                return disk.clock.cycles_per_second == 1000000 || (disk.clock.tick & 0x01) == 1;
            }
        };
    }

    @Override
    public void setClockSpeed(int speed){
        // not supported
    }

    @Override
    public int getDATA() {
        // Even 4 KB blocks hold RAM in their low 2 KB, mirrored, so 0x0000, 0x2000, 0x4000 and
        // 0x6000 all read the same byte. Reads elsewhere in these blocks fall through and are
        // reported as unsupported.
        switch(AB >> 12){
            case 0x0:
            case 0x2:
            case 0x4:
            case 0x6:
                if((AB & 0xFFF)< (16*128))
                    return DATA = ram[AB&0x7FF];
                break;
            case 0x1:
            case 0x3:
            case 0x5:
            case 0x7:
                // In odd blocks only pages 0x800 and 0xC00 are mapped, so 0x1800 reaches VIA1 and
                // 0x1C00 reaches VIA2; other pages fall through.
                switch (AB & 0xF00){
                    case 0x800:
                        // Reading VIA1 register 0 calls serialIN before the read.
                        if((AB & 0xF) == 0){
                            serialIN();
                        }
                        return DATA = VIA1.getByte(AB);
                    case 0xC00:
                        return DATA = VIA2.getByte(AB);
                    default:
                        break;
                }
                break;
            case 0x8:
            case 0x9:
            case 0xA:
            case 0xB:
            case 0xC:
            case 0xD:
            case 0xE:
            case 0xF:
                // 0x8000-0xFFFF uses the low 14 bits of the address, so the ROM appears twice, at
                // 0x8000 and 0xC000.
                return DATA = kernal[AB&0x3FFF];
            default:
        }
        // Unmapped reads log the address and return the previous DATA unchanged.
        System.out.println("Unsupported address " + Decode6502.hex(4,AB));
        return DATA;
    }

    @Override
    public void setDATA() {
        switch ((AB >> 12)){
            case 0x0:
            case 0x2:
            case 0x4:
            case 0x6:
                // RAM writes follow the same mirror rule as reads; writes to ROM or unmapped
                // addresses are dropped.
                if((AB & 0xFFF) < (16*128)) ram[AB&0x7FF] = DATA;
                break;
            case 0x1:
            case 0x3:
            case 0x5:
            case 0x7:
                switch(AB & 0xF00) {
                    case 0x800:
                        VIA1.setByte(AB,DATA);
                        break;
                    case 0xC00:
                        VIA2.setByte(AB,DATA);
                }
                break;
            default:
        }
    }

    @Override
    public int peek() {
        // peekAddress advances after each read, so repeated calls walk through memory.
        int ret = peek(peekAddress);
        peekAddress++;
        return ret;
    }

    private int peek(int address){
        // Same map as getDATA but without side effects: I/O addresses return DATA instead of
        // reading a VIA, and nothing is logged.
        switch(address >> 12){
            case 0x0:
            case 0x2:
            case 0x4:
            case 0x6:
                if((address & 0xFFF) < (16*128))
                    return ram[address&0x7FF];
                break;
            case 0x1:
            case 0x3:
            case 0x5:
            case 0x7:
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
                return kernal[address&0x3FFF];
            default:
        }
        return DATA;
    }

    @Override
    public int idleAddress() {
        return 0xEC9B;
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
