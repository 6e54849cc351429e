/*
 * Provides the ROM-set editor: a list whose first row, Create New, starts a blank set and whose
 * other rows name stored sets, next to file selectors for the C64, C128, VIC 20 and drive ROMs.
 * Saving reads each chosen file into ROMHandler under the typed set name and records the set in
 * ROMHandler.romList; deleting removes both again. After either change the list is rebuilt, the
 * static per-machine ROM combo boxes are refreshed, and the global settings are written once
 * through Application.paths. Picking a set in a combo box makes ROMHandler switch that machine's
 * ROM to it.
 */
package rom;

import app.Application;

import config.Snapshot;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ui.FileSelectGroup;
import ui.FileSelectGroup.FileSelector;
import ui.ListUI;

/**
 * Encapsulates the rom data
 *
 */
public class ROMConfiguration extends JPanel implements Snapshot {

    /**
     * method to update roms in the main app
     */
    public Runnable updateROMS = ROMConfiguration::updateROMS;

    /**
     * Set when the sets change; saveSettings writes the settings file and then clears it.
     */
    public boolean updateSnapshot = false;

    public ROMConfiguration() {
        setLayout(new BorderLayout());
        JPanel east = new JPanel(new BorderLayout());

        romPanel.setLayout(new BoxLayout(romPanel, BoxLayout.PAGE_AXIS));
        JPanel nameRow = new JPanel(new FlowLayout());
        nameRow.add(new JLabel("RomSet Name:"));
        nameRow.add(romSetName);
        romPanel.add(nameRow);
        east.add(romPanel, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);

        // The list keeps lastSelected so that an out-of-range selection snaps back to the last
        // valid row.
        table = new ListUI() {
            int lastSelected;

            {
                // Starting both at row 0 treats Create New as already selected, so the first
                // selection change does not clear a name.
                selectedRow = 0;
                lastSelected = 0;
            }

            @Override
            public void selectionChange() {

                if (selectedRow >= 0 && selectedRow < items.length) {
                    if (lastSelected >= 0) {
                        // The file selectors are cleared on every valid selection, then refilled
                        // from the chosen set if there is one.
                        romPanel.clear();
                    }
                    // A row above 0 whose name is in romList is a stored set. Its files fill the
                    // selectors and its name is locked, so Save is enabled again only after a
                    // selector changes.
                    if (selectedRow > 0 && items.length > selectedRow &&
                            ROMHandler.romList.containsKey(items[selectedRow])) {
                        // Set of named Roms
                        final Map<String, File> source = ROMHandler.romList.get(items[selectedRow]);
                        for (Entry<String, File> entry : source.entrySet()) {
                            romPanel.updateRow(entry.getKey(), entry.getValue());
                        }
                        romSetName.setText(items[selectedRow]);
                        romSetName.setEditable(false);
                        saveButton.setEnabled(false);
                    } else {
                        // Moving from a stored set to Create New clears and unlocks the name.
                        // Staying on Create New keeps a name that is being typed.
                        if (lastSelected > 0) {
                            romSetName.setText("");
                            romSetName.setEditable(true);
                        }
                    }
                    lastSelected = selectedRow;
                }
                // Rows out of range, such as -1, fall back to the last valid row. Delete is
                // enabled only for stored sets.
                selectedRow = lastSelected;
                deleteButton.setEnabled(selectedRow > 0);
            }
        };
        final JScrollPane sp = new JScrollPane(table);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        add(sp, BorderLayout.CENTER);

        createGroup(ROMHandler.c64ROMs);
        createGroup(ROMHandler.c128ROMs);
        createGroup(ROMHandler.vic20ROMs);
        createGroup(ROMHandler.driveROMs);
        JPanel controls = new JPanel();
        controls.add(deleteButton);
        deleteButton.setEnabled(false);
        controls.add(saveButton);
        romPanel.add(controls);
        saveButton.setEnabled(enableSaveButton());
        // Every edit to the name checks again whether Save may be enabled.
        romSetName.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateSaveButton();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateSaveButton();

            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateSaveButton();
            }

            private void updateSaveButton() {
                saveButton.setEnabled(enableSaveButton());
            }
        }
        );
        // Only Create New is listed until a save, a delete or restoreState refills the list from
        // romList.
        table.populate(new String[]{"Create New"});
        saveButton.addActionListener(e -> updateList());
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteRow();
                // The set's ROMs are removed from ROMHandler first, because deleteRow finds them
                // through this romList entry.
                ROMHandler.romList.remove(romSetName.getText());
                // Cleared so that populateList does not take the deleted name for a new save.
                romSetName.setText("");
                // Moving the selection back one row lands on the entry above the deleted one:
                // deleting row 3 selects row 2, and deleting row 1 returns to Create New.
                table.selectedRow -= 1;
                updateSnapshot = true;
                populateList();
                table.selectionChange();
                saveSettings();
            }
        }
        );
    }

    /**
     * Removes every ROM of the set named in the field from ROMHandler. A name that is not a stored
     * set does nothing.
     */
    private void deleteRow() {
        if (ROMHandler.romList.containsKey(romSetName.getText())) {
            final Map<String, File> source = ROMHandler.romList.get(romSetName.getText());
            for (Entry<String, File> entry : source.entrySet()) {
                ROMHandler.removeROM(entry.getKey(), romSetName.getText());
            }
        }
    }

    /**
     * Dropping the old ROMs under the same name first makes a re-save replace the set instead of
     * merging into it. Only selectors with a chosen file contribute, and each file is read whole
     * into ROMHandler.
     */
    private void updateList() {
        deleteRow();
        final Map<String, File> customROM = new HashMap<>();
        for (Entry<String, FileSelector> entry : romPanel.files.entrySet()) {
            FileSelector f = entry.getValue();
            if (f.selected != null) {
                customROM.put(entry.getKey(), f.selected);
                ROMHandler.insertROM(entry.getKey(), romSetName.getText(), Application.readFile(f.selected));
            }
        }
        ROMHandler.romList.put(romSetName.getText(), customROM);
        saveButton.setEnabled(false);
        populateList();
        updateSnapshot = true;
        // The static refresh runs here as well as through the updateROMS runnable that
        // populateList calls.
        updateROMS();
        saveSettings();
    }

    /**
     * Writes the global settings file once the sets have changed, as the Paths Save button does.
     */
    private void saveSettings() {
        if (updateSnapshot) {
            updateSnapshot = false;
            Application.paths.saveState();
        }
    }

    /**
     * The first row of each table gives the group's two header strings, second element first, and
     * the second row gives the group's entries.
     */
    private void createGroup(String[][] defaultROM) {
        romPanel.createGroup(defaultROM[0][1], defaultROM[0][0], defaultROM[1]);
    }

    /**
     * Save is refused for an empty name, for any name starting with 'default' in any case (for
     * example 'Default PAL'), for 'create new', and for an editable name that equals an existing
     * set. The locked name of a selected set passes, so that set can be re-saved. The existing-set
     * check is case-sensitive, so 'MySet' and 'myset' are different sets.
     */
    private boolean enableSaveButton() {
        final String name = romSetName.getText().toLowerCase();
        return !romSetName.getText().equals("") &&
                !(name.length() > 6 && name.startsWith("default")) &&
                !name.equals("create new") &&
                !(romSetName.isEditable() && ROMHandler.romList.containsKey(romSetName.getText()));
    }
    /**
     * Shared by all instances and keyed hostId_name_type, for example 'vic20_drive_1541', so every
     * call for the same key returns the same box.
     */
    private static Map<String, JComboBox<String>> comboBox = new HashMap<>();
    private ListUI table;
    private final JTextField romSetName = new JTextField(16);
    private final JButton saveButton = new JButton("Save");
    private final JButton deleteButton = new JButton("Delete");
    private final FileSelectGroup romPanel = new FileSelectGroup(16, false) {
        @Override
        protected boolean selectFile(FileSelector row) {
            // A file is accepted only for a known ROM id and only when its byte length equals that
            // ROM's default size. For example, an 8192-byte default rejects a 16384-byte file with
            // a message. Accepted files return false; every other case returns true.
            if (ROMHandler.romExists(row.id)) {
                int size = ROMHandler.getDefaultSize(row.id);
                if (size == fileChooser.getSelectedFile().length()) {
                    super.selectFile(row);
                    // With a locked name (an existing set) only file changes can enable Save, so
                    // it is checked again here.
                    if (!romSetName.isEditable()) {
                        saveButton.setEnabled(enableSaveButton());
                    }
                    return false;
                } else {
                    JOptionPane.showMessageDialog(null, "Incorrect rom size.  Should be " + size + " bytes");
                }
            }
            return true;
        }

        @Override
        protected void ejectFile(FileSelector row) {
            super.ejectFile(row);
            // Removing a file can change whether Save is allowed, so it is checked again.
            saveButton.setEnabled(enableSaveButton());
        }
    };

    @Override
    public byte[] getState() {
        // The ROM state comes entirely from ROMHandler.
        return ROMHandler.getState();
    }

    @Override
    public void restoreState(byte[] state) {
        ROMHandler.restoreState(state);
        // Rebuilding the list shows the restored sets and refreshes the combo boxes.
        populateList();
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        return 0;
    }

    /**
     * Builds Create New followed by every set name, in romList's iteration order.
     */
    private void populateList() {
        final String[] list = new String[ROMHandler.romList.size() + 1];
        list[0] = "Create New";
        int pos = 1;
        for (Entry<String, Map<String, File>> entry : ROMHandler.romList.entrySet()) {
            list[pos++] = entry.getKey();
        }
        // If the selection is still on Create New and a name is present, as after saving a new
        // set, the selection moves to the last row and the name is locked.
        if (table.selectedRow == 0 && !romSetName.getText().equals("")) {
            table.selectedRow = list.length - 1;
            romSetName.setEditable(false);
        }
        table.populate(list);
        updateROMS.run();
    }

    /**
     * Update combo box and set selected index to be the same name as the
     * currently selected item (ignorant of any default selection)
     */
    public static void updateComboBox(String hostId, String name, String type) {
        // Example: sets A and C hold 'c64_kernal' and B does not. With C selected, the model
        // becomes Default, A, C, and index 2 selects C again. If the selected set is gone, the
        // index stays 0, Default. The box is enabled only when at least one set offers the ROM.
        final JComboBox<String> comboBox = getComboBox(hostId, name, type);
        // A selected item is required; requireNonNull throws if the box has none.
        final String currentlySelected = Objects.requireNonNull(comboBox.getSelectedItem()).toString();

        int index = 0;
        int count = 0;
        final Set<String> set = new LinkedHashSet<>();
        set.add("Default");
        final String romName = name + "_" + type;
        for (Entry<String, Map<String, File>> entry : ROMHandler.romList.entrySet()) {
            if (entry.getValue().containsKey(romName)) {
                count++;
                if (entry.getKey().equals(currentlySelected)) {
                    index = count;
                }
                set.add(entry.getKey());
            }
        }
        comboBox.setEnabled(set.size() > 1);
        comboBox.setModel(new DefaultComboBoxModel<>(set.toArray(new String[0])));
        // Changing the selected index can fire the item listener, which switches the ROM in
        // ROMHandler.
        comboBox.setSelectedIndex(index);
    }

    public static JComboBox<String> getComboBox(String hostId, String name, String type) {
        final String id = hostId + "_" + name + "_" + type;
        if (comboBox.containsKey(id)) {
            return comboBox.get(id);
        }
        // A new box starts disabled with only Default until updateComboBox finds sets that contain
        // the ROM.
        final JComboBox<String> newComboBox = new JComboBox<>(new String[]{"Default"});
        comboBox.put(id, newComboBox);
        newComboBox.setEnabled(false);
        newComboBox.addItemListener(e -> {
            // Only the SELECTED event acts, so the DESELECTED event from the same change does not
            // trigger a second update.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                ROMHandler.updateROM(hostId, name, Objects.requireNonNull(newComboBox.getSelectedItem()).toString(), type);
            }
        });
        return newComboBox;
    }

    /**
     * The C64 and C128 hosts both get c64 system and drive boxes, and the C128 also gets its own
     * system boxes. The VIC 20 gets its system boxes, two KERNAL boxes and drive boxes.
     */
    static void updateROMS() {
        updateC64("c64");
        updateC64("c128");
        updateSystem("c128", "c128");
        updateSystem("vic20", "vic20");
        // The VIC 20 has a KERNAL for each video standard (VIC20ConfigUI's combo boxes).
        updateComboBox("vic20", "vic20", "kernalpal");
        updateComboBox("vic20", "vic20", "kernalntsc");
        updateDrive("vic20");
    }

    /**
     * Shared by the c64 and c128 hosts, each of which carries the c64 system ROMs.
     */
    static void updateC64(String hostId) {
        updateSystem(hostId, "c64");
        updateDrive(hostId);
    }

    static void updateSystem(String hostId, String system) {
        updateComboBox(hostId, system, "basic");
        updateComboBox(hostId, system, "chargen");
        updateComboBox(hostId, system, "kernal");
    }

    static void updateDrive(String hostId) {
        updateComboBox(hostId, "drive", "1541");
        updateComboBox(hostId, "drive", "1571");
        updateComboBox(hostId, "drive", "1581");
    }
}
