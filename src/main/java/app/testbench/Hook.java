package app.testbench;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/*
 Stores the options and command line parts used to run a test program on one emulator.
*/
public class Hook {
    private final String OPTS;
    private final String OPTSEXITCODE;
    private final String OPTSSCREENSHOT;
    final String name;
    private final String executable;
    private final String autoload;
    private static final String tbstring = File.separator + ".testbench" + File.separator;
    private static final String[] testprogvideosubtype = {"6569", "6562", "8565", "8562"};
    private final HashMap<String, String> option;
    private int testprogvideotype;
    private final String testList;
    private final HashMap<String, TestProgramResult> testResult = new HashMap<>();
    private boolean initialised = false;
    private final String[] exclude;
    public boolean externalScreenShots;

    Hook(String name, String executable, HashMap<String,String> option, String OPTS, String OPTSEXITCODE, String OPTSSCREENSHOT, String autoload, String testList, String[] exclude){
        this.name = name;
        this.executable = executable;
        this.option = option;
        this.OPTS = OPTS;
        this.OPTSEXITCODE = OPTSEXITCODE;
        this.OPTSSCREENSHOT = OPTSSCREENSHOT;
        this.autoload = autoload;
        this.testList = testList;
        this.exclude = exclude;
    }
    public HashMap<String, TestProgramResult> getTests() {
        // The list is built once, and only after the machine named by testList has been loaded;
        // until then an empty map is returned and the build is retried on the next call.
        if(!initialised) {
            if (Hooks.machines.containsKey(testList)) {
                Set<String> set = new HashSet<>();
                Collections.addAll(set, exclude);
                for(Map.Entry<String,TestProgram> entry : Hooks.machines.get(testList).getTests().entrySet()) {
                    TestProgram testProgram = entry.getValue();
                    boolean include = true;
                    // A test is dropped if any of its options appears in exclude.
                    for(String s : testProgram.options)
                        if(set.contains(s)) {
                            include = false;
                            break;
                        }
                    if(include)
                        testResult.put(entry.getKey(), new TestProgramResult(testProgram));
                }
                initialised = true;
            }
        }
        return testResult;
    }

    private String get_options(TestProgram testprogram) {
        // Reset for each test, so a video standard from one test never carries over to the next.
        testprogvideotype = -1;
        StringBuilder s = new StringBuilder();
        for (String arg : testprogram.options) {
            String option = get_option(testprogram, arg);
            if(!option.equals("")) {
                s.append(option).append(' ');
            }
        }
        return s.toString();
    }

    private String get_option(TestProgram testprogram, String arg) {
        // Matches mount options such as "mountd64:x". The first 8 characters select the emulator
        // option, and the test's path is appended. If that key is unknown, the whole argument is
        // looked up instead. Paths are quoted, so split keeps each one a single argument.
        if (arg.length() > 9 && arg.substring(0, 5).equals("mount") && arg.charAt(8) == ':') {
            String mount = arg.substring(0, 8);
            if(option.containsKey(mount))
                return option.get(mount) + " \"" + testprogram.fullPath.resolveSibling(arg.substring(9)) + '"';
        }
        if (option.containsKey(arg)) {
            switch (arg) {
                case "vicii-pal":
                    testprogvideotype = 1;
                    break;
                case "vicii-ntsc":
                    testprogvideotype = 2;
                    break;
                case "vicii-ntscold":
                    testprogvideotype = 3;
                    break;
                // Falls through to vicii-old. The index is the standard (1 PAL, 2 NTSC, 3 old
                // NTSC) plus 4 for "new", shifted right once. Examples: PAL old 1>>1=0 gives
                // "6569", PAL new 5>>1=2 gives "8565", NTSC new 6>>1=3 gives "8562".
                case "vicii-new":
                    // With no standard given before it, PAL is assumed.
                    if (testprogvideotype < 0) testprogvideotype = 1;
                    testprogvideotype |= 4;
                case "vicii-old":
                    if (testprogvideotype < 0) testprogvideotype = 1;
                    return get_option(testprogram, testprogvideosubtype[testprogvideotype >> 1]);
            }
            return option.get(arg);
        }
        return "";
    }

    public String createTest(TestProgramResult testprogram) {
        // The order is executable, global options, the exit-code or screenshot option, test
        // options, cycle limit, screenshot path, and finally autoload plus the program path. The
        // option strings carry their own leading spaces; the paths are quoted.
        // Only an external run starts with the executable; in this process the line is
        // handed straight to the machine's options.
        StringBuilder s = new StringBuilder(externalScreenShots ? executable : "");
        s.append(OPTS);
        if(testprogram.testProgram.type == TestProgram.TestType.screenshot)
            s.append(OPTSSCREENSHOT).append(' ');
        else if (testprogram.testProgram.type == TestProgram.TestType.exitcode)
            s.append(OPTSEXITCODE).append(' ');
        s.append(get_options(testprogram.testProgram));
        if (testprogram.testProgram.timeout > 0)
            s.append("-limitcycles ").append(testprogram.testProgram.timeout).append(' ');
        if(externalScreenShots && testprogram.testProgram.type == TestProgram.TestType.screenshot) {
            String dir = testprogram.testProgram.path.getParent() + tbstring;
            testprogram.testProgram.screenshotLocation = dir + testprogram.testProgram.testprog + '-' + name + ".png";
            File file = new File(testprogram.testProgram.screenshotLocation);
            File directory = new File(dir);
            if(!directory.exists())
                directory.mkdir();
            else if(file.exists())
                file.delete();
            s.append("-exitscreenshot \"").append(testprogram.testProgram.screenshotLocation).append("\" ");
        }
        s.append(autoload).append('"').append(testprogram.testProgram.fullPath.toString()).append('"');
        System.out.println(s.toString());
        return s.toString();
    }

    /**
     * Splits a command line on whitespace outside double quotes and drops the quotes, so a
     * quoted path with spaces stays one argument.
     */
    public static String[] split(String line) {
        return Pattern.compile("(?:\"[^\"]*\"|[^\\s\"])+").matcher(line).results()
                .map(m -> m.group().replace("\"", "")).toArray(String[]::new);
    }
}
