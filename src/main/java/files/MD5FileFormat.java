package files;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A file format that builds an MD5 digest from chosen parts of its data, fed piece by piece.
 * get_md5() returns the digest as 32 lower-case hex digits and starts a new one.
 */
public class MD5FileFormat extends FileFormat {
    private MessageDigest digest = newDigest();

    public MD5FileFormat(String ext) {
        super(ext);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds d from index offset to the end.
     */
    public void md5(byte[] d, int offset) {
        if (offset < d.length) {
            digest.update(d, offset, d.length - offset);
        }
    }

    /**
     * Adds a 16-bit value, low byte first.
     */
    public void md5_word(int value) {
        md5_byte(value);
        md5_byte(value >> 8);
    }

    public void md5_byte(int value) {
        digest.update((byte) value);
    }

    public String get_md5() {
        byte[] sum = digest.digest();
        digest = newDigest();
        StringBuilder s = new StringBuilder();
        for (byte b : sum) {
            s.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return s.toString();
    }
}
