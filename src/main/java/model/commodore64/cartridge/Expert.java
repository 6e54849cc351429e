/*
 * Expert cartridge with a writable ROML bank and a three-position switch kept in mode: PRG, OFF or
 * ON. Commands 3, 4 and 5 set the position, command 2 applies the current one as a reset does, and
 * command 6 triggers an NMI, but only in ON. In ON, irqTriggeredAction maps the cartridge in when
 * an NMI trigger is pending; it is registered with the CPU on connect and replaced on eject. Any
 * access to the DExx page then maps the cartridge out again. getULTIMAX supplies a memory map that
 * routes 0x8000-0x9FFF to the cartridge, and 0xE000-0xFFFF too in ON.
 */
package model.commodore64.cartridge;

import gameloop.Scheduler;

import model.commodore64.C64Core;
import model.commodore64.MemoryBank;

import pcb.IOBank;

public class Expert extends SwitchableCartridge {

    private final CartridgeImage defaultImage = new CartridgeImage();
    /**
     * Switch positions stored in mode; OFF is the starting value.
     */
    private final int PRG = 0, OFF = 1, ON = 2;
    /**
     * True only after command 5 selects ON; irqTriggeredAction checks it.
     */
    private boolean NMIlogicON;
    private int mode = OFF;

    /**
     * Registered with the CPU by connect. When the NMI logic is on and the NMI line's trigger flag
     * is set, it hooks the DExx handler and selects banking mode 2.
     */
    private final Runnable irqTriggeredAction = new Runnable() {
        @Override
        public void run() {
            if (NMIlogicON && memory.mos6510.NMI.trigger) {
                enable(true);
                switchBankingMode(2);
            }
        }
    };

    /**
     * Prepares bank 0 in the private default image, so populate and switchBank(0) have a bank to
     * use before createCartridge loads a real image through populate.
     */
    public Expert(C64Core memory) {
        super(memory);
        defaultImage.getUniqueCartridgeBank(0, false);
        populate(defaultImage);
        switchBank(0);
    }

    /**
     * Any read or write in the DExx page maps the cartridge out; peek returns the bus value
     * without changing state.
     */
    private final IOBank io = new IOBank() {
        @Override
        public int getByte(int AB) {
            disableExpert();
            return memory.DATA;
        }

        @Override
        public void setByte(int AB, int DATA) {
            disableExpert();
        }

        @Override
        public int peek(int address) {
            return memory.DATA;
        }
    };

    /**
     * Selects banking mode 3 and points DExx back at the floating handler, so later DExx accesses
     * no longer reach io.
     */
    private void disableExpert() {
        switchBankingMode(3);
        enable(false);
    }

    /**
     * Applies the switch position. ON maps in with the DExx hook, PRG maps in without it, and OFF
     * maps out. changeMemConfig is then called on the CPU after the banking change.
     */
    private void resetExpert() {
        if (mode == ON) {
            enable(true);
            switchBankingMode(2);
        } else if (mode == PRG) {
            enable(false);
            switchBankingMode(2);
        } else {
            enable(false);
            disableExpert();
        }
        memory.mos6510.changeMemConfig();
    }

    @Override
    public void command(int command) {
        switch (command) {
            case 2:
                resetExpert();
                break;
            case 3:
                mode = PRG;
                enable(false);
                NMIlogicON = false;
                switchBankingMode(2);
                break;
            case 4:
                mode = OFF;
                enable(false);
                NMIlogicON = false;
                disableExpert();
                break;
            // ON starts mapped out with the NMI logic armed. The cartridge maps in only when
            // irqTriggeredAction sees an NMI trigger.
            case 5:
                mode = ON;
                enable(false);
                NMIlogicON = true;
                disableExpert();
                break;
            case 6:
                // In PRG or OFF, command 6 does nothing.
                if (mode == ON) {
                    memory.mos6510.NMI.trigger();
                }
                break;
        }
    }

    private void enable(boolean enable) {
        memory.dexxIO = enable ? io : memory.floating;
    }

    /**
     * Reads and writes dispatch on the top four address bits and set the core's ULTIMAX flag on
     * each access. The flag is true only for 0x8000-0x9FFF, and for 0xE000-0xFFFF in ON. For
     * example, a read of 0x8123 falls in page 8, sets ULTIMAX and returns readROML. A read of
     * 0xE000 returns readROMH in ON, and otherwise RAM or rom_2 depending on memory.zone.
     */
    @Override
    MemoryBank getULTIMAX() {
        return new MemoryBank() {
            @Override
            public int getDATA() {
                switch (memory.AB >> 12) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        memory.setULTIMAX(false);
                        return memory.ramBank[0][memory.AB];
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        memory.setULTIMAX(false);
                        return memory.ramBank[1][memory.AB & 0x3FFF];
                    case 8:
                    case 9:
                        memory.setULTIMAX(true);
                        return readROML();
                    case 0xa:
                    case 0xb:
                        memory.setULTIMAX(false);
                        // With zone bits 0-1 both set, reads come from rom_2; otherwise they come
                        // from RAM bank 2.
                        return (memory.zone & 3) == 3 ?
                                memory.rom_2[memory.AB] : memory.ramBank[2][memory.AB & 0x3FFF];
                    case 0xc:
                        memory.setULTIMAX(false);
                        return memory.ramBank[3][memory.AB & 0x3FFF];
                    case 0xd:
                        memory.setULTIMAX(false);
                        // Zones above 4 read I/O. Otherwise, zone bits 0-1 equal to 0 give RAM,
                        // and any other value gives rom_2.
                        return (memory.zone > 4 ? memory.iogetByte() :
                                (memory.zone & 3) == 0 ? memory.ramBank[3][memory.AB & 0x3FFF] : memory.rom_2[memory.AB]);
                    case 0xe:
                    case 0xf:
                        memory.setULTIMAX(mode == ON);
                        return mode == ON ? readROMH() :
                                (memory.zone & 2) == 0 ? memory.ramBank[3][memory.AB & 0x3FFF] : memory.rom_2[memory.AB];
                }
                return memory.DATA;
            }

            @Override
            public void setDATA() {
                switch (memory.AB >> 12) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        memory.setULTIMAX(false);
                        memory.ramBank[0][memory.AB] = memory.DATA;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        memory.setULTIMAX(false);
                        memory.ramBank[1][memory.AB & 0x3FFF] = memory.DATA;
                        break;
                    case 8:
                    case 9:
                        memory.setULTIMAX(true);
                        ROMWrite();
                        break;
                    case 0xa:
                    case 0xb:
                        memory.setULTIMAX(false);
                        // Writes always land in RAM bank 2, even when reads of this range come
                        // from rom_2.
                        memory.ramBank[2][memory.AB & 0x3FFF] = memory.DATA;
                        break;
                    case 0xc:
                        memory.setULTIMAX(false);
                        memory.ramBank[3][memory.AB & 0x3FFF] = memory.DATA;
                        break;
                    case 0xd:
                        memory.setULTIMAX(false);
                        if (memory.zone > 4) {
                            memory.iosetByte();
                        } else {
                            memory.ramBank[3][memory.AB & 0x3FFF] = memory.DATA;
                        }
                        break;
                    case 0xe:
                    case 0xf:
                        // In ON the write is dropped after ULTIMAX is set; otherwise it goes to
                        // RAM bank 3.
                        if (mode == ON) {
                            memory.setULTIMAX(true);
                        } else {
                            memory.setULTIMAX(false);
                            memory.ramBank[3][memory.AB & 0x3FFF] = memory.DATA;
                        }
                        break;
                }
            }

            // Under this map, peek returns 0 for every address and poke does nothing.
            @Override
            public int peek(int peekAddress) {
                return 0;
            }

            @Override
            public void poke(int peekAddress, int value) {

            }
        };
    }

    /**
     * Stores into the current ROML array at the low 13 address bits, so 0x9234 writes offset
     * 0x1234 and the bank behaves as RAM.
     */
    @Override
    public void ROMWrite() {
        roml[memory.AB & 0x1FFF] = memory.DATA;
    }

    @Override
    public void eject() {
        super.eject();
        memory.mos6510.setIRQTriggeredAction(Scheduler.nullCommand);
    }

    /**
     * initialise runs after super.connect. The IRQ-triggered action registered here is replaced
     * with Scheduler.nullCommand by eject.
     */
    @Override
    public void connect() {
        super.connect();
        initialise();
        memory.mos6510.setIRQTriggeredAction(irqTriggeredAction);
    }

}
