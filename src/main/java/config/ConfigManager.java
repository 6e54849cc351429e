/*
 * Creates and caches one configuration object and one configuration UI per emulated machine name,
 * such as "c64" or "vsid". Both kinds live in one shared static map, told apart by a key prefix.
 * Repeated calls with the same name return the stored instance. getConfigUI calls getConfig for
 * some machines, so the UI and the lookup from getConfig share one config instance.
 */
package config;

import app.prinovia.config.SIDConfig;

import files.FileFormat;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import model.atari2600.config.Atari2600Config;
import model.atari2600.config.Atari2600ConfigUI;
import model.commodore128.config.C128Config;
import model.commodore128.config.C128ConfigUI;
import model.commodore64.config.C64Config;
import model.commodore64.config.C64ConfigUI;
import model.vic20.config.VIC20Config;
import model.vic20.config.VIC20ConfigUI;

import ui.GroupedButtons;

public class ConfigManager {

    // contain all Config/ConfigUI instances currently used
    private static Map<String, Object> config = new HashMap<String, Object>();

    /**
     * Get Config class of given configName.
     * 
     * @param configName
     * @return correct Config.
     **/
    public static Config getConfig(String configName) {

        // The prefix keeps config entries apart from UI entries in the same map: "c64" is stored
        // as "config_c64", and its UI as "configUI_c64".
        String configNameVariant = "config_" + configName;

        if (config.containsKey(configNameVariant))
            return (Config) config.get(configNameVariant);
        else {
            Config newConfig;

            switch (configName) {
            case "atari2600":
                // Atari2600 Configuration
                newConfig = new Atari2600Config(configName);
                break;
            case "c64":
                // C64 Configuration
                newConfig = new C64Config(configName);
                break;
            case "c128":
                // C128 Configuration
                newConfig = new C128Config(configName);
                break;
            case "vic20":
                // VIC20 Configuration
                newConfig = new VIC20Config(configName);
                break;
            case "vsid":
                // SID Configuration
                newConfig = new SIDConfig(configName);
                break;

            default:
                // Any name not matched above gets a placeholder whose methods do nothing, and
                // whose createFileFormat returns null.
                newConfig = new Config() {
                    @Override
                    public void createSettingsUI(boolean values) {

                    }

                    @Override
                    protected FileFormat createFileFormat(String format) {
                        return null;
                    }

                    @Override
                    public void shutDown() {

                    }

                };
                // This returns before the put below, so the placeholder is never cached and each
                // call with an unknown name builds a new one.
                return newConfig;
            }

            // store config instance
            config.put(configNameVariant, newConfig);

            return newConfig;
        }
    }

    /**
     * Get ConfigUI class of given configName.
     * 
     * @param configName
     * @return correct ConfigUI.
     **/
    public static ConfigUI getConfigUI(String configName) {

        // The "configUI_" prefix stops UI entries from colliding with the "config_" entries that
        // getConfig writes to the shared map.
        String configUINameVariant = "configUI_" + configName;

        if (config.containsKey(configUINameVariant))
            return (ConfigUI) config.get(configUINameVariant);
        else {
            ConfigUI newConfig;

            switch (configName) {
            case "atari2600":
                // Atari2600 Configuration
                newConfig = new Atari2600ConfigUI(configName);
                break;
            case "c64":
                // C64 Configuration
                newConfig = new C64ConfigUI((C64Config) getConfig(configName));
                break;
            case "c128":
                // C128 Configuration
                newConfig = new C128ConfigUI((C128Config) getConfig(configName));
                break;
            case "vic20":
                // VIC20 Configuration
                newConfig = new VIC20ConfigUI((VIC20Config) getConfig(configName));
                break;
            case "vsid":
                // SID has no own ConfigUI, falls through to the default UI

            default:
                // This branch runs for "vsid" and for every unknown name. The placeholder UI is
                // cached below, so the message prints only on the first request for each name.
                System.out.println("Unknown config " + configName);
                newConfig = new ConfigUI() {
                    @Override
                    protected GroupedButtons createGroupedButtons(String config) {
                        return null;
                    }

                    @Override
                    public Config getConfig() {
                        return null;
                    }

                    @Override
                    protected JPanel createPanel(String config) {
                        return new JPanel();
                    }
                };

            }

            // store configUI instance
            config.put(configUINameVariant, newConfig);

            return newConfig;
        }
    }

}
