package files;

import app.Application;

import java.io.File;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file type known by its extension, plus a big-endian byte reader over the loaded buffer.
 * Subclasses parse the buffer in prepareFileBuffer; apply() and write(String) do nothing here.
 */
public class FileFormat {
    /**
     * The extension without the dot, e.g. "prg".
     */
    public final String extension;
    /**
     * The chooser filter for this one extension.
     */
    public final FileNameExtensionFilter fileFilter;
    public byte[] dataBuffer = new byte[0];
    /**
     * Read position in dataBuffer.
     */
    public int p;
    /**
     * End of input: set once the last byte has been read, or when the buffer is empty.
     */
    public boolean eoi = true;
    public String header = "";
    public int version;

    public FileFormat(String ext) {
        extension = ext;
        fileFilter = new FileNameExtensionFilter(ext.toUpperCase() + " files (*." + ext + ")", ext);
    }

    /**
     * Reads the file and hands its bytes to prepareFileBuffer. A missing file gives an empty buffer.
     */
    public void loadFile(String path) {
        prepareFileBuffer(Application.readFile(new File(path)));
    }

    public void prepareFileBuffer(byte[] buffer) {
        dataBuffer = buffer == null ? new byte[0] : buffer;
        reset();
    }

    /**
     * Puts the loaded data into use. Nothing by default.
     */
    public void apply() {
    }

    /**
     * Writes the data to a file. Nothing by default.
     */
    public void write(String filename) {
    }

    /**
     * True when the name ends in "." plus this extension, ignoring case.
     */
    public boolean containsSuffix(String filename) {
        return filename != null && filename.toLowerCase().endsWith("." + extension.toLowerCase());
    }

    /**
     * Rewinds the reader to the first byte.
     */
    public void reset() {
        p = 0;
        eoi = dataBuffer == null || dataBuffer.length == 0;
    }

    /**
     * The next unsigned byte; 0 once past the end. eoi is set as the last byte is read.
     */
    public int getByte() {
        if (eoi || p >= dataBuffer.length) {
            eoi = true;
            return 0;
        }
        eoi = p >= dataBuffer.length - 1;
        return dataBuffer[p++] & 0xFF;
    }

    /**
     * Big-endian word: 0x12, 0x34 gives 0x1234.
     */
    public int getWordH() {
        return getByte() << 8 | getByte();
    }

    /**
     * Big-endian double word.
     */
    public int getDWordH() {
        return getWordH() << 16 | getWordH();
    }

    /**
     * Reads length bytes and keeps those before the first zero.
     */
    public String getString(int length) {
        StringBuilder result = new StringBuilder();
        boolean valid = true;
        for (int i = 0; i < length; i++) {
            int c = getByte();
            if (valid &= c != 0) {
                result.append((char) c);
            }
        }
        return result.toString();
    }
}
