/*
 * Builds the disk-image part of the file dialog. This is a chooser for d64, d71, g64 and d81, a
 * preview panel listing the directory of the highlighted image, and per-drive actions to load,
 * save as or create a disk. Selection events parse the file in a SwingWorker through the matching
 * format. That leaves its data in the static image objects shared by all loaders, and the preview
 * reads it from there. Loading and saving hand the file name and currentDrive to the CBMConfig for
 * hostID. Drive numbers start at 8, and a double-click in the preview records which directory
 * entry to load.
 */
package media;

import app.Application;

import config.CBMConfig;
import config.ConfigManager;

import files.DiskImageFormat;
import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import rom.ROMHandler;

import ui.GroupedButtons;
import ui.video.Palette;

public class DiskFileLoader extends FileLoader {
	private final Map<String, Object> optionComponents = new HashMap<>();
	/**
	 * Static, so every loader instance shares one set of format buffers and pending modes.
	 */
	private static final CBMDISK525 cbmdisk525 = new CBMDISK525();
	private static final CBMDISK35 cbmdisk35 = new CBMDISK35();
	static final int[][] colors = Palette.readPalette("assets/palette/vicii/colodore.vpl");
	static final int[] chargen = ROMHandler.getROM("c64_chargen", "default");
    private final String hostID;
    /**
     * Set by each per-drive action before the chooser opens; load and writeToFile read it
     * afterwards.
     */
    private int currentDrive = 8;


    public DiskFileLoader(String hostID) {
        super(new FileFormat[] { cbmdisk525.d64, cbmdisk525.d71, cbmdisk525.g64, cbmdisk35.d81}, "Disk",
                new File(Application.paths.getFilename(hostID + "_DISK")));
    	this.hostID = hostID;
    }

     protected String lastSelected = "";
    /**
     * Holds the preview's selected entry after a double-click and is passed to fileAction with the
     * file name; otherwise -1.
     */
    int selectedFile;

    @Override
    public void load() {
        ConfigManager.getConfig(hostID).fileAction(lastSelected, currentDrive, 0, selectedFile);
        // Reset so a later load from the chooser alone does not reuse an old entry.
        selectedFile = -1;
    }


    @Override
    protected void writeToFile() {
        ((CBMConfig)ConfigManager.getConfig(hostID)).saveDisk(filename, currentDrive);
    }

    @Override
    protected void prepareSelector() {

    }

    public JPanel formatOptions(int device) {
        JPanel container = new JPanel(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		JTextField name = getJTextField ("name", device);
		JTextField id = getJTextField ("id", device);
		GroupedButtons diskType = getGroupedButtons(device);
		diskType.populate(panel);
		panel.add(new JLabel("Disk name:"));
		panel.add(name);
		panel.add(new JLabel("Disk ID:"));
		panel.add(id);
		container.add(panel, BorderLayout.NORTH);
		container.setBorder(BorderFactory.createTitledBorder("New Disk Options"));
		return container;
	}

	/**
	 * Cached per device under gb_<device>, so formatOptions and newFileAction share one button
	 * group. Choosing Format, index 1, enables the name and ID fields.
	 */
	private GroupedButtons getGroupedButtons(int device) {
		String id = "gb_" + device;
		if (optionComponents.containsKey(id)) return (GroupedButtons)optionComponents.get(id);
		JTextField diskName = getJTextField("name", device);
		JTextField diskId = getJTextField("id", device);

		GroupedButtons gb = new GroupedButtons(new String[] { "Blank", "Format" }) {
            @Override
            public void execute() {
                diskName.setEnabled(selected == 1);
                diskId.setEnabled(selected == 1);
            }
        };
		gb.setButton(1);
		optionComponents.put(id, gb);
		return gb;
	}

	/**
	 * Cached under tf_<type>_<device>. The name field takes 16 characters and the ID field 2, the
	 * lengths format525 uses, and both start disabled.
	 */
	private JTextField getJTextField (String type, int device) {
		String id = "tf_" + type + "_" + device;
		if (optionComponents.containsKey(id)) return (JTextField)optionComponents.get(id);

		JTextField textfield ;
			switch (type) {
				case "name" -> {
					textfield = Application.textFieldWithLimit ("z64k", 16);
					textfield.setEnabled(false);
				}
				case "id" -> {
					textfield = Application.textFieldWithLimit ("v2", 2);
					textfield.setEnabled(false);
				}
				default -> textfield = new JTextField();
			}

		optionComponents.put(id, textfield);

		return textfield;
	}

	@Override
	protected Action newFileAction(int device) {
		JTextField diskName = getJTextField("name", device);
		JTextField diskId = getJTextField("id", device);
		GroupedButtons newDiskType = getGroupedButtons(device);
		Action abstractAction = new AbstractAction("Drive #" + device, new_icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Blank, index 0, creates an empty disk; otherwise the entered name and ID are
                // passed on for formatting the drive's disk.
                if (newDiskType.selected == 0) ((CBMConfig) ConfigManager.getConfig(hostID)).blankDisk(device);
                else ((CBMConfig) ConfigManager.getConfig(hostID)).formatDisk(diskName.getText(), diskId.getText(), device);
            }
        };
		abstractAction.setEnabled(false);
		return abstractAction;
	}

	@Override
	protected Action loadFile(int device) {
		CustomJFileChooser openFileChooser = chooser(1);
		return new AbstractAction("Drive #" + device, insert_icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Drive, filter and entry are set before the dialog opens, because the chosen file
                // is handled later through load.
                currentDrive = device;
                currentFilter = filter;
                selectedFile = -1;
                openFileChooser.popupFileSelector("Load Disk", "Load");
            }
        };
	}

	@Override
    protected Action saveAs(int device) {
        CustomJFileChooser saveFileChooser = chooser(2);
        Action abstractAction = new AbstractAction("Drive #" + device, save_as_icon) {
			@Override
			public void actionPerformed(ActionEvent e) {
				currentDrive = device;
				// driveType is indexed from drive 8. Type 3 uses the 3.5-inch filter; any other
				// type uses the 5.25-inch one.
				currentFilter = (( CBMConfig)ConfigManager.getConfig(hostID)).driveType[device - 8] == 3
						? cbmdisk35.filter : cbmdisk525.filter;
				saveFileChooser.popupFileSelector("Save Disk as", "Save as");
			}
		};
        abstractAction.setEnabled(false);
        return abstractAction;
    }
    @Override
	public JPanel createPanel(CustomJFileChooser chooser) {

		DiskViewer viewer = new DiskViewer(colors, chargen) {
            @Override
            protected void doubleClick() {
                GameLoopController.setTempWarpMode(true);
                // The entry picked in the preview is copied before processFile, so load can pass
                // it to fileAction.
                DiskFileLoader.this.selectedFile = dos.selectedFile;
                chooser.processFile();
                chooser.dialogBox.setVisible(false);
            };
		};

		// Every property change of the chooser starts a worker, so file parsing runs off the event
		// thread.
		chooser.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(final PropertyChangeEvent evt) {
				final SwingWorker<Void, Void> worker = new SwingWorker<>() {
					@Override
					protected Void doInBackground() {
						File selected = chooser.getSelectedFile();
						String f = selected == null ? null : selected.toString();
						if (f != null) {
							System.out.println(lastSelected);
							lastSelected = f;
							// Parsing happens only while the dialog is shown. The first format
							// whose suffix matches reads the file. The directory is printed from
							// the 3.5-inch image for names ending in d81 and from the 5.25-inch
							// image otherwise.
							if (chooser.dialogBox.isVisible()) {
							for (FileFormat format : formats) {
								if (format.containsSuffix(f)) {
									format.prepareFileBuffer(Application.readFile(new File(f)));
									DiskImageFormat currentDOS = f.toLowerCase().endsWith("d81") ? cbmdisk35 : cbmdisk525;
									viewer.printDirectory(currentDOS);
									return null;
								}
							}
							}
						}
						return null;
					}
					@Override
					protected void done() {
						super.done();
						// With nothing selected, the preview is switched off and lastSelected is
						// cleared.
						if (chooser.getSelectedFile() == null) {
							viewer.setActive(false);
							lastSelected = "";
						}
					}
				};
				worker.execute();
			}
		});
		JPanel preview = new JPanel(new BorderLayout());
		preview.setBorder(BorderFactory.createTitledBorder("Disk preview"));
		preview.add(viewer, BorderLayout.CENTER);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(preview, BorderLayout.EAST);

		panel.add(chooser, BorderLayout.CENTER);
		return panel;
	}
}
