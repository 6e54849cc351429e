/*
 * Emulates an RS-232 cartridge with four registers repeated across its relocatable I/O page: data,
 * status, command and control. clockCycle calls rs232.update once every rate cycles. Each update
 * either latches one received byte or hands one pending transmit byte to the RS232 object, setting
 * status bits and raising NMI when the matching interrupt is enabled. Register writes set DTR,
 * RTS, the interrupt enables and the baud rate, while reading status clears the interrupt and
 * releases NMI. Connection, port and speed changes are pushed to the cartridge status display.
 */
package model.commodore64.cartridge;

import config.ConfigManager;

import model.commodore64.C64Core;
import model.commodore64.config.C64Config;

import pcb.IOBank;

import peripheral.modem.RS232;

public class SwiftLink extends RelocatableIO {

    /**
     * The table is indexed by the low nibble of the control register, and setBaud doubles the
     * entry, so index 15 gives 38400.
     */
    private final double[] baudRates = {1200, 50, 75, 109.92, 134.58, 150, 300,
            600, 1200, 1800, 2400, 3600, 4800, 7200, 9600, 19200};

    private int status;
    private final RS232 rs232;
    double baudRate;
    String address = "";
    private int command;
    private int control;
    /**
     * nextHit is the clock tick of the next update and rate is the cycle gap between updates;
     * setRate sets both.
     */
    private int nextHit;
    private int rate;
    /**
     * True while no byte is waiting to be sent; a write to register 0 clears it until update hands
     * the byte over.
     */
    private boolean TXD;
    private int received;
    private int transmitData;
    private boolean RIE;
    private boolean TIE;
    /**
     * Pending interrupt causes: bit 0 is receive and bit 1 is transmit.
     */
    private int IFR;
    private boolean RTS;
    private boolean CTS;

    public String statusString;

    public SwiftLink(C64Core memory) {
        super(memory);

        rs232 = new RS232(memory.sidController.clock) {
            @Override
            public void updateStatus(String text) {
                statusString = text;
                updateSLStatus();
            }

            @Override
            public void updateAddress(String text) { address = text; }

            @Override protected String getAddress() {
                return address;
            }

            @Override
            public void CTS(boolean set) {
                CTS = set;
            }

            @Override
            public boolean TXD() {
                return TXD;
            }

            @Override protected boolean RTS() { return RTS; }

            @Override
            public void update() {
                if (DTR && RTS && sendData()) {
                    received = output;
                    status |= 0x08;
                    if (RIE) {
                        status |= 0x80;
                        IFR |= 1;
                        // Passing false asserts NMI; reading status later passes true to release
                        // it.
                        memory.cartridgePort.cartridgeSetNMI(false);
                    }
                    // Returning here means a tick that receives a byte sends nothing, so a pending
                    // transmit waits for a later tick.
                    return;
                }
                if (!TXD) {
                    bufferedByte = transmitData;
                    processTXD();
                    // Without DTR, TXD stays false, so the same byte is handed to the RS232 object
                    // again on the next tick.
                    if (DTR) {
                        status |= 0x10;
                        TXD = true;
                        if (TIE) {
                            status |= 0x80;
                            IFR |= 2;
                            memory.cartridgePort.cartridgeSetNMI(false);
                        }
                    }
                }
            }
        };
    }

    @Override
    public void reset() {
        status = 0x10;
        TXD = true;
        control = 0xFF;
        command = 0xFF;
        // command was set to 0xFF first so that this write differs from it and its side effects
        // run, turning DTR, RTS and both interrupts off.
        io.setByte(2,2);
        // Control 0 selects table entry 0, giving 2 × 1200 = 2400 baud.
        io.setByte(3,0);
        rs232.reset();
        statusString = "Awaiting Connection";
        updateSLStatus();
    }

    @Override
    public void clockCycle() {
        // Updates fire only on an exact tick match, and each one schedules the next at the current
        // tick plus rate.
        if (memory.sidController.clock.tick == nextHit) {
            nextHit = memory.sidController.clock.tick + rate;
            rs232.update();
        }
    }

    private void setBaud(double baudRate) {
        this.baudRate = baudRate;
        setRate();
        rs232.setBaud(baudRate);
        updateSLStatus();
    }

    private void updateSLStatus() {
        ((C64Config)ConfigManager.getConfig(memory.hostID)).cartridgeManager.getCartInfo(C64CartridgeConstants.SWIFTLINK).
                updateStatus(new String[] {
                    "         SwiftLink",
                    "Speed   : " + baudRate,
                    "Status  : " + statusString,
                    "Port    : " + address
                });
    }

    private void setRate() {
        // The gap is the number of cycles per ten bit times. For example, a 1,000,000 Hz clock at
        // 2400 baud gives round(10000000/2400) = 4167.
        rate = (int)Math.round(10*memory.sidController.clock.cycles_per_second/baudRate);
        nextHit = memory.sidController.clock.tick + rate;
    }

    @Override
    public void eject() {
        rs232.reset();
        rs232.socket.stop();
        active = false;
        // Bit 1 of the port mode marks this cartridge as present, and cartridgeCycle is recomputed
        // from the new mode.
        memory.cartridgePort.mode &= ~2;
        memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
        memory.cartridgePort.resetCartridgeInterrupts();
    }

    @Override
    public void connect() {
        memory.cartridgePort.mode |= 2;
        memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
        active = true;
        reset();
    }

    @Override
    protected IOBank getIO() {
        return new IOBank() {

            @Override
            public int getByte(int AB) {
                switch (AB & 3) {
                    case 0 -> {
                        // Reading data clears status bit 3, the received-byte flag that update
                        // sets.
                        status &= ~(1 << 3);
                        return received;
                    }
                    case 1 -> {
                        // As on the 6551, reading the status clears its interrupt flag (bit 7) and
                        // releases the line, so the next byte raises a new NMI.
                        int value = status;
                        if ((status & 0x80) != 0) {
                            status &= 0x7F;
                            IFR = 0;
                            memory.cartridgePort.cartridgeSetNMI(true);
                        }
                        return value;
                    }
                    case 2 -> {
                        return command;
                    }
                    default -> {
                        return control;
                    }
                }
            }

            @Override
            public void setByte(int AB, int DATA) {
                switch (AB & 3) {
                    case 0 -> {
                        transmitData = DATA;
                        TXD = false;
                        status &= ~(1 << 4);
                    }
                    case 1 -> {
                        // Keeps the top three command bits, sets bit 1 and clears status bit 2;
                        // RIE, TIE, DTR and RTS are not recomputed here.
                        command &= 0xE0;
                        command |= 2;
                        status &= 0xFB;
                    }
                    case 2 -> {
                        // Only a changed value is applied. For example, 0x09 gives DTR on, RIE on
                        // because bit 1 is clear, TIE off because bits 2-3 are 10, and RTS on.
                        if (command != DATA) {
                            command = DATA;
                            rs232.setDTR((DATA & 1) == 1);
                            RIE = (DATA & 2) == 0;
                            TIE = (DATA & 0xC) == (1 << 2);
                            // Pending causes whose interrupt is now disabled are dropped, and the
                            // NMI line is released.
                            if (IFR > 0) {
                                if (!TIE) IFR &= 1;
                                if (!RIE) IFR &= 2;
                                if (IFR == 0) status &= 0x7F;
                                memory.cartridgePort.cartridgeSetNMI(true);
                            }
                            RTS = (DATA & 0xC) != 0;
                        }
                    }
                    case 3 -> {
                        control = DATA;
                        setBaud(2*baudRates[DATA & 0x0F]);
                    }
                }
            }

            @Override
            public int peek(int address) { return 0; }
        };
    }

    @Override protected String name() { return "swiftlink"; }
}
