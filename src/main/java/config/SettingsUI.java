/*
 * Builds and runs one settings window: a tree on the left whose leaf labels name cards in a
 * CardLayout panel on the right, and a bordered badge strip at the bottom. All state is static and
 * shared. Callers fill the tree with createNode, getTreeNode, addCard and the create*Options
 * helpers, then call applyChanges to install the root, open every row and style the frame for the
 * current host. portal and enable rebuild through the host's config only when the host ID changes,
 * and close shuts that config down and clears the ID so the next open rebuilds.
 */
package config;

import app.Application;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import rom.ROMConfiguration;

import ui.Components;
import ui.LeafOnlyTreeSelectionModel;
import ui.video.FullScreenHandler;
import ui.video.ScreenControls;

/*
 * this class handles the Settings UI of the app. It is setup in a static block
 * once the app is loaded
 * 
 */
public class SettingsUI {

    public static final FullScreenHandler fullScreen = new FullScreenHandler();
    /**
     * Host whose settings are currently built. Empty means none, which makes the next portal or
     * enable rebuild and lets close skip the shutdown.
     */
    private static String hostID = "";
    /**
     * Screen control panels cached by video index, so each one is created only once; see
     * getScreenControl.
     */
    private static final Map<Integer, ScreenControls> screenControls = new HashMap<>();
    public static final ROMConfiguration romConfiguration = new ROMConfiguration();

    /**
     * Cache of tree nodes keyed "treeNode_<host>_<type>", filled only by getTreeNode and never
     * cleared in this class, so cached nodes and their children outlive resetTree.
     */
    private final static Map<String, DefaultMutableTreeNode> nodes = new HashMap<>();
    public final static JFrame frame = Components.getFrame("settings");
    public final static JTree tree;
    /**
     * Card deck. Each card's name must equal the label of the leaf that shows it, because the
     * selection listener looks cards up by the node's toString.
     */
    private final static JPanel cards = new JPanel(new CardLayout());
    /**
     * Hidden root holding the top-level categories; applyChanges installs it into the tree model.
     */
    public final static DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final static JLabel badge = new JLabel();
    private final static JPanel topPanel = new JPanel(new BorderLayout());

    /*
     * initialise the UI components
     */
    static {
        // Static initializers run in textual order, so frame, cards, badge and topPanel above
        // already exist when this block uses them. tree is final, so it can only be assigned here.
        tree = new JTree();
        tree.setSelectionModel(new LeafOnlyTreeSelectionModel());;
        tree.setRootVisible(false);
        // The root is hidden, so handles are needed for the top-level categories to show expand
        // controls.
        tree.setShowsRootHandles(true);
        // set up the layout
        final JPanel mainPanel = new JPanel(new BorderLayout());
        // With no horizontal scrollbar, the WEST region gives the tree column its preferred width.
        final JScrollPane scrollPane = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mainPanel.add(scrollPane, BorderLayout.WEST);
        mainPanel.add(cards, BorderLayout.CENTER);

        topPanel.add(badge, BorderLayout.EAST);
        // make it look nicer
        final Border paddingBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        final Border border = BorderFactory.createLineBorder(Color.BLACK);
        // A black line outside and 2 pixels of padding inside.
        topPanel.setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
        mainPanel.add(topPanel, BorderLayout.SOUTH);
        // this keeps the tree and cards in sync
        tree.getSelectionModel().addTreeSelectionListener(e -> {
            final CardLayout cardLayout = (CardLayout) cards.getLayout();
            // A cleared selection (null) or a branch selection leaves the current card showing.
            final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            if (selectedNode != null) {
                if (selectedNode.isLeaf()) {
                    // For example, selecting the leaf "Paths" shows the card that was added under
                    // the name "Paths".
                    cardLayout.show(cards, selectedNode.toString());
                }
            }
        });
        // modify the tree render nodes to look nicer
        final DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
        // Removing all three icons leaves plain text labels.
        renderer.setLeafIcon(null);
        renderer.setClosedIcon(null);
        renderer.setOpenIcon(null);
        // this stops branches closing in the tree
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {

            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                // Vetoing every collapse keeps branches open once applyChanges has expanded them;
                // expansion itself is never vetoed.
                throw new ExpandVetoException(event);
            }
        });
        frame.add(mainPanel);
    }

    public static void resetTree() {
        // Clears the cards and detaches root's direct children only. Nodes cached by getTreeNode
        // keep their own children, so a later build can get back a subtree that is already
        // populated.
        cards.removeAll();
        root.removeAllChildren();
    }

    /**
     * Pairs a card with a new leaf of the same name under parent, so the selection listener can
     * find the card.
     */
    private static void addCard(JPanel card, String name, DefaultMutableTreeNode parent) {
        cards.add(card, name);
        parent.add(new DefaultMutableTreeNode(name));
    }

    public static void applyChanges() {
        final DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        // Setting the root makes the model reload the whole structure and pick up nodes added to
        // root since the last call.
        model.setRoot(root);
        // getRowCount is read again on every pass, and expanding a row adds its children as new
        // rows, so nested branches open too. For example, two collapsed top-level branches start
        // as 2 rows, and the count grows as each one opens.
        for(int i = 0;i < tree.getRowCount();i++) {
            tree.expandRow(i);
        }
        // deal with the badge and frame name
        badge.setIcon(Components.getIcon(hostID + "_badge"));

        // Known hosts set the strip colour and the title. Any other ID, including empty, keeps the
        // previous colour and title.
        switch (hostID) {
            case "atari2600":
                topPanel.setBackground(new Color(228, 27, 35));
                frame.setTitle("Atari 2600 Settings");
                break;
            case "c64":
                topPanel.setBackground(new Color(156, 156, 156));
                frame.setTitle("C64 Settings");
                break;
            case "c128":
                topPanel.setBackground(new Color(150, 139, 121));
                frame.setTitle("C128 Settings");
                break;
            case "vic20":
                topPanel.setBackground(new Color(185, 186, 181));
                frame.setTitle("VIC20 Settings");
                break;
        }
        frame.revalidate();
        frame.pack();
        // pack sizes the frame to its preferred layout, and using that size as the minimum stops
        // the user from shrinking the window below it.
        frame.setMinimumSize(frame.getSize());
    }

    public static void applyChanges(DefaultMutableTreeNode defaultNode) {
        applyChanges();
        // Setting the path fires the selection listener, which shows the node's card if the node
        // is a leaf.
        tree.setSelectionPath(new TreePath(defaultNode.getPath()));
    }

    /**
     * Returns the new node so callers can hang further children on it.
     */
    public static DefaultMutableTreeNode createNode(String title, DefaultMutableTreeNode parent) {
        final DefaultMutableTreeNode node = new DefaultMutableTreeNode(title);
        parent.add(node);
        return node;
    }

    public static void addCard(JComponent card, DefaultMutableTreeNode node) {
        // The card is registered under node.toString(), so the node's label must stay unchanged
        // for selection to find the card.
        cards.add(card, node.toString());
    }

    /**
     * Returns one node per host and type, created on first request and then cached. A child type
     * first fetches its parent recursively: asking for "rom" on "c64" creates "Machine Settings",
     * then "ROM" under it, and caches both. machinesettings and peripheral nodes get no parent
     * here. An unknown type yields a parentless node labelled with the whole key, e.g.
     * "treeNode_c64_foo".
     */
    public static DefaultMutableTreeNode getTreeNode(String hostId, String type) {
        DefaultMutableTreeNode newTreeNode;

        final String id = "treeNode_" + hostId + "_" + type;

        if (nodes.containsKey(id)) {
            return nodes.get(id);
        } else {
            switch (type) {
                case "drivecontrols":
                    newTreeNode = SettingsUI.createNode("Serial", SettingsUI
                            .getTreeNode(hostId, "peripheral"));
                    break;
                case "userport":
                    newTreeNode = SettingsUI.createNode("Userport", SettingsUI
                            .getTreeNode(hostId, "peripheral"));
                    break;
                case "machinesettings":
                    newTreeNode = new DefaultMutableTreeNode("Machine Settings");
                    break;
                case "peripheral":
                    newTreeNode = new DefaultMutableTreeNode("Peripheral ports");
                    break;
                case "defaultnode":
                    newTreeNode = SettingsUI.createNode("Model", SettingsUI
                            .getTreeNode(hostId, "machinesettings"));
                    break;
                case "rom":
                    newTreeNode = SettingsUI.createNode("ROM", SettingsUI
                            .getTreeNode(hostId, "machinesettings"));
                    break;
                case "controllers":
                    newTreeNode = SettingsUI.createNode("Controllers", SettingsUI
                            .getTreeNode(hostId, "peripheral"));
                    break;
                case "expansion":
                    newTreeNode = SettingsUI.createNode("Expansion", SettingsUI
                            .getTreeNode(hostId, "peripheral"));
                    break;
                default:
                    newTreeNode = new DefaultMutableTreeNode(id);
            }
            nodes.put(id, newTreeNode);
            return newTreeNode;
        }
    }

    /**
     * Rebuilds only for a new host, passing false to createSettingsUI (enable passes true). The
     * same host just shows the frame again.
     */
    public static void portal(String hostID) {
        if (!SettingsUI.hostID.equals(hostID)) {
            SettingsUI.hostID = hostID;
            ConfigManager.getConfig(hostID).createSettingsUI(false);
        }
        frame.setVisible(true);
    }

    public static void enable(String hostID) {
        if (!SettingsUI.hostID.equals(hostID)) {
            SettingsUI.hostID = hostID;
            ConfigManager.getConfig(hostID).createSettingsUI(true);
        }
        frame.setVisible(true);
    }

    public static void enable(String hostID, String nodeID) {
        enable(hostID);
        // Uses the same node cache as the build, so the selected path matches the tree when the
        // build registered that type for this host.
        tree.setSelectionPath(new TreePath(getTreeNode(hostID, nodeID).getPath()));
    }

    public static void createGlobalOptions() {
        // Adds a "Global Settings" branch under root with six leaves, each tied to its card by
        // name through the private addCard.
        final DefaultMutableTreeNode gs = new DefaultMutableTreeNode("Global Settings");
        root.add(gs);
        addCard(fullScreen.fullScreenSettings(), "Full Screen", gs);
        addCard(Components.getPanel("jInput"), "jInput", gs);
        addCard(Components.getPanel("kbEditor"), "Keyboard Mapping", gs);
        addCard(Application.paths, "Paths", gs);
        addCard(romConfiguration, "ROM Configuration", gs);
        addCard(Components.getPanel("soundSettings"), "Sound Settings", gs);
    }

    /**
     * gpu needs at least one name, and an empty array fails at gpu[0]. Each name is both the card
     * name and the user object of that video's settings node, so the label always matches its
     * card. Entries past the second are ignored.
     */
    public static void createDisplayOptions(String[] gpu) {
        final DefaultMutableTreeNode ds = new DefaultMutableTreeNode("Display");
        root.add(ds);
        cards.add(getScreenControl(0), gpu[0]);
        final DefaultMutableTreeNode primary = Components.getVideo(0).settingsNode;
        primary.setUserObject(gpu[0]);
        ds.add(primary);
        if (gpu.length > 1) {
            final DefaultMutableTreeNode secondary = Components.getVideo(1).settingsNode;
            secondary.setUserObject(gpu[1]);
            cards.add(getScreenControl(1), gpu[1]);
            ds.add(secondary);
        }
    }

    /**
     * Creates one panel per video index on first use and reuses it afterwards, so rebuilding the
     * tree does not create new screen controls.
     */
    public static ScreenControls getScreenControl(int id) {
        if (screenControls.containsKey(id)) {
            return screenControls.get(id);
        } else {
            final ScreenControls screenControl = new ScreenControls(Components.getVideo(id));
            screenControls.put(id, screenControl);
            return screenControl;
        }
    }

    public static void close() {
        // Shutdown runs only when a host is active. Clearing the ID makes the next portal or
        // enable rebuild, even for the same host.
        if (!hostID.equals("")) {
            ConfigManager.getConfig(hostID).shutDown();
            hostID = "";
        }
        frame.setVisible(false);
    }

    /**
     * Attaches component to a popup that opens on mouse press. The button is made unfocusable, so
     * pressing it does not take focus away.
     */
    public static void popupbutton(JButton button, JComponent component, JComponent parent) {
        final JPopupMenu popup = new JPopupMenu();
        popup.add(component);
        button.setFocusable(false);
        button.setFont(new Font(button.getFont().getName(), Font.PLAIN, 12));
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // Aligns the popup's right edge with parent's right edge, just below it. For
                // example, a 300-pixel-wide parent and a 120-pixel popup give x = 180.
                popup.show(parent, parent.getWidth() - popup.getPreferredSize().width,
                        parent.getHeight());
            }
        });
    }
}
