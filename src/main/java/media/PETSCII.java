package media;

/**
 * PETSCII conversions for disk names and the directory view.
 */
public final class PETSCII {

    private PETSCII() {
    }

    /**
     * Host character to unshifted PETSCII (letters upper case).
     */
    public static int ASCIItoPETSCII(char c) {
        if (c >= 'a' && c <= 'z') return c - 'a' + 0x41;
        if (c >= 'A' && c <= 'Z') return c - 'A' + 0x41;
        if (c >= 0x20 && c <= 0x5D) return c;
        return switch (c) {
            case '_' -> 0xA4;
            case '\n', '\r' -> 0x0D;
            default -> 0x3F;
        };
    }

    /**
     * PETSCII to a screen code of the character ROM; -1 for control codes.
     */
    public static int toScreenCode(int p) {
        p &= 0xFF;
        if (p < 0x20) return -1;
        if (p < 0x40) return p;
        if (p < 0x60) return p - 0x40;
        if (p < 0x80) return p - 0x20;
        if (p < 0xA0) return -1;
        if (p < 0xC0) return p - 0x40;
        if (p < 0xFF) return p - 0x80;
        return 0x5E;
    }
}
