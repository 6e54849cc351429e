package model.commodore64.cartridge;

import model.commodore64.C64Core;

/**
 * Zaxxon / Super Zaxxon (CRT type 18): 16K game mode, a 4K ROM at $8000 (mirrored at $9000) and
 * two 8K banks at $A000. Reading ROML in $8000-$8FFF selects ROMH bank 0, reading $9000-$9FFF
 * selects ROMH bank 1.
 */
public class Zaxxon extends SwitchableCartridge {

    public Zaxxon(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    int defaultType() {
        return C64CartridgeConstants.GAMEMODE16K;
    }

    @Override
    void switchBank(int bank) {
        currentBank = bank & 1;
        // The 4K ROM only exists in bank 0 of the image (CartridgeBank mirrors it to 8K).
        roml = image.getCartridgeBank(0, false);
        romh = image.getCartridgeBank(currentBank, true);
    }

    @Override
    protected int readROML() {
        int data = roml[memory.AB & 0x1fff];
        // A12 of the read selects the ROMH bank.
        int bank = (memory.AB & 0x1000) >> 12;
        if (bank != currentBank) {
            switchBank(bank);
        }
        return data;
    }
}
