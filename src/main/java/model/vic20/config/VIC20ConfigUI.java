/*
 * Builds the VIC 20 settings pages and keeps their widgets in step with VIC20Config's status bits.
 * The constructor makes one check box per memory block whose listener sets or clears the matching
 * status bit; updateMemory ticks them back from a mask when the config changes the status itself,
 * and the vic button pair does the same for the NTSC bit. createSettingsUI places the pages in the
 * settings tree, using panels built by createPanel for each name.
 */
package model.vic20.config;

import app.Application;

import config.CBMConfigUI;
import config.Config;
import config.ConfigConstants;
import config.SettingsUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rom.ROMConfiguration;

import ui.Components;
import ui.GroupedButtons;

/**
 * Settings pages of the VIC 20: video standard, memory expansion blocks, drives and ROMs.
 */
public class VIC20ConfigUI extends CBMConfigUI {

    /**
     * Index i names memory block i, which is status bit MEMORY_SHIFT + i and bit i of the
     * setMemory mask.
     */
    private static final String[] blockNames = {"3K ($0400-$0FFF)", "BLK1 ($2000-$3FFF)", "BLK2 ($4000-$5FFF)",
            "BLK3 ($6000-$7FFF)", "BLK5 ($A000-$BFFF)"};

    protected final String hostId;
    protected final VIC20Config config;
    private final JCheckBox[] blocks = new JCheckBox[blockNames.length];

    public VIC20ConfigUI(VIC20Config config) {
        super(config);
        this.config = config;
        this.hostId = config.hostID;
        Components.saveIcon(hostId + "_badge", Application.getImage("assets/images/" + hostId + "_badge.png"));
        for (int i = 0; i < blocks.length; i++) {
            // Box i owns bit 8 + i, e.g. BLK5 at i = 4 is 1 << 12 = 0x1000; ticking or unticking
            // it sets or clears only that bit in the requested status.
            final int bit = 1 << (i + VIC20Config.MEMORY_SHIFT);
            blocks[i] = new JCheckBox(blockNames[i]);
            blocks[i].addItemListener(e -> config.setConfigFlagMask(bit, ((JCheckBox) e.getItem()).isSelected()));
        }
    }

    public void createSettingsUI(final boolean full) {
        SettingsUI.resetTree();
        // Machine pages come first, then peripherals; the display options page is added only when
        // full is true, and applyChanges is given the default node last.
        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "machinesettings"));
        SettingsUI.addCard(getJComponent("modelSettings"), SettingsUI.getTreeNode(hostId, "defaultnode"));
        SettingsUI.addCard(getJComponent("rom"), SettingsUI.getTreeNode(hostId, "rom"));
        if (full) SettingsUI.createDisplayOptions(new String[]{"VIC"});
        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "peripheral"));
        SettingsUI.addCard(getJComponent("memory"), SettingsUI.getTreeNode(hostId, "expansion"));
        SettingsUI.addCard(getSerialUI(), SettingsUI.getTreeNode(hostId, "drivecontrols"));
        SettingsUI.createGlobalOptions();
        SettingsUI.applyChanges(SettingsUI.getTreeNode(hostId, "defaultnode"));
    }

    /**
     * Ticks the memory block boxes to match a setMemory mask.
     */
    void updateMemory(int mask) {
        // Bit i of the mask ticks box i, so a mask of 6 ticks BLK1 and BLK2 and clears the rest.
        for (int i = 0; i < blocks.length; i++) blocks[i].setSelected((mask >> i & 1) != 0);
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    protected GroupedButtons createGroupedButtons(String name) {
        if (name.equals("vic")) {
            // Button 0 (PAL) clears the NTSC bit and button 1 sets it; the pair starts on PAL,
            // matching the default state of 0.
            GroupedButtons gb = new GroupedButtons(new String[]{"6561 (PAL)", "6560 (NTSC)"}) {
                @Override
                public void execute() {
                    config.setConfigFlagMask(ConfigConstants.NTSCMask, selected == 1);
                }
            };
            gb.setButton(0);
            return gb;
        }
        return super.createGroupedButtons(name);
    }

    @Override
    protected JComponent createPanel(String name) {
        // Unknown panel names get an empty panel.
        switch (name) {
            case "modelSettings":
                return modelSettings();
            case "memory":
                return memoryPanel();
            case "rom":
                return romPanel();
            default:
                return new JPanel();
        }
    }

    private JPanel modelSettings() {
        JPanel model = new JPanel(new BorderLayout());
        JPanel vic = titled("VIC");
        getGroupedButtons("vic").populate(vic);
        model.add(vic, BorderLayout.NORTH);
        return model;
    }

    private JPanel memoryPanel() {
        JPanel memory = titled("Memory expansion");
        for (JCheckBox block : blocks) memory.add(block);
        return memory;
    }

    private JPanel romPanel() {
        JPanel container = new JPanel(new BorderLayout());
        // ROM choices are grouped in a VIC 20 box and a Drives box, held at the top of the page by
        // BorderLayout.NORTH.
        JPanel panel = Application.getBox();
        JPanel vic20 = Application.getBox("VIC 20");
        vic20.add(row("BASIC", ROMConfiguration.getComboBox(hostId, "vic20", "basic")));
        vic20.add(row("CHAR", ROMConfiguration.getComboBox(hostId, "vic20", "chargen")));
        vic20.add(row("KERNAL PAL", ROMConfiguration.getComboBox(hostId, "vic20", "kernalpal")));
        vic20.add(row("KERNAL NTSC", ROMConfiguration.getComboBox(hostId, "vic20", "kernalntsc")));
        panel.add(vic20);
        JPanel drives = Application.getBox("Drives");
        drives.add(row("C1541", ROMConfiguration.getComboBox(hostId, "drive", "1541")));
        drives.add(row("C1571", ROMConfiguration.getComboBox(hostId, "drive", "1571")));
        drives.add(row("C1581", ROMConfiguration.getComboBox(hostId, "drive", "1581")));
        panel.add(drives);
        container.add(panel, BorderLayout.NORTH);
        return container;
    }

    private static JPanel titled(String title) {
        JPanel panel = new JPanel();
        // Children stack vertically under a titled border.
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder(title));
        return panel;
    }

    private static JPanel row(String label, JComponent component) {
        // A left-aligned line with "label: " followed by the component.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(label + ": "));
        panel.add(component);
        return panel;
    }
}
