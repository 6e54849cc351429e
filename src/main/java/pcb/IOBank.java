package pcb;

/**
 * peek must return a value without the side effects that getByte may have on dummy reads.
 */
public interface IOBank {
    int getByte(int address);

    void setByte(int address, int newValue);

    /**
     * Peek without using dummy reads.
     *
     * @param address Address to read value from (if necessary).
     * @return Return value depends on where the data is from.
     */
    int peek(int address);
}
