/*
 * Creates and caches one Application per id, starts them on their own threads, loads global
 * settings at start-up and shuts every cached application down before the process exits. getApp is
 * synchronized so concurrent callers share a single instance per id.
 */
package app;

import app.prinovia.PrinoVia;
import app.prinovia.StartPrinoVia;
import app.testbench.TestBench;

import config.Config;
import config.ConfigConstants;
import config.KeyboardUI;
import config.SettingsUI;

import gameloop.Scheduler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import model.atari2600.StartAtari2600;
import model.commodore128.StartC128;
import model.commodore64.StartC64;
import model.vic20.StartVIC20;

import portal.Z64KUI;
import ui.Components;

public class ApplicationManager {
	private static final Map<String, Application> apps = new HashMap<>();

	public static void startApp(String id, String[] args) {
        // getApp runs on the new thread, so an application built on first use is also constructed
        // off the caller's thread.
        Runnable r = () -> getApp(id).startUp(args);
		new Thread(r).start();
	}

	/**
	 * An id not in the switch is remapped to "portal": the cached portal is returned if present,
	 * otherwise the default case falls through to build one, which is then cached under "portal"
	 * and not under the unknown id.
	 */
	public static synchronized Application getApp(String id) {
		Application application;
		if (ApplicationManager.apps.containsKey(id)) {
		   application = ApplicationManager.apps.get(id);
		} else {
            switch (id) {
                case "vsid":
                    application = new StartPrinoVia();
                    break;
                case "atari2600":
                    application = new StartAtari2600();
                    break;
                case "prinovia":
                    application = new PrinoVia();
                    break;
                case "testbench":
                    application = new TestBench();
                    break;
                case "c128":
                    application = new StartC128();
                    break;
                case "c64":
                    application = new StartC64(ConfigConstants.C64);
                    break;
                case "vic20":
                    application = new StartVIC20();
                    break;
                default:
                    // unknown ids fall back to the portal
                    id = "portal";
                    if (apps.containsKey(id)) {
                        return apps.get(id);
                    }
                case "portal":
                    application = new Z64KUI();
                    break;
            }

			ApplicationManager.apps.put(id, application);
		}
		return application;
	}

    public static void initialise() {
	    Config.globalSettings.register("CUSTOMROM", SettingsUI.romConfiguration);
	    Config.globalSettings.register("PATHS", Application.paths);
	    Config.globalSettings.register("KEYMAP", (KeyboardUI) Components.getPanel("kbEditor"));
        // Stored settings are read only after the three sections are registered, and only when the
        // settings file exists.
        if (new File(Config.globalSettingsFile).exists()) {
            Config.globalSettings.read(Application.readFile(new File(Config.globalSettingsFile)));
        }
    }

    public static void shutDown() {
        Application.paths.saveState();
        // Only applications already created through getApp are shut down here.
        for (Map.Entry<String, Application> entry : apps.entrySet()) {
            entry.getValue().shutdown();
        }
        System.exit(Scheduler.exitCode);
	}

    public static int[] getResourceAsInt(String filename) {
        byte[] output = Application.getResource(filename);
	    int[] resource = new int[output.length];
	    for (int i = 0; i < resource.length; i++) {
	        // Masking turns the signed byte into 0 to 255, so the byte -1 becomes 255.
	        resource[i] = output[i] & 0xff;
        }
	    return resource;
    }

}
