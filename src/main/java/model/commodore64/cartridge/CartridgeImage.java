/*
 * Parses a cartridge image held in a byte array into numbered banks of ROM data, then serves those
 * banks to callers that map or write cartridge memory. populate reads a fixed header with
 * big-endian fields, then repeatedly calls read_chip, which stores each CHIP packet's ROM in a
 * lazily created CartridgeBank. All reads go through getByte, which advances a shared position and
 * sets eoi. Once eoi is set, further reads return zero rather than throwing. getCartridgeBank
 * falls back to a shared 8 KB block of 0xFF when a bank is missing or disabled.
 */
package model.commodore64.cartridge;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import mos.cpu.Decode6502;

public class CartridgeImage {
    /**
     * Returned for missing or disabled banks, so every such lookup yields the same array.
     */
    private final int[] empty_bank = newBank();
    private int position;
    String header;

    int version;
    int type;
    String name;

    private byte[] buffer;
    private boolean eoi;

    public boolean EXROM = true;
    public boolean GAME = true;
    public int defaultType = 3;

    private final Map<Integer, CartridgeBank> banks = new HashMap<>();

    /**
     * Creates and registers an empty bank on first use, so later chips with the same number share
     * one CartridgeBank.
     */
    CartridgeBank getBank(int bankNumber) {
        if (banks.containsKey(bankNumber))
            return banks.get(bankNumber);
        else {
            CartridgeBank bank = new CartridgeBank();
            banks.put(bankNumber, bank);
            return bank;
        }
    }

    public void populate(byte[] buffer) {
        this.buffer = buffer;
        // An empty buffer yields type -1 and no banks, since every later read would return zero.
        eoi = buffer.length == 0;
        position = 0;
        if (eoi) {
            type = -1;
            return;
        }
        header = getString(16);
        getDWordH();    // header size
        version = getWordH();
        type = getWordH();
        EXROM = getByte() == 1;
        GAME = getByte() == 1;
        // Packs the flags into two bits; for example, GAME set and EXROM clear gives 1.
        defaultType = (GAME ? 1 : 0) | (EXROM ? 2 : 0);
        for (int lp = 0; lp < 6; lp++)
            getByte();  // reserved
        name = getString(32);
        System.out.println(name);
        // Keeps loading chips until one lacks data or the CHIP signature.
        while (read_chip())
            ;
    }

    protected int getByte() {
        if (eoi)
            return 0;
        // The flag is set while the final byte is read, so that byte is still returned and only
        // later reads yield zero.
        eoi = buffer.length <= position || position >= buffer.length - 1;
        return buffer[position++] & 0x00ff;
    }

    protected int getWord() {
        return getByte() | getByte() << 8;
    }

    protected int getDWord() {
        return getWord() | getWord() << 16;
    }

    protected int getWordH() {
        return getByte() << 8 | getByte();
    }

    protected int getDWordH() {
        return getWordH() << 16 | getWordH();
    }

    /**
     * Always consumes length bytes, keeping the cursor aligned, but appends only the characters
     * before the first zero byte.
     */
    protected String getString(int length) {
        StringBuilder result = new StringBuilder();
        boolean valid = true;
        for (int i = 0; i < length; i++) {
            int c = getByte();
            if (valid &= c != 0)
                result.append((char)c);
        }
        return result.toString();
    }

    private int[]   newBank()
    {
        int[]  newBank = new int[8192];
        Arrays.fill(newBank,0xFF);
        return newBank;
    }

    //---Load Chip---------------------------------------------------------------------------------------------
    private boolean  read_chip()
    {
        String	chip_sig;
        int		packet_size;
        int		chip_type;
        int		bank_number;
        int		load_address;
        int		rom_size;

        // A chip header is exactly 16 bytes: four signature bytes, a four-byte size and four
        // two-byte fields.
        if (buffer.length < position+16)
            return(false);	// Fail - not enough data

        // Read Chip header

        chip_sig = "";
        for (int loop=0; loop < 4; loop++)
            chip_sig += (char)getByte();
        if (!chip_sig.equals("CHIP"))
            return(false);	// Fail - Not a CHIP header

        packet_size = getDWordH();
        chip_type   = getWordH();
        bank_number = getWordH();
        load_address= getWordH();
        rom_size    = getWordH();

        // Read Rom

        int[]  data = new int[rom_size];
        for (var loop = 0; loop<rom_size;loop++)
        {
            data[loop] = getByte();
        }
        System.out.println("-------------CHIP-------------");
        System.out.println("Packet Size="+packet_size);
        System.out.println("Chip Type="+chip_type);
        System.out.println("Bank Number="+bank_number);
        System.out.println("Load Address="+load_address);
        System.out.println("Rom Size="+rom_size);

        // Keeps only the 0x8000 and 0x2000 bits, so 0xE000 becomes 0xA000 and 0x8000 stays 0x8000.
        load_address &= 0xA000;
        getBank(bank_number).setBank(load_address,data, chip_type);

        return(true);	// Pass - Chip loaded
    }

    public int[] getCartridgeBank(int bank, boolean hi) {
        if (banks.containsKey(bank)) {
            CartridgeBank currentBank = banks.get(bank);
            if (currentBank.enabled) {
                // If the requested half is empty, the other half of the same bank is returned
                // instead.
                if (hi) return (currentBank.hiRomSize > 0) ? currentBank.hiRom : currentBank.loRom;
                else return (currentBank.loRomSize > 0) ? currentBank.loRom : currentBank.hiRom;
            }
        }
        return empty_bank;
    }

    /**
     * Formats the high and low bytes of version with Decode6502.hex, as major and minor numbers.
     */
    public String getVersion() {
        return header + " Version: " +
                Decode6502.hex(2,version >> 8) + "." +
                Decode6502.hex(2,version & 0xFF);
    }

    /**
     * Unlike getCartridgeBank, this creates and enables the bank if needed. An unused half is
     * filled with 0xFF and marked 8192 bytes long before it is returned.
     */
    public int[] getUniqueCartridgeBank(int bank, boolean hi) {
        if (!banks.containsKey(bank))
            banks.put(bank, new CartridgeBank());
        CartridgeBank currentBank = banks.get(bank);
        int[] rom = hi ? currentBank.hiRom : currentBank.loRom;
        if (hi && currentBank.hiRomSize == 0) {
            int i = 0;
            while (i < rom.length) rom[i++] = 0xFF;
            currentBank.hiRomSize = 8192;
        } else if (!hi && currentBank.loRomSize == 0) {
            int i = 0;
            while (i < rom.length) rom[i++] = 0xFF;
            currentBank.loRomSize = 8192;
        }
        currentBank.enabled = true;

        return rom;
    }

    /**
     * Does nothing when the bank number was never created.
     */
    public void eraseBank(int bank, boolean hi) {
        if (banks.containsKey(bank)) {
            if (hi) banks.get(bank).eraseHi();
            else    banks.get(bank).eraseLo();
        }
    }

    /**
     * A half counts as present only when its recorded size is above zero.
     */
    public boolean bankExists(int bank, boolean hi) {
        if (banks.containsKey(bank)) {
            return hi ? banks.get(bank).hiRomSize > 0 :
                        banks.get(bank).loRomSize > 0;
        }
        return false;
    }

}
