package model.atari2600.cartridge;

import app.Application;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import model.atari2600.Atari2600PLA;

/**
 * Identifies the bank-switch scheme of an Atari 2600 image: first by its MD5 in a table, then by
 * its size and the hotspot accesses its code makes.
 * <p>
 * The MD5 table is read from the optional class-path resource assets/atari2600/cartridges.txt,
 * one "md5 TYPE" pair a line ('#' starts a comment); images whose scheme cannot be told from
 * their size and code (CompuMate, Commavid) need an entry there.
 */
public class AtariCartridgeInfo {
    public enum TYPE {
        A2K, A4K, F8, F8SC, F6, F6SC, F4, F4SC, FA, E0, E7, F0, _3F, _3E, CV, COMPUMATE
    }

    private static final Map<String, TYPE> md5Table = new HashMap<>();

    static {
        InputStream in = Application.class.getClassLoader().getResourceAsStream("assets/atari2600/cartridges.txt");
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    int comment = line.indexOf('#');
                    if (comment >= 0) line = line.substring(0, comment);
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length >= 2) {
                        try {
                            md5Table.put(fields[0].toLowerCase(), TYPE.valueOf(fields[1]));
                        } catch (IllegalArgumentException e) {
                            System.out.println("Unknown cartridge type " + fields[1]);
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println("Cartridge table: " + e.getMessage());
            }
        }
    }

    /**
     * 32 lower-case hex digits of the image's MD5.
     */
    public static String md5(byte[] image) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(image))
                s.append(String.format("%02x", b & 0xFF));
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static TYPE identify(byte[] image) {
        TYPE known = md5Table.get(md5(image));
        if (known != null) return known;

        int size = image.length;
        if (size <= 2048) return TYPE.A2K;
        if (size <= 4096) return TYPE.A4K;
        if (hasWrite(image, 0x3E) && hasWrite(image, 0x3F)) return TYPE._3E;
        if (size == 8192) {
            if (accesses(image, 0xFE0, 0xFF7) >= 3) return TYPE.E0;
            if (hasWrite(image, 0x3F) && accesses(image, 0xFF8, 0xFF9) == 0) return TYPE._3F;
            return superchip(image) ? TYPE.F8SC : TYPE.F8;
        }
        if (size == 12288) return TYPE.FA;
        if (size == 16384) {
            if (accesses(image, 0xFE0, 0xFE7) >= 2 && accesses(image, 0xFF6, 0xFF9) == 0) return TYPE.E7;
            return superchip(image) ? TYPE.F6SC : TYPE.F6;
        }
        if (size == 32768) {
            if (hasWrite(image, 0x3F) && accesses(image, 0xFF4, 0xFFB) == 0) return TYPE._3F;
            return superchip(image) ? TYPE.F4SC : TYPE.F4;
        }
        if (size == 65536 && accesses(image, 0xFF0, 0xFF0) > 0) return TYPE.F0;
        return TYPE._3F;
    }

    /**
     * Builds the cartridge of the given scheme.
     */
    public static Cartridge create(TYPE type, Atari2600PLA pla, byte[] image) {
        switch (type) {
            case F8: return new Atari_F8(pla, image, 0xF8, false);
            case F8SC: return new Atari_F8(pla, image, 0xF8, true);
            case F6: return new Atari_F8(pla, image, 0xF6, false);
            case F6SC: return new Atari_F8(pla, image, 0xF6, true);
            case F4: return new Atari_F8(pla, image, 0xF4, false);
            case F4SC: return new Atari_F8(pla, image, 0xF4, true);
            case FA: return new CBS_FA(pla, image);
            case E0: return new Parker_E0(pla, image);
            case E7: return new MNetwork_E7(pla, image);
            case F0: return new Megaboy_F0(pla, image);
            case _3F: return new Tigervision_3F(pla, image, false);
            case _3E: return new Tigervision_3F(pla, image, true);
            case CV: return new Commavid_CV(pla, image);
            case COMPUMATE: return new CompuMate(pla, image);
            default: return new Standard(pla, image);
        }
    }

    /**
     * True when the code holds a zero-page store (STY/STA/STX zp: $84/$85/$86) to the address.
     */
    private static boolean hasWrite(byte[] image, int zp) {
        for (int i = 0; i < image.length - 1; i++)
            if ((image[i] & 0xFF) >= 0x84 && (image[i] & 0xFF) <= 0x86 && (image[i + 1] & 0xFF) == zp) return true;
        return false;
    }

    /**
     * Counts absolute LDA/STA/BIT/LDX/LDY/STX/STY/NOP accesses to $xFlo-$xFhi (any 4K mirror with
     * A12 set).
     */
    private static int accesses(byte[] image, int lo, int hi) {
        int count = 0;
        for (int i = 0; i < image.length - 2; i++) {
            int op = image[i] & 0xFF;
            if (op == 0xAD || op == 0x8D || op == 0x2C || op == 0xAE || op == 0xAC || op == 0x8E || op == 0x8C || op == 0x0C) {
                int address = (image[i + 1] & 0xFF) | (image[i + 2] & 0xFF) << 8;
                if ((address & 0x1000) != 0 && (address & 0xFFF) >= lo && (address & 0xFFF) <= hi) count++;
            }
        }
        return count;
    }

    /**
     * A Superchip image leaves the RAM window (the first 256 bytes of every 4K bank) blank.
     */
    private static boolean superchip(byte[] image) {
        int fill = image[0];
        for (int bank = 0; bank < image.length; bank += 4096)
            for (int i = 0; i < 256; i++)
                if (image[bank + i] != fill) return false;
        return true;
    }
}
