/*
 * Stores one cartridge bank as two 8K halves filled from CHIP data. setBank checks the chip type,
 * load address and data size, copies the data and enables the bank. eraseHi and eraseLo fill one
 * half with 255. The layout matches the bank class inside CRT, but chip types are not kept.
 */
package model.commodore64.cartridge;

import java.util.Arrays;

public class CartridgeBank {
    boolean enabled;
    final int[]loRom=new int[0x2000];
    final int[]hiRom=new int[0x2000];
    int loRomSize,hiRomSize;

    /**
     * Rejected input is logged and returns before any copy, leaving contents, sizes and enabled
     * unchanged. 4K data is mirrored across its 8K half, and 16K data is split between loRom and
     * hiRom.
     */
    void setBank(int address,int[] data,int type){

        if(type>2||type<0) {
            System.out.println("Unrecognised ROM type:"+type);
            return;
        }

        if((address&0x9fff)!=0x8000){
            System.out.println("Invalid Cartridge Chip address :"+address);
            return;
        }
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
        enabled=true;
    }

    void eraseHi(){Arrays.fill(hiRom,255);}

    void eraseLo() {Arrays.fill(loRom,255);}
}
