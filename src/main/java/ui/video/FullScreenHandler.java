package ui.video;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The full-screen settings shared by every screen, and the switch between window and full
 * screen (Alt+Enter).
 */
public class FullScreenHandler extends FullScreenDevice {

    /**
     * The "Full Screen" settings card: the method (borderless or exclusive) and keep aspect.
     */
    public JPanel fullScreenSettings() {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        final JPanel methods = new JPanel();
        methods.setLayout(new BoxLayout(methods, BoxLayout.PAGE_AXIS));
        methods.setBorder(BorderFactory.createTitledBorder("Full screen method"));
        method.populate(methods);
        final JPanel options = new JPanel();
        options.setLayout(new BoxLayout(options, BoxLayout.PAGE_AXIS));
        options.setBorder(BorderFactory.createTitledBorder("Options"));
        options.add(keep_aspect);
        panel.add(methods);
        panel.add(options);
        return panel;
    }

    /**
     * Switches vdu between its window and full screen, using the method chosen here.
     */
    public void toggleFullScreen(VDU vdu) {
        vdu.fullScreen = this;
        vdu.requestedFullscreenState(!vdu.fullScreenMode);
    }
}
