/*
 * Keeps one editable map from host key to machine key for each Commodore machine in a shared
 * static registry, and shows the selected map as a table. Host keys are integer ids from keyId, a
 * key code plus a location bit. Machine keys are single chars, and a mapped value is a short
 * string of them, such as "SD" for SHIFT plus CRSR down. getKeyMap creates each map lazily from
 * defaultMap, and Set, Remove, Defaults and restoreState then change it in place. getState writes
 * every map as a host id, an entry count and key/value pairs, and restoreState reads that format
 * back.
 */
package config;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import input.Keyboard;

/**
 * The "Keyboard Mapping" settings card: the host key -> machine key map of each Commodore
 * machine, editable. The maps live here; CBMKeyboard looks its map up with getKeyMap and reads
 * it on each key, so a change takes effect at once. Kept in the global settings as the "KEYMAP"
 * record (Snapshot).
 * <p>
 * Machine keys are named as in the key matrices: letters and digits stand for themselves, other
 * characters are the PC key in the same place, capitals are special keys. A mapping may hold two
 * machine keys, e.g. SHIFT + CRSR for the cursor keys the machine lacks.
 */
public class KeyboardUI extends JPanel implements Snapshot {

    /**
     * Key ids carry the key location where it matters: right-hand and keypad keys.
     */
    public static final int RIGHT = 0x10000, NUMPAD = 0x20000;

    /**
     * C128 keys outside the C64 matrix: C128_EXTRA + line*8 + PB bit, lines K0-K2 of $D02F.
     */
    public static final char C128_EXTRA = '\uE000';
    /**
     * These two come directly after the 24 C128_EXTRA codes, at offsets 24 and 25, so the range
     * check in machineKeyName does not catch them.
     */
    public static final char CAPS_LOCK = '\uE018';
    public static final char DISPLAY_40_80 = '\uE019';

    private static final String[] C128_EXTRA_NAMES = {
            "HELP", "KEYPAD 8", "KEYPAD 5", "TAB", "KEYPAD 2", "KEYPAD 4", "KEYPAD 7", "KEYPAD 1",
            "ESC", "KEYPAD +", "KEYPAD -", "LINE FEED", "KEYPAD ENTER", "KEYPAD 6", "KEYPAD 9", "KEYPAD 3",
            "ALT", "KEYPAD 0", "KEYPAD .", "CRSR UP (top row)", "CRSR DOWN (top row)", "CRSR LEFT (top row)",
            "CRSR RIGHT (top row)", "NO SCROLL"};

    /**
     * HOSTS and HOST_NAMES are parallel, so a combo index is also the index of its host id.
     */
    private static final String[] HOSTS = {"c64", "c128", "vic20"};
    private static final String[] HOST_NAMES = {"Commodore 64", "Commodore 128", "VIC 20"};

    /**
     * Static, so every panel shares it. Adding a map and serializing all of them both synchronize
     * on this object.
     */
    private static final Map<String, Map<Integer, String>> maps = new TreeMap<>();

    private final JComboBox<String> hostChoice = new JComboBox<>(HOST_NAMES);
    private final JLabel fixedKeys = new JLabel();
    private final JPanel editor = new JPanel(new BorderLayout());
    private final JTextField hostKeyField = new JTextField(14);
    private final JComboBox<String> machineKeyChoice = new JComboBox<>();
    private final JCheckBox withShift = new JCheckBox("with SHIFT");
    private final KeyTable tableModel = new KeyTable();
    private final JTable table = new JTable(tableModel);
    /**
     * Id of the map the table shows; once show has run it is always one of HOSTS.
     */
    private String host = "c64";
    /**
     * Host key id chosen by a key press or a row selection. -1 means none, and then Set and Remove
     * do nothing.
     */
    private int capturedKey = -1;
    /**
     * Kept in the same order as the machineKeyChoice items, so a selected index maps straight to a
     * char.
     */
    private char[] machineKeys = new char[0];

    public KeyboardUI() {
        super(new BorderLayout());
        final JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Machine:"));
        top.add(hostChoice);
        add(top, BorderLayout.NORTH);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setFocusable(false);
        table.setPreferredScrollableViewportSize(new Dimension(420, 240));
        editor.add(new JScrollPane(table), BorderLayout.CENTER);

        final JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT));
        edit.setBorder(BorderFactory.createTitledBorder("Change"));
        hostKeyField.setEditable(false);
        hostKeyField.setText("click, press a key");
        // With focus traversal keys off, Tab reaches keyPressed and can be captured as a host key
        // instead of moving focus.
        hostKeyField.setFocusTraversalKeysEnabled(false);
        hostKeyField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                capturedKey = keyId(e);
                hostKeyField.setText(keyName(capturedKey));
                e.consume();
            }
        });
        edit.add(new JLabel("Host key:"));
        edit.add(hostKeyField);
        edit.add(new JLabel("Machine key:"));
        edit.add(machineKeyChoice);
        edit.add(withShift);
        final JButton set = new JButton("Set");
        set.addActionListener(e -> setMapping());
        final JButton remove = new JButton("Remove");
        remove.addActionListener(e -> removeMapping());
        final JButton defaults = new JButton("Defaults");
        defaults.addActionListener(e -> {
            // Resets the map in place, so the registry keeps the same map object instead of a
            // replacement.
            final Map<Integer, String> map = getKeyMap(host);
            map.clear();
            map.putAll(defaultMap(host));
            tableModel.refresh();
        });
        edit.add(set);
        edit.add(remove);
        edit.add(defaults);
        editor.add(edit, BorderLayout.SOUTH);
        add(editor, BorderLayout.CENTER);

        table.getSelectionModel().addListSelectionListener(e -> {
            final int row = table.getSelectedRow();
            // Skips intermediate selection events and a cleared selection, which reports row -1.
            if (e.getValueIsAdjusting() || row < 0)
                return;
            capturedKey = tableModel.keyAt(row);
            hostKeyField.setText(keyName(capturedKey));
            final String value = getKeyMap(host).get(capturedKey);
            if (value == null || value.isEmpty())
                return;
            // The last char is the main key and a leading 'S' marks SHIFT. "SD" selects CRSR ↓
            // with the box ticked, while a lone "S" leaves the box unticked because its length is
            // 1.
            final char last = value.charAt(value.length() - 1);
            withShift.setSelected(value.length() > 1 && value.charAt(0) == 'S');
            // Matches by char because machineKeys and the combo share one order. A value naming a
            // key missing from this host's list leaves the combo unchanged.
            for (int i = 0; i < machineKeys.length; i++)
                if (machineKeys[i] == last)
                    machineKeyChoice.setSelectedIndex(i);
        });
        // Changing the combo calls show, and show sets the combo only when its index differs, so
        // the two do not call each other in a loop.
        hostChoice.addActionListener(e -> show(HOSTS[hostChoice.getSelectedIndex()]));
        init();
    }

    /**
     * Shows the map of the machine now running (called when a machine connects its keyboard).
     */
    public void init() {
        // Falls back to the C64 map when hostID is null.
        show(GameLoopController.hostID == null ? "c64" : GameLoopController.hostID);
    }

    private void show(String hostID) {
        // For the Atari 2600 only the editor is swapped for a text label. host, the table and
        // capturedKey keep their previous values.
        if ("atari2600".equals(hostID)) {
            // The Atari 2600 has no keyboard: its keys are fixed (AtariInput).
            remove(editor);
            fixedKeys.setText("<html>The Atari 2600 keys are fixed: numeric keypad = joystick, right Ctrl = fire, "
                    + "F2 = colour/B&amp;W, F3 / F6 = difficulty switches, F7 = select, F8 = reset.</html>");
            add(fixedKeys, BorderLayout.CENTER);
            revalidate();
            repaint();
            return;
        }
        // An id not in HOSTS, null included, keeps index 0 and is shown as "c64".
        int index = 0; // other Commodore hosts (the SID player) edit the C64 map
        for (int i = 0; i < HOSTS.length; i++)
            if (HOSTS[i].equals(hostID))
                index = i;
        hostID = HOSTS[index];
        // Removing the label and adding the editor back undoes the Atari layout. Both calls also
        // work when the editor is already in place.
        remove(fixedKeys);
        add(editor, BorderLayout.CENTER);
        host = hostID;
        if (hostChoice.getSelectedIndex() != index)
            hostChoice.setSelectedIndex(index);
        // The combo is rebuilt from machineKeys so the two stay in step. The C128 list is 26
        // entries longer than the others.
        machineKeys = machineKeys(host);
        machineKeyChoice.removeAllItems();
        for (char c : machineKeys)
            machineKeyChoice.addItem(machineKeyName(c));
        // Clears the pending key, so a key picked for the previous machine cannot be set on this
        // one.
        capturedKey = -1;
        hostKeyField.setText("click, press a key");
        tableModel.refresh();
        revalidate();
        repaint();
    }

    private void setMapping() {
        final int i = machineKeyChoice.getSelectedIndex();
        if (capturedKey < 0 || i < 0)
            return;
        final char key = machineKeys[i];
        // SHIFT is prefixed only to keys other than SHIFT. CRSR ↓ with the box ticked stores "SD",
        // while left SHIFT stays "S". Any earlier value for the host key is replaced.
        getKeyMap(host).put(capturedKey, withShift.isSelected() && key != 'S' ? "S" + key : String.valueOf(key));
        tableModel.refresh();
    }

    private void removeMapping() {
        if (capturedKey < 0)
            return;
        getKeyMap(host).remove(capturedKey);
        tableModel.refresh();
    }

    // ------------------------------------------------------------------ the maps

    /**
     * The live map of a machine ("c64", "c128", "vic20"; other CBM hosts get the C64 defaults).
     */
    public static Map<Integer, String> getKeyMap(String hostID) {
        // Every id other than "c128" or "vic20", null included, shares the "c64" map.
        final String h = "c128".equals(hostID) || "vic20".equals(hostID) ? hostID : "c64";
        synchronized (maps) {
            // Each host's map is created once from its defaults, and later calls return that same
            // object. ConcurrentHashMap lets the map be read and edited from different threads.
            return maps.computeIfAbsent(h, id -> new ConcurrentHashMap<>(defaultMap(id)));
        }
    }

    /**
     * Host key id of a key event: the key code, plus RIGHT or NUMPAD by location.
     */
    public static int keyId(KeyEvent e) {
        // The location bits sit above the 16-bit key code. Right Shift becomes VK_SHIFT | 0x10000,
        // while left Shift keeps the plain code, which matches the "S"/"T" pair in defaultMap.
        int id = e.getKeyCode();
        if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_RIGHT)
            id |= RIGHT;
        else if (e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD)
            id |= NUMPAD;
        return id;
    }

    public static String keyName(int id) {
        // The mask strips the location bits so getKeyText sees the plain key code. The suffixes
        // then name the location.
        String name = KeyEvent.getKeyText(id & 0xFFFF);
        if ((id & RIGHT) != 0)
            name += " (right)";
        if ((id & NUMPAD) != 0)
            name += " (keypad)";
        return name;
    }

    /**
     * The machine keys a map may name.
     */
    public static char[] machineKeys(String hostID) {
        // 26 letters, 10 digits, 12 punctuation chars and 16 capitals for special keys make 64,
        // and RESTORE makes 65. The C128 adds its 24 extra keys, CAPS LOCK and 40/80 DISPLAY, for
        // 91 in all.
        final StringBuilder keys = new StringBuilder("abcdefghijklmnopqrstuvwxyz0123456789 ,./;'[]-=|`XVCSTEBHULRDMNOP");
        keys.append(Keyboard.RESTORE);
        if ("c128".equals(hostID)) {
            for (int i = 0; i < 24; i++)
                keys.append((char) (C128_EXTRA + i));
            keys.append(CAPS_LOCK).append(DISPLAY_40_80);
        }
        return keys.toString().toCharArray();
    }

    public static String machineKeyName(char c) {
        // The 24 extra codes are named by their offset into C128_EXTRA_NAMES.
        if (c >= C128_EXTRA && c < C128_EXTRA + 24)
            return C128_EXTRA_NAMES[c - C128_EXTRA];
        switch (c) {
            case CAPS_LOCK: return "CAPS LOCK";
            case DISPLAY_40_80: return "40/80 DISPLAY";
            case Keyboard.RESTORE: return "RESTORE";
            case ' ': return "SPACE";
            // A punctuation char stands for the PC key in the same place, so the label shows the
            // machine's keycap: '[' is shown as "@".
            case '[': return "@";
            case ']': return "*";
            case ';': return ":";
            case '\'': return ";";
            case '-': return "+";
            case '=': return "-";
            case '|': return "=";
            case '`': return "\u2190";
            case 'X': return "RUN/STOP";
            case 'V': return "C=";
            case 'C': return "CTRL";
            case 'S': return "SHIFT (left)";
            case 'T': return "SHIFT (right)";
            case 'E': return "RETURN";
            case 'B': return "INST/DEL";
            case 'H': return "CLR/HOME";
            case 'U': return "\u2191";
            case 'L': return "\u00A3";
            case 'R': return "CRSR \u2192";
            case 'D': return "CRSR \u2193";
            case 'M': return "F1";
            case 'N': return "F3";
            case 'O': return "F5";
            case 'P': return "F7";
            // Letters and digits are shown as themselves, upper-cased.
            default: return String.valueOf(c).toUpperCase();
        }
    }

    /**
     * Joins the name of each char, so "SD" reads "SHIFT (left) + CRSR ↓".
     */
    private static String valueName(String value) {
        final StringBuilder name = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (i > 0)
                name.append(" + ");
            name.append(machineKeyName(value.charAt(i)));
        }
        return name.toString();
    }

    /**
     * Keys in the same place as on the machine, cursor keys and F2-F8 through SHIFT.
     */
    static Map<Integer, String> defaultMap(String hostID) {
        final Map<Integer, String> m = new LinkedHashMap<>();
        for (int c = KeyEvent.VK_A; c <= KeyEvent.VK_Z; c++)
            m.put(c, String.valueOf((char) (c - KeyEvent.VK_A + 'a')));
        for (int c = KeyEvent.VK_0; c <= KeyEvent.VK_9; c++)
            m.put(c, String.valueOf((char) c));
        m.put(KeyEvent.VK_SPACE, " ");
        m.put(KeyEvent.VK_COMMA, ",");
        m.put(KeyEvent.VK_PERIOD, ".");
        m.put(KeyEvent.VK_SLASH, "/");
        m.put(KeyEvent.VK_SEMICOLON, ";");
        m.put(KeyEvent.VK_QUOTE, "'");
        m.put(KeyEvent.VK_OPEN_BRACKET, "[");
        m.put(KeyEvent.VK_CLOSE_BRACKET, "]");
        m.put(KeyEvent.VK_MINUS, "-");
        m.put(KeyEvent.VK_EQUALS, "=");
        m.put(KeyEvent.VK_BACK_SLASH, "|");
        m.put(KeyEvent.VK_BACK_QUOTE, "`");
        m.put(KeyEvent.VK_ESCAPE, "X");
        m.put(KeyEvent.VK_TAB, "C");
        m.put(KeyEvent.VK_CONTROL, "V");
        m.put(KeyEvent.VK_SHIFT, "S");
        m.put(KeyEvent.VK_SHIFT | RIGHT, "T");
        m.put(KeyEvent.VK_ENTER, "E");
        m.put(KeyEvent.VK_BACK_SPACE, "B");
        m.put(KeyEvent.VK_HOME, "H");
        m.put(KeyEvent.VK_DELETE, "U");
        m.put(KeyEvent.VK_INSERT, "L");
        m.put(KeyEvent.VK_PAGE_UP, String.valueOf(Keyboard.RESTORE));
        m.put(KeyEvent.VK_RIGHT, "R");
        m.put(KeyEvent.VK_DOWN, "D");
        // The machine has only right and down cursor keys, so left and up are SHIFT plus those
        // keys: "SR" and "SD".
        m.put(KeyEvent.VK_LEFT, "SR");
        m.put(KeyEvent.VK_UP, "SD");
        m.put(KeyEvent.VK_F1, "M");
        // Even function keys are likewise SHIFT plus the odd key before them: F2 is "SM", SHIFT +
        // F1.
        m.put(KeyEvent.VK_F2, "SM");
        m.put(KeyEvent.VK_F3, "N");
        m.put(KeyEvent.VK_F4, "SN");
        m.put(KeyEvent.VK_F5, "O");
        m.put(KeyEvent.VK_F6, "SO");
        m.put(KeyEvent.VK_F7, "P");
        m.put(KeyEvent.VK_F8, "SP");
        if ("c128".equals(hostID)) {
            m.put(KeyEvent.VK_F9, extra(0, 0)); // HELP
            m.put(KeyEvent.VK_F10, extra(1, 3)); // LINE FEED
            m.put(KeyEvent.VK_F11, extra(2, 0)); // ALT
            m.put(KeyEvent.VK_END, extra(1, 0)); // ESC
            m.put(KeyEvent.VK_PAGE_DOWN, extra(0, 3)); // TAB
            m.put(KeyEvent.VK_SCROLL_LOCK, extra(2, 7)); // NO SCROLL
            m.put(KeyEvent.VK_F12, String.valueOf(DISPLAY_40_80));
            m.put(KeyEvent.VK_CAPS_LOCK, String.valueOf(CAPS_LOCK));
            // Line and bit pairs for keypad 0 to 9. NUMPAD0 gets extra(2, 1), which is index 17,
            // KEYPAD 0.
            final int[][] keypad = {{2, 1}, {0, 7}, {0, 4}, {1, 7}, {0, 5}, {0, 2}, {1, 5}, {0, 6}, {0, 1}, {1, 6}};
            for (int i = 0; i < 10; i++)
                m.put(KeyEvent.VK_NUMPAD0 + i, extra(keypad[i][0], keypad[i][1]));
            m.put(KeyEvent.VK_ADD, extra(1, 1));
            m.put(KeyEvent.VK_SUBTRACT, extra(1, 2));
            m.put(KeyEvent.VK_DECIMAL, extra(2, 2));
            // Numpad Enter carries the NUMPAD bit, so it has its own entry apart from the main
            // Enter, which maps to "E".
            m.put(KeyEvent.VK_ENTER | NUMPAD, extra(1, 4));
        }
        return m;
    }

    private static String extra(int line, int bit) {
        return String.valueOf((char) (C128_EXTRA + line * 8 + bit));
    }

    // ------------------------------------------------------------------ settings record

    @Override
    public byte[] getState() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Holding the registry lock stops hosts being added while they are counted and
            // written.
            synchronized (maps) {
                out.writeInt(maps.size());
                for (Map.Entry<String, Map<Integer, String>> host : maps.entrySet()) {
                    out.writeUTF(host.getKey());
                    // Copying into a TreeMap writes the entries sorted by key id.
                    final Map<Integer, String> map = new TreeMap<>(host.getValue());
                    out.writeInt(map.size());
                    for (Map.Entry<Integer, String> e : map.entrySet()) {
                        out.writeInt(e.getKey());
                        out.writeUTF(e.getValue());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }

    @Override
    public void restoreState(byte[] state) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(state))) {
            final int hosts = in.readInt();
            for (int h = 0; h < hosts; h++) {
                final String hostID = in.readUTF();
                final int n = in.readInt();
                // All of a host's entries are read before its live map is touched. A read failure
                // partway through leaves that map unchanged, and hosts already restored stay
                // restored.
                final Map<Integer, String> read = new TreeMap<>();
                for (int i = 0; i < n; i++) {
                    final int key = in.readInt();
                    read.put(key, in.readUTF());
                }
                // The same map object: keyboards already holding it see the change.
                final Map<Integer, String> map = getKeyMap(hostID);
                // Clearing first means keys missing from the record lose their mapping. getKeyMap
                // also folds an unknown stored id into "c64".
                map.clear();
                map.putAll(read);
            }
        } catch (IOException e) {
            System.out.println("Keyboard map not restored: " + e.getMessage());
        }
        // Runs after a failure too, so the table shows whatever was restored.
        tableModel.refresh();
    }

    @Override
    public boolean include() {
        return false;
    }

    @Override
    public int getSnapshotSize() {
        // The size is found by serializing all maps, so each call costs a full getState.
        return getState().length;
    }

    // ------------------------------------------------------------------ table

    private class KeyTable extends AbstractTableModel {
        /**
         * Sorted host key ids of the shown map. They are re-read only on refresh, while cell
         * values are looked up live.
         */
        private final List<Integer> rows = new ArrayList<>();

        void refresh() {
            rows.clear();
            // The TreeMap copy sorts ids in ascending order, so plain key codes come before their
            // RIGHT and NUMPAD variants.
            rows.addAll(new TreeMap<>(getKeyMap(host)).keySet());
            fireTableDataChanged();
        }

        int keyAt(int row) {
            return rows.get(row);
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Host key" : "Machine key";
        }

        @Override
        public Object getValueAt(int row, int column) {
            final int key = rows.get(row);
            if (column == 0)
                return keyName(key);
            final String value = getKeyMap(host).get(key);
            // A key removed from the map since the last refresh shows an empty machine-key cell.
            return value == null ? "" : valueName(value);
        }
    }
}
