/*
 * Loads and saves machine snapshots through a shared ZSF object, and puts a preview pane beside
 * the file chooser. When the selection changes, a background worker parses the chosen file into
 * zsf, pulls out an embedded screenshot, and repaints the screenshot and header fields. load
 * parses the file again before handing control to the game loop. Saving runs in stages: the saveAs
 * action records the machine and asks the game loop for a snapshot, createSnapshot serialises that
 * machine's included modules into ss_buffer, and writeToFile writes the buffer out.
 * restoreSnapshot applies a parsed zsf back onto a machine.
 */
package config;

import app.Application;
import app.ApplicationManager;

import files.FileFormat;
import files.FileLoader;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import model.MicroComputer;
import model.commodore128.StartC128;

import ui.video.RescaledImage;

public class SnapshotFileLoader extends FileLoader {

    /**
     * Machine chosen by the last saveAs action. createSnapshot reads it, so that action must run
     * first.
     */
    private int applicationId;
    /**
     * Write cursor into ss_buffer, used by write_ss.
     */
    private int ss_pos;
    private byte[] ss_buffer;
    /**
     * Path that was last previewed. An empty value lets the next selection be parsed even if it
     * names the same file.
     */
    private String lastSelected = "";
    private final ZSF zsf;

    public SnapshotFileLoader(ZSF zsf) {
        // zsf is the only accepted format, and browsing starts in the application's jar directory.
        super(new FileFormat[] {zsf}, "Snapshot", new File(Application.jarDir));
        this.zsf = zsf;
    }

    @Override
    public JPanel createPanel(FileLoader.CustomJFileChooser chooser) {
        final RescaledImage image = new RescaledImage(400, 300);
        final JLabel screenshotLabel = new JLabel();
        final ByteArrayOutputStream s = new ByteArrayOutputStream();
        try {
            // The blank placeholder is an all-black 400x300 image, PNG-encoded and then turned
            // back into an icon from those bytes.
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "PNG", s);
        } catch (IOException e) {
            e.printStackTrace();
        }
        final byte[] blankCompressed = s.toByteArray();
        final ImageIcon blankImage = new ImageIcon(blankCompressed);
        // this displays the header data
        final JComponent panel = new JComponent() {
            private int y, height;

            @Override
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                final FontMetrics fm = g.getFontMetrics();
                // The first baseline and the row step both equal the font height, so the first row
                // sits one line down and each later row one line lower.
                height = y = fm.getHeight();
                updateText(g, "Header:", zsf.header);
                // A major version of 0, as after reset, shows "-.-". Otherwise, for example, 4 and
                // 0 show "4.0".
                updateText(g, "Snapshot Version:", zsf.VMAJOR == 0 ? "-.-" : zsf.VMAJOR
                        + "." + zsf.VMINOR);
                updateText(g, "Machine Name:", zsf.MODULENAME);
            }

            private void updateText(Graphics g, String column1, String column2) {
                g.drawString(column1, 0, y);
                // The value column starts 120 pixels in, next to its label.
                g.drawString(column2, 120, y);
                y += height;
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(350, 200);
            }

            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        // Every chooser property change starts a worker. The lastSelected check makes repeated
        // events for the same file do nothing.
        chooser.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                final SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() {
                        final File selected = chooser.getSelectedFile();
                        final String f = selected == null ? null : selected.toString();
                        if ((f != null) && !f.equals(lastSelected)) {
                            lastSelected = f;
                            // Selections that arrive while the dialog is hidden are not parsed.
                            if (chooser.dialogBox.isVisible()) {
                                // zsf is reset before parsing so fields from the previous file do
                                // not carry over into this preview.
                                zsf.reset();
                                zsf.prepareFileBuffer(Application.readFile(chooser
                                        .getSelectedFile()));
                                byte[] screenshot = null;
                                // C64 and C128 snapshots carry the image inside their SETTINGS
                                // entry. Files with a C64SETTINGS entry are restored into a config
                                // named "snapshotPreview", and its "screenshot" item is read.
                                if (zsf.files.containsKey("SETTINGS")) {
                                    switch (zsf.MODULENAME) {
                                        case "C64":
                                        case "C128":
                                            screenshot = getC64Image(zsf.files.get("SETTINGS"));
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (zsf.files.containsKey("C64SETTINGS")) {
                                    final Config config = ConfigManager.getConfig("snapshotPreview");
                                    config.restoreState(zsf.file.get("C64SETTINGS"));
                                    screenshot = config.getItem("screenshot");
                                }

                                if (screenshot != null) {
                                    BufferedImage source = null;
                                    try {
                                        source = ImageIO.read(new ByteArrayInputStream(screenshot));
                                        if (source != null) {
                                            // The DataBufferInt cast below needs an int-packed
                                            // raster, so any other image type is redrawn into a
                                            // TYPE_INT_RGB copy first.
                                            if (source.getType() != BufferedImage.TYPE_INT_RGB) {
                                                final BufferedImage dest = new BufferedImage(
                                                        source.getWidth(), source.getHeight(),
                                                        BufferedImage.TYPE_INT_RGB);
                                                dest.createGraphics().drawImage(source, 0, 0, null);
                                                source = dest;
                                            }
                                            final DataBufferInt dataBuffer = (DataBufferInt) source
                                                    .getRaster().getDataBuffer();
                                            final int[] data = dataBuffer.getData();
                                            image.setSourceImage(source.getWidth(),
                                                    source.getHeight(), data);
                                            // The decoded pixels are rescaled to the fixed 400x300
                                            // preview size.
                                            image.setSize(400, 300);
                                            image.render();
                                        }
                                    } catch (final IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Bytes that ImageIO cannot decode leave source null, which
                                    // shows the blank image.
                                    screenshotLabel.setIcon(source == null ? blankImage
                                            : new ImageIcon(image.processedImage));
                                } else {
                                    screenshotLabel.setIcon(blankImage);
                                }
                                panel.repaint();
                            }
                        }
                        return null;
                    };

                    @Override
                    protected void done() {
                        super.done();
                        // done runs after the background work. A cleared selection resets the
                        // preview and lastSelected, so choosing the same file again gets parsed.
                        if (chooser.getSelectedFile() == null) {
                            lastSelected = "";
                            screenshotLabel.setIcon(blankImage);
                            zsf.reset();
                            panel.repaint();
                        }
                    }
                };
                worker.execute();
            }
        });
        final JPanel diskPreview = new JPanel(new GridLayout(2, 1));
        final JPanel preview = new JPanel(new FlowLayout(FlowLayout.LEFT));
        preview.setBorder(BorderFactory.createTitledBorder("Preview"));
        screenshotLabel.setIcon(blankImage);
        preview.add(screenshotLabel);
        diskPreview.add(preview);
        diskPreview.add(panel);
        final JPanel box = new JPanel(new BorderLayout());
        box.add(diskPreview, BorderLayout.EAST);
        box.add(chooser, BorderLayout.CENTER);
        return box;
    }

    /*
     * bytes 8-11 hold the screenShot size (limited to 1MB), followed by the
     * compressed screenShot data
     */
    private static byte[] getC64Image(int[] data) {
        // data needs more than 12 entries; 12 or fewer return null. The size is little-endian:
        // entries 0x10, 0x27, 0, 0 at indices 8 to 11 give 10000.
        if (data.length > 12) {
            final int screenShotSize = data[8] | data[9] << 8 | data[10] << 16 | data[11] << 24;
            // Rejects negative lengths, images over 1MB and lengths that run past the end of the
            // data.
            if ((screenShotSize < 0) || (screenShotSize > 1024 * 1024) || (screenShotSize > (data.length) - 12)) {
                System.out.println("Snapshot image Error ");
                return null;
            }
            final byte[] screenShotCompressed = new byte[screenShotSize];
            for (int i = 0; i < screenShotSize; i++) {
                // Each int holds one byte value, and the mask keeps only its low 8 bits.
                screenShotCompressed[i] = (byte) (data[i + 12] & 0xFF);
            }
            return screenShotCompressed;
        } else {
            return null;
        }
    }

    @Override
    public void load() {
        // The chosen file is parsed here, since the preview may have skipped it.
        zsf.loadFile(filename);
        GameLoopController.loadSnapshot();
    }

    @Override
    protected Action saveAs(int device) {
        return new AbstractAction("Save " + ConfigConstants.getApplicationShortName(device)
                + " snapshot", save_as_icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The device is stored before the snapshot request, because createSnapshot looks
                // the machine up by it.
                applicationId = device;
                currentFilter = saveFilter();
                GameLoopController.createSnapshot();
            }
        };

    }

    @Override
    protected void writeToFile() {
        // Writes whatever createSnapshot last put in ss_buffer, so createSnapshot must have run
        // first.
        Application.writeFile(new File(filename), ss_buffer);

    }

    public void restoreSnapshot(MicroComputer computer) {
        // Steps run in this order: PLA hard reset, module restore, the C128 mode switch, then
        // cleanState. C64 mode is forced only when a C128 loads a snapshot whose machine name is
        // "C64".
        computer.getPLA("c:").hardReset();
        computer.snapshot.read(zsf);
        if ((computer.id == ConfigConstants.C128) && zsf.MODULENAME.equals("C64")) {
            ((StartC128) computer).c128pla.forceC64Mode();
        }
        computer.cleanState();
    }

    public void createSnapshot() {

        final String name = ConfigConstants.getApplicationShortName(applicationId);
        final MicroComputer computer = (MicroComputer) ApplicationManager.getApp(name);
        final SnapshotHandler snapshotHandler = computer.snapshot;

        ss_pos = 0;
        // 37 header bytes are 19 of text, 2 of version and 16 of machine name. Each included
        // module adds its size plus a 22-byte record header, so modules of 100 and 50 bytes give
        // 37 + 122 + 72 = 231.
        int snapshot_size = 37;
        for (final Map.Entry<String, Snapshot> entry : snapshotHandler.modules.entrySet()) {
            if (entry.getValue().include()) {
                // getSnapshotSize must equal the length of getState for this module, or the writes
                // below overrun the buffer or leave zeros at its end.
                snapshot_size += entry.getValue().getSnapshotSize() + 22;
            }
        }

        ss_buffer = new byte[snapshot_size];
        System.out.println("Snapshot_size=" + snapshot_size);

        final String fileHeader = "Z64K Snapshot File";
        // The text is 18 characters, so the 19-byte field ends with one zero byte.
        pad_string(fileHeader, 19);

        // Version bytes: major 4, minor 0.
        write_ss(4);
        write_ss(0);
        pad_string(name.toUpperCase(), 16);


        // modules is a TreeMap, so records are written in key order, the same order used to size
        // the buffer.
        for (final Map.Entry<String, Snapshot> entry : snapshotHandler.modules.entrySet()) {
            if (entry.getValue().include()) {
                pad_string(entry.getKey(), 16);
                write_ss(0);
                write_ss(0);
                final byte[] ss_data = entry.getValue().getState();
                // The length field counts the 22-byte record header too: a 100-byte state is
                // written as 122.
                write_dword(ss_data.length + 22);
                // Each byte widens to int here, and write_ss truncates it back.
                for (final int d : ss_data) {
                    write_ss(d);
                }
            }
        }
    }

    private void pad_string(String s, int n) {
        for (int i = 0; i < n; i++) {
            // Names longer than n are cut to n bytes, shorter ones are zero-padded, and each char
            // keeps only its low byte.
            write_ss(i < s.length() ? s.charAt(i) : 0);
        }

    }

    private void write_ss(int s) {
        ss_buffer[ss_pos++] = (byte) s;
    }

    private void write_dword(int d) {
        for (int i = 0; i < 4; i++) {
            // Little-endian: 122 is written as 7A 00 00 00.
            write_ss(d & 0xFF);
            d >>= 8;
        }
    }


}
