/*
 * Starts the emulator on the Swing event thread. The first command-line word picks one of six
 * sub-applications; any other word leaves the portal selected. The words after the machine name
 * are scanned for options that change the display or that application's configuration. The
 * application manager is then initialised, and the chosen application is started with the machine
 * name dropped from the arguments.
 */
package portal;

import app.ApplicationManager;

import config.Config;
import config.ConfigManager;

import gameloop.Scheduler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import ui.video.VDU;

/**
 * Z64K emulator main entry point.
 *
 */
public class Z64K {

    private Z64K(String[] args) {

        String applicationID = "portal";
        // Only the six listed names are accepted, compared without regard to case: 'C64' becomes
        // 'c64', while an unknown word such as 'pet' keeps the portal and passes every argument
        // through unchanged.
        if (args.length > 0) {
            switch (args[0].toLowerCase()) {
                case "atari2600":
                case "c64":
                case "c128":
                case "testbench":
                case "vic20":
                case "vsid": {
                    applicationID = args[0].toLowerCase();
                }
                default: {
                }
            }

            if (!applicationID.equals("portal")) {
                for (int i = 1; i < args.length; i++) {
                    switch (args[i]) {
                        case "-console": {
                            VDU.allowDisplay = false;
                            break;
                        }
                        case "-exitscreenshot":
                        case "-exitscreenshotvicii": {
                            // An exit-screenshot flag with nothing after it is ignored. Otherwise
                            // the next argument is taken as the screenshot file and skipped by the
                            // loop.
                            if (i == args.length - 1) {
                                break;
                            }
                            Config config = ConfigManager.getConfig(applicationID);
                            config.requestScreenShotOnExit = true;
                            config.exitScreenShot = args[++i];
                            break;
                        }
                        case "-debugcart": {
                            Config config = ConfigManager.getConfig(applicationID);
                            config.debugCartON = true;
                            // Debug-cartridge runs preset the scheduler's exit code to 1.
                            Scheduler.exitCode = 1;
                            break;
                        }
                    }
                }
                // Only the machine name is removed, so the application still gets every flag: 'c64
                // -console x.prg' starts c64 with '-console' and 'x.prg'.
                final List<String> option = new LinkedList<>(Arrays.asList(args).subList(1, args.length));
                args = option.toArray(new String[0]);
            }
        }

        // Initiate the emulator application
        ApplicationManager.initialise();
        ApplicationManager.startApp(applicationID, args);
    }

    /**
     * main entry point
     */
    public static void main(String[] args) {

        // ------------------------------------------------------------------------------------------------------
        // No UI elements should be referenced outside this method
        // ------------------------------------------------------------------------------------------------------
        SwingUtilities.invokeLater(() -> new Z64K(args));
    }
}
