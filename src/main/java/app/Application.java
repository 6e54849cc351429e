/*
 * Shared static helpers for the front ends: loading classpath images and resources, reading and
 * writing files, finding files next to the jar or in the working directory, formatting timers and
 * building small Swing widgets. Static fields are set in textual order, so both icons load before
 * jarDir is fixed, and a missing icon resource throws from requireNonNull during class
 * initialisation. The static block then builds the shared paths selector with one group per
 * machine and a Save button that stores its state. Subclasses supply the startUp, suspend and
 * shutdown lifecycle.
 */
package app;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ui.FileSelectGroup;

public abstract class Application {
	
	public static final ImageIcon playIcon = getAppIcon("assets/images/size16/play.gif");
	public static final ImageIcon pauseIcon = getAppIcon("assets/images/size16/pause.gif");
    public static final String jarDir;
    public static final FileSelectGroup paths;
    public static final Runnable nullCommand = () -> {};
	
	static {
		String createJarDir;
		try {
			// Takes the code source location (the jar, or the classes directory when run unpacked)
			// and keeps its parent directory; going through a URI turns escapes such as %20 back
			// into plain characters.
			createJarDir = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParent();
		} catch (URISyntaxException e) {
			// Falls back to the working directory when the location cannot be turned into a URI.
			createJarDir = System.getProperty("user.dir");
		}
		jarDir = createJarDir;
		paths = new FileSelectGroup(30, true);
		paths.setLayout(new BoxLayout(paths, BoxLayout.PAGE_AXIS));
		paths.createGroup("Commodore 64", "c64", new String[] {"PRG", "TAPE", "DISK", "CARTRIDGE"});
		paths.createGroup("VIC 20", "vic20", new String[] {"PRG", "TAPE", "DISK"});
		paths.createGroup("Commodore 128", "c128", new String[] {"PRG", "TAPE", "DISK", "Internal FR", "External FR"});
		paths.createGroup("Atari 2600", "atari2600", new String[] {"CARTRIDGE"});
        JButton save = new JButton("Save");
        save.addActionListener(e -> paths.saveState());
		paths.add(save);
	}

	/**
	 * Returns null only when reading fails; a resource that is absent throws NullPointerException
	 * from requireNonNull instead.
	 */
	public static BufferedImage getImage(String filename) {
		BufferedImage output;
		try (InputStream input = Objects.requireNonNull(Application.class.getClassLoader().getResourceAsStream(filename))) {
			output = ImageIO.read(input);
		} catch (IOException e) {
			e.printStackTrace();
			output = null;
		}
		return output;
	}

    /**
     * Throws NullPointerException when getImage returns null, so every icon built here has an
     * image.
     */
    public static ImageIcon getAppIcon(String filename) {
        return new ImageIcon(Objects.requireNonNull(getImage(filename)));
    }

	public static void writeFile(File output, byte[] fileContent) {
        File parentDir = output.getParentFile();

        // The parent directory must exist or be creatable; otherwise a message is printed and
        // nothing is written.
        if (!(parentDir.exists() || parentDir.mkdirs())) {
            System.out.println("Unable to create destination directory");
            return;
        }

        try {
            Files.write(Paths.get(output.getAbsolutePath()), fileContent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the resource in 4096-byte chunks; after an IOException it returns whatever bytes were
     * read before the failure.
     */
    public static byte[] getResource(String fileName) {
        InputStream input = Objects.requireNonNull(Application.class.getClassLoader().getResourceAsStream(fileName));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int bytesRead;
        // The Java 9 form of try-with-resources closes the existing stream when the loop ends or
        // throws.
        try (input) {
			while((bytesRead = input.read(data)) != -1){
				output.write(data, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        return output.toByteArray();
    }
	
	/**
	 * Never returns null: a missing file or a read error gives an empty array.
	 */
	public static byte[] readFile(File file) {
		byte[] output = new byte[0];
		if (file.exists()) {
			try {
				output = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return output;
	}
	
	public abstract void startUp(String[] args);
	
	public abstract void suspend();
	
	public abstract void shutdown();

	/**
	 * Formats a count of seconds; for example 3725 with hours gives sec 5, then time 62 so min 2,
	 * then time 1 so "01:02:05", while 125 without hours gives "2:05" and 45 gives "0:45".
	 */
	static public String timerOutput(int time, boolean include_hour) {
		int min, hr, sec;

		sec = time % 60;
		min = 0;
		hr = 0;
		String hr_s, min_s, sec_s;

		sec_s = (sec < 10 ? "0" : "") + sec;

		if (time > 59) {
			time /= 60;
			min = time % 60;
			min_s = min + "";
			// Minutes are zero-padded only in the hour form, because "m:ss" keeps a bare minute
			// count.
			if (include_hour) {
				min_s = (min < 10 ? "0" : "") + min;
				if (time > 59) {
					time /= 60;
					hr = time;
					hr_s = (hr < 10 ? "0" : "") + hr;
					return hr_s + ":" + min_s + ":" + sec_s;
				}
			}

			// Reached when the time is under an hour, or when hours are left out and the minute
			// count may then exceed 59.
			return (include_hour ? "00:" : "") + min_s + ":" + sec_s;
		}

		return include_hour ? "00:00:" + sec_s : "0:" + sec_s;
	}
	
	/**
	 * Tries the name as given, then under jarDir, then under the working directory, and returns
	 * null when none of the three exists.
	 */
	public static File getFile(String filename) {
		File file = new File(filename);
		if (!file.exists()) {
			file = new File(jarDir + File.separator + filename);
			if (!file.exists()) {
				file = new File(System.getProperty("user.dir") + File.separator + filename);
				if(!file.exists()) {
					file = null;
				}
			} 
		} 
		return file;
	}
	
	public static JLabel resizedLabel(String title, int width) {
		JLabel new_label = new JLabel(title);
		Font new_font = new_label.getFont();
		// Width is measured in multiples of the font size; a width of 10 with a 12-point font
		// gives a 120 by 12 preferred size.
		new_label.setPreferredSize(new Dimension(width * new_font.getSize(), new_font.getSize()));
		return new_label;
	}

	public static JPanel getBox(String title) {
		JPanel panel = getBox();
		panel.setBorder(BorderFactory.createTitledBorder(title));
		return panel;
	}
	
	public static JPanel getBox() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		return panel;
	}

    public static JTextField textFieldWithLimit(String text, final int limit) {
        JTextField textField = new JTextField(text, limit);
        textField.setFont(new Font("Monospaced", Font.PLAIN, 14));
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Blocks a typed key once the limit is reached unless it is delete (127) or
                // backspace (8), so the user can still shorten the text.
                if (textField.getText().length() >= limit && (e.getKeyChar() != 127 && e.getKeyChar() != 8)) {
                    e.consume();
                }
            }
        });
        return textField;
    }

}
