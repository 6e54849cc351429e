package model.vic20;

import gameloop.GameLoopController;
import gameloop.MasterClock;
import gameloop.Scheduler;

import input.CBMKeyboard;
import input.InputDevice;

import mos.MOS6522;
import mos.cpu.MOS6502;
import mos.videochip.vic.VIC;

import pcb.ComputerPLA;
import pcb.signal.SerialBus;

import peripheral.CBM1530;
import peripheral.diskdrive.DiskDriveController;

import rom.ROMHandler;

/**
 * VIC-20 microcomputer
 */
public class VIC20PLA extends ComputerPLA {
    protected final int Sbus_mask;
    public final DiskDriveController diskDriveController;
    public final SerialBus serialBus = new SerialBus();
    boolean PAL;//decides between PAL and NTSC system
    boolean block1 = false;
    boolean block2 = false;
    boolean block3 = false;
    boolean block5 = false;
    boolean expansionRAM = false;
    //MEMORY ARRAYS
    private final int[] ram = new int[65536];
    private final int[] rom_2;
    private final int[] colorram = new int[1024];
    private int[] kernalPAL = new int[8192];
    private int[] kernalNTSC = new int[8192];
    //CHIPS
    final MOS6502 mos6502;
    public final MOS6522 VIA1;
    final MOS6522 VIA2;
    public final VIC vic;
    protected final CBM1530 cbm1530;
    //ACTIONS
    private boolean update;
    private boolean delayedSerial;
    private boolean setVIA1CA2toInput;
    private int VIA1CA2count;
    private final VIC_20_joystick vic_20_joystick;

    /**
     * Constructor initialises the VIC-20 microcomputer
     */
    public VIC20PLA(String computerID) {
        super(computerID);
        cpu = mos6502 = new MOS6502(this);
        VIA1 = new MOS6522(mos6502.NMI) {
            @Override
            protected void portAUpdate() { //Connected to the Serial Bus
                // The serial output is deferred. update() runs it at the start of the next clock
                // cycle, before the CPU executes.
                update = delayedSerial = true;
            }
        };
        VIA2 = new MOS6522(mos6502.IRQ) {
            @Override
            protected void portBUpdate() { // PB3 is also the cassette write line
                if (cbm1530 != null) cbm1530.CDO = (PB.readPortLines() & 0x08) != 0;
            }
        };
        VIA1.PA.initialiseInput = () -> {
            setVIA1CA2toInput = true;
            update = true;
            // update() counts this down once per clock cycle, so CA2 is driven low on the 407th
            // cycle.
            VIA1CA2count = 407;
        };
        Sbus_mask = serialBus.getDeviceMask();
        vic = new VIC(this, colorram);
        keyboard = new CBMKeyboard(this) {
            @Override
            protected int kbBufferSize() {
                return 198;
            }

            @Override
            protected int kbBufferLocation() {
                return 0x277;
            }

            @Override
            protected int kbBufferMaxSize() {
                return 649;
            }

            @Override
            protected void alt() {
                VIC20PLA.this.altKey();
            }
        };
        VIA2.connectdevice(keyboard);
        char[][] matrix = {
                {'P', 'H', '=', '0', '8', '6', '4', '2'},
                {'O', 'U', '[', 'o', 'u', 't', 'e', 'q'},
                {'N', '|', ';', 'k', 'h', 'f', 's', 'V'},
                {'M', 'T', '.', 'm', 'b', 'c', 'z', ' '},
                {'D', '/', ',', 'n', 'v', 'x', 'S', 'X'},
                {'R', '\'', 'l', 'j', 'g', 'd', 'a', 'C'},
                {'E', ']', 'p', 'i', 'y', 'r', 'w', '`'},
                {'B', 'L', '-', '9', '7', '5', '3', '1'}
        };
        keyboard.initialise(matrix, VIA1.CA1);
        this.vic_20_joystick = new VIC_20_joystick();
        vic_20_joystick.connect(keyboard.joystick);
        VIA1.PA.device = vic_20_joystick.port0;
        VIA2.PB.device = vic_20_joystick.port1;
        //PRELOAD KERNAL ROM FOR PAL AND NTSC SYSTEMS
        // The host's system ROMs, shared with ROMHandler.updateROM so a ROM chosen in the
        // settings reaches this machine.
        rom_2 = ROMHandler.getSystemROM(computerID, "vic20");
        updateRom(2, ROMHandler.getSystemROM(computerID, "kernalpal"));//KERNAL PAL
        updateRom(3, ROMHandler.getSystemROM(computerID, "kernalntsc"));//KERNAL NTSC
        //Disk Drive
        diskDriveController = new DiskDriveController(serialBus, hostID) {
            @Override
            public void updateDrives() {
                super.updateDrives();
                VIC20PLA.this.updateGameLoop();
            }

            @Override
            protected void autoLoad(int[] loadStringBuffer) {
            }
        };
        //Datasette
        cbm1530 = new CBM1530(this) {
            @Override
            public void motorChanged() {
            }
        };
        //Connect ACTIONS
        VIA1.PA.stateChangeCL2 = () -> cbm1530.set_CMSC(VIA1.CA2.trigger);
        VIA2.PA.stateChangeCL2 = () -> {//notify drives of clocks
            if (!VIA2.CA2.trigger) {
                // Serial CLK is inverted: CA2 low sets CLK for this computer's device mask, and
                // CA2 high clears it.
                serialBus.setCLK(Sbus_mask);
            } else {
                serialBus.clrCLK(Sbus_mask);
            }
        };
        VIA2.PB.stateChangeCL2 = () -> {//notify drives of data
            // DATA follows CB2 with the same inversion as CLK.
            if (!VIA2.CB2.trigger) {
                serialBus.DATA.setState(Sbus_mask);
            } else {
                serialBus.DATA.clearState(Sbus_mask);
            }
        };
    }

    @Override
    public void updateGameLoop() {
        if (diskDriveController.drivesAvailable()) {
            // Drive clocks are added to the game loop only while drives are attached. The frame
            // rate is 50 for PAL and 60 for NTSC.
            GameLoopController.scheduler.initialise_clocks(masterClock, diskDriveController.driveClock, PAL ? 50.0 : 60.0);
        } else {
            GameLoopController.scheduler.initialise_clocks(masterClock, PAL ? 50.0 : 60.0);
        }
    }

    @Override
    public void setClockSpeed() {
        masterClock.cycles_per_second = PAL ? 1108405 : 1022727;
    }

    @Override
    protected int idleAddress() {
        return 0xe5ef;
    }

    @Override
    public int getTime() {
        return 0;
    }

    @Override
    public void updateRAM(int address, int data) {
        ram[address] = data;
    }

    @Override
    public int peek() {
        int ret = this.peek(peekAddress);
        peekAddress++;
        // The address wraps, so after 0xFFFF the next peek reads 0x0000.
        peekAddress &= 0xffff;
        return ret;
    }

    @Override
    public int getDATA() {
        //CPU ONLY
        switch (AB >> 12) {
            case 0://BLK0 RAM
                // Addresses below 1024 are always RAM; 0x0400-0x0FFF is RAM only with
                // expansionRAM.
                if (AB >= 1024 && !expansionRAM)
                    break;
                DATA = ram[AB];
                break;
            case 1://BLK0 RAM
                DATA = ram[AB];
                break;
            case 2://BLK1 RAM
            case 3://BLK1 RAM
                if (block1)
                    DATA = ram[AB];
                break;
            case 4://BLK2 RAM
            case 5://BLK2 RAM
                if (block2)
                    DATA = ram[AB];
                break;
            case 6://BLK3 RAM
            case 7://BLK3 RAM
                if (block3)
                    DATA = ram[AB];
                break;
            case 8://CHARACTER ROM
            case 12://BASIC ROM
            case 13://BASIC ROM
            case 14://KERNAL ROM
            case 15://KERNAL ROM
                DATA = rom_2[AB];
                break;
            case 9://ROM and I/O
                switch (AB & 0xf00) {
                    case 0x000:
                    case 0x100:
                    case 0x200:
                    case 0x300:
                        // Only 0x9000-0x90FF returns a VIC register, picked by the low four bits;
                        // the rest of this range starts from 0xFF. Address bit 4 then ANDs in VIA1
                        // and bit 5 ANDs in VIA2. For example, 0x9110 gives 0xFF & VIA1, and
                        // 0x9030 gives VIC & VIA1 & VIA2.
                        DATA = (AB & 0x300) == 0 ? vic.getByte(AB & 0x0f) : 0xFF;//AB[11] and AB[10] high
                        if ((AB & 0x10) == 0x10) DATA &= VIA1.getByte(AB);
                        if ((AB & 0x20) == 0x20) DATA &= VIA2.getByte(AB);
                        return DATA;
                    case 0x400:
                    case 0x500:
                    case 0x600:
                    case 0x700:
                        // Colour RAM is only four bits wide, so the upper nibble keeps the last
                        // bus value. For example, bus 0xA5 with colour 3 reads 0xA3.
                        DATA &= 0xf0;
                        DATA |= colorram[AB & 0x3ff];
                        return DATA;
                    default://Unconnected BLK3 sockets
                        return DATA;
                }
            case 10://BLK5 RAM
            case 11://BLK5 RAM
                if (block5)
                    DATA = ram[AB];
                break;
            default://CPU & Other Peripherals only
                break;
        }
        return DATA;
    }

    @Override
    public void setDATA() {
        switch (AB >> 12) {
            // This falls through to the RAM write below only when BLK5 RAM is fitted.
            case 10://BLK5 RAM
            case 11://BLK5 RAM
                if (!block5)
                    break;
            // Writes to blocks 0 through 7 always land in ram; the block flags gate only reads.
            case 0://BLK0 RAM
            case 1://BLK0 RAM
            case 2://BLK1 RAM
            case 3://BLK1 RAM
            case 4://BLK2 RAM
            case 5://BLK2 RAM
            case 6://BLK3 RAM
            case 7://BLK3 RAM
                ram[AB] = DATA;
                break;
            case 9://ROM and I/O
                switch (AB & 0xf00) {
                    case 0x000:
                        // Only 0x9000-0x90FF reaches the VIC. All of 0x9000-0x93FF then falls
                        // through to the VIA selects, so a write to 0x9010 goes to both the VIC
                        // and VIA1.
                        vic.setByte(AB, DATA);
                        break;
                    case 0x100:
                    case 0x200:
                    case 0x300:
                        break;
                    case 0x400:
                    case 0x500:
                    case 0x600:
                    case 0x700:
                        colorram[AB & 0x3ff] = (DATA & 0x0f);
                        return;
                    default://Unconnected BLK3 sockets
                        return;
                }
                if ((AB & 0x10) == 0x10) VIA1.setByte(AB, DATA);
                if ((AB & 0x20) == 0x20) VIA2.setByte(AB, DATA);
                // Only the first write to 0x910F while the testbench runs records the exit code,
                // because the flag is cleared here.
                if (AB == 0x910f && testBenchON) {
                    testBenchON = false;
                    Scheduler.exitCode = DATA;
                    testbenchCartridge.run();
                    System.out.println("TESTBENCH EXIT CODE=" + DATA);
                }
                break;
            case 12://BASIC ROM
            case 13://BASIC ROM
            case 14://KERNAL ROM
            case 15://KERNAL ROM
            case 8://CHARACTER ROM
            default://Other Peripherals only
                break;
        }
    }

    /**
     * Used primarily by the memory-map
     *
     * @param address 16-bit memory address
     * @return 8-bit value of memory at that location
     */
    public int peek(int address) {
        // This uses the same block mapping as getDATA but never reads VIC or VIA registers. For
        // those addresses it returns the last bus value.
        switch (address >> 12) {
            case 0://BLK0 RAM (PokeIndex mainly)
                if (!expansionRAM && address >= 1024)
                    break;
                return ram[address];
            case 1://BLK0 RAM
                return ram[address];
            case 2://BLK1 RAM
            case 3://BLK1 RAM
                if (block1)
                    return ram[address];
                break;
            case 4://BLK2 RAM
            case 5://BLK2 RAM
                if (block2)
                    return ram[address];
                break;
            case 6://BLK3 RAM
            case 7://BLK3 RAM
                if (block3)
                    return ram[address];
                break;
            case 8://CHARACTER ROM
            case 12://BASIC ROM
            case 13://BASIC ROM
            case 14://KERNAL ROM
            case 15://KERNAL ROM
                return rom_2[address];
            case 9://ROM and I/O
                switch (address & 0xf00) {
                    case 0x400:
                    case 0x500:
                    case 0x600:
                    case 0x700:
                        // Colour RAM is returned without the bus upper nibble that getDATA adds.
                        return colorram[address & 0x3ff];
                    default:
                        return DATA;
                }
            case 10://BLK5 RAM
            case 11://BLK5 RAM
                if (block5)
                    return ram[address];
                break;
            default://Other Peripherals only
                break;
        }
        return DATA;//Default state for unused RAM
    }

    @Override
    protected MasterClock initialiseClock() {
        return new MasterClock() {
            @Override
            public void clockCycle() {
                //GPU
                vic.clockCycle();
                // Pending serial actions are applied before the CPU runs, so a port A write from
                // the previous cycle is already on the bus.
                if (update) update();
                //CPU & CBM IO CHIPS
                cpu.clockCycle();
                VIA1.clockcycle();
                VIA2.clockcycle();
                if (cbm1530.motorON && cbm1530.getPulse()) {
                    // Raising and lowering CA1 within one cycle presents a single tape pulse edge
                    // to VIA2.
                    VIA2.CA1.setState(true);
                    VIA2.CA1.setState(false);
                }
            }

            @Override
            public void powerCycle() {
                //Peripherals
                diskDriveController.updateDriveMechanics();
            }
        };
    }

    private void clearcolorram() {
        // This fills colour RAM with a repeating 0-15 pattern; for example, index 17 holds 1.
        for (int l = 0; l < colorram.length; l++) colorram[l] = l & 0x0f;
    }

    @Override
    public void setClockSpeed(int clockSpeed) {
        masterClock.cycles_per_second = clockSpeed;
        updateGameLoop();
    }

    /**
     * Run All Actions
     * These actions are taken as listeners to certain changes state through the emulator
     */
    private void update() {
        //serial-bus
        if (setVIA1CA2toInput && --VIA1CA2count == 0) {
            VIA1.CA2.setState(false);
            setVIA1CA2toInput = false;
        }
        if (delayedSerial) {
            delayedSerial = false;
            serialOUT();
        }
        // This keeps update() running every cycle until the CA2 countdown reaches zero.
        update = VIA1CA2count > 0;
    }

    private void serialOUT() {
        // ATN is active while port A bit 7 is low. The drives are notified once per change, not on
        // every port write.
        if (serialBus.ATN != ((VIA1.PA.read() & 128) == 0)) {
            serialBus.ATN = !serialBus.ATN;
            diskDriveController.ATN();
        }
    }

    /**
     * Load ROMS into Memory Block
     *
     * @param type Type of ROM
     *             0-BASIC
     *             1-CHARACTER ROM
     *             2-KERNAL PAL
     *             3-KERNAL NTSC
     * @param data Binary data
     */
    private void updateRom(int type, int[] data) {
        // Types other than 0-3 are ignored. Types 0 and 1 copy a fixed 8192 and 4096 entries, so
        // data must be at least that long.
        switch (type) {
            case 0://MEM BLOCK C000-DFFF
                System.arraycopy(data, 0, rom_2, 0xc000, 8192);
                break;
            case 1://MEM BLOCK 8000-8FFF
                System.arraycopy(data, 0, rom_2, 0x8000, 4096);
                break;
            case 2://kernalPAL
                // The kernal array is kept as passed and copied into 0xE000 only when it matches
                // the current video system.
                kernalPAL = data;
                if (PAL) switchVideo(true);
                break;
            case 3://kernalNTSC
                kernalNTSC = data;
                if (!PAL) switchVideo(false);
                break;
        }
    }

    @Override
    protected void createState() {
    }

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

    private class VIC_20_joystick {
        private InputDevice joy = new InputDevice();
        final InputDevice port0 = new InputDevice() {
            @Override
            public int getValue() {
                // Bit 7 is always set, bit 0 is CLK, bit 1 is DATA and bit 6 is the tape sense.
                // Joystick bits 0-2 move to bits 2-4 and joystick bit 4 moves to bit 5. For
                // example, joystick 0x13 gives 0x80|0x0C|0x20 = 0xAC.
                int serial = 0x80;
                if (serialBus.CLK) serial |= 0x01;
                if (serialBus.get_DATA()) serial |= 0x02;
                if (cbm1530.CSS) serial |= 0x40;
                return serial | ((joy.getValue() & 0x07) << 2) | ((joy.getValue() & 0x10) << 1);
            }
        };
        final InputDevice port1 = new InputDevice() {
            @Override
            public int getValue() {//bit 7 is low while joystick bit 3 is clear
                return (joy.getValue() & 0x08) == 0 ? 0x7f : 0xFF;
            }
        };

        void connect(InputDevice joy) {
            this.joy = joy;
        }
    }

    /**
     * Switches video system between PAL and NTSC
     *
     * @param PAL Boolean indicating video system
     */
    public void switchVideo(boolean PAL) {
        if (this.PAL != PAL) {
            this.PAL = PAL;
            setClockSpeed();
            updateGameLoop();
        }
        // The kernal copy runs even when the system is unchanged, so calling this refreshes 0xE000
        // from the stored array.
        System.arraycopy(PAL ? kernalPAL : kernalNTSC, 0, rom_2, 0xe000, 8192);
    }

    @Override
    public void hardReset() {
        //chips
        GameLoopController.scheduler.reset();
        VIA1.reset();
        VIA2.reset();
        vic.reset();
        clearRam();
        clearcolorram();
        switchVideo(PAL); // the KERNAL again, in case another was chosen
        //Peripherals
        diskDriveController.reset();
        // The CPU is reset last, after the chips, memory and drives.
        softReset();
    }

    private void clearRam() {
        int p = 0;
        int ram0 = 0x00;
        int ram1 = 0xff;
        // 512 passes of 64 bytes of 0x00 followed by 64 bytes of 0xFF fill all 65536 entries.
        for (int i = 0; i < 512; i++) {
            for (int j = 0; j < 64; j++) ram[p++] = ram0;
            for (int j = 0; j < 64; j++) ram[p++] = ram1;
        }
    }


    public void softReset() {
        cpu.defaultState();
    }

    @Override
    public void gpuRefreshCycle() {
        vic.displayThisFrame = true;
    }

    /**
     * This method loads PRG files into ram
     *
     * @param file      PRG file in binary format
     * @param immediate load program immediately
     * @return true if the program was loaded
     */
    public boolean loadPRG(byte[] file, boolean immediate) {
        // Files of two bytes or fewer are rejected and nothing is written.
        if (file.length > 2) {
            int a;
            int l;
            int start;
            int eob;
            int end;
            int filelength = 0;
            eob = ram[0x38] << 8 | ram[0x37];//end of basic
            if (immediate) {
                // The load address is little-endian in the first two bytes; for example, 01 10
                // gives 0x1001.
                start = ((file[1] & 0xff) << 8 | file[0] & 0xff);
            } else {
                // Otherwise the program goes to the BASIC start pointer at 0x2B/0x2C. Either way
                // the two-byte header is skipped.
                start = (ram[0x2b] | ram[0x2c] << 8);
            }
            int offset = 2;
            for (l = 0; l < file.length - offset; l++) {
                // RAM addresses wrap at 0xFFFF.
                this.updateRAM(l + start & 0xffff, file[l + offset] & 0xff);
            }
            // For example, start 0x1001 with a 100-byte file gives end 0x1063.
            end = start + file.length - offset & 0xffff;
            this.updateRAM(0x0b, 0x4c);//LOADVS return code
            this.updateRAM(0x0f, 2);//keyboard buffer
            this.updateRAM(0x23, 8);//offset of min mem buffer 0x08ff
            // This writes end, low byte first, into the pairs at 0x2D, 0x2F and 0x31.
            for (a = 0x2d; a < 0x32; a += 2) {//set end of program,var,arr,str memory
                this.updateRAM(a, end & 0xff);
                this.updateRAM(a + 1, end >> 8);
            }
            this.updateRAM(0x36, 0xa0);//vic mem block pointer 8000-8FFF
            this.updateRAM(0x49, 0);//column num of last tab location

            this.updateRAM(0x90, 64);//load / verify with $9D / quote mode in 0x0f + stop key press / stop key in column 7 matrix (usually 60)

            this.updateRAM(0x94, 0x40);//serial line in state for load / ORG $ED1D: "SERAL"
            this.updateRAM(0xa3, 0x40);//serial EOI flag

            this.updateRAM(0xae, end & 0xff);//current read position of program end if no sys-command could be found
            this.updateRAM(0xaf, end >> 8);//current read position of program end, $A000 if SYS found

            this.updateRAM(0xb7, filelength);//length of filename
            this.updateRAM(0xb8, 1);//current number
            this.updateRAM(0xb9, 0x60);//current secondary address (60 because one less than 61 is used for LOAD)
            this.updateRAM(0xba, 0);//current device number (device 0 = keyboard data)
            //SET POINTERS
            int filenameptr = eob - filelength;
            this.updateRAM(0xbb, filenameptr & 255);
            this.updateRAM(0xbc, filenameptr >> 8);

            this.updateRAM(0xC3, 0x01);//start of kernal load address
            this.updateRAM(0xC4, 0x08);//start of kernal load address
            System.out.println("Program loaded");

            return true;
        }
        return false;
    }

    /**
     * Memory Configuration for VIC-20
     * <p>
     * This method handles external input signals
     * On the VIC-20 these are driven by the Cartridge Connectors
     * The memory signals are combined into a single value, one bit per block
     * bit 0-expansion ram 0x0400-0x0fff
     * bit 1-BLK1-ram 0x2000-0x3fff
     * bit 2-BLK2-ram 0x4000-0x5fff
     * bit 3-BLK3-ram 0x6000-0x7fff
     * bit 4-BLK5-ram 0xA000-0xBfff
     *
     * @param mode a 5bit int with each bit simulating a BLOCK signal on the Cartridge connector
     */
    public void setMemory(int mode) {
        // Each bit enables one block; for example, mode 0x13 enables expansionRAM, block1 and
        // block5.
        expansionRAM = (mode & 1) == 1;
        block1 = (mode & 2) == 2;
        block2 = (mode & 4) == 4;
        block3 = (mode & 8) == 8;
        block5 = (mode & 16) == 16;
    }

    @Override
    public int getRAM(int AB) {
        // This reads raw RAM with no block mapping, so disabled blocks still return their stored
        // value.
        return ram[AB];
    }

}
