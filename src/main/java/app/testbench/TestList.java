/*
 * Parses a test list file into TestProgram entries, one per valid line, kept in a map that
 * iterates in file order. Each line is split on commas into directory, program, type and cycle
 * limit, and any further fields are kept as options. Malformed lines are reported on standard
 * output and skipped.
 */
package app.testbench;

import app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A "&lt;machine&gt;-testlist.in" file. Each line is "path,program,type,timeout[,option...]",
 * with path relative to the test directory; '#' starts a comment and blank lines are skipped.
 * Tests are keyed by path and program, in file order.
 */
public class TestList {
    private final Map<String, TestProgram> tests = new LinkedHashMap<>();

    public TestList(File file, Path testDirectory) {
        String text = new String(Application.readFile(file), StandardCharsets.ISO_8859_1);
        for (String line : text.split("\n")) {
            int comment = line.indexOf('#');
            if (comment >= 0) line = line.substring(0, comment);
            // Trimming also drops a trailing carriage return left by splitting on "\n" alone.
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] part = line.split(",");
            if (part.length < 4) {
                System.out.println("Bad test list line: " + line);
                continue;
            }
            TestProgram.TestType type;
            try {
                // The type is lowercased to match the enum constant names, so "Screenshot" is read
                // as screenshot.
                type = TestProgram.TestType.valueOf(part[2].trim().toLowerCase());
            } catch (IllegalArgumentException e) {
                System.out.println("Unknown test type: " + line);
                continue;
            }
            long timeout;
            try {
                timeout = Long.parseLong(part[3].trim());
            } catch (NumberFormatException e) {
                // An unreadable cycle limit falls back to 0, which TestProgram treats as no limit.
                timeout = 0;
            }
            List<String> options = new ArrayList<>();
            for (int i = 4; i < part.length; i++) {
                if (!part[i].trim().isEmpty()) options.add(part[i].trim());
            }
            String dir = part[0].trim();
            String prog = part[1].trim();
            Path path = testDirectory.resolve(dir).resolve(prog).normalize();
            // A slash is added only when the directory lacks one, so "tests" and "tests/" give the
            // same key.
            String key = dir + (dir.endsWith("/") ? "" : "/") + prog;
            // The same program may be listed with different options.
            String unique = key;
            // A second "tests/a.prg" line is stored as "tests/a.prg (2)" and a third as
            // "tests/a.prg (3)", so no entry is overwritten.
            for (int n = 2; tests.containsKey(unique); n++) unique = key + " (" + n + ")";
            tests.put(unique, new TestProgram(path, prog, type, timeout, options));
        }
    }

    public Map<String, TestProgram> getTests() {
        return tests;
    }
}
