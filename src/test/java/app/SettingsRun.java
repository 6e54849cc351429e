package app;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import config.SettingsUI;

import gameloop.GameLoopController;

import rom.ROMConfiguration;

import ui.Components;
import ui.FileSelectGroup;
import ui.ListUI;

/**
 * One run of the program for SettingsAcrossRunsTest, in a process whose class folder is the
 * program's folder. "save PATH ROM": start the C64 with the debug cartridge, choose PATH as the
 * C64 PRG folder and save it, save ROM as the BASIC of a set "MySet", then close the main window.
 * "show": start as the program does and print what the settings hold.
 */
public class SettingsRun {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("save")) {
            portal.Z64K.main(new String[] {"c64", "-debugcart"});
            for (int wait = 0; wait < 200 && GameLoopController.microComputer == null; wait++) Thread.sleep(50);
            SwingUtilities.invokeAndWait(() -> {
                Application.paths.updateRow("c64_PRG", new File(args[1]));
                click(Application.paths, "Save");
                ROMConfiguration roms = SettingsUI.romConfiguration;
                find(roms, JTextField.class).setText("MySet");
                find(roms, FileSelectGroup.class).updateRow("c64_basic", new File(args[2]));
                click(roms, "Save");
            });
            SwingUtilities.invokeAndWait(() -> {
                JFrame main = Components.getFrame("main");
                main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING));
            });
            // The close ends the process; this is not reached.
            Thread.sleep(20000);
            System.exit(99);
        } else {
            SwingUtilities.invokeAndWait(() -> {
                ApplicationManager.initialise();
                System.out.println("PRG=" + Application.paths.getFilename("c64_PRG"));
                System.out.println("SETS=" + String.join(",", find(SettingsUI.romConfiguration, ListUI.class).items));
                javax.swing.JComboBox<String> basic = ROMConfiguration.getComboBox("c64", "c64", "basic");
                StringBuilder choices = new StringBuilder();
                for (int i = 0; i < basic.getItemCount(); i++) choices.append(i > 0 ? "," : "").append(basic.getItemAt(i));
                System.out.println("BASIC=" + choices);
            });
            System.exit(0);
        }
    }

    private static void click(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton b && text.equals(b.getText())) {
                b.doClick();
                return;
            }
        }
        for (Component child : c.getComponents()) {
            if (child instanceof Container inner && !(child instanceof FileSelectGroup.FileSelector)) {
                try {
                    click(inner, text);
                    return;
                } catch (IllegalStateException e) {
                    // not in here
                }
            }
        }
        throw new IllegalStateException("no button " + text);
    }

    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container inner) {
                T found = find(inner, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
