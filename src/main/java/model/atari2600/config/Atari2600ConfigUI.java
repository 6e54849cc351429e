/*
 * Builds the Atari 2600 settings tree and panel for one host ID. The constructor fetches the
 * matching config from ConfigManager and registers the badge icon; createSettingsUI then rebuilds
 * the shared SettingsUI tree with a machine node, a model settings card, optional TIA display
 * options and the global options.
 */
package model.atari2600.config;

import app.Application;

import config.Config;
import config.ConfigManager;
import config.ConfigUI;
import config.SettingsUI;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ui.Components;
import ui.GroupedButtons;

public class Atari2600ConfigUI extends ConfigUI {

    final String hostId;
    final Atari2600Config config;

    public Atari2600ConfigUI(String machineID) {
        hostId = machineID;
        config = (Atari2600Config) ConfigManager.getConfig(machineID);
        // The icon is stored under the key machineID_badge, loaded from the image of the same name
        // in assets/images.
        Components.saveIcon(machineID + "_badge", Application.getImage("assets/images/" + machineID + "_badge.png"));
    }

    @Override
    protected GroupedButtons createGroupedButtons(String commandGroup) {
        return null;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    protected JComponent createPanel(String commandGroup) {
        // Every command group gets an empty panel.
        return new JPanel();
    }

    public void createSettingsUI(boolean openTree) {
        SettingsUI.resetTree();

        SettingsUI.root.add(SettingsUI.getTreeNode(hostId, "machinesettings"));

        SettingsUI.addCard(getJComponent("modelSettings"), SettingsUI.getTreeNode(hostId, "defaultnode"));

        if (openTree) {
            SettingsUI.createDisplayOptions(new String[]{"TIA"});
        }
        SettingsUI.createGlobalOptions();

        // Applies changes on the default node, the node the model settings card was added under.
        SettingsUI.applyChanges(SettingsUI.getTreeNode(hostId, "defaultnode"));
    }
}
