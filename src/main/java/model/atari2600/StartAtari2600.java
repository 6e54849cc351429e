/*
 * Front end for the Atari 2600. It builds an Atari2600PLA through createPLA, adds cartridge
 * loading, reset and suspend entries to the File menu, and maps hard and soft reset to Config
 * commands. At start-up it connects the TIA to the primary display, keyboard input and audio
 * before starting the renderer.
 */
package model.atari2600;

import config.ConfigConstants;
import config.ConfigManager;
import config.KeyboardUI;

import gameloop.GameLoopController;

import model.MicroComputer;
import model.atari2600.config.Atari2600Config;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

public class StartAtari2600 extends MicroComputer
	{
	private final Atari2600PLA atari2600PLA;
	private final Atari2600Config atari2600Config;

	@Override
	protected void startGPU()
		{
		VDU vdu = Components.getVDU("primary");
		
		// The TIA gets its display before it starts, and the renderer starts last, after input and
		// audio are connected.
		atari2600PLA.tia.connectVDU(vdu);
		atari2600PLA.tia.start();

		vdu.setMode(false);

		vdu.connectInput(atari2600PLA.atariInput);
		((KeyboardUI) Components.getPanel("kbEditor")).init();
		atari2600PLA.atariInput.initialise();
		GameLoopController.scheduler.connectAudio(atari2600PLA.tia.audio.audioplugin);
		vdu.startRenderer(true);
		}

	@Override
	public void requestDebugScreenshot()
		{
		// The 160 visible colour clocks of the lines a NTSC picture shows.
		atari2600PLA.tia.vdu.requestScreenshot(60, 160, 30, 228, atari2600PLA.tia.palettes[0]);
		}

	@Override
	protected byte[] debugScreenshot()
		{
		return atari2600PLA.tia.vdu.screenshot;
		}

	@Override
	protected String[] getTests()
		{
		// An empty list gives the test bench no programs to run for this machine.
		return new String[0];
		}

	public StartAtari2600()
		{
		super(ConfigConstants.ATARI2600);
		// pla was built by createPLA inside the superclass constructor, so it holds an
		// Atari2600PLA.
		atari2600PLA = (Atari2600PLA) pla;
		atari2600Config = (Atari2600Config) ConfigManager.getConfig(hostId);

		fileMenu.add(atari2600PLA.atari2600_cartridge.file_loader.getAction(1));
		fileMenu.addSeparator();
		fileMenu.add(reset);
		fileMenu.addSeparator();
		fileMenu.add(suspend);

		hardReset.addActionListener(e -> atari2600Config.command(new String[]{"-hardreset"}));
		softReset.addActionListener(e -> atari2600Config.command(new String[]{"-softreset"}));
		}

	@Override
	public void refreshMachineState()
		{
		atari2600Config.applyAction(atari2600PLA);
		}

	@Override
	public PLA getPLA(String id)
		{
		// Returns the single board whatever id is passed.
		return pla;
		}

	@Override
	protected ComputerPLA createPLA()
		{
		return new Atari2600PLA(hostId);
		}
	}
