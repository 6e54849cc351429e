/*
 * Lets the user pick a test folder and a hook entry, then runs that hook's tests through a PlugIn
 * on a background thread while showing each test's status and screenshot. Each combo box entry
 * text maps to a plug-in and a hook id. In-process entries come from a MicroComputer's plugIn and
 * are put first; external ones come from three EmulatorPlugins. selectHook sets the active plug-in
 * and rebuilds the tree from the hook's tests, grouped by folder. During a run, a timer polls the
 * plug-in until it calls endTests, and the running flag blocks hook and folder changes.
 */
package app.testbench;

import app.Application;
import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import model.MicroComputer;

import ui.Components;

/**
 * Runs the test lists of a test folder on a chosen hook (emulator and options), in this process on
 * the running machine or as external processes, and shows each test's status and screenshot.
 */
public class TestBench extends Application {
    /**
     * A blank 384x272 PNG, the screenshot of a test that has none yet.
     */
    public static final byte[] blank_compressed = blankPNG(384, 272);

    /**
     * Hidden root; the folder groups built in populateTree are its children.
     */
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("Tests");
    public final JTree tree = new JTree(new DefaultTreeModel(root));
    /**
     * Timing line, also used for messages.
     */
    public final JLabel statusLine = new JLabel(" ");

    private JFrame frame;
    private final JLabel folderLabel = new JLabel("No test folder");
    private final JLabel summary = new JLabel(" ");
    private final JLabel screenshot = new JLabel();
    private final JComboBox<String> hookBox = new JComboBox<>();
    private final JButton start = new JButton("Start");
    private final JButton stop = new JButton("Stop");
    private final JButton folder = new JButton("Test folder...");
    private final JPanel emulatorDirs = new JPanel(new BorderLayout());
    /**
     * Polls the active plug-in only during a run: started in startTests, stopped in endTests.
     */
    private final Timer timer = new Timer(500, e -> tick());

    /**
     * Combo box entry to plug-in and hook id.
     */
    private final Map<String, PlugIn> plugins = new LinkedHashMap<>();
    /**
     * Keyed by the same entry text as plugins; addEntry always fills both maps together.
     */
    private final Map<String, String> hookOfEntry = new LinkedHashMap<>();
    private PlugIn active;
    private Path testDirectory;
    /**
     * The tests in the tree. startTests hands this same map to the plug-in, so status changes made
     * during the run show up in the tree and the summary.
     */
    private TreeMap<String, TestProgramResult> shown = new TreeMap<>();
    /**
     * Set in startTests and cleared in endTests, both on the event thread.
     */
    private boolean running;
    /**
     * Machine whose in-process entries are already in the combo box; opening again with the same
     * id adds nothing.
     */
    private String host = "";

    /**
     * An all-black RGB image encoded as PNG in memory. Its bytes serve as the placeholder icon and
     * as the screenshot of machines that have none.
     */
    private static byte[] blankPNG(int w, int h) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "PNG", s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return s.toByteArray();
    }

    public TestBench() {
    }

    /**
     * args: an optional machine id (c64, c128, vic20) to run on in this process, and an optional
     * test folder.
     */
    @Override
    public void startUp(String[] args) {
        String machine = "";
        File folderArg = null;
        // An existing directory becomes the test folder, with the last one winning. The first
        // other argument not starting with "-" is the machine. For {"c64", "tests"}, with tests a
        // directory, machine is "c64" and the folder is tests; if a directory named c64 existed,
        // it would be taken as the folder instead.
        for (String arg : args) {
            File f = new File(arg);
            if (f.isDirectory()) folderArg = f;
            else if (machine.isEmpty() && !arg.startsWith("-")) machine = arg;
        }
        final String m = machine;
        final File fa = folderArg;
        SwingUtilities.invokeLater(() -> open(m, fa));
    }

    private void open(String machine, File folderArg) {
        // The window is built once; later calls reuse it and only add entries or change the
        // folder.
        if (frame == null) build();
        if (!machine.isEmpty() && !machine.equals(host)) {
            Application app = ApplicationManager.getApp(machine);
            if (app instanceof MicroComputer computer) {
                host = machine;
                // Starts the machine only when the game loop is not already hosting it.
                if (!machine.equals(GameLoopController.hostID)) {
                    ApplicationManager.startApp(machine, new String[0]);
                }
                PlugIn plugin = computer.plugIn(this);
                int at = 0;
                // at++ inserts the entries at 0, 1, 2, … so in-process hooks keep their order
                // ahead of the external ones added in build.
                for (String id : plugin.hookIds) addEntry("In process: " + id, plugin, id, at++);
                hookBox.setSelectedIndex(0);
            }
        }
        if (folderArg != null) setFolder(folderArg.toPath());
        frame.setVisible(true);
        frame.toFront();
    }

    private void build() {
        frame = new JFrame("Z64K TestBench");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (running && active != null) active.stop();
                // Run on its own, the test bench is the only window: closing it quits.
                if (!Components.getFrame("main").isVisible()) ApplicationManager.shutDown();
            }
        });

        EmulatorPlugin z64k = new EmulatorPlugin(this, "Z64K", "java -jar ", new String[]{"z64kc64", "z64kc128", "z64kc128c64", "z64kvic20"});
        z64k.fileSelector.textField.setText(jarDir);
        EmulatorPlugin vice = new EmulatorPlugin(this, "VICE", "", new String[]{"x64sc", "x64", "x128", "x128c64", "xvic"});
        EmulatorPlugin hoxs = new EmulatorPlugin(this, "Hoxs64", "", new String[]{"hoxs64"});
        String[] names = {"Z64K", "VICE", "Hoxs64"};
        EmulatorPlugin[] external = {z64k, vice, hoxs};
        // names and external are index-aligned. At -1 the entries are appended, so they follow any
        // in-process ones.
        for (int i = 0; i < external.length; i++) {
            for (String id : external[i].hookIds) addEntry(names[i] + " (external): " + id, external[i], id, -1);
        }

        hookBox.addActionListener(e -> selectHook());
        folder.addActionListener(e -> chooseFolder());
        start.addActionListener(e -> startTests());
        stop.addActionListener(e -> {
            if (active != null) active.stop();
        });
        // Enabled only by update(true) while a list runs.
        stop.setEnabled(false);

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                    boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                // Only test rows show a status icon and text; folder groups render as plain nodes.
                if (value instanceof TestBenchTreeNode node) {
                    setIcon(node.result.status.icon);
                    setText(node.getUserObject() + "  (" + node.result.status + ")");
                }
                return this;
            }
        });
        tree.addTreeSelectionListener(e -> {
            Object last = e.getPath().getLastPathComponent();
            // showTest relies on this listener to show the screenshot whenever it changes the
            // selection.
            if (last instanceof TestBenchTreeNode node) showScreenshot(node.result);
        });

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(folder);
        top.add(new JLabel("Hook:"));
        top.add(hookBox);
        top.add(start);
        top.add(stop);
        JPanel north = new JPanel(new BorderLayout());
        north.add(top, BorderLayout.NORTH);
        folderLabel.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        north.add(folderLabel, BorderLayout.CENTER);
        north.add(emulatorDirs, BorderLayout.SOUTH);

        JScrollPane treeScroll = new JScrollPane(tree);
        treeScroll.setPreferredSize(new Dimension(320, 420));
        JPanel shot = new JPanel(new BorderLayout());
        shot.setBorder(BorderFactory.createTitledBorder("Screenshot"));
        screenshot.setIcon(new ImageIcon(blank_compressed));
        shot.add(screenshot, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, shot);

        JPanel south = new JPanel(new GridLayout(2, 1));
        south.add(statusLine);
        south.add(summary);

        JPanel content = new JPanel(new BorderLayout());
        content.add(north, BorderLayout.NORTH);
        content.add(split, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        frame.setContentPane(content);
        // Makes the first entry active and shows its folder selector. The tree stays empty until a
        // folder is set, since populateTree needs testDirectory.
        selectHook();
        frame.pack();
        frame.setLocationByPlatform(true);
    }

    /**
     * Adds a hook choice; at 0 it goes first.
     */
    private void addEntry(String entry, PlugIn plugin, String hookId, int at) {
        // The same entry text is never added twice, so reopening for a known machine does not
        // duplicate entries.
        if (plugins.containsKey(entry)) return;
        plugins.put(entry, plugin);
        hookOfEntry.put(entry, hookId);
        if (at >= 0) hookBox.insertItemAt(entry, at);
        else hookBox.addItem(entry);
    }

    private void selectHook() {
        // A change of entry during a run is ignored, so active and shown stay the ones being run.
        if (running) return;
        String entry = (String) hookBox.getSelectedItem();
        if (entry == null) return;
        active = plugins.get(entry);
        // An unknown hook id leaves the plug-in's current hook in place.
        active.setHook(hookOfEntry.get(entry));
        emulatorDirs.removeAll();
        // Only external plug-ins have a folder selector to show; in-process ones leave this area
        // empty.
        if (active instanceof EmulatorPlugin ep) emulatorDirs.add(ep.fileSelector, BorderLayout.CENTER);
        emulatorDirs.revalidate();
        emulatorDirs.repaint();
        populateTree();
    }

    private void chooseFolder() {
        JFileChooser chooser = new JFileChooser(testDirectory == null ? new File(System.getProperty("user.dir")) : testDirectory.toFile());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setDialogTitle("Test folder");
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) setFolder(chooser.getSelectedFile().toPath());
    }

    private void setFolder(Path path) {
        // Stored absolute and normalized so the startsWith and relativize calls in populateTree
        // compare paths in the same form.
        testDirectory = path.toAbsolutePath().normalize();
        boolean found = Hooks.createTests(testDirectory);
        folderLabel.setText(found ? testDirectory.toString() : testDirectory + " (no test lists found)");
        // Rebuilds the tree for the new folder with the current entry.
        selectHook();
    }

    /**
     * Shows the tests the chosen hook would run.
     */
    private void populateTree() {
        root.removeAllChildren();
        shown = new TreeMap<>();
        // Without a plug-in, a hook or a folder, the tree is left empty and the summary reads 0
        // tests.
        if (active != null && active.hook != null && testDirectory != null) {
            // A copy in key order; the plug-in iterates the values in this same order.
            shown = new TreeMap<>(active.hook.getTests());
            Map<String, DefaultMutableTreeNode> folders = new TreeMap<>();
            for (TestProgramResult result : shown.values()) {
                Path parent = result.testProgram.fullPath.getParent();
                // The group is the test's folder relative to testDirectory. For /t/cia/x.prg under
                // /t it is "cia"; for /t/x.prg relativize gives "", which the next line turns into
                // ".". Folders outside testDirectory are shown by their full path.
                String name = parent == null ? "." : (parent.startsWith(testDirectory) ? testDirectory.relativize(parent).toString() : parent.toString());
                DefaultMutableTreeNode group = folders.computeIfAbsent(name.isEmpty() ? "." : name, DefaultMutableTreeNode::new);
                // Result nodes persist across rebuilds, so each is detached from its group of an
                // earlier build before joining the new one.
                if (result.node.getParent() != null) ((DefaultMutableTreeNode) result.node.getParent()).remove(result.node);
                group.add(result.node);
            }
            // folders is a TreeMap, so groups appear sorted by name.
            for (DefaultMutableTreeNode group : folders.values()) root.add(group);
        }
        ((DefaultTreeModel) tree.getModel()).reload();
        // Expanding a row raises getRowCount, so the loop also reaches the rows it has just
        // uncovered.
        for (int i = 0; i < tree.getRowCount(); i++) tree.expandRow(i);
        updateSummary();
    }

    private void startTests() {
        if (running || active == null) return;
        String entry = (String) hookBox.getSelectedItem();
        // The selected entry's hook is applied again and the test list read afresh, so the run
        // uses the tree as shown now.
        active.setHook(hookOfEntry.get(entry));
        populateTree();
        if (shown.isEmpty()) {
            statusLine.setText(testDirectory == null ? "Choose a test folder first" : "No tests for this hook");
            return;
        }
        running = true;
        // Disables start, folder and hook choice and enables stop before the run begins.
        update(true);
        timer.start();
        final PlugIn plugin = active;
        final TreeMap<String, TestProgramResult> list = shown;
        // The plug-in's start runs off the event thread. As a daemon thread it does not keep the
        // process alive on exit.
        Thread runner = new Thread(() -> plugin.start(list), "TestBench");
        runner.setDaemon(true);
        runner.start();
    }

    /**
     * Called by a plug-in when the list is done or stopped.
     */
    public void endTests() {
        // Plug-ins call this from their own thread; running and the timer are only touched on the
        // event thread.
        SwingUtilities.invokeLater(() -> {
            running = false;
            timer.stop();
            if (active != null && active.currentTest != null) {
                active.updateStatus();
                // The last result's screenshot came after the last tree update.
                showTest(active.currentTest);
            }
            update(false);
        });
    }

    /**
     * Refreshes buttons, icons and counts; running tells whether a list is being run.
     */
    public void update(boolean isRunning) {
        Runnable r = () -> {
            start.setEnabled(!isRunning);
            stop.setEnabled(isRunning);
            folder.setEnabled(!isRunning);
            hookBox.setEnabled(!isRunning);
            tree.repaint();
            updateSummary();
        };
        // Runs at once on the event thread, otherwise queued there, so plug-ins may call it from
        // any thread.
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    private void tick() {
        // Until a plug-in has been chosen, there is nothing to poll.
        if (active == null) return;
        active.updateStatus();
        TestProgramResult current = active.currentTest;
        if (current != null) showTest(current);
        tree.repaint();
        updateSummary();
    }

    /**
     * Selects a test in the tree and shows its screenshot.
     */
    void showTest(TestProgramResult test) {
        // A new selection makes the tree's listener show the screenshot. When the path is already
        // selected no event fires, so the screenshot is shown directly.
        TreePath path = new TreePath(test.node.getPath());
        if (!path.equals(tree.getSelectionPath())) {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        } else showScreenshot(test);
        ((DefaultTreeModel) tree.getModel()).nodeChanged(test.node);
    }

    private void showScreenshot(TestProgramResult test) {
        // A test with no screenshot yet shows the blank image.
        byte[] image = test.screenshot == null ? blank_compressed : test.screenshot;
        screenshot.setIcon(new ImageIcon(image));
    }

    private void updateSummary() {
        // Labels change width with the status, so every row is measured again.
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        for (TestProgramResult r : shown.values()) {
            // Nodes not attached to the tree are skipped.
            if (r.node.getParent() != null) model.nodeChanged(r.node);
        }
        Map<TestProgramResult.Status, Integer> count = new EnumMap<>(TestProgramResult.Status.class);
        // Counts per status. Statuses not named in the text count only toward the total: 10 tests
        // with 6 passed, 1 failed and 3 still pending give "10 tests: 6 passed, 1 failed, 0 timed
        // out, 0 missing".
        for (TestProgramResult r : shown.values()) count.merge(r.status, 1, Integer::sum);
        summary.setText(shown.size() + " tests: " + count.getOrDefault(TestProgramResult.Status.passed, 0) + " passed, "
                + count.getOrDefault(TestProgramResult.Status.failed, 0) + " failed, "
                + count.getOrDefault(TestProgramResult.Status.timeOut, 0) + " timed out, "
                + count.getOrDefault(TestProgramResult.Status.fileNotFound, 0) + " missing");
    }

    @Override
    public void suspend() {
        // Only hides the window; a running list carries on.
        if (frame != null) frame.setVisible(false);
    }

    @Override
    public void shutdown() {
        // Ends a running list when the application shuts down.
        if (running && active != null) active.stop();
    }
}
