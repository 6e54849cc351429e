package config;

/**
 * Subclasses write their fields in createState through ssw. That method runs twice, once to count
 * bytes and once to fill the buffer, so it must write the same sequence each time.
 */
public abstract class SnapshotModule implements Snapshot {

    private boolean calculateSize = false;
    protected int ss_pos;
    protected byte[] snapshot;

    /**
     * Write to snapshot a primitive datatype (integers).
     * This is an overloaded method, which is more versatile than having several methods
     * (i.e. byte, short, integer)
     * For the snapshot process, we have to count the number of bytes of data to allocate sufficient
     * space in the buffer. In database-speak, this is a dry run.
     * We use a boolean calculateSize to test when we question the buffer size.
     *
     * @param size no. of bytes minus one.
     * @param value data value to write to ss as byte array.
     */
    protected void ssw(int size, int value) {

        // If we are calculating the size of the buffer, just add the number of bytes.
        // +1 because a size of zero still writes one byte of data
        if (calculateSize) {
            ss_pos+=size+1;
            return;
        }

        // The cases fall through with no breaks, writing the least significant byte first. Size
        // must be 0 to 3; size 3 writes four bytes.
        switch (size) {
            case 3:
                snapshot[ss_pos++] = (byte) value;
                value >>= 8;
            case 2:
                snapshot[ss_pos++] = (byte) value;
                value >>= 8;
            case 1:
                snapshot[ss_pos++] = (byte) value;
                value >>= 8;
            case 0:
                snapshot[ss_pos++] = (byte) value;
        }
    }

    /**
     * Read from the snapshot a particular datatype (integer).
     * This is an overloaded method, which is simpler than having several methods
     * (i.e. byte, short, integer)
     *
     * @param size no. of bytes minus one.
     * @return value data value to read from ss as byte array
     */
    protected int ssr(int size) {

        int value = 0;
        int mask = 0;

        // Mirrors ssw: the first byte read is the least significant. For example, bytes 0x34 then
        // 0x12 with size 1 give 0x1234. The & 0xFF stops Java's signed bytes from sign-extending.
        switch (size) {
            case 3:
                value = snapshot[ss_pos++] & 0xFF;
                mask+=8;
            case 2:
                value|=(snapshot[ss_pos++]& 0xFF) << mask;
                mask+=8;
            case 1:
                value|=(snapshot[ss_pos++]& 0xFF) << mask;
                mask+=8;
            case 0:
                value|=(snapshot[ss_pos++]& 0xFF) << mask;
        }

        return value;
    }

    /**
     * Save integer array (array of bytes really).
     *
     * @param ram integer array to save to snapshot
     */
    protected void ssw(int[] ram) {
        if (calculateSize) {
            ss_pos+=ram.length;
            return;
        }
        // Only the low 8 bits of each int are stored; ssr(int[]) reads them back as 0 to 255.
        for (int value:ram)
            snapshot[ss_pos++] = (byte) value;
    }

    /**
     * Load integer array (array of bytes really).
     *
     * @param ram integer array to read from snapshot
     */
    protected void ssr(int[] ram) {
        // Reads have no dry-run branch, so they must never run during the size pass; they assume
        // snapshot already holds the loaded data.
        for (int i=0; i<ram.length; i++)
            ram[i] = snapshot[ss_pos++] & 0xff;
    }

    /**
     * Load byte array.
     *
     * @param ram byte array to read
     */
    protected void ssr(byte[] ram) {
        System.arraycopy(snapshot, ss_pos, ram, 0, ram.length);
        ss_pos+=ram.length;
    }

    /**
     * Save byte array.
     *
     * @param ram byte array to save
     */
    protected void ssw(byte[] ram) {
        if (calculateSize) {
            ss_pos+=ram.length;
            return;
        }
        System.arraycopy(ram, 0, snapshot, ss_pos, ram.length);
        ss_pos+=ram.length;
    }

    /**
     * Method to contain the meat and potatoes of individual chip implementations.
     *
     */
    protected abstract void createState();

    /**
     * Works out the size of state information contained in an implementation of a chip state
     *
     * @return int number of bytes
     */
    @Override
    public int getSnapshotSize() {
        // The size pass only advances ss_pos, leaving snapshot untouched.
        ss_pos = 0;
        calculateSize = true;
        createState();
        calculateSize = false;
        return ss_pos;
    }

    /**
     * Build state and return the byte array.
     *
     * @return a complete byte array
     */
    @Override
    public byte[] getState() {
        // getSnapshotSize leaves ss_pos at the total, so it is reset before the real pass. The
        // buffer is sized exactly, so a second pass that writes more throws an out-of-bounds
        // error.
        snapshot = new byte[getSnapshotSize()];
        ss_pos = 0;
        createState();
        return snapshot;
    }

    /**
     * Default method returning no items.
     * Most items do not use this functionality
     *
     * @param type a <code>String</code> item representation
     * @return an empty <code>byte[]</code> byte array
     */
    public byte [] getItem(String type) {
        // A new empty array is returned on every call.
        return new byte[0];
    }


}
