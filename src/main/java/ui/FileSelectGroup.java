package ui;

import app.Application;

import config.Config;
import config.Snapshot;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Titled groups of file (or folder) rows, each row known by "groupId_name". The rows are kept as
 * the "PATHS" settings (or, for ROM sets, read by their owner).
 */
@SuppressWarnings("serial")
public class FileSelectGroup extends JPanel implements Snapshot {

    /**
     * A row of the group; selected is the chosen file, null when the row is empty.
     */
    public static class FileSelector extends ui.FileSelector {
        public final String id;
        public File selected;
        private final FileSelectGroup group;

        FileSelector(FileSelectGroup group, String id, JLabel label, int columns) {
            super(label, group.dirsOnly, columns);
            this.group = group;
            this.id = id;
        }

        @Override
        protected void browse() {
            group.browse(this);
        }

        @Override
        protected void eject() {
            group.ejectFile(this);
        }
    }

    /**
     * Every row by id, in the order created.
     */
    public final Map<String, FileSelector> files = new LinkedHashMap<>();
    /**
     * The chooser behind every row's browse button; made on first use.
     */
    protected JFileChooser fileChooser;
    private final int columns;
    private final boolean dirsOnly;

    /**
     * @param columns  width of each row's text field
     * @param dirsOnly rows hold folders rather than files
     */
    public FileSelectGroup(int columns, boolean dirsOnly) {
        this.columns = columns;
        this.dirsOnly = dirsOnly;
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    }

    /**
     * Adds a titled block with one row per name; row ids are groupId + "_" + name.
     */
    public void createGroup(String title, String groupId, String[] names) {
        final JPanel box = new JPanel();
        box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
        box.setBorder(BorderFactory.createTitledBorder(title));
        final JLabelGroup labels = new JLabelGroup();
        for (final String name : names) {
            final String id = groupId + "_" + name;
            final JLabel label = labels.getLabel(name);
            final FileSelector row = new FileSelector(this, id, label, columns);
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height));
            files.put(id, row);
            box.add(row);
        }
        add(box);
    }

    private void browse(FileSelector row) {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            if (dirsOnly) fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (row.selected != null) {
            if (row.selected.isDirectory()) fileChooser.setCurrentDirectory(row.selected);
            else fileChooser.setSelectedFile(row.selected);
        }
        // A rejected file (selectFile returns true) opens the chooser again.
        while (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            if (fileChooser.getSelectedFile() == null || !selectFile(row)) break;
        }
    }

    /**
     * Takes the chooser's file into row.
     *
     * @return false when the file was accepted, true to ask again
     */
    protected boolean selectFile(FileSelector row) {
        final File file = fileChooser.getSelectedFile();
        row.selected = file;
        row.selectFile(file);
        return false;
    }

    /**
     * Empties row.
     */
    protected void ejectFile(FileSelector row) {
        row.selected = null;
        row.textField.setText("");
    }

    /**
     * Empties every row.
     */
    public void clear() {
        for (final FileSelector row : files.values()) {
            row.selected = null;
            row.textField.setText("");
        }
    }

    /**
     * Puts file into the row id (null empties it); unknown ids are ignored.
     */
    public void updateRow(String id, File file) {
        final FileSelector row = files.get(id);
        if (row == null) return;
        row.selected = file;
        if (file == null) row.textField.setText("");
        else row.selectFile(file);
    }

    /**
     * The path in row id, or the program's folder when the row is empty or unknown.
     */
    public String getFilename(String id) {
        final FileSelector row = files.get(id);
        if (row == null || row.selected == null) return Application.jarDir;
        return row.selected.getPath();
    }

    /**
     * Writes the global settings file now (the rows themselves are kept as they are chosen).
     */
    public void saveState() {
        Config.globalSettings.createSnapshot(new String[]{"CUSTOMROM", "PATHS", "KEYMAP"}, Config.globalSettingsFile, "GLOBAL");
    }

    // ================ Snapshot Interface ================

    /**
     * For each filled row: id length (1 byte), path length (2 bytes, low first), id, path (UTF-8).
     */
    @Override
    public byte[] getState() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (final FileSelector row : files.values()) {
            if (row.selected == null) continue;
            final byte[] id = row.id.getBytes(StandardCharsets.UTF_8);
            final byte[] path = row.selected.getPath().getBytes(StandardCharsets.UTF_8);
            if (id.length > 255 || path.length > 0xffff) continue;
            out.write(id.length);
            out.write(path.length & 0xff);
            out.write(path.length >> 8);
            out.write(id, 0, id.length);
            out.write(path, 0, path.length);
        }
        return out.toByteArray();
    }

    @Override
    public void restoreState(byte[] state) {
        int p = 0;
        while (state != null && p + 3 <= state.length) {
            final int idLength = state[p] & 0xff;
            final int pathLength = (state[p + 1] & 0xff) | (state[p + 2] & 0xff) << 8;
            p += 3;
            if (p + idLength + pathLength > state.length) break;
            final String id = new String(state, p, idLength, StandardCharsets.UTF_8);
            p += idLength;
            final String path = new String(state, p, pathLength, StandardCharsets.UTF_8);
            p += pathLength;
            updateRow(id, new File(path));
        }
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }
}
