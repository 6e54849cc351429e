package model.commodore64.cartridge;

import model.commodore64.C64Core;

import mos.cpu.Decode6502;

/**
 * Base cartridge with no-op hooks. Subclasses override only the signals they react to.
 */
public class C64Cartridge {
    C64Core memory;
    /**
     * Starts in the normal C64 memory map until a cartridge switches mode.
     */
    public int bankingMode =C64CartridgeConstants.SYSTEMDEFAULT;

    public C64Cartridge(C64Core memory){
        this.memory=memory;
    }

    /**
     * Restores the default memory banks and clears Ultimax. reset relies on this to undo any
     * cartridge mapping.
     */
    void initialise() {
        memory.setDefaultMemoryBanks(); memory.setULTIMAX(false);
    }

    /*
        Return the byte that will appear on the Data bus when
        a cartridge accesses the Graphic Chips
     */
    public int getGFX(int address){return memory.DATA;}

    /**
     * signal sent by c64core when cartridge has just been connected
     */
    public void connect(){}

    /**
     * signal sent by c64core when cartridge has just been reset
     */
    public void reset(){
        initialise();
    }

    /**
     * Command for cartridges that can be triggered from cartridge port
     * only found on some freeze cartridges
     *
     */
    public void command(int command){}

    /**
     * tidy up member variable before cartridge is disconnected
     */
    public void eject(){}

    /**
     * From the cart port, this is called whenever a clock cycle is processed
     * called by the CartridgePort
     */
    public void clockCycle(){}

    /**
     * Address when C64 is idle
     */
    public int idleAddress(){return 0xe5d4;}

    /**
     * Decodes as 6510 code. Cartridges that run another CPU override this.
     */
    public String disassemble(boolean fetchCycle) { return Decode6502.disassemble(memory,fetchCycle);  }
}
