package model.atari2600.cartridge;

import app.Application;

import files.FileFormat;
import files.FileLoader;

import java.io.File;

import model.atari2600.Atari2600PLA;

/**
 * The cartridge slot: the File menu loader, scheme identification and the hand-over of a new
 * cartridge to the PLA. A chosen image is taken in between frames by insertPending(), called
 * from Atari2600Config.applyAction, so the running CPU never sees a half-swapped cartridge.
 */
public class Atari2600_Cartridge {
    /**
     * Shown while no cartridge is loaded: keeps a blank, black NTSC frame going (VSYNC, 256 lines).
     */
    private static final int[] NO_CARTRIDGE = {
            0x78, 0xD8, 0xA2, 0xFF, 0x9A, 0xA9, 0x00, 0x85, 0x09,
            0xA9, 0x02, 0x85, 0x00, 0x85, 0x02, 0x85, 0x02, 0x85, 0x02, 0xA9, 0x00, 0x85, 0x00, 0xAA,
            0x85, 0x02, 0xCA, 0xD0, 0xFB, 0x4C, 0x09, 0xF0};

    private final Atari2600PLA pla;
    public final FileLoader file_loader;
    public Cartridge cartridge;
    public AtariCartridgeInfo.TYPE type = AtariCartridgeInfo.TYPE.A4K;
    private byte[] pending;

    public Atari2600_Cartridge(Atari2600PLA pla) {
        this.pla = pla;
        byte[] blank = new byte[4096];
        for (int i = 0; i < NO_CARTRIDGE.length; i++) blank[i] = (byte) NO_CARTRIDGE[i];
        blank[0xFFC] = blank[0xFFE] = 0x00;
        blank[0xFFD] = blank[0xFFF] = (byte) 0xF0;
        cartridge = new Standard(pla, blank);

        file_loader = new FileLoader(new FileFormat[]{new FileFormat("bin"), new FileFormat("a26")},
                "cartridge", new File(Application.paths.getFilename(pla.hostID + "_CARTRIDGE"))) {
            @Override
            public void load() {
                insert(Application.readFile(new File(filename)));
            }
        };
    }

    /**
     * Queues an image; it is plugged in, followed by a hard reset, between two frames.
     */
    public synchronized void insert(byte[] image) {
        pending = image;
        pla.requestReset(true);
    }

    /**
     * Loads an image file (command line).
     */
    public void insert(String path) {
        insert(Application.readFile(new File(path)));
    }

    /**
     * Plugs in the queued image, if any. Returns true when a cartridge was changed.
     */
    public boolean insertPending() {
        byte[] image;
        synchronized (this) {
            image = pending;
            pending = null;
        }
        if (image == null || image.length == 0) return false;
        type = AtariCartridgeInfo.identify(image);
        System.out.println("Atari 2600 cartridge: " + image.length + " bytes, " + type + ", md5 " + AtariCartridgeInfo.md5(image));
        pla.riot.PAAction = Application.nullCommand;
        cartridge = AtariCartridgeInfo.create(type, pla, image);
        pla.cartridge = cartridge;
        pla.atariInput.keyboardType(type);
        return true;
    }

    /**
     * Sees every write to the TIA range; returns whether the TIA also gets it. The 3F and 3E
     * schemes switch banks on these writes.
     */
    public boolean tiaWrite(int AB, int DATA) {
        return cartridge.tiaWrite(AB, DATA);
    }
}
