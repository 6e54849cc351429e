package ui.video;

import app.Application;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of RGB colours as measured (or computed) for a video chip, plus the same colours
 * after the user's picture controls (contrast, saturation, brightness, gamma, RGB gains) have
 * been applied.
 */
public class Palette {

    public final String name;
    /**
     * The colours as read from the palette file, 0-255 per component.
     */
    private final int[][] rgb;
    /**
     * Gamma the palette file's values are encoded with.
     */
    private final double srcGamma;
    /**
     * The colours after updateRGB, read by VideoSignal.createColors.
     */
    int[][] processed_rgb;

    public Palette(String name, int[][] rgb, double srcGamma) {
        this.name = name;
        this.rgb = rgb;
        this.srcGamma = srcGamma;
        processed_rgb = new int[rgb.length][3];
        for (int i = 0; i < rgb.length; i++) {
            System.arraycopy(rgb[i], 0, processed_rgb[i], 0, 3);
        }
    }

    /**
     * Reads a palette text file from the class path. Lines starting with '#' and blank lines are
     * skipped; every other line holds one colour as hexadecimal "RR GG BB" optionally followed by
     * a dither value, which is ignored.
     *
     * @param resource class path name, e.g. "assets/palette/vicii/colodore.vpl"
     * @return [number of colours][3] values 0-255
     */
    public static int[][] readPalette(String resource) {
        final String text = new String(Application.getResource(resource), StandardCharsets.ISO_8859_1);
        final List<int[]> colours = new ArrayList<>();
        for (String line : text.split("\\r?\\n|\\r")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            final String[] token = line.split("\\s+");
            if (token.length < 3) {
                System.out.println("Palette " + resource + ": bad line \"" + line + "\"");
                continue;
            }
            final int[] c = new int[3];
            try {
                for (int i = 0; i < 3; i++) {
                    c[i] = Integer.parseInt(token[i], 16) & 0xff;
                }
            } catch (final NumberFormatException e) {
                System.out.println("Palette " + resource + ": bad line \"" + line + "\"");
                continue;
            }
            colours.add(c);
        }
        return colours.toArray(new int[0][]);
    }

    /**
     * Recomputes processed_rgb from the file colours and the picture controls of vs. With the
     * default controls (contrast 1, saturation 1, brightness 0, gamma 2.2, gains 1) the file
     * colours come back unchanged.
     */
    void updateRGB(VideoSignal vs) {
        final double kr = vs.luma.kr;
        final double kb = vs.luma.kb;
        final double kg = 1.0 - kr - kb;
        final double con = vs.con;
        final double sat = vs.saturation;
        final double bri = vs.bri;
        // Values from the file are decoded with their own gamma and re-encoded for the display.
        final double gammaRatio = vs.gamma_dest > 0 ? srcGamma / vs.gamma_dest : 1.0;
        final double[] gain = new double[3];
        for (int i = 0; i < 3; i++) {
            gain[i] = vs.RGB[i].value * 2.0;
        }

        final int[][] out = new int[rgb.length][3];
        for (int i = 0; i < rgb.length; i++) {
            final double r = rgb[i][0], g = rgb[i][1], b = rgb[i][2];
            // Split into luma and two colour differences, then scale and recombine.
            double y = kr * r + kg * g + kb * b;
            final double cb = (b - y) * sat;
            final double cr = (r - y) * sat;
            y = (y - 128.0) * con + 128.0 + bri;
            final double nr = y + cr * con;
            final double nb = y + cb * con;
            final double ng = (y - kr * nr - kb * nb) / kg;
            final double[] c = {nr * gain[0], ng * gain[1], nb * gain[2]};
            for (int k = 0; k < 3; k++) {
                double v = Math.max(0.0, Math.min(255.0, c[k])) / 255.0;
                if (gammaRatio != 1.0) {
                    v = Math.pow(v, gammaRatio);
                }
                out[i][k] = (int) Math.round(v * 255.0);
            }
        }
        processed_rgb = out;
    }

    @Override
    public String toString() {
        return name;
    }
}
