/*
 * Lets a Z80 take over the C64 bus. A write to the $de00 page with bit 0 clear makes the Z80 the
 * active CPU, and a write with bit 0 set hands control back to the 6510. The Z80's addresses are
 * shifted by 0x1000, and peekOffset matches that shift while it runs. connect installs a
 * MasterClock that interleaves Z80 cycles with C64 cycles, and adjustCPM changes the clock's rate
 * whenever the active CPU changes.
 */
package model.commodore64.cartridge;

import gameloop.MasterClock;

import model.commodore64.C64Core;

import mos.cpu.Decode6502;

import pcb.IOBank;
import pcb.Microprocessor;
import pcb.signal.MaskableInterrupt;

import dalnolix.DecodeZ80;
import dalnolix.Z80;

/**
 cpm cartridge
 */
public class CPMCartridge extends C64Cartridge {

    public boolean enabled;
    public final Microprocessor cpu;
    public final MasterClock cpmClock;

    /**
     * One shared object serves both Z80 interrupt inputs; its update and stateChange do nothing.
     */
    private static final MaskableInterrupt nullInterrupt = new MaskableInterrupt() {
        @Override public void update() { }
        @Override public void stateChange() { }
    };

    CPMCartridge(C64Core memory) {
        super(memory);
        cpu=new Z80(this.memory,nullInterrupt,nullInterrupt) {
            @Override protected void setAB() {
                // Adds 0x1000 and wraps to 16 bits, so Z80 $0000 drives bus $1000 and Z80 $F000
                // drives bus $0000.
                memory.AB=AB+0x1000&0xffff;
            }
        };
        // This constructor uses the 3:1 clock; the public one interleaves with a supplied slow
        // clock.
        cpmClock= cpmClock();
    }

    public CPMCartridge(C64Core memory,MasterClock slowClock) {
        super(memory);
        cpu=new Z80(this.memory,nullInterrupt,nullInterrupt) {
            @Override protected void setAB() {
                memory.AB=AB+0x1000&0xffff;
            }
        };
        cpmClock= cpmClock(slowClock);
    }

    @Override public void eject() {
        // Restores the 6510, the master clock loop and a zero peek offset whether or not the Z80
        // was running.
        memory.cpu=memory.mos6510;
        memory.updateGameLoop(memory.masterClock);
        memory.peekOffset=0;
    }

    private void enable(boolean enable) {
        // The XOR lets only a real change through, so repeated writes with the same bit 0 do not
        // adjust the clock again.
        if(enabled^enable) {
            enabled=enable;
            memory.cpu = enable ? cpu : memory.mos6510;
            memory.peekOffset = enabled ? 0x1000 : 0;
            adjustCPM();
        }
    }

    @Override public void reset() {
        cpu.defaultState(); enable(false);
    }

    @Override public void connect() {
        memory.dexxIO=io;
        cpu.defaultState();
        memory.updateGameLoop(cpmClock);
        // Starts at one third, the same rate adjustCPM sets while the Z80 is disabled.
        cpmClock.adjust((double)1/3);
    }

    private final IOBank io=new IOBank() {
        @Override public int getByte(int AB) { return memory.DATA;}
        @Override public int peek(int address) { return memory.DATA;}
        @Override public void setByte(int AB,int DATA) { enable((DATA&1)==0); }
    };

    public MasterClock cpmClock() {
        MasterClock cpmClock=new MasterClock() {
            private int count;

            @Override public void clockCycle() {
                // Of every three cycles, the third runs the master clock and counts a tick. The
                // other two run memory.cpu only when enabled, so while disabled they do nothing.
                if(++count==3){
                    count=0;
                    memory.masterClock.clockCycle();
                    memory.masterClock.tick++;
                }
                else {
                    if(enabled) {
                        memory.cpu.clockCycle();
                    }
                }
            }

            @Override public void powerCycle() { memory.masterClock.powerCycle(); }

            // While disabled, only the master-clock step counts as a valid cycle.
            @Override public boolean validCycle() { return enabled||count==0; }
        };

        // Three sub-cycles for each master cycle.
        cpmClock.cycles_per_second=memory.masterClock.cycles_per_second*3;
        return cpmClock;
    }

    /**
     * MasterClock interleaving the Z80 with the given slow clock
     */
    public MasterClock cpmClock(MasterClock slowClock) {
        MasterClock cpmClock=new MasterClock() {
            private int count;

            @Override public void clockCycle() {
                if(enabled) {
                    // Enabled: in every three cycles, one goes to slowClock and two go to the Z80,
                    // and each of them counts a tick.
                    if(++count==3) {
                        count=0;
                        slowClock.clockCycle();
                        memory.masterClock.tick++;
                    }
                    else {
                        cpu.clockCycle();
                        memory.masterClock.tick++;
                    }
                } else
                    if(++count==3) {
                        count=0;
                    } else {
                        memory.masterClock.clockCycle();
                        memory.masterClock.tick++;
                    }
            }

            @Override public void powerCycle() { memory.masterClock.powerCycle(); }

            // Parsed as (master clock valid and count not 0) or enabled.
            @Override public boolean validCycle() { return memory.masterClock.validCycle()&&count!=0||enabled; }
        };

        // The rate is three halves of the master rate: a master rate of 1000 gives 3000>>1 = 1500.
        cpmClock.cycles_per_second=(memory.masterClock.cycles_per_second*3)>>1;
        return cpmClock;
    }

    private void adjustCPM() {
        // Rate 1 while the Z80 runs, one third otherwise.
        cpmClock.adjust(enabled?1:(double)1/3);
    }

    @Override public String disassemble(boolean fetchCycle) {
        return enabled?DecodeZ80.disassemble(memory,fetchCycle):Decode6502.disassemble(memory,fetchCycle);
    }
}
