package config;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import media.DiskViewer;

import rom.ROMHandler;

import ui.GroupedButtons;
import ui.PetsciiDisplay;
import ui.video.Palette;

/**
 * Base class for a configuration UI that builds each component once per key and reuses it
 * afterwards. Subclasses supply the button groups and panels.
 */
public abstract class ConfigUI {

    // contains all UI components used in the UI; if a UI component shall not be
    // recreated next time, add to this map
    protected final Map<String, Object> component = new HashMap<String, Object>();

    // prefix for Keys in map:
    // panel+... means a JComponent or subclass
    // dv_... means a disk viewer
    // pd_... means a PetsciiDisplay
    // gb_... means a GroupedButtons

    /**
     * Get PetsciiDisplay class of component map. You do not need to add the
     * created PetsciiDisplay to map, it is done by this method.
     * 
     * @param config
     * @return PetsciiDisplay.
     **/
    public PetsciiDisplay getPetsciiDisplay(String config) {

        // The config name only forms the key; every display is built from the same palette and
        // chargen ROM.
        String pdNameVariant = "pd_" + config;

        if (component.containsKey(pdNameVariant))
            return (PetsciiDisplay) component.get(pdNameVariant);
        else {

            PetsciiDisplay newPetsciiDisplay = new PetsciiDisplay(
                    Palette.readPalette("assets/palette/vicii/colodore.vpl"),
                    ROMHandler.getROM("c64_chargen", "default"), 1, 38, 4);
            // Pen, clear and refresh run in this order, so the display shows a cleared screen on
            // first use.
            newPetsciiDisplay.setPen(6, 14);
            newPetsciiDisplay.clear(0);
            newPetsciiDisplay.refresh();

            // store PetsciiDisplay instance
            component.put(pdNameVariant, newPetsciiDisplay);

            return newPetsciiDisplay;
        }
    }

    /**
     * Cached like getPetsciiDisplay; the name only forms the "dv_" key.
     */
    public DiskViewer getDiskViewer(String config) {

        String dvNameVariant = "dv_" + config;
        System.out.println(dvNameVariant);

        if (component.containsKey(dvNameVariant))
            return (DiskViewer) component.get(dvNameVariant);
        else {

            DiskViewer diskViewer = new DiskViewer(
                    Palette.readPalette("assets/palette/vicii/colodore.vpl"),
                    ROMHandler.getROM("c64_chargen", "default"));

            // store disk viewer instance
            component.put(dvNameVariant, diskViewer);

            return diskViewer;
        }
    }

    /**
     * Get GroupedButtons class of given name.
     * 
     * @param name
     * @return correct GroupedButtons.
     **/
    public GroupedButtons getGroupedButtons(String name) {

        String gbNameVariant = "gb_" + name;

        if (component.containsKey(gbNameVariant))
            return (GroupedButtons) component.get(gbNameVariant);
        else {

            // A null from createGroupedButtons is stored too. The key then exists, so later calls
            // return null without calling it again.
            GroupedButtons gb = createGroupedButtons(name);
            component.put(gbNameVariant, gb);
            return gb;
        }
    }

    protected abstract GroupedButtons createGroupedButtons(String name);

    /**
     * Get JComponent of given name. use suffix to distinguish between different
     * Panels.
     * 
     * @param name
     * @return correct JComponent.
     **/
    public JComponent getJComponent(String name) {

        // The "panel+" prefix keeps panels apart from the "dv_", "pd_" and "gb_" entries of the
        // same name.
        String panelNameVariant = "panel+" + name;

        if (component.containsKey(panelNameVariant))
            return (JComponent) component.get(panelNameVariant);
        else {

            JComponent panel = createPanel(name);
            component.put(panelNameVariant, panel);
            return panel;
        }
    }

    /**
     * update the configUI; does nothing by default.
     * 
     **/
    public void updateUI() {
    }

    /**
     * May return null, as in the placeholder UI.
     */
    public abstract Config getConfig();

    protected abstract JComponent createPanel(String name);

}
