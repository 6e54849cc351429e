/*
 * Creates and caches the application's Swing parts: frames, panels, screens, video signals, the
 * debugger, the snapshot loader, the joystick and icon images. Each getter looks up one shared map
 * under a prefixed key such as frame_main or vdu_primary and builds the object only on the first
 * call, so later calls return the same instance. Building the primary header calls getVDU, which
 * in turn creates the main frame. Creating a secondary screen ties its window to the shared
 * dual-screen toggle.
 */
package ui;

import app.Application;

import config.ConfigManager;
import config.KeyboardUI;
import config.SettingsUI;
import config.SnapshotFileLoader;
import config.SoundSettings;
import config.VolumeControl;
import config.ZSF;

import debug.MachineMonitorUI;

import gameloop.GameLoopController;

import input.Joystick;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.tree.TreePath;

import ui.video.VDU;
import ui.video.VideoSignal;

/**
 * This class is responsible for creating all the GUI components required by the application.
 */
public class Components {
    /**
     * Toolbar buttons shared by the screen headers and getVDU; the static block creates them and
     * hides the dual-screen and swap buttons at first.
     */
    public static final JToggleButton dualScreenButton;
    public static final JButton swapScreenButton;
    public static final JToggleButton capsLock;
    public static final JToggleButton button80;

    static {
        dualScreenButton = new JToggleButton(Application.getAppIcon("assets/images/size16/dualscreen.png"));
        swapScreenButton = new JButton(Application.getAppIcon("assets/images/size16/swap.png"));
        capsLock = new JToggleButton(Application.getAppIcon("assets/images/size16/capslock.png"));
        button80 = new JToggleButton(Application.getAppIcon("assets/images/size16/80.png"));
        dualScreenButton.setVisible(false);
        swapScreenButton.setVisible(false);
    }

    /**
     * Cache of every built object, keyed by type prefix and name; icons are stored as PNG bytes,
     * not as icon objects.
     */
    private static final Map<String, Object> guiObject = new HashMap<>();

    public static JFrame getFrame(String name) {
        String id = "frame_" + name;
        if (guiObject.containsKey(id)) return (JFrame) guiObject.get(id);
        // The frame centres itself the first time it is shown and keeps its position on later
        // shows.
        JFrame newFrame = new JFrame() {
            private boolean firstRun = true;

            @Override
            public void setVisible(boolean set) {
                if (firstRun && set) {
                    setLocationRelativeTo(null);
                    firstRun = false;
                }
                super.setVisible(set);
            }
        };
        // Closing the main window shuts the game loop down; other frames get no such listener.
        if (name.equals("main")) {
            newFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent evt) {
                    GameLoopController.shutDown();
                }
            });
        }
        guiObject.put(id, newFrame);
        return newFrame;
    }

    /**
     * An unknown name gets an empty JPanel, which is cached like the rest.
     */
    public static JPanel getPanel(String name) {
        String id = "panel_" + name;
        if (guiObject.containsKey(id)) return (JPanel) guiObject.get(id);
        JPanel panel;
        switch (name) {
            case "kbEditor" -> panel = new KeyboardUI();
            case "jInput" -> panel = jInput();
            // The game loop toolbar goes on the left and the hidden caps lock and 80 toggles in
            // the centre; createHeader has already put the screen toolbar on the right.
            case "vduControl0" -> {
                panel = createHeader("primary");
                panel.add(GameLoopController.toolBar, BorderLayout.WEST);
                JPanel centre = new JPanel(new FlowLayout(FlowLayout.CENTER));
                JToolBar special = new JToolBar();
                special.setFloatable(false);
                special.add(capsLock);
                capsLock.setFocusable(false);
                capsLock.setVisible(false);
                special.add(button80);
                button80.setFocusable(false);
                button80.setVisible(false);
                centre.add(special);
                panel.add(centre, BorderLayout.CENTER);
            }
            case "vduControl1" -> panel = createHeader("secondary");
            case "soundSettings" -> panel = new SoundSettings();
            default -> panel = new JPanel();
        }
        guiObject.put(id, panel);
        return panel;
    }

    public static SnapshotFileLoader getSnapshotFileLoader() {
        if (guiObject.containsKey("snapshot")) return (SnapshotFileLoader) guiObject.get("snapshot");
        SnapshotFileLoader snapshot = new SnapshotFileLoader(new ZSF());
        guiObject.put("snapshot", snapshot);
        return snapshot;
    }

    public static Joystick getJoystick() {
        if (guiObject.containsKey("jinput_joystick")) return (Joystick) guiObject.get("jinput_joystick");
        Joystick joystick = new Joystick();
        guiObject.put("jinput_joystick", joystick);
        return joystick;
    }

    private static JPanel jInput() {
        Joystick joystick = getJoystick();
        JPanel jinput = Application.getBox("JINPUT");
        // The texts are joined from fragments: when installed, "Status:     Installed" and
        // "Reinstall JInput"; otherwise "Status: Not installed" and "Install JInput".
        JLabel status = new JLabel("Status: " + (Joystick.installed ? "    I" : "Not i") + "nstalled");
        jinput.add(status);
        JButton install = new JButton((Joystick.installed ? "Rei" : "I") + "nstall JInput");
        // Only a setup that leaves JInput installed updates the texts and refreshes the three
        // machine configuration screens.
        install.addActionListener(e -> {
            joystick.setup();
            if (Joystick.installed) {
                status.setText("Status:     Installed");
                install.setText("Reinstall JInput");
                ConfigManager.getConfigUI("c64").updateUI();
                ConfigManager.getConfigUI("c128").updateUI();
                ConfigManager.getConfigUI("vic20").updateUI();
            }
        });
        jinput.add(install);
        return jinput;
    }

    /**
     * primary gets the dual and swap buttons, the screen buttons and a volume button with its
     * popup; secondary gets only the screen buttons; any other id gives an empty toolbar. The
     * toolbar sits at the east edge.
     */
    private static JPanel createHeader(String id) {
        JPanel panel = new JPanel(new BorderLayout());
        JToolBar toolBar = new JToolBar();
        switch (id) {
            case "primary" -> {
                toolBar.add(dualScreenButton);
                toolBar.add(swapScreenButton);
                screenToolBar(id, toolBar);
                VolumeControl vc = new VolumeControl();
                toolBar.add(vc.volume_button);
                SettingsUI.popupbutton(vc.volume_button, vc, toolBar);
            }
            case "secondary" -> screenToolBar(id, toolBar);
        }
        toolBar.setFloatable(false);
        panel.add(toolBar, BorderLayout.EAST);
        return panel;
    }

    private static void screenToolBar(String id, JToolBar toolBar) {
        VDU vdu = getVDU(id);
        JButton screen_button = new JButton(Application.getAppIcon("assets/images/size16/screensettings.png"));
        screen_button.setFocusable(false);
        // Opens the settings for the running host and selects the settings node of this screen's
        // video signal.
        screen_button.addActionListener(e -> {
            SettingsUI.enable(GameLoopController.hostID);
            SettingsUI.tree.setSelectionPath(new TreePath(vdu.videoSignal.settingsNode.getPath()));
        });
        JButton aspectButton = new JButton(Application.getAppIcon("assets/images/size16/aspect43.png"));
        aspectButton.addActionListener(e -> vdu.forceAspectRatio(4, 3));
        aspectButton.setFocusable(false);
        toolBar.add(aspectButton);
        toolBar.add(screen_button);
    }

    /**
     * Returns a new icon built from the stored PNG bytes; a name with no saved image gets a
     * 400x300 black image, encoded once and cached under blankIcon.
     */
    public static ImageIcon getIcon(String name) {
        String id = "icon_" + name;
        if (guiObject.containsKey(id))
            return new ImageIcon((byte[]) guiObject.get(id));
        if (guiObject.containsKey("blankIcon"))
            return new ImageIcon((byte[]) guiObject.get("blankIcon"));
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "PNG", s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        guiObject.put("blankIcon", s.toByteArray());
        return new ImageIcon(s.toByteArray());
    }

    /**
     * After this, getIcon returns the blank image for the name.
     */
    public static void clearIcon(String name) {
        guiObject.remove("icon_" + name);
    }

    public static void saveIcon(String name, byte[] icon) {
        String id = "icon_" + name;
        guiObject.put(id, icon);
    }

    /**
     * Encodes the image as PNG first; on a write error the trace is printed and whatever bytes
     * were written are stored.
     */
    public static void saveIcon(String name, BufferedImage image) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        saveIcon(name, s.toByteArray());
    }

    public static MachineMonitorUI getDebugger() {
        String id = "debugger";
        if (guiObject.containsKey(id)) return (MachineMonitorUI) guiObject.get(id);
        MachineMonitorUI mm = new MachineMonitorUI();
        guiObject.put(id, mm);
        return mm;
    }

    public static VideoSignal getVideo(int number) {
        String id = "videosignal_" + number;
        if (guiObject.containsKey(id)) return (VideoSignal) guiObject.get(id);
        VideoSignal s = new VideoSignal() {
        };
        guiObject.put(id, s);
        return s;
    }

    /**
     * "primary" gives screen 0 inside the main frame; any other name gives screen 1 in its own
     * frame, tied to the dual-screen toggle.
     */
    public static VDU getVDU(String name) {
        String id = "vdu_" + name;
        if (guiObject.containsKey(id)) return (VDU) guiObject.get(id);
        VDU newVDU;
        switch (name) {
            case "primary" -> newVDU = new VDU(0, getFrame("main"));
            default -> {
                JFrame frame = new JFrame() {
                    boolean firstRun = true;

                    @Override
                    public void setVisible(boolean b) {
                        if (b ^ isVisible()) {
                            // only interested if there is a change of state.
                            if (firstRun && b) {
                                setLocationRelativeTo(null);
                                firstRun = false;
                            }
                            super.setVisible(b);
                        }
                    }
                };
                newVDU = new VDU(1, frame);
                // Closing the secondary window clears the toggle, which fires the item listener
                // below, so startRenderer receives false.
                frame.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        dualScreenButton.setSelected(false);
                    }
                });
                // Selecting the toggle calls setMode(false) on the secondary screen, and clearing
                // it hides the frame; either way startRenderer gets the new state.
                dualScreenButton.addItemListener(e -> {
                    boolean set = dualScreenButton.isSelected();
                    if (set) newVDU.setMode(false);
                    else frame.setVisible(false);
                    newVDU.startRenderer(set);
                });
                dualScreenButton.setFocusable(false);
                swapScreenButton.setFocusable(false);
            }
        }
        guiObject.put(id, newVDU);
        return newVDU;
    }
}
