/*
 * Parses a CRT image. It reads the fixed header (type, EXROM and GAME lines, name), then walks the
 * CHIP packets and stores each one into the 8K low or high half of a bank keyed by bank number.
 * Cartridge code fetches half-banks as the stored int arrays, and gets a shared 0xFF-filled array
 * when a bank is missing or disabled. getUniqueCartridgeBank claims a writable half, and getBank
 * rebuilds CHIP packets from the stored halves.
 */
package model.commodore64.cartridge;

import files.FileFormat;

import java.util.HashMap;
import java.util.Map;

import mos.cpu.Decode6502;

/**
    Class takes the binary data from a .CRT file and processes it, including
    extracting any code or data copied to the cartridge ROM banks
 */
public class CRT extends FileFormat {
    public Runnable action_on_load;
    public String name="";
    /**
     * Each flag is true only when its header byte is exactly 1; eject sets both back to true.
     */
    public boolean EXROM=true,GAME=true;
    private int counter,number_of_banks;
    public int type;

    /**
     * Entries survive a new load; init disables them instead of removing them.
     */
    private final Map<Integer, CartridgeBank> cartridgeBank=new HashMap<>();
    /**
     * One 8K array of 255, returned for every bank that is missing or disabled.
     */
    private final int[] empty_bank=newBank();

    public CRT(){
        super("crt");
    }

    void eject(){
        dataBuffer=new byte[0];
        // type -1 marks that no image is loaded.
        GAME=true; EXROM=true; type=-1; counter=0; number_of_banks=0;
    }

    void init(byte[] buffer){
        dataBuffer=buffer;
        // reset() runs before the header read; if eoi is set afterwards, the image is treated as
        // empty and ejected.
        reset();

        counter=0; number_of_banks=0;

        if(!eoi) {
            header=getString(0x10);
            // A 32-bit header field is read and discarded.
            getDWordH();

            version=getWordH();
            type=getWordH();
            EXROM=getByte()==1;
            GAME=getByte()==1;
            // Six more header bytes are skipped before the name.
            getByte(); getByte(); getByte(); getByte(); getByte(); getByte();
            name=getString(0x20);

            // Zeroing the sizes of banks from an earlier image means only chips in this file
            // count; their array contents are left as they were.
            for(Map.Entry<Integer,CartridgeBank> bank:cartridgeBank.entrySet())
                bank.getValue().disable();

            while (read_chip()) ;

        } else eject();
    }

    public String getVersion() {
        // The high and low bytes of version each go to hex with width 2, so 0x0102 passes 0x01 and
        // 0x02.
        return header+" Version: "+ Decode6502.hex(2, version >>8)+"."+ Decode6502.hex(2, version&255);
    }

    private boolean read_chip(){
        // Stops when fewer than 16 bytes, the size of a CHIP header, remain from p.
        if(dataBuffer.length<p+0x10) return false;

        String chip_sig="";

        for(int loop=0;loop<4;loop++)
            chip_sig+=(char) getByte();

        // Any other signature ends the walk, so bytes after the last packet are ignored.
        if(!chip_sig.equals("CHIP")) return false;

        int packet_size=getDWordH();
        int chip_type=getWordH();
        int bank_number=getWordH();
        int load_address=getWordH();
        int rom_size=getWordH();
        int [] data=new int[rom_size];

        for(int loop=0;loop<rom_size;loop++)
            data[loop]=getByte();

        if(rom_size>data.length){
            System.out.println("CHIP rom ERROR");
            return false;
        }

        System.out.println("-------------CHIP-------------");
        System.out.println(chip_sig+" "+(counter++));
        System.out.println("Packet Size="+packet_size);
        System.out.println("Chip Type="+chip_type);
        System.out.println("Bank Number="+bank_number);
        System.out.println("Load Address="+load_address);
        System.out.println("Rom Size="+rom_size);

        // Keeps only bits 13 and 15: 0x8000 and 0xa000 stay the same, 0xe000 becomes 0xa000, and
        // 0x1000 becomes 0.
        load_address&=0xa000;

        // The first packet for a bank number creates the bank; a later packet with the same number
        // fills its other half.
        if(!cartridgeBank.containsKey(bank_number)){
            cartridgeBank.put(bank_number,new CartridgeBank(bank_number));
        }

        CartridgeBank currentBank=cartridgeBank.get(bank_number);
        currentBank.setBank(load_address,data,chip_type);
        return true;
    }

    /**
     * True only when the bank exists and the requested half has a nonzero size; the enabled flag
     * is not checked.
     */
    public boolean bankExists(int bank,boolean hi) {
        if(cartridgeBank.containsKey(bank))
            return hi?cartridgeBank.get(bank).hiRomSize>0:cartridgeBank.get(bank).loRomSize>0;
        return false;
    }

    private int[] newBank(){
        int[] newBank=new int[8192];
        for(int l=0;l<newBank.length;l++)
            newBank[l]=255;
        return newBank;
    }

    /**
     * Returns the bank's own array, so changes made through it stay in the bank.
     */
    public int[] getCartridgeBank(int bank,boolean hi){

        if(cartridgeBank.containsKey(bank)){
            CartridgeBank currentBank=cartridgeBank.get(bank);
            if(currentBank.enabled)
                return hi?currentBank.hiRom:currentBank.loRom;
        }
        return empty_bank;
    }

    public void eraseBank(int bank,boolean hi){
        if(cartridgeBank.containsKey(bank)){
            if(hi)cartridgeBank.get(bank).eraseHi();
            else cartridgeBank.get(bank).eraseLo();
        }
    }

    /**
     * Creates the bank if it is absent. A half whose size is 0 is filled with 255 and claimed as
     * 8K. The bank is marked enabled, and the stored array itself is returned.
     */
    public int[] getUniqueCartridgeBank(int bank,boolean hi){
        if(!cartridgeBank.containsKey(bank))
            cartridgeBank.put(bank,new CartridgeBank(bank));
        CartridgeBank currentBank=cartridgeBank.get(bank);
        int[]rom=hi?currentBank.hiRom:currentBank.loRom;

        if(hi&&currentBank.hiRomSize==0){
            for(int i=0;i<rom.length; rom[i++] =255) {}
            currentBank.hiRomSize=8192;
        } else if(!hi&&currentBank.loRomSize==0){
            for(int i=0;i<rom.length; rom[i++] =255) {}
            currentBank.loRomSize=8192;
        }

        currentBank.enabled=true;
        return rom;
    }

    /**
     * One bank: loRom is written out for $8000 and hiRom for $a000. A size of 0 marks a half as
     * absent.
     */
    class CartridgeBank{
        private int loRomSize,hiRomSize;
        private boolean enabled;
        private int loRomType,hiRomType;

        private final int bankNumber;
        private final int[] loRom=new int[8192];
        private final int[] hiRom=new int[8192];

        CartridgeBank(int bankNumber){
            this.bankNumber=bankNumber;
        }

        public int[] getBank(boolean full){
            // each CHIP packet carries a 16 byte header before its data
            int[] packet=new int[full?0x4000+0x10:loRomSize+hiRomSize+(loRomSize>0?0x10:0)+(hiRomSize>0?0x10:0)];

            if(full)
                getPacket(packet,0x8000,0x4000,0);
            else {
                int offset=0;
                if(loRomSize>0){
                    getPacket(packet,0x8000,loRomSize,0);
                    // The high packet starts after the low half's header and data, at 0x2010 when
                    // the low half is 8K.
                    offset+=loRomSize+0x10;
                }
                if(hiRomSize>0)
                    getPacket(packet,0xa000,hiRomSize,offset);
            }

            return packet;
        }

        private void getPacket(int[] src,int address,int size,int offset){
            // sz includes the header: 0x2000 data bytes give 0x2010, stored as byte 6 = 0x20 and
            // byte 7 = 0x10. Bytes 4, 5, 8 and 10 keep the 0 they got when the array was created.
            int sz=0x10+size;
            // These four bytes form the CHIP signature that read_chip checks for.
            src[offset]=67;///0x43;
            src[offset+1]=72; ///0x48;
            src[offset+2]=73;///0x49;
            src[offset+3]=80;// 0x50;

            src[offset+6]=sz>>8; src[offset+7]=sz&255;
            // The type byte is chosen by load address.
            src[offset+9]= address==0x8000?loRomType:hiRomType;

            src[offset+11]=bankNumber;

            src[offset+12]=address>>8; src[offset+13]=address&255;
            src[offset+14]=size>>8; src[offset+15]=size&255;

            // getBank builds a 16K packet only at offset 0, which is why the copies target 0x10
            // and 0x2010 directly.
            if(size==0x4000) {
                System.arraycopy(loRom, 0, src, 0x10, 8192);
                System.arraycopy(hiRom, 0, src, 0x2010, 8192);
            } else {
                int [] rom=address==0x8000?loRom:hiRom;
                System.arraycopy(rom,0,src,offset+0x10,size);
            }

        }


        private void setBank(int address,int[] data,int type){

            // Only chip types 0 to 2 are accepted.
            if(type>2||type<0) {
                System.out.println("Unrecognised ROM type:"+type);
                return;
            }

            // The mask ignores bits 13 and 14, so 0x8000 and 0xa000 pass and 0x9000 is rejected.
            if((address&0x9fff)!=0x8000){
                 System.out.println("Invalid Cartridge Chip address :"+address);
                return;
            }
            // A 4K chip is copied twice to fill the 8K half as a mirror, while its size is
            // recorded as 0x1000.
            if(data.length==0x1000){
                address&=0x2000;
                boolean lo=address==0;
                int[]rom=lo?loRom:hiRom;

                if(lo)  loRomSize=0x1000;
                else    hiRomSize=0x1000;

                System.arraycopy(data,0,rom,0,0x1000);
                System.arraycopy(data,0,rom,0x1000,0x1000);

            } else if(data.length==0x2000){
                address&=0x2000;
                boolean lo=address==0;
                int[]rom=lo?loRom:hiRom;

                if(lo) loRomSize=0x2000;
                else   hiRomSize=0x2000;

                System.arraycopy(data,0,rom,0,0x2000);
            } else if(data.length==0x4000){
                System.arraycopy(data,0,loRom,0,0x2000);
                System.arraycopy(data,0x2000,hiRom,0,0x2000);
                hiRomSize=loRomSize=0x2000;
            } else {
                System.out.println("Invalid Cartridge Chip Content size :"+data.length);
                return;
            }
            // Only an accepted chip enables the bank. A rejected chip leaves the sizes and
            // contents unchanged. A 16K chip gives its type to both halves.
            if((address&0x2000)==0) loRomType=type;
            if((address&0x2000)!=0||data.length==0x4000) hiRomType=type;
            enabled=true;
        }

        private void disable(){
            hiRomSize=loRomSize=0;
            enabled=false;
        }

        private void eraseHi(){
            for(int i=0;i<hiRom.length; hiRom[i++] =255) {}
        }

        private void eraseLo(){
            for(int i=0;i<loRom.length; loRom[i++] =255) {}
        }
    }

    @Override public void write(String filename) {
        String[]parts=filename.split("\\.(?=[^\\.]+$)");
    }
}
