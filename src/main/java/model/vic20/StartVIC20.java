/*
 * Builds and starts the VIC-20 machine on the shared MicroComputer base. The constructor takes the
 * base's PLA and config as their VIC-20 types. It then adds menu items for PRG loading, the
 * datasette, disk images on devices 8 to 11, reset, suspend and the test bench. startGPU joins the
 * video chip, keyboard and audio to the host's display and scheduler. The debug, test, state and
 * PLA lookup overrides all hand their work to the VIC20PLA kept in vic20pla.
 */
package model.vic20;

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
import model.vic20.config.VIC20Config;

import mos.videochip.vic.DecodeVIC;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

/**
 * Starts the VIC-20 microcomputer.
 */
public class StartVIC20 extends MicroComputer {
	private final VIC20PLA vic20pla;
	private final VIC20Config vic20Config;

	/**
	 * Constructor starts the VIC-20 Microcomputer
	 */
    public StartVIC20() {
        super(ConfigConstants.VIC20);
        // Expects the base's pla to be the VIC20PLA that createPLA builds; a different type would
        // throw ClassCastException here.
        vic20pla = (VIC20PLA) pla;
        vic20Config = (VIC20Config) ConfigManager.getConfig(hostId);
        FileLoader fileLoader = new FileLoader(new FileFormat[]{vic20Config.getFileFormat("prg")}, "prg", new File(paths.getFilename(hostId + "_PRG")));
        fileMenu.add(fileLoader.getAction(1));
        fileMenu.add(vic20pla.cbm1530.menu());
        DiskFileLoader diskFileLoader = ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).getDiskFileLoader();
        JMenu disk = new JMenu("Attach Disk Image");
        // One menu entry per serial-bus device number, 8 through 11.
        disk.add(new JMenuItem(diskFileLoader.getAction(1, 8)));
        disk.add(new JMenuItem(diskFileLoader.getAction(1, 9)));
        disk.add(new JMenuItem(diskFileLoader.getAction(1, 10)));
        disk.add(new JMenuItem(diskFileLoader.getAction(1, 11)));
        fileMenu.add(disk);

        vic20Config.reset(true);
        hardReset.addActionListener(e -> vic20Config.command(new String[]{"-hardreset"}));
        softReset.addActionListener(e -> vic20Config.command(new String[]{"-softreset"}));
        fileMenu.add(reset);
        fileMenu.add(suspend);
        JMenuItem testbench = new JMenuItem("TestBench");
        testbench.addActionListener(e -> ApplicationManager.startApp("testbench", new String[]{hostId}));
        appMenu.add(testbench);
        // Selects PAL by copying the PAL KERNAL into 0xE000-0xFFFF; if the machine was NTSC, it
        // also sets the clock to 1108405 cycles per second and the game loop to 50 Hz.
        vic20pla.switchVideo(true);
    }

    @Override
    protected void startGPU() {
        //graphics
        VDU vdu = Components.getVDU("primary");
        vic20pla.vic.connectVDU(vdu);
        vic20pla.vic.start();
        vdu.setMode(false);
        //input
        vdu.connectInput(vic20pla.keyboard);
        ((KeyboardUI) Components.getPanel("kbEditor")).init();
        vic20pla.keyboard.initialise();
        ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).updateWidgets();
        //audio
        GameLoopController.scheduler.connectAudio(vic20pla.vic.audio.audioplugin);
        // Started last, after input and audio are connected, so the first rendered frame already
        // has them attached.
        vdu.startRenderer(true);
    }

    @Override
    public void requestDebugScreenshot() {
        // NTSC lines are 260 pixels (65 cycles) of 261 raster lines; PAL 284 (71) of 312.
        if (vic20pla.vic.requestedModel == DecodeVIC.MODEL.NTSC)
            vic20pla.vic.vdu.requestScreenshot(0, 260, 27, 234, vic20pla.vic.palettes[1]);
        else
            vic20pla.vic.vdu.requestScreenshot(24, 284, 27, 284, vic20pla.vic.palettes[1]);
    }

    @Override
    public byte[] debugScreenshot() {
        return vic20pla.vic.vdu.screenshot;
    }

    @Override
    protected String[] getTests() {
        return new String[]{"z64kvic20"};
    }

    @Override
    public void refreshMachineState() {
        vic20Config.applyAction(vic20pla);
    }

    @Override
    public PLA getPLA(String type) {
        // "8:" gives the PLA of the drive on device 8 and "c:" the computer's own PLA. Any other
        // key prints a message and returns null, so callers must handle null.
        switch (type) {
            case "8:":
                return vic20pla.diskDriveController.getDrivePLA(8);
            case "c:":
                return pla;
            default:
                System.out.println("unknown type " + type);
                return null;
        }
    }

    @Override
    protected ComputerPLA createPLA() {
        return new VIC20PLA(hostId);
    }
}
