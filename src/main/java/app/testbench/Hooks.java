/*
 * Builds and caches, per machine key, Hook objects that map test options to emulator arguments,
 * and loads the test lists the hooks draw from. createTests clears both maps, scans a directory
 * for "<name>-testlist.in" files and fills machines. getHook then assembles a Hook from one or
 * more option tables and fixed option strings and caches it in hooks. Hook.getTests looks up its
 * list in machines, so createTests must run before tests are read. Rerunning it drops the cached
 * hooks so they are rebuilt.
 */
package app.testbench;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

class Hooks {
	/**
	 * Names probed for list files; they also serve as the testList value each Hook is given.
	 */
	private static final String[] testlist = {"c64","c128","cbm510","cbm610","dtv","pet","plus4","scpu","vic20","vsid"};
	public static final HashMap<String, TestList> machines = new HashMap<>();
	private static final HashMap<String, Hook> hooks = new HashMap<>();
	/**
	 * Each entry is "test option,emulator arguments"; the right side may hold several
	 * space-separated arguments. For vicii-old and vicii-new only the key matters: Hook needs it
	 * present, but then returns the option of one of the numbered entries at the end.
	 */
	private static final String[] x64sc = {
		"vicii-pal,-pal",
		"vicii-ntsc,-ntsc",
		"vicii-ntscold,-ntscold",
		"vicii-old,-VICIImodel",
		"vicii-new,-VICIImodel",
		"cia-old,-ciamodel 0",
		"cia-new,-ciamodel 1",
		"sid-old,-sidenginemodel 256",
		"sid-new,-sidenginemodel 257",
		"reu512k,-reu -reusize 512",
		"geo256k,-georam -georamsize 256",
		"plus60k,-memoryexphack 2",
		"plus256k,-memoryexphack 3",
		"dqbb,-dqbb",
		"ramcart128k,-ramcart -ramcartsize 128",
		"isepic,-isepicswitch -isepic",
		"mountd64,-8",
		"mountg64,-8",
		"mountcrt,-cartcrt",
		"6569,-VICIImodel 6569",
		"8565,-VICIImodel 8565",
		"6562,-VICIImodel 6562",
		"8562,-VICIImodel 8562"};

	/**
	 * getHook adds this table before the larger one above, so a key in both takes the later value;
	 * ramcart128k appears in both with the same arguments.
	 */
	private static final String[] x128 = {
		"efnram,-extfunc 2",
		"ifnram,-intfunc 2",
		"c128fullbanks,-c128fullbanks",
		"ramcart128k,-ramcart -ramcartsize 128"};
	private static final String[] xvic = {
		"vicii-pal,-pal",
		"vicii-ntsc,-ntsc",
		"vic20-8k,-memory 8k",
		"vic20-32k,-memory all",
		"geo256k,-georam -georamsize 256",
		"mountd64,-8",
		"mountg64,-8"};
    private static final String[] hoxs64 = {
            "cia-old,-cia-old",
            "cia-new,-cia-new",
            "mountd64,-mountdisk",
            "mountg64,-mountdisk",
            "mountcrt,-autoload"
    };
	/**
	 * Each fixed option string begins with a space because createTest appends it straight after
	 * the executable.
	 */
	private static final String VICEOPTS    = " -default -VICIIfilter 0 -VICIIextpal -VICIIpalette pepto-pal.vpl -warp -debugcart";
	private static final String XVICOPTS    = " -default -VICfilter 0 -VICextpal -VICpalette mike-pal.vpl -warp -debugcart -basicload";
	private static final String VICEOPTSEXITCODE = " -console";
	private static final String VICEOPTSSCREENSHOT = " -minimized";
	private static final String HOXS64OPTS = " -defaultsettings -runfast -debugcart";
    private static final String HOXS64OPTSEXITCODE = " -nomessagebox -window-hide";
	/**
	 * A test whose options contain any of these names is left out of the hook's list by
	 * Hook.getTests.
	 */
	private static final String[] hoxs64Exclude = {"vicii-ntsc","vicii-ntscold","vicii-drean","sid-old","reu512k","geo256k","plus60k","plus256k","isepic","dqbb","ramcart128k"};
	private static final String[] z64kExclude = {"vicii-drean","plus60k","plus256k","isepic","dqbb","ramcart128k"};

	/**
	 * A cached hook is returned as is. An unknown key returns null and is not cached. Some keys
	 * share an executable and differ only in extra options, such as " -go64", or in which list
	 * they use. Several cases pass the exit-code string in the screenshot position too.
	 */
	public static Hook getHook(String machine) {
		if(hooks.containsKey(machine)) {
			return hooks.get(machine);
		}
		Hook hook;
		HashMap<String, String> hookOptions = new HashMap<>();
        // An empty exclusion array means getTests keeps every test in the list.
        String[] empty = new String[0];

        switch (machine) {
            case "hoxs64":
                populateHook(hookOptions, hoxs64);
                hook = new Hook(machine, "hoxs64",       hookOptions, HOXS64OPTS, HOXS64OPTSEXITCODE, HOXS64OPTSEXITCODE, "-autoload ", "c64", hoxs64Exclude);
                break;
            case "x128":
                populateHook(hookOptions, x128);
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x128",         hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c128", empty);
                break;
            case "x128c64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x128",         hookOptions, VICEOPTS + " -go64", VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c64", empty);
                break;
            case "x64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x64",          hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c64", empty);
                break;
            case "xvic":
                populateHook(hookOptions, xvic);
                hook = new Hook(machine, "xvic",         hookOptions, XVICOPTS, VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "vic20", empty);
                break;
            case "x64sc":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "x64sc",        hookOptions, VICEOPTS + " -model c64c", VICEOPTSEXITCODE, VICEOPTSSCREENSHOT, "", "c64", empty);
                break;
            case "z64kc128":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "Z64K.jar c128",hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "c128", z64kExclude);
                break;
            case "z64kc64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "Z64K.jar c64",    hookOptions, VICEOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "c64", z64kExclude);
                break;
            case "z64kc128c64":
                populateHook(hookOptions, x64sc);
                hook = new Hook(machine, "Z64K.jar c128",   hookOptions, " -go64" + VICEOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "c64", z64kExclude);
                break;
            case "z64kvic20":
                populateHook(hookOptions, xvic);
                hook = new Hook(machine, "Z64K.jar vic20",  hookOptions, XVICOPTS, VICEOPTSEXITCODE, VICEOPTSEXITCODE, "", "vic20", empty);
                break;
            default:
                return null;
        }
		hooks.put(machine,hook);
		return hook;
	}

	private static void populateHook(HashMap<String,String> hook, String[] values) {
		for(String s : values) {
			String[] args = s.split(",");
			// An entry without exactly one comma is skipped, so an argument containing a comma
			// would be dropped.
			if(args.length == 2)
				hook.put(args[0],args[1]);
		}
	}
	
	/**
	 * Returns true when at least one list file exists; machines with no file are simply absent.
	 */
	public static boolean createTests(Path testBenchDirectory) {
		machines.clear();
		hooks.clear();
		int count = 0;
		for(String machine : testlist) {
            File file = testBenchDirectory.resolve(machine + "-testlist.in").toFile();
            if(file.exists()) {
				machines.put(machine, new TestList(file, testBenchDirectory));
				count++;
			}
		}
		return count>0;	
	}
}
