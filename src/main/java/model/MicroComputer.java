/*
 * Base class for one emulated machine's front end. The constructor builds the shared Swing menus,
 * asks the subclass for its board through createPLA and then fetches the machine's Config. startUp
 * wires that board into GameLoopController, starts the subclass's video, applies the command-line
 * arguments and starts the loop. Subclasses supply video start-up, debug screenshots, the test
 * list and the board, and add their own menu entries. suspend and shutdown close a session, and
 * plugIn builds a single test-bench driver per instance that runs each test program through Config
 * commands and reads its exit code from the Scheduler.
 */
package model;

import app.Application;
import app.testbench.Hook;
import app.testbench.PlugIn;
import app.testbench.TestBench;
import app.testbench.TestProgramResult;

import config.Config;
import config.ConfigConstants;
import config.ConfigManager;
import config.SettingsUI;
import config.SnapshotHandler;

import gameloop.GameLoopController;
import gameloop.Scheduler;

import input.CBMKeyboard;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import pcb.ComputerPLA;
import pcb.PLA;

import ui.Components;
import ui.video.VDU;

public abstract class MicroComputer extends Application
	{
	private final String version = "Release 2.0.0";
	private final String build = "Build 20200515.1523";
	    		
	/**
	 * Created once in the constructor by createPLA; subclasses cast it to their own board type.
	 */
	protected final ComputerPLA pla;
	
	protected final JMenuBar menuBar = new JMenuBar();
	protected final JMenu fileMenu = new JMenu();
	protected final JMenu appMenu = new JMenu();
	protected final JMenu settingsMenu = new JMenu();
	protected final JMenu helpMenu = new JMenu();
	protected final JMenuItem suspend = new JMenuItem();
	protected final JMenu reset = new JMenu();
	protected final JMenu snapshotMenu = new JMenu();
	protected final JMenuItem hardReset = new JMenuItem();
	protected final JMenuItem softReset = new JMenuItem();
	protected final JMenu editMenu = new JMenu("Edit");
	private final JMenuItem copy = new JMenuItem("Copy");
	private final JMenuItem paste = new JMenuItem("Paste");
	protected final static JFrame frame = Components.getFrame("main"); //Frame containing the main VDU screen and menu.

	protected final String hostId; //Component identifier of this computer.
	public final int id; //Identifier of this computer.
	public final SnapshotHandler snapshot = new SnapshotHandler();
	/**
	 * Looked up by hostId at the end of the constructor, after createPLA has already run.
	 */
	private final Config config;
		
	protected final JMenuItem about = new JMenuItem(); //Displays an 'About' dialog.

	/**
	 * Built lazily by plugIn and then kept for the life of this object.
	 */
	private PlugIn plugin;

	public MicroComputer(int id)
		{
		hostId = ConfigConstants.getApplicationShortName(id);
		this.id = id;

		fileMenu.setText("File");
		appMenu.setText("Applications");
		settingsMenu.setText("Settings");
		helpMenu.setText("Help");
		
		suspend.setText("Suspend");
		suspend.addActionListener(e ->
				{
				suspend();
				});

		editMenu.add(copy);
		// Copy is listed but disabled; only Paste gets an action.
		copy.setEnabled(false);
		editMenu.add(paste);
		paste.addActionListener(e ->
				{
				pasteFromClipboard();
				});
		
		reset.setText("Reset");
		hardReset.setText("Hard");
		softReset.setText("Soft");
		reset.add(hardReset);
		reset.add(softReset);
		
		about.setText("About Z64K");
		about.addActionListener(e ->
				{
				JOptionPane.showMessageDialog(frame, "Version: " + version +"\n[" + build + "]" + '\n'+ "Copyright \u00a9 2014-2020 Alex Example", "About Z64K", JOptionPane.INFORMATION_MESSAGE);
				});
		helpMenu.add(about);
		
		snapshotMenu.setText("Snapshot");
		snapshotMenu.add(Components.getSnapshotFileLoader().getAction(1, id));
		snapshotMenu.add(Components.getSnapshotFileLoader().getAction(3, id));

		menuBar.add(fileMenu);
		menuBar.add(editMenu);
		menuBar.add(appMenu);
		menuBar.add(settingsMenu);
		//Machine Settings ---------------------------------------------------------------------------------
		JMenuItem machineSettings = new JMenuItem("Machine settings");
		machineSettings.addActionListener(e -> {
			SettingsUI.enable(hostId);
		});
		settingsMenu.add(machineSettings);
		//--------------------------------------------------------------------------------------------------
		appMenu.add(GameLoopController.startDebuggerMenuItem());
		menuBar.add(helpMenu);

		// createPLA is called from this constructor, so a subclass override runs before the
		// subclass's own fields are assigned; it may use hostId and id, which are set above, but
		// none of the subclass fields.
		pla = createPLA();
		config = ConfigManager.getConfig(hostId);
		}

	@Override
	public void startUp(final String[] args)
		{
		// Steps run in a fixed order: host and computer are registered, the menu bar goes to the
		// primary VDU, video starts, arguments are applied, the board sets its clocks, and only
		// then does the loop start.
		GameLoopController.hostID = hostId;
		GameLoopController.setComputer(this);
		Components.getVDU("primary").menu = menuBar;
		
		startGPU();
		
		// Throws NullPointerException if ConfigManager held no Config for hostId.
		Objects.requireNonNull(config).command(args);

		pla.updateGameLoop();
		// Each time GameLoopController calls this hook, the window title is rewritten with the
		// loop's current status text.
		GameLoopController.setStatus(() -> frame.setTitle("Z64K " + GameLoopController.status()));
		GameLoopController.start();
		}

	@Override
	public void suspend()
		{
		VDU vdu = Components.getVDU("primary");
		// The 400 by 300 capture is saved as an icon named hostId plus "_screenshot" before the
		// renderer is stopped.
		vdu.requestScreenshot(400, 300); //save an icon for the screen.
		Components.saveIcon(hostId + "_screenshot", vdu.screenshot);
		vdu.startRenderer(false);
		vdu.rightPanel.removeAll();
		// Removing the menu bar and clearing the right panel detach this machine's controls from
		// the shared frame before the loop exits.
		frame.setJMenuBar(null);
		GameLoopController.exit(); //end the game loop.
		}

	protected abstract void startGPU();

	/**
	 * The default does nothing, so callers then read whatever debugScreenshot returns without a
	 * fresh capture.
	 */
	public void requestDebugScreenshot()
		{
		//Override: used by the testbench, together with debugScreenshot(), to request a screenshot of the running program.
		}

	protected abstract byte[] debugScreenshot();

	protected abstract String[] getTests();

	public PlugIn plugIn(TestBench testBench)
		{
		// Only the first call builds the driver; later calls return it unchanged and ignore their
		// testBench argument.
		if(plugin == null)
			{
			Scheduler scheduler = GameLoopController.scheduler;
			plugin = new PlugIn(testBench, getTests()) {
				// Shadows the outer field so that executeTest can pass this driver to
				// processResult.
				final PlugIn plugin = this;

				{forceScreenShot = true;}

				// Each Runnable field is also stored into scheduler.defaultTTL as it is
				// initialised, in this order, so after construction defaultTTL holds
				// checkTestBenchResult. The result step reads the program's exit code, resets it
				// to 0 and starts the next test.
				private final Runnable testBenchResult = scheduler.defaultTTL = () ->
					{
					currentTest.processResult(Scheduler.exitCode, this); //Determine the status of the test that has just been executed.
					Scheduler.exitCode = 0;
					executeTest(); //run the next program.
					};

				private final Runnable checkTestBenchResult = scheduler.defaultTTL = () ->
					{
					// forceScreenShot is set true in the initialiser above, so every test is
					// captured whatever screenshotRequired returns.
					if(currentTest.screenshotRequired() || forceScreenShot)
						{
						// Clearing the flag keeps shutdown from writing its exit screenshot file,
						// since the test bench captures through requestDebugScreenshot instead.
						config.requestScreenShotOnExit = false; //make sure the screenshot flag is off.
						requestDebugScreenshot(); //take a screenshot of the current program.
						testBenchResult.run();
						}
					else testBenchResult.run();
					};

				// Installed as ComputerPLA.testbenchCartridge in start; when run, it arms a
				// 250000-cycle timer whose expiry calls checkTestBenchResult.
				private final Runnable testbenchCartridge = () ->
					{
					//Check the test result after 250000 cycles.
					scheduler.set_TTL(250000L, checkTestBenchResult);
					};
				
				// Drives the run loop. Each test launched here ends in testBenchResult, which
				// calls this again. This repeats until isRunning is false or no tests remain; then
				// endTests runs and the Config state saved in start is restored.
				private void executeTest()
					{
					Config c = ConfigManager.getConfig(hostId);
					if(isRunning && tests.hasNext()) //are there any more tests to run?
						{
						currentTest = tests.next(); //retrieve the next test to run.
						
						if(currentTest.fileExists())
							{
							// Preset to 1; the result step reads whatever Scheduler.exitCode holds
							// when the timer fires.
							Scheduler.exitCode = 1;
							prepareTest();
							currentTest.startTime = System.nanoTime();

							// The command line is split on whitespace outside quotes; the hook quotes
							// its paths, so a path may contain spaces.
							Objects.requireNonNull(c).command(Hook.split(hook.createTest(currentTest)));
							}
						else
							{
							// A missing file is recorded with code 2 and the next test is tried at
							// once, so a run of missing files nests one call per file.
							currentTest.processResult(2, plugin);
							executeTest(); //try the next file.
							}
						}
					else //ends all testing.
						{
						testBench.endTests();
						Objects.requireNonNull(c).restoreState();
						}
					}

				@Override
				public byte[] getScreenshot(TestProgramResult testProgram)
					{
					return debugScreenshot();
					}

				@Override
				protected void start(TreeMap<String, TestProgramResult> executePrograms)
					{
					super.start(executePrograms);
					// The state saved here is restored by executeTest when testing ends.
					Objects.requireNonNull(ConfigManager.getConfig(hostId)).saveState();
					hook.externalScreenShots = false;
					ComputerPLA.testbenchCartridge = testbenchCartridge;
					startTime = System.nanoTime();
					executeTest();
					}

				@Override
				protected void stop()
					{
					super.stop();
					// Cancelling the pending timer and queuing testBenchResult record the test in
					// progress through the normal result path, without waiting out its 250000
					// cycles.
					scheduler.cancelTTL();
					scheduler.executeCommand(testBenchResult, true);
					}
				};
			}
		return plugin;
		}

	public void pasteFromClipboard()
		{
		Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
		Transferable t = c.getContents(null);
		// Only text content is pasted; any other clipboard content is ignored.
		if(t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
			try
				{
				String result = (String)t.getTransferData(DataFlavor.stringFlavor);
				// The text is converted to PETSCII codes and typed in through the Config's
				// autokey.
				int[] input = CBMKeyboard.asciiToPetscii(result);

				// An empty conversion, or one of 65536 codes or more, is dropped without notice.
				if(input.length>0 && input.length<65536)
					{
					Objects.requireNonNull(ConfigManager.getConfig(hostId)).autokey(input);
					}
				}
			catch (UnsupportedFlavorException | IOException e)
				{
				// A read failure is printed and the paste is skipped.
				e.printStackTrace();
				}
			}
		}

	public abstract void refreshMachineState();

	public abstract PLA getPLA(String id);

	protected abstract ComputerPLA createPLA();

	public void cleanState()
		{

		}

	/**
	 * Whole seconds of emulated time, by integer division: a tick of 2500000 at 1000000 cycles per
	 * second gives 2.
	 */
	public int getTime()
		{
		return pla.masterClock.tick/pla.masterClock.cycles_per_second;
		}

	@Override
	public void shutdown()
		{
		// Written only on request; a fresh screenshot is requested before it is read.
		if(config.requestScreenShotOnExit)
			{
			// The configured path is made absolute and normalised, so a relative name resolves
			// against the working directory.
			Path path = Paths.get(config.exitScreenShot);
			path = path.toAbsolutePath().normalize();
			requestDebugScreenshot();
			writeFile(new File(path.toString()), debugScreenshot());
			}
		}
	}
