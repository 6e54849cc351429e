/*
 * Shows the portal launcher: a list of six machines next to a panel with the selected machine's
 * stored screenshot and a toolbar. The machines and appIds arrays are parallel, so one list row
 * indexes both, and every button acts on the list's selectedRow. Choosing a row updates the
 * screenshot and the toolbar. Double-clicking a row, or pressing Start, hides the launcher and
 * starts that application with no arguments.
 */
package portal;

import app.Application;
import app.ApplicationManager;

import config.ConfigManager;
import config.SettingsUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import ui.Components;
import ui.ListUI;

/**
 * Simple UI for accessing the emulator sub-applications
 *
 */
public class Z64KUI extends Application {

    private final ListUI list;
    private final JLabel screenshotLabel;
    private final JPanel box = new JPanel(new GridLayout(1, 2));
    private final JButton settings = new JButton("Settings");
    private final JButton play = new JButton("Start");
    private final JButton discard = new JButton("Discard Session");
    private final JToolBar toolbar = new JToolBar();
    private final JPanel mainPanel = new JPanel(new BorderLayout());

    public Z64KUI() {

        mainPanel.setBackground(Color.BLUE);
        mainPanel.add(box);

        String[] machines = {
                "Atari 2600",
                "Commodore 64",
                "Commodore 128",
                "SID Player",
                "TestBench",
                "VIC 20"
        };

        String appIds[] = {
                "atari2600",
                "c64",
                "c128",
                "vsid",
                "testbench",
                "vic20"
        };

        // The instance initializer of this anonymous list registers the Settings and Discard
        // listeners, because both read selectedRow, a field of the list.
        list = new ListUI() {
            {
                settings.addActionListener(e -> {
                    switch (selectedRow) {
                        // Rows 0, 1, 2 and 5 (Atari 2600, Commodore 64, Commodore 128, VIC 20)
                        // have settings. SID Player and TestBench have none, and selectionChange
                        // hides their buttons.
                        case 0, 1, 2, 5 -> {
                            SettingsUI.portal(appIds[selectedRow]);
                        }
                    }
                });
                discard.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        discard.setEnabled(false);
                        // The cached icon is stored under the appId plus '_screenshot', for
                        // example 'c64_screenshot'. Discard stays disabled until a later selection
                        // finds an active session.
                        Components.clearIcon(appIds[selectedRow] + "_screenshot");
                        screenshotLabel.setIcon(Components.getIcon("blankIcon"));
                    }
                });
            }

            @Override
            public void selectionChange() {
                // A selectedRow of -1 means nothing is selected, so the blank icon is shown
                // instead of indexing the arrays.
                screenshotLabel.setIcon(Components.getIcon(selectedRow >= 0
                        ? appIds[selectedRow] + "_screenshot"
                        : "blankIcon"));
                switch (selectedRow) {
                    case 0, 1, 2, 5 -> {
                        settings.setVisible(true);
                        discard.setVisible(true);
                        // Discard can only be used when the machine's config reports an active
                        // session.
                        discard.setEnabled(ConfigManager.getConfig(appIds[selectedRow]).active);
                    }
                    default -> {
                        settings.setVisible(false);
                        discard.setVisible(false);
                    }
                }
                toolbar.setVisible(selectedRow >= 0 && selectedRow <= 5);
                // Any open settings window is closed whenever the selection changes.
                SettingsUI.close();
            }

            @Override
            public void doubleClick() {
                // Nothing starts when no row is selected.
                if (selectedRow >= 0 && selectedRow <= 5) {
                    box.setVisible(false);
                    SettingsUI.close();
                    ApplicationManager.startApp(appIds[selectedRow], new String[]{});
                }
            }
        };
        list.setFont(new Font("monospaced", Font.BOLD, 24));
        list.populate(machines);
        box.add(list);

        JPanel modelInfo = new JPanel(new GridLayout(2, 1));
        screenshotLabel = new JLabel();
        modelInfo.add(screenshotLabel);

        JPanel config = new JPanel(new BorderLayout());
        toolbar.setFloatable(false);
        toolbar.add(play);
        // Start reuses the double-click path, so both share the same row check.
        play.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                list.doubleClick();
            }
        });
        discard.setEnabled(false);
        toolbar.add(discard);
        toolbar.add(settings);
        config.add(toolbar, BorderLayout.NORTH);
        modelInfo.add(config);
        box.add(modelInfo);
    }

    @Override
    public void startUp(String[] args) {

        box.setVisible(true);
        // Re-applies the current row's screenshot, button visibility and Discard state each time
        // the portal is shown.
        list.selectionChange();

        // The shared 'main' frame is emptied and refilled, so the portal replaces whatever was
        // shown there before.
        final JFrame frame = Components.getFrame("main");
        frame.setTitle("Z64K Portal");
        frame.getContentPane().removeAll();
        frame.add(mainPanel);
        frame.setResizable(false);
        frame.revalidate();
        frame.pack();
        frame.repaint();
        frame.setVisible(true);
    }

    @Override
    public void suspend() {
    }

    @Override
    public void shutdown() {
    }
}
