package app.testbench;

import app.Application;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

/**
 * One line of a test list: the program to run, how its result is read, its cycle limit and the
 * options it needs.
 */
public class TestProgram {
    public enum TestType {exitcode, screenshot, interactive, analyzer}

    /**
     * The program, as found from the test directory.
     */
    public final Path path;
    /**
     * The same program as an absolute path; this is what is started.
     */
    public final Path fullPath;
    /**
     * The program's file name.
     */
    public final String testprog;
    public final TestType type;
    /**
     * Cycle limit; 0 means none.
     */
    public final long timeout;
    public final Iterable<String> options;
    /**
     * Where the screenshot of an external run is written.
     */
    public String screenshotLocation = "";

    public TestProgram(Path path, String testprog, TestType type, long timeout, List<String> options) {
        this.path = path;
        this.fullPath = path.toAbsolutePath().normalize();
        this.testprog = testprog;
        this.type = type;
        this.timeout = timeout;
        this.options = options;
    }

    /**
     * The reference screenshot: references/&lt;name&gt;.png beside the program (name with or
     * without its extension); empty when there is none.
     */
    public byte[] getReference() {
        Path dir = fullPath.getParent();
        String base = testprog.contains(".") ? testprog.substring(0, testprog.lastIndexOf('.')) : testprog;
        for (String name : new String[]{base + ".png", testprog + ".png"}) {
            File file = dir.resolve("references").resolve(name).toFile();
            if (file.exists()) return Application.readFile(file);
        }
        return new byte[0];
    }
}
