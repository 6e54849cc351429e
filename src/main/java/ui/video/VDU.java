/*
 * A Swing panel that shows a video signal's frames, switches the host frame between windowed,
 * borderless and exclusive fullscreen display, and produces PNG screenshots. A renderer thread
 * loops while holding the panel's own monitor: it calls draw, then waits until refresh or
 * startRenderer(false) notifies it. draw lets only one caller at a time into refreshImage, which
 * applies any pending mode change, resizes, crops the signal into the rescaled output, and then
 * either repaints or hands the image to the fullscreen device. Screenshot requests fill a
 * boundaries holder, render while holding the monitor, and then run a one-shot callback.
 */
package ui.video;

import app.Application;

import config.Snapshot;

import input.Keyboard;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ui.Components;

@SuppressWarnings("serial")
public class VDU extends JPanel implements Snapshot {

  /**
   * Target output size: refreshImage sets it from the panel size after a resize, forceAspectRatio
   * computes it, and resizeScreen replaces screenWidth with the width the output actually took.
   */
  int screenWidth, screenHeight;

  /**
   * NONE and IDLE reach only the default branches of the switches below, so a refresh in either
   * mode neither repaints nor changes the frame.
   */
  static enum SCREENMODE {
    NONE, IDLE, WINDOW, EXCLUSIVE, BORDERLESS
  }

  /**
   * Each refreshImage compares this with requestedMode, and any difference makes it run setMode
   * first.
   */
  SCREENMODE currentMode = SCREENMODE.NONE;

  private SCREENMODE requestedMode = SCREENMODE.WINDOW;

  /**
   * Static, so it applies to every instance; when false, setMode and startRenderer do nothing.
   */
  public static boolean allowDisplay = true;

  /**
   * Lets a second caller of draw skip the frame instead of blocking while the renderer thread, the
   * resize listener or a mode request is already drawing.
   */
  private final AtomicBoolean lock = new AtomicBoolean();
  private volatile boolean resize = false;
  /**
   * While requestResize is true, resizeScreen runs after each successful crop and the resize
   * listener stays detached; isRunning is volatile so the renderer loop sees a stop request.
   */
  private volatile boolean requestResize, isRunning;
  private Runnable screenshotAction = Application.nullCommand;
  private final RescaledImage output = new RescaledImage();
  public VideoSignal videoSignal;

  private long startTime = 0L;
  private final int id;
  private final Object rendererMonitor;

  private final ComponentListener resizeListener;
  public final JFrame frame;
  private Keyboard keyboard;
  private final ScreenBoundaries screenshotBoundaries = new ScreenBoundaries();
  private boolean firstRun = true;

  FullScreenDevice fullScreen;
  boolean fullScreenMode;
  protected JTextField status = new JTextField();
  public JPanel rightPanel = new JPanel();
  private JPanel bottom = new JPanel(new BorderLayout());
  public byte[] screenshot = new byte[0];

  public VDU(final int id, final JFrame frame) {
    // The panel itself is the monitor, so wait and notify pair with any synchronized block on this
    // panel.
    rendererMonitor = this;
    setLayout(new BorderLayout());
    resizeListener = new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        // The flag is set before draw so refreshImage re-reads the panel size on this same pass.
        resize = true;
        draw();
      }
    };
    add(output.image, BorderLayout.CENTER);
    setFocusTraversalKeysEnabled(false);

    // wait releases the monitor, so refresh and startRenderer can enter it and notify; an
    // interrupt is only printed and the loop keeps running while isRunning holds.
    rendererThread = new Runnable() {
      @Override
      public void run() {
        System.out.println("Renderer started " + id);
        while (isRunning) {
          synchronized (rendererMonitor) {
            try {
              draw();
              rendererMonitor.wait();
            } catch (final InterruptedException e) {
              e.printStackTrace();
            }
          }
        }

        // Stopping in window mode saves the frame state and drops to NONE, so the next refresh
        // after a restart rebuilds the window; any other mode is stored on the screen component
        // instead.
        if (currentMode == SCREENMODE.WINDOW) {
          saveState();
          currentMode = SCREENMODE.NONE;
          requestResize(true);
        } else {
          videoSignal.sd.screenComponent.mode = currentMode;
        }
        videoSignal.clear();
        System.out.println("Renderer " + id + " terminated");
      }
    };

    this.id = id;
    this.frame = frame;
    // Set directly rather than through requestResize(true), so the resize listener is first
    // attached only when resizeScreen later calls requestResize(false).
    requestResize = true;

    bottom.add(status, BorderLayout.WEST);
    bottom.add(rightPanel, BorderLayout.EAST);
    status.setEditable(false);
    status.setFocusable(false);

    // A click gives the panel focus so the connected keyboard listener receives key events.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        requestFocus();
        super.mouseClicked(e);
      }
    });
  }

  public void setMode(final boolean setLocation) {

    if (allowDisplay) {
      switch (requestedMode) {

      case WINDOW:
        if (currentMode == SCREENMODE.BORDERLESS || currentMode == SCREENMODE.EXCLUSIVE) {
          if (currentMode == SCREENMODE.EXCLUSIVE)
            fullScreen.setFullScreen(false, frame);

          frame.setExtendedState(JFrame.NORMAL);
          // The frame is disposed first because Swing refuses setUndecorated on a displayable
          // frame.
          frame.dispose();
          frame.setUndecorated(false);
        }
        output.keepAspectRatio = false;
        windowedMode(setLocation);
        break;

      case BORDERLESS:
        if (currentMode == SCREENMODE.WINDOW) {
          saveState();
        }

        output.keepAspectRatio = fullScreen.keep_aspect.isSelected();
        frame.dispose();
        frame.setUndecorated(true);
        frame.getContentPane().removeAll();
        frame.add(this);
        frame.setJMenuBar(null);
        frame.setVisible(true);
        // Position saved by saveState when the window was left.
        frame.setLocation(location);
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        requestFocus();

        break;

      case EXCLUSIVE:
        if (currentMode == SCREENMODE.WINDOW) {
          saveState();
        }
        fullScreen.setFullScreen(true, frame);
        // If the device did not enter fullscreen, the request falls back to the current mode, so
        // the assignment below keeps the old mode and the switch is not retried on every frame.
        if (!fullScreen.fullscreen)
          requestedMode = currentMode;
        requestFocus();
        break;

      default:
        break;
      }

      currentMode = requestedMode;
      fullScreenMode = currentMode == SCREENMODE.BORDERLESS || currentMode == SCREENMODE.EXCLUSIVE;
    }
  }

  private void draw() {
    // A caller that loses the race returns at once, so that frame is simply not drawn.
    if (!lock.compareAndSet(false, true))
      return;
    try {
      refreshImage();
    } finally {
      lock.set(false);
    }
  }

  private final Runnable rendererThread;

  private void refreshImage() {
    if (currentMode != requestedMode)
    {
      setMode(true);
      // A keyboard must have been connected through connectInput before a mode change is applied
      // here.
      keyboard.reset_keyboard();
    }
    if (resize) {
      resize = false;
      output.setSize(screenWidth = getWidth(), screenHeight = getHeight());
    }
    // When the crop reports nothing to show, no resize, status update or repaint happens on this
    // pass.
    if (videoSignal.cropImage(output)) {
      if (requestResize)
        resizeScreen();

      switch (currentMode) {

      case WINDOW:
        if (videoSignal.updateStatus) {
          videoSignal.updateStatus = false;
          status.setText(videoSignal.status());
        }
        break;

      case BORDERLESS:
        break;

      case EXCLUSIVE:
        // Exclusive mode draws through the device and returns before the panel repaint below.
        fullScreen.draw(output.processedImage, frame);
        return;
      default:
        return;
      }
      output.image.repaint();

    }
  }

  public void requestScreenshot() {
    synchronized (rendererMonitor) {
      refreshImage();
      screenshot = screenshotBoundaries.process();
    }
    // A one-shot action handed in with the request runs once the screenshot is there.
    final Runnable action = screenshotAction;
    // Clearing the field before running means each action runs only once, even if it starts
    // another request with its own action.
    screenshotAction = Application.nullCommand;
    action.run();
  }

  public void refresh() {
    synchronized (rendererMonitor) {
      // Wakes the renderer thread for exactly one draw; nothing happens when the renderer is
      // stopped.
      if (isRunning)
        rendererMonitor.notify();
    }
  }

  void requestedFullscreenState(final boolean set) {
    // Method choice 1 selects exclusive fullscreen, and any other choice selects borderless.
    requestedMode = set ? (fullScreen.method.selected == 1 ? SCREENMODE.EXCLUSIVE : SCREENMODE.BORDERLESS) : SCREENMODE.WINDOW;
    draw();
  }

  private void resizeScreen() {
    output.setSize(screenWidth, screenHeight);
    // A zero width means the output has no size yet, so the request stays pending and is retried
    // on the next successful crop; once sized, the frame is repacked and the listener reattached.
    if (output.screenWidth > 0) {
      revalidate();
      repack();
      screenWidth = output.screenWidth;
      requestResize(false);
    }
  }

  public void repack() {
    frame.revalidate();
    frame.pack();
  }

  /**
   * Integer arithmetic: an 800x500 output with 4:3 gives 800*3/4=600 > 500 and 500*4/3=666 >= 500,
   * so the size becomes 666x500; a 400x400 output gives 300, so it becomes 400x300. x and y must
   * be nonzero.
   */
  public void forceAspectRatio(final int x, final int y) {
    if ((output.screenWidth * y / x) == output.screenHeight)
      return;
    if ((output.screenWidth * y / x) > output.screenHeight && (output.screenHeight * x / y) >= 500) {
      screenWidth = output.screenHeight * x / y;
      screenHeight = output.screenHeight;
    } else {
      screenWidth = output.screenWidth;
      screenHeight = output.screenWidth * y / x;
    }
    requestResize(true);
    draw();
  }

  public void startRenderer(final boolean enable) {

    if (allowDisplay)
      synchronized (rendererMonitor) {
        if (enable) {
          // Only one renderer thread is started per running period; stopping clears the flag and
          // notifies, so the waiting loop wakes and exits.
          if (!isRunning) {
            isRunning = true;
            new Thread(rendererThread, "Screen " + id + " Renderer").start();
          }
        } else {
          if (isRunning) {
            isRunning = false;
            System.out.println("Stopping Renderer " + id);
            rendererMonitor.notify();
          }
        }
      }
  }

  public void connectInput(final Keyboard keyboard) {

    // The previous keyboard is removed first so key events are not delivered to two listeners.
    if (this.keyboard != null) {
      removeKeyListener(this.keyboard);
      System.out.println("Remove KeyListener");
    }
    this.keyboard = keyboard;
    addKeyListener(keyboard);
    requestFocus();
  }

  public void requestScreenshot(final int sx, final int display_width, final int sy, final int display_height,
                                final Palette palette, final Runnable screenshotAction) {
    // The display width and height double as the output size, so the screenshot has the source's
    // own dimensions.
    requestScreenshot(display_width, display_height, sx, display_width, sy, display_height, palette, screenshotAction);
  }

  public void requestScreenshot(final int sx, final int display_width, final int sy, final int display_height,
                                final Palette palette) {
    requestScreenshot(display_width, display_height, sx, display_width, sy, display_height, palette);
  }

  public void requestScreenshot(final Runnable screenshotAction) {
    // Uses the signal's current crop window and palette.
    requestScreenshot(videoSignal.sx, videoSignal.display_width, videoSignal.sy, videoSignal.display_height,
        videoSignal.palette, screenshotAction);
  }

  public void requestScreenshot(final int width, final int height, final Runnable screenshotAction) {
    requestScreenshot(width, height, videoSignal.sx, videoSignal.display_width, videoSignal.sy, videoSignal.display_height,
        videoSignal.palette, screenshotAction);
  }

  public void requestScreenshot(final int width, final int height) {
    requestScreenshot(width, height, videoSignal.sx, videoSignal.display_width, videoSignal.sy, videoSignal.display_height,
        videoSignal.palette);
  }

  public void requestScreenshot(final int width, final int height, final int sx, final int display_width, final int sy,
                                final int display_height, final Palette palette) {

    screenshotBoundaries.width = width;
    screenshotBoundaries.height = height;
    screenshotBoundaries.sx = sx;
    screenshotBoundaries.sy = sy;
    screenshotBoundaries.display_width = display_width;
    screenshotBoundaries.display_height = display_height;
    screenshotBoundaries.palette = palette;
    // This overload keeps whatever screenshotAction was last set.
    requestScreenshot();

  }

  public void requestScreenshot(final int width, final int height, final int sx, final int display_width, final int sy,
                                final int display_height, final Palette palette, final Runnable screenshotAction) {

    screenshotBoundaries.width = width;
    screenshotBoundaries.height = height;
    screenshotBoundaries.sx = sx;
    screenshotBoundaries.sy = sy;
    screenshotBoundaries.display_width = display_width;
    screenshotBoundaries.display_height = display_height;
    screenshotBoundaries.palette = palette;
    this.screenshotAction = screenshotAction;
    requestScreenshot();

  }

  /**
   * Holds the parameters of the latest screenshot request and renders into its own image, separate
   * from the on-screen output.
   */
  private class ScreenBoundaries {
    private final RescaledImage screenShotImage = new RescaledImage(1, 1);
    Palette palette;
    int sx, sy, display_width, display_height, width, height;

    byte[] process() {
      // The live palette is swapped out only while cropping and rendering, then restored before
      // encoding, so the displayed frames keep their palette.
      final Palette current = videoSignal.palette;
      videoSignal.switchPalette(palette);
      screenShotImage.setScreenDimensions(display_width, display_height);
      screenShotImage.setSize(width, height);

      videoSignal.crop(sx, sy, display_width, screenShotImage);
      screenShotImage.render();
      videoSignal.switchPalette(current);
      final ByteArrayOutputStream s = new ByteArrayOutputStream();
      try {
        ImageIO.write(screenShotImage.processedImage, "PNG", s);
      } catch (final IOException e) {
        // On an encoding failure the error is printed and whatever bytes were written, possibly
        // none, are returned.
        e.printStackTrace();
      }
      return s.toByteArray();
    }
  }

  private Point location = new Point(0, 0);

  /**
   * Records the windowed layout and frame position so windowedMode and borderless mode can restore
   * them.
   */
  private void saveState() {
    videoSignal.sd.screenComponent.saveState(this);
    location = frame.getLocation();
  }

  // ================ Snapshot Interface ================

  @Override
  public byte[] getState() {
    return videoSignal.sd.screenComponent.getState();
  }

  @Override
  public void restoreState(final byte[] input) {
    videoSignal.sd.screenComponent.restoreState(input);
    requestResize(true);
  }

  @Override
  public boolean include() {
    // The panel supplies no data of its own to snapshots, and it reports a snapshot size of zero.
    return false;
  }

  @Override
  public int getSnapshotSize() {
    return 0;
  }

  // the resize listener is detached while a resize is pending
  private void requestResize(final boolean set) {
    // XOR acts only on a change, so the listener is never added twice or removed when absent;
    // calling requestResize(true) twice detaches it once.
    if ((set ^ requestResize)) {
      requestResize = set;
      if (requestResize)
        removeComponentListener(resizeListener);
      else
        addComponentListener(resizeListener);
    }
  }

  public JMenuBar menu;

  private void windowedMode(final boolean setLocation) {
    frame.getContentPane().removeAll();
    final JPanel content = new JPanel(new BorderLayout());
    // Rebuilds the window: the control panel on top, this panel in the centre and the status bar
    // at the bottom.
    content.add(Components.getPanel("vduControl" + id), BorderLayout.NORTH);
    content.add(this, BorderLayout.CENTER);
    content.add(bottom, BorderLayout.SOUTH);
    frame.add(content);
    frame.setJMenuBar(menu);
    videoSignal.sd.screenComponent.restoreState(this);
    requestResize(true);

    if (setLocation)
      frame.setLocation(location);
    // On the first window only, the output is forced to 600x450 and packed so that size becomes
    // the frame's minimum, and then the real size is restored.
    if (firstRun) {
      firstRun = false;
      output.forceSize(600, 450);
      revalidate();
      repack();
      frame.setMinimumSize(frame.getSize());
      output.forceSize(screenWidth, screenHeight);
    }
    frame.setResizable(true);
    frame.setVisible(true);
    requestFocus();
    status.setText(videoSignal.status());
  }
}
