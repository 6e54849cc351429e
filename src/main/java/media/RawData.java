package media;

/**
 * A source of disk bits for the GCR decoder: a read pointer on one (half-)track that wraps at the
 * end of the track. Declares no fields, so subclasses' own names are not hidden.
 */
public abstract class RawData {

    /**
     * Selects the track to peek at and rewinds the peek pointer.
     *
     * @param halfTrack Half-track index (side 2 from 84).
     * @return The track length in bytes (0 when the track holds no data).
     */
    public abstract int setPeekTrack(int halfTrack);

    /**
     * @return The next bit (0 or 1) of the peek track; wraps at the end of the track.
     */
    public abstract int peekNextBit();
}
