package ui.video;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JComponent;

/**
 * A source picture of 0xRRGGBB pixels (filled by the renderers) and its copy scaled to the output
 * size (processedImage), shown by the component image.
 */
public class RescaledImage {

    private static final DirectColorModel RGB_MODEL = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);

    /**
     * Source pixels, sourceImageWidth per line, sourceSize in all.
     */
    int[] source = new int[0];
    int sourceSize;
    int sourceImageWidth;
    private BufferedImage sourceImage;

    /**
     * The scaled picture; null until the output has a size.
     */
    public BufferedImage processedImage;
    /**
     * Output size: the area the picture is shown in.
     */
    int screenWidth, screenHeight;
    /**
     * When set, the picture keeps a 4:3 shape inside the output area, with black bars.
     */
    boolean keepAspectRatio;
    private Dimension preferred = new Dimension(0, 0);

    final JComponent image = new JComponent() {
        private static final long serialVersionUID = 1L;

        {
            setOpaque(true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            final BufferedImage picture = processedImage;
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (picture != null) {
                g.drawImage(picture, (getWidth() - picture.getWidth()) / 2, (getHeight() - picture.getHeight()) / 2,
                        null);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return preferred;
        }
    };

    public RescaledImage() {
    }

    public RescaledImage(int width, int height) {
        setSize(width, height);
    }

    /**
     * Sets the output size and makes it the preferred size of image.
     */
    public void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        if (width <= 0 || height <= 0) return;
        preferred = new Dimension(width, height);
        int w = width, h = height;
        if (keepAspectRatio) {
            if (w * 3 > h * 4) {
                w = h * 4 / 3;
            } else {
                h = w * 3 / 4;
            }
        }
        final BufferedImage current = processedImage;
        if (current == null || current.getWidth() != w || current.getHeight() != h) {
            processedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        }
    }

    /**
     * Sets the preferred size of image only.
     */
    public void forceSize(int width, int height) {
        preferred = new Dimension(Math.max(0, width), Math.max(0, height));
        image.revalidate();
    }

    /**
     * Sets the source size; the renderers then fill source.
     */
    public void setScreenDimensions(int width, int height) {
        if (width <= 0 || height <= 0) {
            sourceSize = 0;
            sourceImageWidth = Math.max(0, width);
            sourceImage = null;
            return;
        }
        if (source.length != width * height || sourceImageWidth != width) {
            wrap(width, height, new int[width * height]);
        }
    }

    /**
     * Uses the given pixels (0xRRGGBB, width per line) as the source.
     */
    public void setSourceImage(int width, int height, int[] pixels) {
        if (width <= 0 || height <= 0 || pixels.length < width * height) {
            setScreenDimensions(0, 0);
            return;
        }
        wrap(width, height, pixels);
    }

    private void wrap(int width, int height, int[] pixels) {
        final DataBufferInt buffer = new DataBufferInt(pixels, width * height);
        final WritableRaster raster = Raster.createPackedRaster(buffer, width, height, width,
                RGB_MODEL.getMasks(), null);
        sourceImage = new BufferedImage(RGB_MODEL, raster, false, null);
        source = pixels;
        sourceImageWidth = width;
        sourceSize = width * height;
    }

    /**
     * Scales source into processedImage.
     */
    public void render() {
        final BufferedImage from = sourceImage;
        final BufferedImage to = processedImage;
        if (from == null || to == null) return;
        final Graphics2D g = to.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(from, 0, 0, to.getWidth(), to.getHeight(), null);
        g.dispose();
    }
}
