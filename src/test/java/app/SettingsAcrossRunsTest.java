package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two runs of the program from a folder of its own (config/default.zsf is kept beside the class
 * folder): a path and a ROM set saved in the first are there in the second, and closing the main
 * window ends the first with the exit code (1 with the debug cartridge on).
 */
class SettingsAcrossRunsTest {

    @Test
    void pathAndRomSetSavedInOneRunAreThereInTheNextAndCloseExitsWithTheExitCode(@TempDir Path dir) throws Exception {
        // The program's classes in dir/classes, so its folder is dir; the tests' classes and the
        // libraries stay where they are.
        Path classes = dir.resolve("classes");
        List<String> path = new ArrayList<>(List.of(classes.toString()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path p = Path.of(entry);
            if (Files.exists(p.resolve("app/Application.class"))) {
                try (Stream<Path> files = Files.walk(p)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Path to = classes.resolve(p.relativize(f).toString());
                        if (Files.isDirectory(f)) Files.createDirectories(to);
                        else Files.copy(f, to);
                    }
                }
            } else path.add(entry);
        }
        String classPath = String.join(File.pathSeparator, path);
        Path prgFolder = Files.createDirectories(dir.resolve("prgs"));
        Path basic = dir.resolve("basic.rom");
        Files.write(basic, new byte[8192]);

        Process save = new ProcessBuilder("java", "-cp", classPath, "app.SettingsRun", "save", prgFolder.toString(),
                basic.toString()).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("save.log").toFile()).start();
        assertTrue(save.waitFor(60, TimeUnit.SECONDS), "the first run ends");
        assertEquals(1, save.exitValue(), Files.readString(dir.resolve("save.log")));
        assertTrue(Files.exists(dir.resolve("config/default.zsf")));

        Process show = new ProcessBuilder("java", "-cp", classPath, "app.SettingsRun", "show")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(show.getInputStream().readAllBytes());
        assertTrue(show.waitFor(60, TimeUnit.SECONDS), "the second run ends");
        assertTrue(out.contains("PRG=" + prgFolder), out);
        assertTrue(out.contains("SETS=Create New,MySet"), out);
        assertTrue(out.contains("BASIC=Default,MySet"), out);
        assertTrue(!out.contains("Corrupt"), out);
    }
}
