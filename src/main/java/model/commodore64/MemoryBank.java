package model.commodore64;

/**
 * One CPU memory map. getDATA/setDATA are bus cycles at the PLA's AB and DATA; peek/poke are
 * debugger accesses with no side effects.
 */
public interface MemoryBank {
    int getDATA();

    void setDATA();

    int peek(int address);

    void poke(int address, int value);
}
