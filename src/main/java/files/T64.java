package files;

import config.ConfigManager;

import pcb.ComputerPLA;

/**
 * T64 tape archive: 64-byte header (version 0x20, max entries 0x22, used entries 0x24, name
 * 0x28), 32-byte entries from 0x40 (+1 file type, +2 start, +4 end, +8 file offset LE32, +16
 * name). Loading one puts its first program into RAM the way a PRG is loaded.
 */
public class T64 extends FileFormat {

    private final ComputerPLA memory;
    public String tapeName = "";
    public int entries;

    public T64(ComputerPLA memory) {
        super("t64");
        this.memory = memory;
    }

    private int le16(int o) {
        return o + 1 < dataBuffer.length ? (dataBuffer[o] & 0xFF) | ((dataBuffer[o + 1] & 0xFF) << 8) : 0;
    }

    @Override
    public void prepareFileBuffer(byte[] buffer) {
        super.prepareFileBuffer(buffer);
        if (dataBuffer.length < 0x40) return;
        entries = Math.max(1, le16(0x24));
        StringBuilder n = new StringBuilder();
        for (int i = 0x28; i < 0x40; i++) n.append((char) (dataBuffer[i] & 0xFF));
        tapeName = n.toString().trim();
        apply();
    }

    /**
     * @return The PRG (load address + data) of directory entry i, or null.
     */
    public byte[] getProgram(int i) {
        int e = 0x40 + i * 32;
        if (e + 32 > dataBuffer.length || dataBuffer[e] == 0) return null;
        int start = le16(e + 2);
        int end = le16(e + 4);
        int offset = le16(e + 8) | (le16(e + 10) << 16);
        int length = (end - start) & 0xFFFF;
        // some archives carry a wrong end address: take what the file holds
        if (length == 0 || offset + length > dataBuffer.length) length = Math.max(0, dataBuffer.length - offset);
        if (offset < 0 || offset >= dataBuffer.length) return null;
        byte[] prg = new byte[length + 2];
        prg[0] = (byte) start;
        prg[1] = (byte) (start >> 8);
        System.arraycopy(dataBuffer, offset, prg, 2, length);
        return prg;
    }

    /**
     * Hands the first program to the machine's PRG loader.
     */
    @Override
    public void apply() {
        for (int i = 0; i < entries; i++) {
            byte[] prg = getProgram(i);
            if (prg != null) {
                ConfigManager.getConfig(memory.hostID).getFileFormat("prg").prepareFileBuffer(prg);
                return;
            }
        }
    }
}
