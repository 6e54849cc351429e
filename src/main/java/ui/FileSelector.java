package ui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One row: a label, the chosen file or folder in a read-only text field, a browse button and an
 * eject button that empties the row.
 */
@SuppressWarnings("serial")
public class FileSelector extends JPanel {

    public final JTextField textField;
    public final JButton browse = new JButton("...");
    public final JButton eject = new JButton("\u23cf");
    protected final boolean dirsOnly;

    public FileSelector(JLabel label, boolean dirsOnly) {
        this(label, dirsOnly, 30);
    }

    protected FileSelector(JLabel label, boolean dirsOnly, int columns) {
        super(new BorderLayout(4, 0));
        this.dirsOnly = dirsOnly;
        textField = new JTextField(columns);
        textField.setEditable(false);
        browse.setMargin(new Insets(1, 4, 1, 4));
        browse.setToolTipText(dirsOnly ? "Choose folder" : "Choose file");
        eject.setMargin(new Insets(1, 4, 1, 4));
        eject.setToolTipText("Clear");
        final JPanel buttons = new JPanel(new BorderLayout());
        buttons.add(browse, BorderLayout.WEST);
        buttons.add(eject, BorderLayout.EAST);
        add(label, BorderLayout.WEST);
        add(textField, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
        browse.addActionListener(e -> browse());
        eject.addActionListener(e -> eject());
    }

    /**
     * Opens a chooser starting at the current entry; an approved choice goes to selectFile.
     */
    protected void browse() {
        final JFileChooser chooser = new JFileChooser();
        if (dirsOnly) chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        final String current = textField.getText();
        if (!current.isEmpty()) {
            final File f = new File(current);
            if (f.isDirectory()) chooser.setCurrentDirectory(f);
            else chooser.setSelectedFile(f);
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            selectFile(chooser.getSelectedFile());
        }
    }

    /**
     * Empties the row.
     */
    protected void eject() {
        textField.setText("");
    }

    /**
     * Shows file in the row.
     *
     * @return true if the file was taken (false for null)
     */
    public boolean selectFile(File file) {
        if (file == null) return false;
        textField.setText(file.getPath());
        textField.setCaretPosition(0);
        return true;
    }
}
