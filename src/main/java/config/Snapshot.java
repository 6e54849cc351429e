package config;

/**
 * A part of a machine or of the settings that can be saved to and restored from a .zsf record.
 */
public interface Snapshot {
    /**
     * The record's data.
     */
    byte[] getState();

    void restoreState(byte[] state);

    /**
     * True if the record belongs in a machine snapshot file.
     */
    boolean include();

    /**
     * The length getState() will return.
     */
    int getSnapshotSize();
}
