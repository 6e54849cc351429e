/*
 * Starts the Commodore 128 on top of the C64 start sequence, with the C128 board from createPLA
 * and its C64 memory snapshot registered. startGPU lays out both screens, starts the VIC-II and
 * VDC, feeds both VDUs' input to one keyboard, refreshes the keyboard editor and config widgets,
 * shows the toolbar buttons, and only then connects SID audio and starts the primary renderer. The
 * toolbar listeners are added once per JVM and act on whatever C128 is running, and suspend hides
 * those buttons again.
 */
package model.commodore128;

import config.CBMConfigUI;
import config.ConfigConstants;
import config.ConfigManager;
import config.KeyboardUI;

import gameloop.GameLoopController;

import model.commodore64.StartC64;

import pcb.ComputerPLA;

import ui.Components;
import ui.video.VDU;

/**
 * Starts the Commodore 128: the C64 machine frame with the C128 board, the VDC on its own screen
 * and the toolbar's CAPS LOCK, 40/80, dual-screen and swap buttons.
 */
public class StartC128 extends StartC64 {

    public C128PLA c128pla;

    /**
     * The toolbar buttons are shared by every start; their listeners are added once.
     */
    private static boolean buttonsWired;

    public StartC128() {
        super(ConfigConstants.C128);
        // The cast relies on pla being the C128PLA that createPLA returns.
        c128pla = (C128PLA) pla;
        snapshot.register("C64MEM", c128pla.c64Snapshot);
    }

    @Override
    protected void startGPU() {
        c128pla.configureScreens();
        c128pla.vicii.start();
        c128pla.vdc.start();

        VDU primary = Components.getVDU("primary");
        primary.setMode(false);
        primary.connectInput(c128pla.keyboard);
        Components.getVDU("secondary").connectInput(c128pla.keyboard);

        ((KeyboardUI) Components.getPanel("kbEditor")).init();
        c128pla.keyboard.initialise();

        ((CBMConfigUI) ConfigManager.getConfigUI(hostId)).updateWidgets();

        showButtons();

        GameLoopController.scheduler.connectAudio(c128pla.sidController.audioplugin);
        primary.startRenderer(true);
    }

    /**
     * Shows and wires CAPS LOCK, 40/80 DISPLAY, dual screen and swap screens.
     */
    private void showButtons() {
        Components.capsLock.setVisible(true);
        Components.button80.setVisible(true);
        Components.dualScreenButton.setVisible(true);
        Components.swapScreenButton.setVisible(true);
        // The buttons outlive each start, so their listeners are added only once; running() finds
        // the current machine when each event fires, and events are ignored while a non-C128
        // machine runs.
        if (!buttonsWired) {
            buttonsWired = true;
            Components.capsLock.addItemListener(e -> {
                C128PLA running = running();
                if (running != null) running.c128Keyboard.caps_lock = Components.capsLock.isSelected();
            });
            Components.button80.addItemListener(e -> {
                C128PLA running = running();
                if (running != null) running.c128Keyboard.Display_40_80_pressed = Components.button80.isSelected();
            });
            Components.swapScreenButton.addActionListener(e -> {
                C128PLA running = running();
                if (running != null) running.swapScreen();
            });
        }
        // Item listeners fire only on a change, so a fresh keyboard would otherwise miss toggles
        // already set before this start.
        c128pla.c128Keyboard.caps_lock = Components.capsLock.isSelected();
        c128pla.c128Keyboard.Display_40_80_pressed = Components.button80.isSelected();
    }

    /**
     * Gives null unless the current microcomputer is a StartC128.
     */
    private static C128PLA running() {
        return GameLoopController.microComputer instanceof StartC128
                ? ((StartC128) GameLoopController.microComputer).c128pla : null;
    }

    @Override
    public void suspend() {
        Components.capsLock.setVisible(false);
        Components.button80.setVisible(false);
        // Dual screen is switched off, not just hidden, so the next machine starts with it
        // deselected.
        Components.dualScreenButton.setSelected(false);
        Components.dualScreenButton.setVisible(false);
        Components.swapScreenButton.setVisible(false);
        super.suspend();
    }

    @Override
    protected String[] getTests() {
        return new String[]{"z64kc128", "z64kc128c64"};
    }

    @Override
    protected ComputerPLA createPLA() {
        return new C128PLA(hostId);
    }

}
