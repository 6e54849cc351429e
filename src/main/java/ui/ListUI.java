package ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

/**
 * A single-selection list of strings. A user selection sets selectedRow and calls
 * selectionChange(); the list then shows whatever selectedRow holds afterwards, so an override may
 * refuse a choice by putting selectedRow back. A double click calls doubleClick().
 */
@SuppressWarnings("serial")
public abstract class ListUI extends JList<String> {

    /**
     * The selected row, -1 for none.
     */
    public int selectedRow = -1;
    /**
     * The rows shown, as given to populate.
     */
    public String[] items = new String[0];
    /**
     * Set while the list selection is changed from code, so the change is not taken as the user's.
     */
    private boolean updating;

    protected ListUI() {
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addListSelectionListener(e -> {
            if (updating || e.getValueIsAdjusting()) return;
            final int index = getSelectedIndex();
            if (index >= 0 && index != selectedRow) {
                selectedRow = index;
                selectionChange();
                showSelection();
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    final int index = locationToIndex(e.getPoint());
                    if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
                        doubleClick();
                    }
                }
            }
        });
    }

    /**
     * Shows the given rows and selects selectedRow. Does not call selectionChange().
     */
    public void populate(String[] items) {
        this.items = items;
        updating = true;
        try {
            setListData(items);
        } finally {
            updating = false;
        }
        showSelection();
    }

    private void showSelection() {
        updating = true;
        try {
            if (selectedRow >= 0 && selectedRow < items.length) {
                setSelectedIndex(selectedRow);
                ensureIndexIsVisible(selectedRow);
            } else {
                clearSelection();
            }
        } finally {
            updating = false;
        }
    }

    /**
     * Called after the user selects a row; selectedRow already holds it.
     */
    public abstract void selectionChange();

    /**
     * Called on a double click on a row; does nothing unless overridden.
     */
    public void doubleClick() {
    }
}
