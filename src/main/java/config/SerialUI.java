package config;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import media.DiskFileLoader;

import ui.GroupedButtons;

/**
 * The "Serial" settings card: a list of the drives 8-11 and, for the selected one, the drive
 * type, the disk actions (new, attach, save as), the new-disk options, the directory and the
 * DOS status line.
 */
public class SerialUI extends JPanel {

    private static final String[] DEVICES = {"Drive #8", "Drive #9", "Drive #10", "Drive #11"};

    /**
     * Drive list; index = device - 8.
     */
    public final JList<String> drives = new JList<>(DEVICES);

    private final String hostID;
    private final CardLayout cards = new CardLayout();
    private final JPanel devicePanel = new JPanel(cards);
    private final boolean[] built = new boolean[4];

    public SerialUI(String hostID) {
        super(new BorderLayout());
        this.hostID = hostID;
        drives.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        drives.setBorder(BorderFactory.createTitledBorder("Serial bus"));
        drives.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) showDevice(drives.getSelectedIndex());
        });
        add(drives, BorderLayout.WEST);
        add(devicePanel, BorderLayout.CENTER);
        drives.setSelectedIndex(0);
    }

    /**
     * The device panels are built when the card is first shown, so the ConfigUI they come from
     * is complete by then.
     */
    @Override
    public void addNotify() {
        super.addNotify();
        showDevice(drives.getSelectedIndex());
    }

    private void showDevice(int index) {
        if (index < 0 || index > 3 || !isDisplayable()) return;
        if (!built[index]) {
            built[index] = true;
            devicePanel.add(buildDevice(index + 8), DEVICES[index]);
        }
        cards.show(devicePanel, DEVICES[index]);
        revalidate();
        repaint();
    }

    private JPanel buildDevice(int device) {
        CBMConfigUI ui = (CBMConfigUI) ConfigManager.getConfigUI(hostID);
        DiskFileLoader loader = ui.getDiskFileLoader();

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(DEVICES[device - 8]));

        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.PAGE_AXIS));

        JPanel type = new JPanel(new FlowLayout(FlowLayout.LEFT));
        type.setBorder(BorderFactory.createTitledBorder("Drive type"));
        GroupedButtons gb = ui.getGroupedButtons("drive" + device);
        if (gb != null) gb.populate(type);
        top.add(type);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        actions.setBorder(BorderFactory.createTitledBorder("Disk"));
        JButton newDisk = new JButton(loader.getAction(0, device));
        newDisk.setText("New");
        JButton attach = new JButton(loader.getAction(1, device));
        attach.setText("Attach...");
        JButton saveAs = new JButton(loader.getAction(3, device));
        saveAs.setText("Save as...");
        actions.add(newDisk);
        actions.add(attach);
        actions.add(saveAs);
        top.add(actions);

        JPanel status = new JPanel(new BorderLayout());
        status.setBorder(BorderFactory.createTitledBorder("Status"));
        status.add(ui.getPetsciiDisplay("driveStatus" + device), BorderLayout.CENTER);
        top.add(status);

        panel.add(top, BorderLayout.NORTH);
        panel.add(ui.getDiskViewer("drive" + device), BorderLayout.CENTER);
        panel.add(loader.formatOptions(device), BorderLayout.EAST);
        return panel;
    }

    /**
     * Machine shut down: nothing is held beyond the Swing components, which the settings window
     * disposes; the selection returns to drive 8 for the next start.
     */
    public void close() {
        drives.setSelectedIndex(0);
    }
}
