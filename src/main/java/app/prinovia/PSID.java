/*
 * Parses PSID and RSID tune files and matches each tune against a tune collection loaded from its
 * Songlengths.txt and STIL.txt. Static state is built once per rescan: init_HVSC fills
 * fingerprints (checksum to entry) and filenames (path to checksum), then stil attaches text
 * blocks through those two maps. prepareFileBuffer reads the header fields, copies the tune data,
 * computes the checksum and looks it up, falling back to a fresh entry when unknown. The
 * collection root comes from a config file next to the jar and is written back whenever a newly
 * selected root yields entries.
 */
package app.prinovia;

import app.Application;

import files.MD5FileFormat;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

import mos.cpu.Decode6502;

import ui.FileSelector;

public class PSID extends MD5FileFormat {

	private static boolean HVSC_installed = false;
	private final static Map<String, HVSC> fingerprints = new HashMap<>();
	private final static Map<String, String> filenames = new HashMap<>();
	/**
	 * Setting this field also sets configFile as a side effect; configFile has no initialiser, so
	 * the later declaration does not clear it.
	 */
	public static File root_directory = getRootDirectory();
    private static File configFile;
	
	private int offset;
	public int loadAddress;
	public int initAddress;
	public int playAddress;
	public int songs;
	public int startSong;
	public int speed;

    private static File getRootDirectory() {
	    File prinoViaCfg = new File(Application.jarDir + File.separator + "config" + File.separator + "prinoVia.cfg");
	    configFile = prinoViaCfg;
	    if (prinoViaCfg.exists()) {
            byte[] buffer = Application.readFile(prinoViaCfg);
            String filecontents = new String(buffer, Charset.defaultCharset());
            String[] lines = filecontents.split("\n");
            for (String line : lines) {
                String[] option = line.split("=");
                // Only lines with exactly one '=' count, and the first HVSC line wins; with no
                // config file or no such line the root is new File("").
                if (option.length == 2) {
                    switch (option[0]) {
                        case "HVSC":
                            return new File(option[1]);
                    }
                }
            }
        }
	    return new File("");
    }

    public String name = " ";
	public String author = " ";
	public String released = " ";
	public int flags;
	public int startPage;
	public int pageLength;
	public int secondSIDAddress;
	private int thirdSIDAddress;
	public String checksum = " ";
    public byte[] data = {0};
    public final FileSelector fileSelector = new FileSelector(new JLabel("HVSC"), true) {
        {
            eject.setEnabled(false);
            eject.setVisible(false);
        }

        @Override
        public boolean selectFile(File file) {
            // The root is replaced and rescanned before the config is saved, so save writes the
            // newly selected directory.
            PSID.root_directory = file;
            PSID.init_HVSC();
            if (PSID.HVSC_installed) {
                PSID.this.save();
            }
            return super.selectFile(file);
        }
    };
	public static final JLabel psid_status = new JLabel();
	private final static JLabel number_of_sids = new JLabel("Number of SIDS:0");
	private final static JLabel number_of_songs = new JLabel("Number of songs:0");
	private int[] songlengths;
	private String[] song_titles;
    public HVSC hvsc;

	public PSID() {
		super("sid");
        // Each new PSID rescans the collection from the current root, because selecting the root
        // runs init_HVSC.
        fileSelector.selectFile(root_directory);
	}

	@Override
	public void prepareFileBuffer(byte[] buffer) {
		super.prepareFileBuffer(buffer);
		reset();
		header = getString(4);
		boolean rsid = header.equals("RSID");
		version = getWordH();
		offset = getWordH();
		loadAddress = getWordH();
		initAddress = getWordH();
		playAddress = getWordH();
		songs = getWordH();
		startSong = getWordH();
		// Fixes an out-of-range start song to 1; for example 3 songs with start song 5 becomes 1,
		// while 0 songs with start song 0 stays 0.
		if ((startSong == 0 && songs > 0) || (startSong > songs)) {
			startSong = 1;
		}
		speed = getDWordH();
		name = getString(32);
		author = getString(32);
		released = getString(32);
		thirdSIDAddress = 0;
		secondSIDAddress = 0;
		if (version > 1) {
			flags = getWordH();
			startPage = getByte();
			if (startPage > 0) System.out.println("Start page=" + startPage);
			pageLength = getByte();
			if (pageLength > 0) System.out.println("Page length=" + pageLength);
			// Each extra chip byte maps to an address through getSIDAddress; both stay 0 for
			// version 1 headers.
			secondSIDAddress = getSIDAddress(getByte());
			thirdSIDAddress = getSIDAddress(getByte());
		}
		// Moves the read position to the data offset from the header, skipping any remaining
		// header bytes.
		p = offset;
		// Not a tune, or no data before the end: no data, and the listener's not-a-tune path.
		if (!rsid && !header.equals("PSID") || p > buffer.length) {
			data = new byte[0];
			actionOnLoad();
			return;
		}
		data = new byte[buffer.length - p];
		for (int i = 0; i < data.length; i++) {
			data[i] = buffer[p++];
		}
		// These calls build the checksum looked up in fingerprints. The hash skips the first two
		// data bytes, and the order of the calls decides the result.
		// The load address bytes are left out only when the data carries them.
		md5(data, loadAddress == 0 ? 2 : 0);
		md5_word(initAddress);
		md5_word(playAddress);
		md5_word(songs);
		int s = speed;
		for (int i = 0; i < songs; i++) {
			// One byte per song: bit i of speed selects 0x3C or 0, and RSID tunes always add 0x3C;
			// speed 0b101 with 3 songs adds 0x3C, 0, 0x3C.
			md5_byte(rsid ? 0x3C : (s & 1) == 1 ? 0x3C : 0);
			s >>= 1;
		}
		// An NTSC tune (clock flags %10) adds one byte.
		if (version > 1 && (flags >> 2 & 3) == 2) {
			md5_byte(2);
		}
		checksum = get_md5();
        song_titles = new String[songs];
        if (fingerprints.containsKey(checksum)) {
            hvsc = fingerprints.get(checksum);
        } else {
            hvsc = new HVSC();
            hvsc.number_of_songs = songs;
            songlengths = new int[songs];
        }
        hvsc.processStil();
		actionOnLoad();

	}

	/**
	 * Accepts only even ids above 0x41 that lie below 0x80 or above 0xDF and places them at 0xD000
	 * plus id times 16; 0x42 gives 0xD420, while 0x43 or 0x90 give 0.
	 */
	private int getSIDAddress(int id) {
		System.out.println("SID ID = " + Decode6502.hex(2, id));
		if (((id & 1) != 1) && ((id > 0x41) && (id < 0x80 || id > 0xDF))) {
			return 0xD000 | (id << 4);
		}
		return 0;
	}

	/**
	 * Hook run after every load, including the not-a-tune path; it does nothing here.
	 */
	protected void actionOnLoad() {}

	private static void init_HVSC() {

		File song_lengths = new File(root_directory + File.separator + "DOCUMENTS" + File.separator + "Songlengths.txt");
		byte[] buffer = Application.readFile(song_lengths);
		int total = 0, total_songs = 0;
		String filecontents = new String(buffer, Charset.defaultCharset());
		String[] lines = filecontents.split("\n");
		String filename = "";
		fingerprints.clear();
		for (String line : lines) {
			// Lines starting with "[" are skipped, a ";" line supplies the file name for the
			// entries that follow (its first two characters dropped), and longer lines carry a
			// 32-character checksum, one separator, then space-separated values.
			if (!line.startsWith("[")) {
				if (line.startsWith(";")) {
					filename = line.substring(2).trim();
				} else if (line.length() > 33) {
                    HVSC psid_info = new HVSC();
					psid_info.md5 = line.substring(0, 32);
                    psid_info.init(line.substring(33).split(" "));
					psid_info.filename = filename;
					total++;
                    total_songs += psid_info.number_of_songs;
                    fingerprints.put(psid_info.md5, psid_info);
                    filenames.put(psid_info.filename, psid_info.md5);
				}
			}
		}
		// stil must run after both maps are rebuilt, since it finds entries through filenames and
		// fingerprints.
		stil();
		// A missing or empty Songlengths.txt reads as one empty line, so total stays 0 and the
		// status shows not installed.
		HVSC_installed = total > 0;
		// The two prefixes complete the same word, giving "    Installed" or "Not installed".
		psid_status.setText("Status: " + (HVSC_installed ? "    I" : "Not i") + "nstalled");
		number_of_sids.setText("Number of SIDS: " + total);
		number_of_songs.setText("Number of songs: " + total_songs);
	}

	private static void stil() {
		File stil = new File(root_directory + File.separator + "DOCUMENTS" + File.separator + "STIL.txt");
		byte[] buffer = Application.readFile(stil);
		String filecontents = new String(buffer, Charset.defaultCharset());
		String[] lines = filecontents.split("\n");
        HVSC psid_info = null;
		boolean valid = false;
		for (String line : lines) {
			// A line starting with "#" ends the current block; a line starting with "/" opens a
			// block only for a file listed in Songlengths.txt and clears its old text.
			if (line.startsWith("#")) {
				valid = false;
			} else if (line.startsWith("/")) {
				// Either file may have CR LF line ends.
				valid = filenames.containsKey(line.trim());
				if (valid) {
					psid_info = fingerprints.get(filenames.get(line.trim()));
					psid_info.stil = "";
				} 
			} else if (valid) {
				// Lines over three characters are appended; a shorter line, such as a blank one,
				// ends the block.
				if (line.length() > 3) {
					psid_info.stil += line + "\n";
				} else {
					valid = false;
				}
			}
		}
	}

    private void save() {
        File theDir = configFile.getParentFile();

        // if the directory does not exist, create it
        if (!theDir.exists()) theDir.mkdirs();
        Application.writeFile(configFile, output().getBytes());
    }

    private String output() {
        // Writes the same HVSC=path form that getRootDirectory reads back.
        return "HVSC=" + root_directory.getAbsolutePath() + "\n";
    }

}
