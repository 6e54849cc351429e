package peripheral;

import config.ConfigManager;

import gameloop.MasterClock;
import gameloop.Scheduler;

import model.commodore64.config.C64ConfigUI;

import mos.MOS6526;

import peripheral.modem.RS232;

/** Emulator for Interface User Port
 */
public class RSUSER {

    private boolean TXD;
    private int rate;
    private double baudRate = 2400d;
    public boolean enable;
    private final RS232 rs232;
    private final MOS6526 cia1;
    private final MOS6526 cia2;
    private MasterClock clock;

    /**
     * Chained into cia1's serial output so the existing cia1SPOut handler still runs before TXD is
     * sampled.
     */
    private final Runnable TXDActiveSP = new Runnable(){
        public void run(){
            cia1SPOut.run();
            TXDActive.run();
        }
    };

    private final Runnable TXDActive = new Runnable(){
        public void run(){
            // Acts only on a TXD edge. In mode 0 the next sample is placed half a bit later, so it
            // lands mid-bit.
            if(TXD ^ rs232.TXD()){
                TXD = !TXD;
                if(rs232.mode == 0) {
                    nextHit = clock.tick + (rate>>1); // wait for half a bit time
                }
            }
        }
    };

    private final Runnable PCActive = new Runnable(){

        /** 6526 Pin PC' handler: drives CNT and DTR from port B */
        @Override
        public void run(){
            cia2.CNT.input((cia2.PB.read() & 0x80) == 0x80);
            rs232.setDTR((cia2.PB.read() & 0x04) == 0x04);
        }
    };

    public Runnable cia1SPOut = Scheduler.nullCommand;

    public int nextHit;


    public RSUSER(MOS6526 cia1, MOS6526 cia2, MasterClock clock, String hostId) {
        this.cia1 = cia1;
        this.cia2 = cia2;
        this.clock = clock;

        final C64ConfigUI configUI = (C64ConfigUI) ConfigManager.getConfigUI(hostId);

        this.rs232 = new RS232(clock) {

            @Override
            public void updateStatus(String text) {
                configUI.rs232Status.setText("Status: " + text);
            }

            @Override
            public void updateAddress(String text) {
                configUI.rs232Address.setText(hayes.operand.toString());
            }

            @Override
            protected String getAddress() {
                return configUI.rs232Address.getText();
            }

            @Override
            public void CTS(boolean state) {
                // CTS appears on port B bit 6 of the device side.
                cia2.PB.device.value = state ?
                        cia2.PB.device.value | (1 << 6) :
                        cia2.PB.device.value & ~(1 << 6);
            }

            /** 6526 Pin PA' - Data Port */
            @Override
            public boolean TXD() {
                // TXD is high only when port A bit 2 and cia1's SP pin (pulled up as an input) are high.
                return ((cia2.PA.read() & 0x04) == 0x04) && (cia1.SP.output || !cia1.SPMODE);
            }

            /** 6526 FLAG Pin */
            @Override
            protected void RXD(boolean state) {
                // RXD drives port B bit 0, the FLAG pin at inverted level, and cia2's serial input
                // together.
                cia2.PB.device.value = state ?
                        cia2.PB.device.value | (1) :
                        cia2.PB.device.value & ~(1);
                cia2.flag.setState(!state);
                cia2.SP.input(state);
            }

            /** Request To Send, read from port B bit 1 */
            @Override
            protected boolean RTS() {
                return (cia2.PB.read() & 0x02) == 0x02;
            }
        };

    }

    /**
     * Acts only when the state changes, and resets before switching. Disabling restores cia1's
     * serial output to cia1SPOut, and CTS is held true while off.
     */
    public void enable(boolean enable, boolean connect) {
        if(enable ^ this.enable){
            reset();
            this.enable = !this.enable;
            if(enable){
                cia1SPOut = cia1.sp_out;
                cia1.sp_out = TXDActiveSP;
                cia2.PAActionOnWrite = TXDActive;
                cia2.PC = PCActive;
                PCActive.run();
                rs232.CTS(false);
                setRate();
                rs232.updateStatus("Awaiting connection");
                if(connect) rs232.socket.start();
            }else{
                rs232.CTS(true);
                rs232.socket.stop();
                cia1.sp_out = cia1SPOut;
                cia2.PAActionOnWrite = cia2.PC = Scheduler.nullCommand;
                rs232.updateStatus("OFF");
            }
        }
    }

    public void ATN() {
    }

    public void reset() {
        rs232.reset();
        update();
    }

    public void update() {
        nextHit = clock.tick + rate;
        rs232.update();
    }

    /** Set the baud rate.
     * @param baudRate the new baud rate
     */
    public void setBaud(double baudRate) {
        // rate must be recomputed before rs232 gets the new baud.
        this.baudRate = baudRate;
        setRate();
        rs232.setBaud(baudRate);
    }

    /** Set the sample rate for the serial bit data */
    public void setRate(){
        // Clock cycles per serial bit, e.g. 1000000 cycles per second at 2400 baud -> 416.67,
        // rounded to 417.
        rate = (int) Math.round(clock.cycles_per_second / baudRate);
        nextHit = clock.tick + rate;
    }
}
