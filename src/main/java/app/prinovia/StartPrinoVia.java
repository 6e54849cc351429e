/*
 * Builds the vsid machine: its PLA is a SIDPLA, its options come from a SIDConfig reset at
 * construction, and the CPU, both CIAs and the SID are registered for snapshots. Instead of
 * drawing a screen it hands the main window to the PrinoVia panel and connects the SID's audio
 * plug-in to the game loop. On each refresh it first applies the config's queued actions, then
 * runs a tune start the player has left waiting. Playing a tune therefore happens on the game loop
 * thread.
 */
package app.prinovia;

import app.ApplicationManager;
import app.prinovia.config.SIDConfig;
import app.testbench.TestBench;

import config.ConfigConstants;
import config.ConfigManager;

import gameloop.GameLoopController;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;

/**
 * The "vsid" machine: a C64 core reduced for SID playback (SIDPLA), shown through the PrinoVia
 * player panel in the main window instead of a screen.
 */
public class StartPrinoVia extends model.MicroComputer {
    private final SIDPLA sidpla;
    private final SIDConfig sidConfig;
    private final PrinoVia player;

    public StartPrinoVia() {
        super(ConfigConstants.PRINOVIA);
        // The cast relies on pla being the SIDPLA that createPLA below returns.
        sidpla = (SIDPLA) pla;
        sidConfig = (SIDConfig) ConfigManager.getConfig(hostId);
        player = (PrinoVia) ApplicationManager.getApp("prinovia");
        sidConfig.reset(true);

        hardReset.addActionListener(e -> sidConfig.command(new String[]{"-hardreset"}));
        softReset.addActionListener(e -> sidConfig.command(new String[]{"-softreset"}));

        JMenuItem load = new JMenuItem("Load tune...");
        load.addActionListener(e -> player.chooseTune(frame, hostId));
        fileMenu.add(load);
        fileMenu.add(reset);
        fileMenu.add(suspend);

        snapshot.register("MAINCPU", sidpla.mos6510);
        snapshot.register("CIA1", sidpla.cia1);
        snapshot.register("CIA2", sidpla.cia2);
        snapshot.register("SID", sidpla.sidController.sid);
    }

    /**
     * No screen: the player panel goes into the main window, and the SID to the sound output.
     */
    @Override
    protected void startGPU() {
        // This machine's id becomes the player's host. When that id is "vsid", startUp opens no
        // window of its own and only starts its timer, which is why the panel is placed in this
        // frame below.
        player.startUp(new String[]{hostId});
        SwingUtilities.invokeLater(() -> {
            frame.getContentPane().removeAll();
            frame.add(player.panel);
            frame.setJMenuBar(menuBar);
            frame.setTitle("Z64K SID Player");
            frame.pack();
            frame.setVisible(true);
        });
        GameLoopController.scheduler.connectAudio(sidpla.sidController.audioplugin);
    }

    @Override
    public void suspend() {
        player.suspend();
        SwingUtilities.invokeLater(() -> {
            frame.getContentPane().remove(player.panel);
            frame.setJMenuBar(null);
        });
        GameLoopController.exit();
    }

    @Override
    protected byte[] debugScreenshot() {
        return TestBench.blank_compressed;
    }

    @Override
    protected String[] getTests() {
        return new String[0];
    }

    /**
     * Applies queued options, then a tune start the player has queued.
     */
    @Override
    public void refreshMachineState() {
        sidConfig.applyAction(sidpla);
        // takePendingStart clears the slot as it reads it, so a queued start runs once. It runs
        // after the option actions above, on this thread.
        Runnable start = player.takePendingStart();
        if (start != null) start.run();
    }

    @Override
    public PLA getPLA(String id) {
        // PrinoVia.start asks for "c:" and needs a C64Core from it. Any other id gets null and so
        // plays nothing.
        return id.equals("c:") ? sidpla : null;
    }

    @Override
    protected ComputerPLA createPLA() {
        return new SIDPLA(hostId);
    }
}
