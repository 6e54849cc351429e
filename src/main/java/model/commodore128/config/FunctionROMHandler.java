package model.commodore128.config;

import app.Application;

import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import rom.ROMHandler;

import ui.FileSelector;

/**
 * The internal and external function ROM sockets of the C128. A ticked socket with a file copies
 * that file into the socket's two 16K system ROM arrays (lo at $8000, hi at $C000); the arrays are
 * filled in place, since the MMU keeps references to them. Unticked, the socket reads 0.
 */
public class FunctionROMHandler {
    public final Socket internal;
    public final Socket external;

    public FunctionROMHandler(String hostId) {
        internal = new Socket(hostId, "internal", "Internal function ROM");
        external = new Socket(hostId, "external", "External function ROM");
    }

    public static class Socket {
        public final JCheckBox checkBox;
        public final JComponent field;
        private final int[] lo, hi;
        private File romFile;

        Socket(String hostId, String name, String title) {
            lo = ROMHandler.getSystemROM(hostId, name + "lo");
            hi = ROMHandler.getSystemROM(hostId, name + "hi");
            checkBox = new JCheckBox(title);
            FileSelector selector = new FileSelector(new JLabel("File:"), false) {
                @Override
                public boolean selectFile(File selected) {
                    if (selected == null || !selected.isFile()) return false;
                    romFile = selected;
                    Socket.this.copyRom();
                    return super.selectFile(selected);
                }

                @Override
                protected void eject() {
                    super.eject();
                    romFile = null;
                    Socket.this.copyRom();
                }
            };
            field = selector;
            checkBox.addItemListener(e -> copyRom());
        }

        /**
         * Fills the two arrays from the file (repeated to fill 32K) or clears them.
         */
        private void copyRom() {
            Arrays.fill(lo, 0);
            Arrays.fill(hi, 0);
            if (!checkBox.isSelected() || romFile == null) return;
            byte[] data = Application.readFile(romFile);
            if (data.length == 0) return;
            for (int i = 0; i < 0x8000; i++) {
                int value = data[i % Math.min(data.length, 0x8000)] & 0xFF;
                if (i < 0x4000) lo[i] = value;
                else hi[i - 0x4000] = value;
            }
        }
    }
}
