/*
 * Builds the Swing settings pages for a C64-style machine and writes each user choice into the
 * shared C64Config as config flags, action flags or plain fields. createSettingsUI registers the
 * cards in the SettingsUI tree, and the panels behind them are built on request through
 * getJComponent, createPanel and the createGroupedButtons override. Radio buttons and check boxes
 * are cached in the inherited component map under an id string. Later lookups, such as those in
 * updateUI and swap_ports, therefore reach the same instances that are on screen.
 */
package model.commodore64.config;

import app.Application;

import config.CBMConfigUI;
import config.Config;
import config.ConfigConstants;
import config.SettingsUI;

import input.Joystick;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import rom.ROMConfiguration;

import ui.Components;
import ui.GroupedButtons;

public class C64ConfigUI extends CBMConfigUI {

	/**
	 * The index of each name is the device number stored in config.controlPort: 0 none, 1 Numpad +
	 * RCtrl, 2 Gamepad, 3 Mouse. getJoy labels button i with cpNames[i].
	 */
	private final static String[] cpNames = { "None", "Numpad + RCtrl",
			"Gamepad", "Mouse" };

	protected final String hostId;
	protected final  C64Config config;

	/**
	 * Built during field initialisation, after the superclass constructor returns and before the
	 * constructor body runs. A subclass changes its layout by overriding centrePanel.
	 */
	protected final JPanel centre = centrePanel();

	/**
	 * Shared by every label made through row; it only grows and is reused as each label's
	 * preferred size.
	 */
	private Dimension maxDimensions;

	private int maxLabelWidth;

	private int maxLabelHeight;

	/**
	 * resetTree runs first so repeated calls start from an empty tree. updateUI runs last because
	 * joystickPort creates the gamepad buttons disabled, and only updateUI enables them when a
	 * joystick is available.
	 */
	public void createSettingsUI(final boolean full) {
		SettingsUI.resetTree();
		SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "machinesettings"));
		SettingsUI.addCard(getJComponent("modelSettings"), SettingsUI.getTreeNode(hostId, "defaultnode"));
		SettingsUI.addCard(getJComponent("rom"), SettingsUI.getTreeNode(hostId, "rom"));
		if (full)
			SettingsUI.createDisplayOptions(displayOptions());
		SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "peripheral"));
		SettingsUI.addCard(getJComponent("cartridgeUI"), SettingsUI.getTreeNode(hostId, "expansion"));
		SettingsUI.addCard(getSerialUI(), SettingsUI.getTreeNode(hostId, "drivecontrols"));
		SettingsUI.addCard(getJComponent("ports"), SettingsUI.getTreeNode(hostId, "controllers"));
		SettingsUI.addCard(getJComponent("userport"), SettingsUI.getTreeNode(hostId, "userport"));
		SettingsUI.createGlobalOptions();
		SettingsUI.applyChanges(SettingsUI.getTreeNode(hostId, "defaultnode"));
		updateUI();
	}

	protected String[] displayOptions() {
		return new String[] { "VICII" };
	}

	@Override
	public void updateUI() {
		// Index 2 is the Gamepad button on each port; getRadioButton creates it if the ports page
		// has not been built yet.
		Joystick joystick = Components.getJoystick();
		getRadioButton("joy0", 2).setEnabled(joystick.enabled);
		getRadioButton("joy1", 2).setEnabled(joystick.enabled);
	}

	protected JPanel modelSettings() {
		JPanel modelSettings = new JPanel(new BorderLayout());
		JPanel ciaPanel = borderedPanel("CIA");
		ciaPanel.add(createCIAPanel(1));
		ciaPanel.add(createCIAPanel(2));
		modelSettings.add(ciaPanel, BorderLayout.NORTH);
		JPanel vicPanel = borderedPanel("VICII");
		getGroupedButtons("vicii").populate(vicPanel);
		centre.add(vicPanel);
		JPanel sidPanel = borderedPanel("SID");
		getGroupedButtons("sid").populate(sidPanel);
		centre.add(sidPanel);
		modelSettings.add(centre, BorderLayout.CENTER);
		return modelSettings;
	}

	/**
	 * Cache key is e.g. "rb_joy1_3". An unknown name prints an error and caches null, so every
	 * later lookup for that id returns null too.
	 */
	private JRadioButton getRadioButton(final String name, final int number) {
		final String id = "rb_" + name + "_" + number;
		if (component.containsKey(id))
			return (JRadioButton) component.get(id);
		final JRadioButton rb;
		switch (name) {
		case "joy0":
		case "joy1":
			rb = getJoy(name, number);
			break;
		default:
			System.out.println("RadioButton Error:" + name);
			rb = null;
		}
		component.put(id, rb);
		return rb;
	}

	/**
	 * Retrieve the unique checkBox with the specified name. If the
	 * JCheckBox does not yet exist it will be created with the name as its
	 * label. If the checkBox is a special case where a different label is
	 * required the supplied name is converted to that label in the
	 * switch statement.
	 *
	 * @param name
	 *            unique reference for the checkBox
	 * @return the checkBox for the name
	 */
	public JCheckBox getCheckBox(String name) {
		// The key uses the name before relabelling, so "mouse" is stored as "cb_mouse" while its
		// label reads "Capture mouse (ALT-Q)".
		final String id = "cb_" + name;
		if (component.containsKey(id))
			return (JCheckBox) component.get(id);
		switch (name) {
		case "mouse":
			name = "Capture mouse (ALT-Q)";
			break;
		case "mmuextra":
			name = "Enable RAM banks 2 & 3";
			break;
		}
		final JCheckBox cb = new JCheckBox(name);
		component.put(id, cb);
		return cb;
	}

	public void swap_ports() {
		// The config is written before the buttons are selected, because selecting fires the
		// getJoy listeners. Example: with ports 3 and 1, the config becomes 1 and 3 first. The
		// joy0 button 1 listener then sees port 1 holding 3, not 1, so it just stores 1 instead of
		// swapping again.
		int c0 = config.controlPort[0];
		int c1 = config.controlPort[1];
		config.controlPort[0] = c1;
		config.controlPort[1] = c0;
		getRadioButton("joy0", c1).setSelected(true);
		getRadioButton("joy1", c0).setSelected(true);
		// UPDATE_PORTS is raised after every control-port change, whichever path made it.
		config.setActionFlagMask(ConfigConstants.UPDATE_PORTS);
	}

	private JRadioButton getJoy(final String name, final int number) {
		// Any name other than "joy0" maps to port 1; port ^ 1 in the listener gives the other port
		// (0↔1).
		final int port = (name.equals("joy0")) ? 0 : 1;
		final JRadioButton radiobutton = new JRadioButton(cpNames[number]);
		ItemListener listener;
		// The None button never conflicts with the other port, so it stores 0 without a swap
		// check.
		if (number == 0)
			listener = (ItemEvent e) -> {
				config.controlPort[port] = 0;
				config.setActionFlagMask(ConfigConstants.UPDATE_PORTS);
			};
		else
			listener = (ItemEvent e) -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// the other port already uses this device, so exchange them
					if (config.controlPort[port ^ 1] == number)
						swap_ports();
					else {
						config.controlPort[port] = number;
						config.setActionFlagMask(ConfigConstants.UPDATE_PORTS);
					}
				}
			};
		radiobutton.addItemListener(listener);
		return radiobutton;
	}

	/**
	 * The number only picks the label and the "cia1"/"cia2" button group, both created through
	 * getGroupedButtons.
	 */
	private JPanel createCIAPanel(int number) {
		JPanel cia = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cia.add(new JLabel("CIA" + number));
		getGroupedButtons("cia" + number).populate(cia);
		return cia;
	}

	public C64ConfigUI(final C64Config config) {
		super(config);
		this.hostId = config.hostID;
		this.config = config;
		// The badge is loaded from a path built from hostId and saved under "<hostId>_badge" for
		// later lookup through Components.
		Components.saveIcon(hostId + "_badge", Application.getImage("assets/images/"
				+ hostId + "_badge.png"));
	}

	protected JPanel centrePanel() {
		return new JPanel(new GridLayout(1, 2));
	}

	protected JPanel borderedPanel(String name) {
		JPanel bp = new JPanel();
		// "cartIO" is the only name that gets a BorderLayout, a fixed title and the crtinfo
		// component; all others are empty vertical boxes.
		if (name.equals("cartIO")) {
			name = "DExx-DFxx IO locked to cartridge";
			bp.setLayout(new BorderLayout());
			bp.add(getJComponent("crtinfo"));
		} else
			bp.setLayout(new BoxLayout(bp, BoxLayout.PAGE_AXIS));
		bp.setBorder(BorderFactory.createTitledBorder(name));
		return bp;
	}

	private JPanel joystickPort(int joy) {
		JPanel port = new JPanel();
		port.setLayout(new BoxLayout(port, BoxLayout.PAGE_AXIS));
		port.setBorder(BorderFactory.createTitledBorder("Control Port "
				+ (joy + 1)));
		// One group per port, so selecting a device deselects the others on the same port only;
		// the two ports are reconciled by the listeners instead.
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < 4; i++) {
			JRadioButton button = getRadioButton("joy" + joy, i);
			group.add(button);
			port.add(button);
		}
		getRadioButton("joy" + joy, 2).setEnabled(false);
		return port;
	}

	private JPanel getPorts() {
		JPanel control_ports = new JPanel();
		control_ports.setLayout(new BoxLayout(control_ports, BoxLayout.PAGE_AXIS));
		control_ports.setBorder(BorderFactory.createTitledBorder("Control Ports "));
		JPanel ports = new JPanel(new GridLayout(1, 2));
		ports.add(joystickPort(0));
		ports.add(joystickPort(1));
		// Default selection is Mouse on port 1 and Numpad on port 2. Selecting runs the getJoy
		// listeners, so the choice reaches config.controlPort.
		getRadioButton("joy0", 3).setSelected(true);
		getRadioButton("joy1", 1).setSelected(true);
		control_ports.add(ports);
		JCheckBox mouse = getCheckBox("mouse");
		// The MOUSE flag follows the check box on both ticking and unticking.
		mouse.addItemListener((ItemEvent e) -> {
            config.setConfigFlagMask(ConfigConstants.MOUSE, mouse.isSelected());
        });
		control_ports.add(mouse);
		return control_ports;
	}

	@Override
	public Config getConfig() {
		return config;
	}

	@Override
	protected GroupedButtons createGroupedButtons(final String name) {
		switch (name) {
		case "cia1":
			return createCIAModelSelector(1);
		case "cia2":
			return createCIAModelSelector(2);
		case "sid":
			return new GroupedButtons(new String[] { "6581", "8580" }) {
				@Override
				public void execute() {
					// SID is set only when the 8580 is selected.
					config.setConfigFlagMask(ConfigConstants.SID,
                            selected != 0);
				}
			};
		case "vdc":
			return new GroupedButtons(new String[] { "16KB", "64KB" }) {
				@Override
				public void execute() {
					// VDC64 is set only when 64KB is selected.
					config.setConfigFlagMask(ConfigConstants.VDC64,
                            selected != 0);
				}
			};
		case "vicii":
			GroupedButtons vicGB =  new GroupedButtons(new String[] { "6567 (NTSC)","6567R56A (old NTSC)", "6569 (PAL)" }) {
				@Override
				public void execute() {
					// Only case 0 sets NTSCMask; cases 1 and 2 leave it as it was and differ only
					// in OLDNTSCMask.
					switch (selected) {
					case 0:
						config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask);
						config.setConfigFlagMask(ConfigConstants.NTSCMask);
						break;
					case 1:
						config.setConfigFlagMask(ConfigConstants.OLDNTSCMask);
						break;
					case 2:
						config.clearConfigFlagMask(ConfigConstants.OLDNTSCMask);
						break;
					}
				}
			};
			// Button 2 is the "6569 (PAL)" entry, the initial selection.
			vicGB.setButton(2);
			return vicGB;
		default:
			return super.createGroupedButtons(name);
		}
	}

	/**
	 * The CIA number (1 or 2) is passed straight in as the flag mask. The flag is set when "6526a
	 * (new)" is chosen, and button 1 makes that the initial selection.
	 */
	private GroupedButtons createCIAModelSelector(final int mask) {
		GroupedButtons gb = new GroupedButtons(new String[] { "6526 (old)", "6526a (new)" }) {
			@Override
			public void execute() {
				config.setConfigFlagMask(mask, selected != 0);
			}
		};
		gb.setButton(1);
		return gb;
	}

	@Override
	protected JComponent createPanel(String name) {
		// Unknown names get an empty panel rather than null, so addCard always has a component.
		switch (name) {
			case "modelSettings":
				return modelSettings();
			case "ports":
				return getPorts();
			case "rom":
				return romPanel();
			case "userport":
				return rs232();
			case "cartridgeUI":
				return config.cartridgeManager.getUIPanel();
			default:
				return new JPanel();
		}
	}

	protected JPanel romPanel() {
		JPanel container = new JPanel(new BorderLayout());
		JPanel romPanel = Application.getBox();
		romPanel.add(new JLabel("ROM UNDER CONSTRUCTION"));
		romPanel.add(c64Roms());
		romPanel.add(drives());
		// Placed NORTH so the boxes keep their preferred height at the top of the card instead of
		// stretching.
		container.add(romPanel, BorderLayout.NORTH);
		return container;
	}

	protected JPanel c64Roms() {
		JPanel panel = Application.getBox("C64");
		// Each row pairs a fixed label with the ROM combo box ROMConfiguration gives for this
		// host, group and ROM name.
		panel.add(row("BASIC", ROMConfiguration.getComboBox(hostId, "c64", "basic")));
		panel.add(row("CHAR", ROMConfiguration.getComboBox(hostId, "c64", "chargen")));
		panel.add(row("KERNAL", ROMConfiguration.getComboBox(hostId, "c64", "kernal")));
		return panel;
	}

	protected JPanel drives() {
		JPanel panel = Application.getBox("Drives");
		panel.add(row("C1541", ROMConfiguration.getComboBox(hostId, "drive", "1541")));
		panel.add(row("C1571", ROMConfiguration.getComboBox(hostId, "drive", "1571")));
		panel.add(row("C1581", ROMConfiguration.getComboBox(hostId, "drive", "1581")));
		return panel;
	}

	protected JPanel row(final String label, final JComponent component) {
		JPanel container = new JPanel(new BorderLayout());
		JPanel panel = new JPanel(new FlowLayout());
		// Each label reports the largest width and height seen so far among this instance's row
		// labels. After "KERNAL: " is measured, a later layout sizes "BASIC: " and "CHAR: " to
		// match, so the combo boxes line up.
		panel.add(new JLabel(label + ": ") {
			// all row labels share the largest size seen so far
			@Override
			public Dimension getPreferredSize() {
				Dimension preferred = super.getPreferredSize();
				if (preferred.width > maxLabelWidth || preferred.height > maxLabelHeight) {
					maxLabelWidth = Math.max(maxLabelWidth, preferred.width);
					maxLabelHeight = Math.max(maxLabelHeight, preferred.height);
					maxDimensions = new Dimension(maxLabelWidth, maxLabelHeight);
				}
				return maxDimensions;
			}
		});
		panel.add(component);
		container.add(panel, BorderLayout.WEST);
		return container;
	}

	/**
	 * Public so code holding this object can read the address text and update the status label.
	 */
	public JTextField rs232Address = new JTextField("127.0.0.1:25232", 30);
	public JLabel rs232Status = new JLabel("STATUS: OFF");

	private JPanel rs232() {
		JCheckBox connectAtStart = new JCheckBox("Connect on power up");
		// Stored straight into config.connectRS232, with no action flag raised.
		connectAtStart.addActionListener(e -> config.connectRS232 = connectAtStart.isSelected());
		rs232Status.setText("STATUS: OFF");

		JCheckBox enableRS232 = new JCheckBox("Enable Userport RS232 emulation");
		JPanel rs232 = new JPanel();
		rs232.setLayout(new BoxLayout(rs232, BoxLayout.PAGE_AXIS));
		rs232.setBorder(BorderFactory.createTitledBorder("RS232"));
		rs232.add(rs232Status);
		enableRS232.addItemListener(e -> {
            config.setConfigFlagMask(ConfigConstants.RS232USER, enableRS232.isSelected());
            // RSBAUD follows every RS232 change, both enabling it and a new baud rate.
            config.setActionFlagMask(ConfigConstants.RSBAUD);
        });
		rs232.add(enableRS232);
		JComboBox<String> baud = new JComboBox<String>();
		// The combo box index equals the array index, so the listener can map the selection back
		// to the exact rate.
		double[] baudRates = new double[] { 50.0, 75.0, 110.0, 134.5, 150.0, 300.0, 600.0, 1200.0, 1800.0, 2400.0, 3600.0, 4800.0, 7200.0, 9600.0, 19200.0 };
		for (double baudRate : baudRates) {
			// The int cast drops the fraction, so 134.5 would show as "134"; ".5" is appended for
			// that rate only.
			baud.addItem(((int)baudRate)+((baudRate==134.5)?".5":""));
		}
		baud.addActionListener(e -> {
            config.rsuserbaud = baudRates[baud.getSelectedIndex()];
            config.setActionFlagMask(ConfigConstants.RSBAUD);
        });
		// Index 9 is 2400. The change from the first item fires the action listener, so rsuserbaud
		// starts at 2400.0 and RSBAUD is raised.
		baud.setSelectedIndex(9);

		JPanel br = new JPanel();
		br.add(new JLabel("Baud Rate:"));
		br.add(baud);
		rs232.add(br);
		rs232.add(connectAtStart);
		JPanel addressPanel = new JPanel();
		addressPanel.add(new JLabel("Address"));
		addressPanel.add(rs232Address);
		rs232.add(addressPanel);

		return rs232;
	}
}
