/*
 * Sets up a C64 machine window: it takes the C64PLA built by createPLA, fills the file and app
 * menus with loaders for programs, tape, disks on devices 8 to 11 and cartridges, and registers
 * each chip and the config with the snapshot store. startGPU later joins the VIC-II to the primary
 * VDU, connects keyboard and audio to the scheduler, and starts rendering. Resets from the menu
 * are routed through the config's command handler rather than calling the PLA directly.
 */
package model.commodore64;

import app.ApplicationManager;

import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;
import config.KeyboardUI;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import media.DiskFileLoader;

import model.MicroComputer;
import model.commodore64.config.C64Config;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

public class StartC64 extends MicroComputer {

   protected final C64PLA c64pla;

   private final C64Config c64Config =
      (C64Config)ConfigManager.getConfig(hostId);

   public StartC64(final int id){
      super(id);

      // The cast expects pla to be the C64PLA that createPLA returns.
      c64pla = (C64PLA)pla;

      // The configuration is reset before any menu action can send it commands.
      c64Config.reset(true);

      // Both reset items go through c64Config.command, which receives the flag as a one-element
      // argument array.
      hardReset.addActionListener(e -> c64Config.command(new String[]{"-hardreset"}));

      softReset.addActionListener(e -> c64Config.command(new String[]{"-softreset"}));

      final FileLoader fileLoader = new FileLoader(
         new FileFormat[]{c64Config.getFileFormat("prg")},
         "prg", new File(paths.getFilename(hostId+"_PRG")));
      fileMenu.add(fileLoader.getAction(1));

      fileMenu.add(c64pla.cbm1530.menu());

      final DiskFileLoader diskFileLoader =
         ((CBMConfigUI)ConfigManager.getConfigUI(hostId)).getDiskFileLoader();
      final JMenu disk = new JMenu("Attach Disk Image");
      // Each item attaches an image to one drive number, 8 through 11.
      disk.add(new JMenuItem(diskFileLoader.getAction(1, 8)));
      disk.add(new JMenuItem(diskFileLoader.getAction(1, 9)));
      disk.add(new JMenuItem(diskFileLoader.getAction(1, 10)));
      disk.add(new JMenuItem(diskFileLoader.getAction(1, 11)));

      fileMenu.add(disk);

      final FileLoader crtLoader = new FileLoader(
         new FileFormat[]{
            c64Config.getFileFormat("crt"),
            c64Config.getFileFormat("reu")},
         "Cartridge", new File(paths.getFilename("c64_CARTRIDGE")));

      fileMenu.add(crtLoader.getAction(1));

      final JMenuItem testbench = new JMenuItem("TestBench");
      testbench.addActionListener(e -> ApplicationManager.startApp("testbench", new String[]{hostId}));
      appMenu.add(testbench);

      fileMenu.add(reset);

      fileMenu.add(snapshotMenu);
      fileMenu.add(suspend);

      final JMenuItem sidPlay = new JMenuItem("SID Player");
      appMenu.add(sidPlay);

      sidPlay.addActionListener(e -> ApplicationManager.getApp("prinovia").startUp(new String[]{hostId}));

      c64pla.setDefaultMemoryBanks();

      // Each chip is stored under its own key; the memory key is built from the application's
      // short name in upper case.
      snapshot.register("C64SETTINGS", c64Config);
      snapshot.register(ConfigConstants.getApplicationShortName(id).toUpperCase()+"MEM", c64pla);
      snapshot.register("MAINCPU", c64pla.mos6510);
      snapshot.register("VIC-II", c64pla.vicii);
      snapshot.register("CIA1", c64pla.cia1);
      snapshot.register("CIA2", c64pla.cia2);
      snapshot.register("SID", c64pla.sidController.sid);
   }

   protected void startGPU(){
      final VDU vdu = Components.getVDU("primary");

      // The VDU is attached before the VIC-II starts, and the renderer is started last, once
      // keyboard, widgets and audio are connected.
      c64pla.vicii.connectVDU(vdu);
      c64pla.vicii.start();

      vdu.setMode(false);

      vdu.connectInput(c64pla.keyboard);

      ((KeyboardUI)Components.getPanel("kbEditor")).init();
      c64pla.keyboard.initialise();

      ((CBMConfigUI)ConfigManager.getConfigUI(hostId)).updateWidgets();

      GameLoopController.scheduler.connectAudio(c64pla.sidController.audioplugin);

      vdu.startRenderer(true);
   }

   public byte[] debugScreenshot(){
      return c64pla.vicii.vdu.screenshot;
   }

   protected String[] getTests(){
      return new String[]{"z64kc64"};
   }

   public void refreshMachineState(){
	   c64Config.applyAction(c64pla);
   }

   public void requestDebugScreenshot(){
   	final boolean ntsc = c64pla.vicii.ntsc;
      // The capture window's vertical bounds depend on the video standard: 7 to 247 for NTSC, 21
      // to 272 otherwise, using the second palette.
      c64pla.vicii.vdu.requestScreenshot(96, 384, ntsc ? 7 : 21,
                                  ntsc ? 247 : 272, c64pla.vicii.palettes[1]);
   }

   public void cleanState(){ c64pla.cleanState(); }

   public PLA getPLA(final String type){
      switch(type){
      // "8:" returns drive 8's PLA and "c:" the computer's own; any other type prints a message
      // and returns null, so callers must check.
      case "8:": return c64pla.diskDriveController.getDrivePLA(8);
      case "c:": return c64pla;
      default:
         System.out.println("unknown type " + type);
         return null;
      }
   }

   protected ComputerPLA createPLA(){ return new C64PLA(hostId); }

}
