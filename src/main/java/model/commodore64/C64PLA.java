/*
 * Builds and wires a C64 machine on top of C64Core: a cassette unit, keyboard matrix, serial bus
 * with disk drives, an RS-232 user-port device and a mouse that feeds the SID pot lines. A
 * MasterClock steps the VIC-II, CPU, both CIAs, cartridge, user port and audio once per cycle,
 * with slower per-power-cycle work for TOD clocks, SID bus and drive mechanics. CIA2 port A
 * carries the serial bus: serialOUT turns written port bits into ATN, CLK and DATA on the bus, and
 * serialIN rebuilds the readable port value from them. updateGameLoop must run again whenever the
 * active clock, drive set or clock speed changes, so the scheduler and the user-port rate follow.
 */
package model.commodore64;

import config.ConfigManager;

import gameloop.GameLoopController;
import gameloop.MasterClock;

import input.CBMKeyboard;
import input.Mouse;
import input.MouseDevice;

import model.commodore64.config.C64Config;
import model.commodore64.config.C64ConfigUI;

import mos.cpu.MOS6510;
import mos.videochip.vicii.DecodeVICII;
import mos.videochip.vicii.VICII;

import pcb.signal.SerialBus;

import peripheral.CBM1530;
import peripheral.RSUSER;
import peripheral.diskdrive.DiskDriveController;

import ui.Components;

public class C64PLA extends C64Core {

   public int mouseMask = 0x40;
   protected MasterClock activeMasterClock;
   protected final int Sbus_mask;
   public final DiskDriveController diskDriveController;
   protected final CBM1530 cbm1530;
   public RSUSER rsuser;

   public final SerialBus serialBus = getSerialBus();


   public C64PLA(String hostID){
      super(hostID);
      
      // The field initialiser for serialBus has already run after super(hostID) returns, so the
      // device mask can be read here; it is used to claim this machine's CLK and DATA lines.
      Sbus_mask = serialBus.getDeviceMask();
      System.out.println("Sbus_mask="+Sbus_mask);

      mos6510.floatingIOPins = 0x08;

      // Cassette motor changes drive CIA1's flag line, and CSS mirrors its state into bit 0x10 of
      // the CPU port input after the superclass has updated it.
      cbm1530 = new CBM1530(this){
         public void motorChanged(){
            cia1.enableFlag(motorON);
         }

         protected void CSS(boolean set){
            super.CSS(set);
            if(CSS)
               mos6510.input |= 0x10;
            else
               mos6510.input &= ~0x10;
         }
      };

      // * Connect Keyboard

      keyboard = getKeyboard();

      final char[][] matrixC64 = {
      // bit0   bit1   bit2   bit3   bit4   bit5   bit6   bit7
         {'X', 'q', 'V',  ' ', '2', 'C', '`', '1'}, // line0
         {'/', 'U', '|', 'T', 'H', '\'', ']', 'L'}, // line1
         {',', '[', ';', '.', '=', 'l', 'p', '-'},  // line2
         {'n', 'o', 'k', 'm', '0', 'j', 'i', '9'},  // line3
         {'v', 'u', 'h', 'b', '8', 'g', 'y', '7'},  // line4
         {'x', 't', 'f', 'c', '6', 'd', 'r', '5'},  // line5
         {'S', 'e', 's', 'z', '4', 'a', 'w', '3'},  // line6
         {'D', 'O', 'N', 'M', 'P', 'R', 'E', 'B'}   // line7
      };

      keyboard.initialise(matrixC64, mos6510.NMI);
      cia1.connectdevice(keyboard);

      // The value returned by cbm1530.pulseCycle is what cia1 gets connected to its flag input.
      cia1.connectToFlag(cbm1530.pulseCycle(cia1.flag));
      cia2.PA.device.value = 0b111111;

      // * Disk drive controller

      diskDriveController = new DiskDriveController(serialBus, this.hostID){
         // Any change in attached drives reschedules the game loop, so drive clocks start or stop
         // being stepped.
         public void updateDrives(){
            super.updateDrives();
            updateGameLoop();
         }
         protected void autoLoad(final int[] loadStringBuffer){}
      };
      
      rsuser = new RSUSER(cia1, cia2, sidController.clock, hostID);

      activeMasterClock = masterClock;

      sidController.sid.mouse = mouse;
   }

   protected  SerialBus getSerialBus(){
      return new SerialBus();
   }

   protected VICII getVICII(){
      return new VICII(mos6510, this, colorRAM);
   }

   protected MOS6510 getCPU(){
      return new MOS6510(this, 0x17, masterClock){ // 10111 Data Direction Register

         public void changeMemConfig(){
            final int ioPort = peekIO();
            cbm1530.set_CMSC((ioPort & 0x20) == 0x20);
            cbm1530.CDO = (ioPort & 0x08) == 0x08;
            // The low three port bits pick one of the bank layouts; e.g. port value 0x37 gives
            // zone 7, cassette control true (bit 5 set) and CDO false (bit 3 clear).
            zone = ioPort & 0x07;
            currentC64Bank = c64Banks[zone];
         }
      };
   }

   public void updateGameLoop(){
      // With drives present the scheduler also steps the drive clock; the frame rate is 60 for
      // NTSC and 50 otherwise.
      if(diskDriveController.drivesAvailable())
         GameLoopController.scheduler.initialise_clocks(activeMasterClock, diskDriveController.driveClock, vicii.ntsc ? 60 : 50);
      else
         GameLoopController.scheduler.initialise_clocks(activeMasterClock, vicii.ntsc ? 60 : 50);

      rsuser.setRate();
   }

   protected void serialIN(){
      // The low six bits always read as set; bit 6 then reflects CLK and bit 7 reflects DATA.
      cia2.PA.device.value = 0b111111;
      if(serialBus.CLK)
         cia2.PA.device.value |= 0x40;
      if(serialBus.get_DATA())
         cia2.PA.device.value |= 0x80;
   }

   public void serialOUT(){
      final int portA = cia2.PA.read();
      // Bus ATN is the inverse of port bit 3, so whenever they are equal the bus line is flipped
      // and both the drives and the user port are told.
      if(serialBus.ATN == ((portA & 0x08) == 0x08)){
         serialBus.ATN = !serialBus.ATN;
         diskDriveController.ATN();
         rsuser.ATN();
      }
      // A set port bit releases this machine's hold on the line via its mask; a clear bit asserts
      // it.
      if((portA & 0x10) == 0x10)
         serialBus.clrCLK(Sbus_mask);
      else
         serialBus.setCLK(Sbus_mask);

      if((portA & 0x20) == 0x20)
         serialBus.DATA.clearState(Sbus_mask);
      else
         serialBus.DATA.setState(Sbus_mask);
   }

   public void setClockSpeed() {
      // Unlike setClockSpeed(int), this does not call updateGameLoop, so the scheduler keeps its
      // old rate until something else refreshes it.
      masterClock.cycles_per_second = vicii.requestedModel == DecodeVICII.MODEL.PAL ? 985248 : 1022727;
   }

   public int getTime(){
      return 0;
   }

   protected void check_lp(){
      vicii.lightPen((cia1.PB.read() & 0x10) == 0x10 && keyboard.getLineState(4));
   }

   public void updateRAM(final int address, final int data){
      // The address is split into 16 KB banks: 0xC123 goes to bank 3, offset 0x0123.
      ramBank[address >> 14][address & 0x3FFF] = data;
   }

   // * get microcomputer specific items methods  ************************

   protected CBMKeyboard getKeyboard(){
      return new CBMKeyboard(this){
         protected int kbBufferSize(){
            return 0xC6;
         }

         protected int kbBufferLocation(){
            return 0x277;
         }

         protected int kbBufferMaxSize(){
            return 0x289;
         }

         protected void alt(){
            altKey();
         }
      };
   }

   public void updateGameLoop(final MasterClock clock){
      activeMasterClock = clock;
      updateGameLoop();
   }

   protected MasterClock initialiseClock(){
      return new MasterClock(){
         public void clockCycle(){

            // Each cycle the VIC-II runs before the CPU, then the CIAs and cartridge; the user
            // port is updated only on the exact tick it asked for.
            vicii.clockCycle();
            cpu.clockCycle();
            cia1.clockCycle();
            cia2.clockCycle();
            cartridgeCycle.clockCycle();

            if(rsuser.enable && tick == rsuser.nextHit)
               rsuser.update();

            sidController.audioplugin.clockCycle();
         }

         public void powerCycle(){
            cia1.TOD.cycle();
            cia2.TOD.cycle();
            sidController.sid.updateBus();
            diskDriveController.updateDriveMechanics();
         }
      };
   }

   public void setClockSpeed(final int clockSpeed){
      masterClock.cycles_per_second = clockSpeed;
      updateGameLoop();
   }

   protected int idleAddress(){
      return cartridgePort.c64Cartridge[1].idleAddress();
   }

   public void hardReset(){
      GameLoopController.scheduler.reset();
      resetRAM();
      clearRam();
      diskDriveController.reset();
      vicii.reset();
      cia1.reset();
      cia2.reset();
      sidController.reset();
      rsuser.reset();
      softReset();
   }

   public void gpuRefreshCycle(){
      vicii.displayThisFrame = true;
   }

   public String disassemble(boolean fetchCycle){
      return cartridgePort.c64Cartridge[1].disassemble(fetchCycle);
   }

   public void executeCycle(){
      final int clockTick = activeMasterClock.tick;
      // Runs scheduler cycles until the master tick moves on and lands on a valid cycle, so
      // exactly one valid machine cycle is advanced.
      while(activeMasterClock.tick == clockTick || !activeMasterClock.validCycle())
         GameLoopController.scheduler.clock_cycle.execute();
   }

   protected String[] getAvailableBanks(){
      return new String[]{"cpu", "ram", "rom", "io"};
   }

   public void setDefaultBank(){
      peekBank = 0;
   }

   protected MouseDevice getMouse(){
      return new Mouse(Components.getVDU("primary")){
         int px, py;
         int clockTick;

         final MasterClock clock = getSIDClock();

         protected void updatePOTs(){
            // Pot values are resampled only when the SID clock crosses a 512-tick boundary: ticks
            // 0x3F0 and 0x410 mask to 0x200 and 0x400, so a new sample is taken.
            if((clockTick & ~0x1FF) != (clock.tick & ~0x1FF)){
               if(valid()){
                  px = super.getPOTX();
                  py = super.getPOTY();
               }else {
                  px = py = 0xFF;
               }
            }
            clockTick = clock.tick;
         }

         public int getPOTX(){
            // clockTick is not updated here, so until updatePOTs runs every read in a new 512-tick
            // window resamples.
            if((clockTick & ~0x1FF) != (clock.tick & ~0x1FF))
               px = valid() ? super.getPOTX() : 0xFF;   
            return px;
         }

         public int getPOTY(){
            if((clockTick & ~0x1FF) != (clock.tick & ~0x1FF))
               py = valid() ? super.getPOTY() : 0xFF;   
            return py;
         }

         private boolean valid(){
            // Mouse readings count only while enabled and every bit of mouseMask is driven high on
            // CIA1 port A; otherwise the pots read 0xFF.
            return enabled && (cia1.PA.output & mouseMask) == mouseMask;
         }

         public void resetmice(){
            super.resetmice();
            px = super.getPOTX();
            py = super.getPOTY();
         }
      };
   }

   public void altKey(){
      // Alt+J swaps joystick ports and Alt+Q toggles the mouse; any other command goes to the
      // superclass.
      switch(keyboard.alt_command){
         case 'J':
            ((C64ConfigUI)ConfigManager.getConfigUI(hostID)).swap_ports();
            break;
         case 'Q':
            ((C64Config)ConfigManager.getConfig(hostID)).toggleMouse();
            break;
         default:
            super.altKey();
            break;
      }
   }

   public String debugExtra(){
      return " " + cia1.status() + " " + cia2.status(); 
   }

}
