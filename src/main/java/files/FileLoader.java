package files;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import ui.Components;

/**
 * Menu actions for a group of file formats: new (0), load (1) and save as (3), each cached per
 * action and device. Loading picks the format by the chosen file's extension.
 */
public class FileLoader {
    protected static final ImageIcon new_icon = icon("new");
    protected static final ImageIcon insert_icon = icon("insert");
    protected static final ImageIcon save_as_icon = icon("save_as");

    protected final FileFormat[] formats;
    /**
     * Accepts every format of this loader.
     */
    protected final FileFilter filter;
    /**
     * The filter the next chooser shows.
     */
    protected FileFilter currentFilter;
    /**
     * The path chosen last.
     */
    protected String filename = "";
    protected final String title;
    protected File startDir;

    private final Map<String, Action> actions = new HashMap<>();
    private final Map<Integer, CustomJFileChooser> choosers = new HashMap<>();

    public FileLoader(FileFormat[] formats, String title, File startDir) {
        this.formats = formats;
        this.title = title;
        this.startDir = startDir;
        String[] extensions = new String[formats.length];
        StringBuilder description = new StringBuilder(title).append(" files (");
        for (int i = 0; i < formats.length; i++) {
            extensions[i] = formats[i].extension;
            description.append(i == 0 ? "*." : ", *.").append(extensions[i]);
        }
        description.append(')');
        filter = extensions.length == 0 ? null : new FileNameExtensionFilter(description.toString(), extensions);
        currentFilter = filter;
    }

    /**
     * Icons are optional: a missing image gives an empty icon.
     */
    private static ImageIcon icon(String name) {
        java.net.URL url = FileLoader.class.getClassLoader().getResource("assets/images/size16/" + name + ".png");
        return url == null ? new ImageIcon() : new ImageIcon(url);
    }

    public Action getAction(int idx) {
        return getAction(idx, 0);
    }

    /**
     * The action for idx (0 new, 1 load, 3 save as) and device, made once and then reused.
     */
    public Action getAction(int idx, int device) {
        String key = idx + "_" + device;
        Action action = actions.get(key);
        if (action == null) {
            action = switch (idx) {
                case 0 -> newFileAction(device);
                case 3 -> saveAs(device);
                default -> loadFile(device);
            };
            actions.put(key, action);
        }
        return action;
    }

    protected Action newFileAction(int device) {
        return new AbstractAction("New " + title, new_icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                newFile();
            }
        };
    }

    /**
     * Called by the new action. Nothing by default.
     */
    public void newFile() {
    }

    protected Action loadFile(int device) {
        CustomJFileChooser openFileChooser = chooser(1);
        return new AbstractAction("Load " + title, insert_icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                currentFilter = filter;
                openFileChooser.popupFileSelector("Load " + title, "Load");
            }
        };
    }

    protected Action saveAs(int device) {
        return new AbstractAction("Save " + title + " as", save_as_icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupSaveSelector();
            }
        };
    }

    /**
     * Shows the save chooser; on approval writeToFile() runs. Safe to call from any thread.
     */
    public void popupSaveSelector() {
        Runnable r = () -> {
            currentFilter = saveFilter();
            chooser(2).popupFileSelector("Save " + title + " as", "Save");
        };
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    /**
     * The first format's filter.
     */
    protected FileFilter saveFilter() {
        return formats.length == 0 ? filter : formats[0].fileFilter;
    }

    /**
     * Loads filename into the first format whose extension matches; a loader with a single format
     * takes any name.
     */
    public void load() {
        for (FileFormat format : formats) {
            if (format.containsSuffix(filename)) {
                format.loadFile(filename);
                return;
            }
        }
        if (formats.length == 1) formats[0].loadFile(filename);
        else System.out.println("Unsupported file format: " + filename);
    }

    /**
     * Writes to filename with the first format whose extension matches, else the first format.
     */
    protected void writeToFile() {
        for (FileFormat format : formats) {
            if (format.containsSuffix(filename)) {
                format.write(filename);
                return;
            }
        }
        if (formats.length > 0) formats[0].write(filename + "." + formats[0].extension);
    }

    /**
     * Runs before a chooser is shown. Nothing by default.
     */
    protected void prepareSelector() {
    }

    /**
     * The chooser dialog's content; subclasses add a preview beside the chooser.
     */
    public JPanel createPanel(CustomJFileChooser chooser) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(chooser, BorderLayout.CENTER);
        return panel;
    }

    /**
     * 1 = open, 2 = save; one chooser per mode.
     */
    protected CustomJFileChooser chooser(int mode) {
        CustomJFileChooser chooser = choosers.get(mode);
        if (chooser == null) {
            chooser = link(new CustomJFileChooser(mode));
            choosers.put(mode, chooser);
        }
        return chooser;
    }

    public static class CustomJFileChooser extends JFileChooser {
        public JDialog dialogBox;
        private final int mode;
        private FileLoader loader;
        private boolean built;

        public CustomJFileChooser(int mode) {
            this.mode = mode;
            setDialogType(mode == 2 ? SAVE_DIALOG : OPEN_DIALOG);
            setControlButtonsAreShown(true);
        }

        private void build() {
            if (built) return;
            built = true;
            dialogBox = new JDialog(Components.getFrame("main"), true);
            dialogBox.setContentPane(loader.createPanel(this));
            dialogBox.pack();
            dialogBox.setLocationRelativeTo(Components.getFrame("main"));
        }

        /**
         * Shows the modal dialog titled title with approveText on the approve button.
         */
        public void popupFileSelector(String title, String approveText) {
            build();
            loader.prepareSelector();
            resetChoosableFileFilters();
            setAcceptAllFileFilterUsed(true);
            if (loader.currentFilter != null) {
                addChoosableFileFilter(loader.currentFilter);
                setFileFilter(loader.currentFilter);
            }
            File dir = loader.startDir;
            if (dir != null && dir.exists()) {
                setCurrentDirectory(dir.isDirectory() ? dir : dir.getParentFile());
            }
            setApproveButtonText(approveText);
            dialogBox.setTitle(title);
            dialogBox.setVisible(true);
        }

        @Override
        public void approveSelection() {
            super.approveSelection();
            processFile();
            dialogBox.setVisible(false);
        }

        @Override
        public void cancelSelection() {
            super.cancelSelection();
            dialogBox.setVisible(false);
        }

        /**
         * Takes the selected file: open mode loads it, save mode writes it.
         */
        public void processFile() {
            File selected = getSelectedFile();
            if (selected == null) return;
            loader.filename = selected.getAbsolutePath();
            loader.startDir = selected.getParentFile();
            if (mode == 2) loader.writeToFile();
            else loader.load();
        }
    }

    /**
     * Ties a chooser to its loader, so the nested class can stay static.
     */
    private CustomJFileChooser link(CustomJFileChooser c) {
        c.loader = this;
        return c;
    }
}
