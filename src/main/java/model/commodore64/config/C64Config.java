/*
 * Holds the Commodore 64 machine settings and turns command-line options, menu toggles and file
 * loads into two kinds of pending change: status bits (CIA models, VIC-II video standard, SID
 * engine, mouse, user-port RS-232) and one-shot action flags. command(String[]) parses options
 * into the working copy newState and then hands it to updateUIState, which stores it and moves
 * only the changed UI buttons. The emulation side calls applyAction(C64PLA) with the machine. It
 * handles drives, cartridges and the action flags (ports, REU, PRG load and auto-run, resets,
 * cycle limit), then pushes changed status bits through applyState. The cartridge manager is
 * shared by both sides: loads mark it for update and applyAction applies it.
 */
package model.commodore64.config;

import app.Application;

import config.CBMConfig;
import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;

import files.FileFormat;

import gameloop.GameLoopController;

import input.InputDevice;

import java.io.File;

import model.commodore64.C64Core;
import model.commodore64.C64PLA;
import model.commodore64.cartridge.CartridgeImage;
import model.commodore64.cartridge.CartridgeManager;

import mos.videochip.vicii.DecodeVICII;

import ui.Components;

public class C64Config extends CBMConfig{

    /**
     * Baud rate handed to the user-port RS-232 whenever an applyAction pass sees the RSBAUD action
     * flag.
     */
    double rsuserbaud = 2400;
    boolean connectRS232 = false;

    /**
     * Mirrors the MOUSE status bit; the mouse is only enabled when this is set and at least one
     * control port also selects device 3.
     */
    private boolean captureMouse;
    /**
     * Shared placeholder returned by getDevice for any port code other than 1, 2 or 3, so a port
     * field is never set to null.
     */
    private static final InputDevice nullDevice = new InputDevice();

    /**
     * Device codes for control port 1 and port 2 as getDevice reads them: 1 keyboard joystick, 2
     * host joystick, 3 mouse; the start values put the mouse on port 1 and the keyboard joystick
     * on port 2.
     */
    final int[] controlPort = {3, 1};

    /**
     * Cycle limit from the limitcycles option, scaled by ttlMultiplier when the SET_TTL action is
     * handled.
     */
    private long TTL;
    public CartridgeManager cartridgeManager = new CartridgeManager();

    /**
     * Asking for UPDATE_PORTS here makes the first applyAction pass wire the control-port devices
     * from controlPort.
     */
    public C64Config(String systemName){
       super(systemName);
       setDriveActionFlagMask(ConfigConstants.UPDATEDRIVEWIDGETS);
       setActionFlagMask(ConfigConstants.UPDATE_PORTS);

    }



    /**
     * 3 sets the same two low bits that the ciamodel option sets or clears together.
     */
    protected int getDefaultState(){
     return 3;
    }

    public void createSettingsUI(boolean full){

        ((C64ConfigUI)ConfigManager.getConfigUI(hostID)).createSettingsUI(full);
    }

    /**
     * Working copy of the status bits while one argument list is parsed; options edit it and
     * command(String[]) publishes it once at the end.
     */
    protected int newState;

    /**
     * Arguments of one character or less are skipped. For example ["-9","a.d64","b.prg"]: index 0
     * goes to the option handler, which consumes a.d64 and returns 1; the loop moves to 2 and
     * loads b.prg on drive 8.
     */
    public void command(String[] args){
        int pos = 0;



        // Starting from the requested status keeps every bit that no option on this line mentions.
        newState = requestedStatus;

        for(;pos<args.length; pos++){
            if(args[pos].length()>1) {
                char identifier = args[pos].charAt(0);
                if(identifier=='-'||identifier=='+'){
                    pos = command(args[pos].substring(1), identifier, args, pos);
                }else{
                    load(args[pos], 8);
                }
            }
        }
        updateUIState(newState);
    }

    /**
     * The extension check is case-insensitive; anything not ending in .prg is treated as a disk
     * image for the given drive. A file shorter than 3 bytes prints the message but is still
     * loaded.
     */
    private void load(String str, int device) {
        File file = Application.getFile(str);
        // A PRG needs its two address bytes and at least one byte of data.
        if(file==null || file.length()<3) System.out.println(str+": file not found or empty");
        if(file!=null){
            if(str.toLowerCase().endsWith(".prg")){
              getFileFormat("prg").loadFile(str);
              setActionFlagMask(ConfigConstants.AUTO_RUN);
            }else{
                loadDisk(str, device, -1);
            }
        }
    }

    /**
     * Receives the option name without its sign and returns the index of the last argument it
     * consumed. Options taking a value step pos first; if no value follows, pos equals strs.length
     * and the caller's loop ends. Unknown options print a notice and consume nothing.
     */
    protected int command(String str, char identifier, String[] strs, int pos){
            switch (str) {

              case("kernal"):++pos;
              if(pos < strs.length){
              }
                break;
                case("8"):++pos;
                if(pos < strs.length){
                    load(strs[pos], 8);
                }
                break;
            case("9"): ++pos;
                if(pos < strs.length){
                    load(strs[pos], 9);
                }
                break;
            case("10"): ++pos;
                if(pos < strs.length){
                    load(strs[pos], 10);
                }
                break;
            case("11"):
                ++pos;
                if(pos < strs.length){

                    load(strs[pos], 11);
                }
                break;
            case("warp"):

                // Passes true for a leading '-' and false for a leading '+'.
                GameLoopController.setWarpMode(identifier=='-');
            break;
            case("hardreset"):
                setActionFlagMask(ConfigConstants.HARDRESET);
                break;
            case("softreset"):
                setActionFlagMask(ConfigConstants.RESETPENDING);
                break;
            case("cartcrt"):++pos;
                if(pos<strs.length){
                    getFileFormat("crt").loadFile(strs[pos]);
                }
                break;
            // Re-reads requestedStatus so later options on the same line build on what
            // restoreState left there instead of the bits gathered so far.
            case("default"):
             restoreState();
                newState = requestedStatus;
            break;
            // applyAction turns TESTBENCH into testBenchON on the machine.
            case("debugcart"):
                setActionFlagMask(ConfigConstants.TESTBENCH);
                cartridgeManager.clearALL();
                break;
            // A value that does not parse as a base-10 long is ignored, leaving TTL and the
            // SET_TTL flag unchanged, but the argument is still consumed.
            case("limitcycles"):
                if(++pos<strs.length){
                    try{
                        TTL = Long.parseLong(strs[pos], 10);
                        setActionFlagMask(ConfigConstants.SET_TTL);
                    }catch(Exception ee){}
                }
                break;

            // Values other than 0 and 1 are ignored, but the value argument is still consumed.
            case("ciamodel"):
                if(++pos<strs.length){
                    switch(strs[pos]){
                        case("0"):
                            newState &= ~3;
                            break;
                        case("1"):
                            newState|=3;
                            break;
                    }
                }
                break;
            // The video standard is a two-bit field: 0 is PAL, NTSCMask alone is NTSC and the
            // whole OLDNTSCMask is old NTSC, matching the switch in applyState.
            case ("pal"):

                newState &= ~ConfigConstants.OLDNTSCMask;

                break;
            case ("ntsc"):
                newState &= ~ConfigConstants.OLDNTSCMask;
                newState |= ConfigConstants.NTSCMask;

                break;
            case ("ntscold"):

                newState |= ConfigConstants.OLDNTSCMask;
                break;
            // 256 clears the SID bit and 257 sets it; any other value is printed and leaves the
            // bit as it was.
            case ("sidenginemodel"):
                if(++pos<strs.length){
                    switch(strs[pos]){
                        case("256"):

                           newState &= ~ConfigConstants.SID;

                            break;
                        case("257"):

                            newState |= ConfigConstants.SID;

                            break;
                        default:
                            System.out.println(strs[pos]);
                    }
                }
                break;
            // The numbers handed to updateCRT here (4, 3 and 5) are the same codes the reu file
            // format uses below.
            case("cpmcart"):
                setActionFlagMask(ConfigConstants.LOAD_CPM);
                cartridgeManager.updateCRT(4);
                break;
            case("georam"):
                setActionFlagMask(ConfigConstants.LOAD_GEO);
                cartridgeManager.updateCRT(3);
                break;
            case("georamsize"):++pos;
                if(pos < strs.length){
                }
                break;
            case("reu"):
                setActionFlagMask(ConfigConstants.ENABLE_REU);
                cartridgeManager.updateCRT(5);
                break;
            case("VICIIfilter"):
                ++pos;
                if(pos < strs.length){

                }
                break;
            case("VICIIpalette"):
                ++pos;
                if(pos < strs.length){

                }
                break;
            case("exitscreenshot"):
                ++pos;
                if(pos < strs.length){

                }
                break;
            default: System.out.println(str+" not implemented");
            }
        return pos;
    }
    private void setButton(String str, int buttonPOS){
        ConfigManager.getConfigUI(hostID).getGroupedButtons(str).setButton(buttonPOS);
    }

    /**
     * Each bit set in differences is re-read from status and pushed to the hardware. A
     * video-standard change also calls setClockSpeed, since PAL and NTSC machines run at different
     * clock rates.
     */
    protected void applyState(int differences, C64PLA pla){
        if((differences&ConfigConstants.CIA1) !=0)
            pla.cia1.newCIA  = (status & ConfigConstants.CIA1)!=0;
        if((differences&ConfigConstants.CIA2) !=0)
            pla.cia2.newCIA  = (status &ConfigConstants.CIA2) !=0;
        if((differences&ConfigConstants.OLDNTSCMask)!=0){
            switch(status&ConfigConstants.OLDNTSCMask){
                case 0:
                    pla.vicii.requestMode(DecodeVICII.MODEL.PAL);
                    break;
                case ConfigConstants.NTSCMask:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSC);
                    break;
                case ConfigConstants.OLDNTSCMask:
                    pla.vicii.requestMode(DecodeVICII.MODEL.NTSCOLD);
            }
            pla.setClockSpeed();
        }
        if((differences&ConfigConstants.SID)!=0){
            pla.sidController.switch_type((status & ConfigConstants.SID)!=0?1:0);
        }
        if((differences&ConfigConstants.MOUSE)!=0){
            captureMouse = (status&ConfigConstants.MOUSE)!=0;
            pla.mouse.enabled = captureMouse && (controlPort[0] == 3 || controlPort[1]==3 );
            ((C64ConfigUI)ConfigManager.getConfigUI(hostID)).getCheckBox("mouse").setSelected(captureMouse);
        }
        if((differences&ConfigConstants.RS232USER)!=0){
            pla.rsuser.enable((status&ConfigConstants.RS232USER)!=0, connectRS232);
        }
    }

    /**
     * Order of one pass: drives, pending cartridges, action flags, then changed status bits, then
     * the GPU refresh.
     */
    public void applyAction(C64PLA pla){
        applyDriveAction(pla.diskDriveController);
        if(cartridgeManager.updateRequired){
            cartridgeManager.apply(pla);
        }
        int actionFlag = getActionFlag();
        if(actionFlag !=0){
            applyAction(pla, actionFlag);
            if((actionFlag&ConfigConstants.TESTBENCH)!=0){
                pla.testBenchON = true;
                actionFlag|=ConfigConstants.HARDRESET; //reset
            }
            // If both ports select the mouse, port 2 runs last and mouseMask ends up 128.
            if((actionFlag&ConfigConstants.UPDATE_PORTS)!=0){
                int ctrl1 = controlPort[0];
                pla.cia1.PB.device2 = getDevice(pla, ctrl1);
                if( ctrl1 ==3)
                    pla.mouseMask = 64;
                int ctrl2 = controlPort[1];
                pla.cia1.PA.device2  = getDevice(pla, ctrl2);
                if(ctrl2 ==3)
                    pla.mouseMask = 128;
                pla.mouse.enabled = captureMouse && (ctrl1 ==3 || ctrl2 ==3);
            }
            if ((actionFlag&ConfigConstants.LOAD_REU)!=0)
                pla.cartridgePort.insertREU(getFileFormat("reu").dataBuffer);
            if((actionFlag&ConfigConstants.RSBAUD)!=0)
                pla.rsuser.setBaud(rsuserbaud);

            boolean resetPending = (actionFlag&ConfigConstants.RESETPENDING)!=0;

            // The PRG is loaded when the CPU is next idle. If it loads and AUTO_RUN was set, the
            // RUN keystrokes are queued as an AUTOKEY action for a later pass. Unless a reset is
            // pending or a limit is already armed, a 40000 time-to-live is set that requests a
            // reset if the idle callback has not cancelled it in time.
            if((actionFlag&ConfigConstants.LOAD_PRG)!=0) {
                boolean autoLoad = (actionFlag & ConfigConstants.AUTO_RUN) != 0;
                pla.mos6510.execute_at_idle(() -> {
                    if(pla.loadPRG(getFileFormat("prg").dataBuffer, true) && autoLoad){
                        // types "RUN:" followed by RETURN
                        autokey = new int[]{82, 85, 78, 58, 13};
                        setActionFlagMask(ConfigConstants.AUTOKEY);
                    }
                    if(!resetPending && !GameLoopController.scheduler.limitArmed())
                        GameLoopController.scheduler.cancelTTL();
                }, true);
                if(!resetPending && !GameLoopController.scheduler.limitArmed())
                    GameLoopController.scheduler.set_TTL(40000L,
                            () -> setActionFlagMask(ConfigConstants.RESETPENDING));
            }
            // Same watchdog pattern as the PRG load: the keystrokes are typed at CPU idle and the
            // callback cancels the 40000 time-to-live.
            if((actionFlag&ConfigConstants.AUTOKEY)!=0) {
                pla.mos6510.execute_at_idle(() -> {
                    pla.keyboard.autoPetscii(autokey, false);
                    if (!resetPending && !GameLoopController.scheduler.limitArmed())
                        GameLoopController.scheduler.cancelTTL();
                }, true);
                if(!resetPending && !GameLoopController.scheduler.limitArmed())
                    GameLoopController.scheduler.set_TTL(40000L,
                            () -> setActionFlagMask(ConfigConstants.RESETPENDING));
            }

            if(resetPending) {

                // A hard reset is chosen when HARDRESET is also set; RESETPENDING alone gives a
                // soft reset.
                if((actionFlag&ConfigConstants.HARDRESET)==ConfigConstants.HARDRESET){
                    pla.hardReset();
                }else
                pla.softReset();

                System.out.println("RESET");
            }
            // With the base multiplier of 1 the parsed cycle count is used unchanged.
            if((actionFlag&ConfigConstants.SET_TTL)!=0){
                GameLoopController.scheduler.set_TTL(TTL*ttlMultiplier(), GameLoopController.scheduler.defaultTTL);}
        }
        // Status changes are applied after the actions of the same pass.
        int differences = getConfigDifferences();
        if(differences!=0) {
            applyState(differences, pla);
        }
        pla.gpuRefreshCycle();
    }

    private InputDevice getDevice(C64Core pla, int port){
        switch(port){
            case 1:
                return pla.keyboard.joystick;
            case 2:
                return Components.getJoystick();
            case 3:
                return pla.mouse;
        }
        return nullDevice;
    }

    /**
     * Subclass hook, empty here; it runs before the base class handles the action flags.
     */
    protected void applyAction(C64PLA pla, int actionFlag){}
    protected int ttlMultiplier(){
        return 1;
    }

    public void shutDown(){
        CBMConfigUI configUI = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        configUI.getSerialUI().close();
    }

    public void restoreState(){
        updateUIState(defaultState);

    }
    /**
     * setConfigFlagMaskValue returns the changed bits, so only UI groups whose bits changed are
     * moved. The vicii group maps NTSC to button 0, old NTSC to 1 and PAL to 2.
     */
    private void updateUIState(int newStatus){
        int diff = setConfigFlagMaskValue(newStatus);
        if((diff&ConfigConstants.CIA1)!=0){
            setButton("cia1",(newStatus & ConfigConstants.CIA1)==0?0:1);
        }
        if((diff&ConfigConstants.CIA2)!=0){
            setButton("cia2",(newStatus &ConfigConstants.CIA2)==0?0:1);
        }
        if((diff&ConfigConstants.OLDNTSCMask)!=0){
            switch(newStatus &ConfigConstants.OLDNTSCMask){
                case (0):
                    setButton("vicii",2);
                    break;
                case (ConfigConstants.NTSCMask):
                    setButton("vicii",0);
                    break;
                case (ConfigConstants.OLDNTSCMask):
                    setButton("vicii",1);
                    break;
            }
        }
        if((diff&ConfigConstants.SID)!=0){
            setButton("sid",(newStatus &ConfigConstants.SID)==0?0:1);
        }
    }


    /**
     * Hands the image to the cartridge manager and requests a hard reset along with it.
     */
    @Override
    public void loadCartridge(CartridgeImage cartridgeImage) {
        cartridgeManager.updateCRT(cartridgeImage);
        setActionFlagMask(ConfigConstants.HARDRESET); //hard reset
    }

    /**
     * Only "crt" and "reu" get special formats; any other name falls through to the superclass.
     */
    @Override
    protected FileFormat createFileFormat(String name){
        switch(name){
            case "crt":
                return new FileFormat("crt") {
                    @Override
                    public void loadFile(String path){
                        // After the base load, the file is read again and parsed into a cartridge
                        // image for loadCartridge.
                        super.loadFile(path);
                        CartridgeImage image = new CartridgeImage();
                        image.populate(Application.readFile(new File(path)));
                        C64Config.this.loadCartridge(image);
                    }
                };
            case "reu":
                return new FileFormat("reu"){
                    @Override
                    public void loadFile(String path){
                        super.loadFile(path);
                        // Requests that the loaded image be inserted into the REU, and enables the
                        // REU.
                        C64Config.this.setActionFlagMask(ConfigConstants.LOAD_REU | ConfigConstants.ENABLE_REU);
                        cartridgeManager.updateCRT(5);
                    }
                };
        }
        return super.createFileFormat(name);
    }

    /**
     * Only flips the MOUSE bit; the mouse state changes on the next applyAction pass, when
     * applyState sees the difference.
     */
    public void toggleMouse(){
        toggleConfigFlagMask(ConfigConstants.MOUSE);
    }
}
