package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import config.SettingsUI;

import gameloop.GameLoopController;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rom.ROMConfiguration;

import ui.Components;
import ui.FileSelectGroup;
import ui.Find;
import ui.ListUI;

/**
 * Two runs of the program from a folder of its own (config/default.zsf is kept beside the class
 * folder): a path and a ROM set saved in the first are there in the second, and closing the main
 * window ends the first with the exit code (1 with the debug cartridge on).
 */
class SettingsAcrossRunsTest {

    @Test
    void pathAndRomSetSavedInOneRunAreThereInTheNextAndCloseExitsWithTheExitCode(@TempDir Path dir) throws Exception {
        // The program's classes go to dir/classes, so its folder is dir.
        Path classes = dir.resolve("classes");
        List<String> path = new ArrayList<>(List.of(classes.toString()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path p = Path.of(entry);
            if (!Files.exists(p.resolve("app/Application.class"))) path.add(entry);
            else try (Stream<Path> files = Files.walk(p)) {
                for (Path f : (Iterable<Path>) files::iterator)
                    if (Files.isDirectory(f)) Files.createDirectories(classes.resolve(p.relativize(f).toString()));
                    else Files.copy(f, classes.resolve(p.relativize(f).toString()));
            }
        }
        Path basic = dir.resolve("basic-é.rom"); // a name with a multi-byte character
        Files.write(basic, new byte[8192]);
        assertEquals(1, run(dir, path, "save", dir.toString(), basic.toString()));
        assertEquals(0, run(dir, path, "show"));
        String out = Files.readString(dir.resolve("show.log"));
        assertTrue(out.contains("PRG=" + dir + "\n") && out.contains("SETS=Create New,MySet\n")
                && out.contains("BASIC=Default,MySet\n") && !out.contains("Corrupt"), out);
    }

    private static int run(Path dir, List<String> path, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-cp", String.join(File.pathSeparator, path), Run.class.getName()));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve(args[0] + ".log").toFile()).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended, Files.readString(dir.resolve(args[0] + ".log")));
        return p.exitValue();
    }

    /**
     * "save PATH ROM": start the C64 with the debug cartridge, save PATH as the C64 PRG folder
     * (Paths > Save) and ROM as the BASIC of a set "MySet" (ROM Configuration > Save), then close
     * the main window. "show": start as the program does and print what the settings hold.
     */
    public static class Run {
        public static void main(String[] args) throws Exception {
            if (args[0].equals("save")) {
                portal.Z64K.main(new String[] {"c64", "-debugcart"});
                Find.waitFor(() -> GameLoopController.microComputer != null);
                SwingUtilities.invokeAndWait(() -> {
                    Application.paths.updateRow("c64_PRG", new File(args[1]));
                    Find.in(Application.paths, AbstractButton.class, "Save").doClick();
                    ROMConfiguration roms = SettingsUI.romConfiguration;
                    Find.in(roms, JTextField.class, null).setText("MySet");
                    Find.in(roms, FileSelectGroup.class, null).updateRow("c64_basic", new File(args[2]));
                    Find.in(roms, AbstractButton.class, "Save").doClick();
                    JFrame main = Components.getFrame("main");
                    main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
                });
                // The close ends the process.
                Thread.sleep(20000);
                System.exit(99);
            }
            SwingUtilities.invokeAndWait(() -> {
                ApplicationManager.initialise();
                System.out.println("PRG=" + Application.paths.getFilename("c64_PRG"));
                System.out.println("SETS=" + String.join(",", Find.in(SettingsUI.romConfiguration, ListUI.class, null).items));
                JComboBox<String> basic = ROMConfiguration.getComboBox("c64", "c64", "basic");
                List<String> choices = new ArrayList<>();
                for (int i = 0; i < basic.getItemCount(); i++) choices.add(basic.getItemAt(i));
                System.out.println("BASIC=" + String.join(",", choices));
            });
            System.exit(0);
        }
    }
}
