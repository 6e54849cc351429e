/*
 * Builds the C128 settings panels on top of the C64 ones. It offers two display choices, a 2 by 2
 * centre grid, and VDC and MMU boxes added to the centre panel. The ROM tab stacks C128, C64,
 * drive and function ROM selectors. The MMU checkbox writes the C256 flag to the config each time
 * it changes.
 */
package model.commodore128.config;

import app.Application;

import config.ConfigConstants;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import model.commodore64.config.C64ConfigUI;

import rom.ROMConfiguration;

public class C128ConfigUI extends C64ConfigUI {

	public C128ConfigUI(C128Config config) {
		super(config);
	}

	@Override protected String[] displayOptions() {
		return new String[] { "VICII", "VDC" };
	}

	@Override protected JPanel centrePanel() {
		return new JPanel(new GridLayout(2,2));
	}
	
	@Override
	protected JPanel modelSettings() {
		// The parent's settings are built first, and the VDC and MMU boxes then go into the
		// inherited centre panel.
		JPanel modelsettings = super.modelSettings();
        JPanel vdc = borderedPanel("VDC");
        // Button index 1 of the "vdc" group is selected before the group's buttons are placed in
        // the box.
        getGroupedButtons("vdc").setButton(1);
        getGroupedButtons("vdc").populate(vdc);
        centre.add(vdc);
		
	    JPanel mmu = borderedPanel("MMU");
	    JCheckBox ram = getCheckBox("mmuextra");
	    ram.addItemListener(e->{
	    	// C256 is the bit C128Config reads to choose RAM mask 3 when set or 1 when clear.
	    	config.setConfigFlagMask(ConfigConstants.C256, ram.isSelected());
	    });
	    mmu.add(ram);
	    centre.add(mmu);
	    
		
		return modelsettings;
	}
	
	@Override 
	protected JPanel romPanel() {
		JPanel container = new JPanel(new BorderLayout());
		JPanel romPanel = Application.getBox();
		romPanel.add(new JLabel("ROM UNDER CONSTRUCTION"));
		romPanel.add(c128Roms());
		romPanel.add(c64Roms());
		romPanel.add(drives());
		romPanel.add(functionRom());
		// Placing the stacked box at NORTH of a BorderLayout keeps it at its preferred height
		// instead of letting it stretch over the container.
		container.add(romPanel,BorderLayout.NORTH);
        return container;
	}
	
	
	private JPanel c128Roms() {
		JPanel panel = Application.getBox("C128");
		// Each combo box is looked up by host id, the machine key "c128" and the ROM role.
		panel.add(row("BASIC",   ROMConfiguration.getComboBox(hostId, "c128", "basic")));
		panel.add(row("CHAR",   ROMConfiguration.getComboBox(hostId, "c128", "chargen")));
		panel.add(row("KERNAL", ROMConfiguration.getComboBox(hostId, "c128", "kernal")));
		return panel;
	}
	
	private JPanel functionRom() {
		JPanel panel = Application.getBox("Function ROM");
		// The handler supplies an internal and an external slot, and each is shown as its checkbox
		// followed by its field.
		FunctionROMHandler fr = new FunctionROMHandler(hostId);
		panel.add(fr.internal.checkBox);
		panel.add(fr.internal.field);
		
		panel.add(fr.external.checkBox);
		panel.add(fr.external.field);
		return panel;
	}
	
	
	
	
}
