/*
 * Freeze cartridge whose two I/O pages both mirror the ROML bank. A read in DExx switches to
 * banking mode 3 and a read in DFxx switches to mode 0; writes do nothing, and peeks return the
 * same data without switching.
 */
package model.commodore64.cartridge;

import model.commodore64.C64Core;

import pcb.IOBank;

public class FinalCartridge1 extends FreezeCartridge {

    private final IOBank io1 = new IOBank() {
        @Override
        public int getByte(int AB) {
            switchBankingMode(3);
            // AB & 0x1FFF maps 0xDE10 to ROML offset 0x1E10.
            return roml[AB & 0x1FFF];
        }

        @Override
        public void setByte(int AB, int DATA) {

        }

        @Override
        public int peek(int AB) {
            return roml[AB & 0x1FFF];
        }
    };

    private final IOBank io2 = new IOBank() {
        @Override
        public int getByte(int AB) {
            switchBankingMode(0);
            return roml[AB & 0x1FFF];
        }

        @Override
        public void setByte(int AB, int DATA) {

        }

        @Override
        public int peek(int AB) {
            return roml[AB & 0x1FFF];
        }
    };

    public FinalCartridge1(C64Core memory, CartridgeImage image) {
        super(memory, image);
    }

    @Override
    public void connect() {
        memory.dexxIO = io1;
        memory.dfxxIO = io2;
    }

    /**
     * Clears the port's NMI state number before the freeze.
     */
    @Override
    protected void initFreeze() {
        memory.cartridgePort.cartridgeSetNMI(false);
    }

    /**
     * Selects banking mode 2, then sets both of the port's interrupt state numbers through
     * resetCartridgeInterrupts.
     */
    @Override
    protected void execFreeze() {
        switchBankingMode(2);
        memory.cartridgePort.resetCartridgeInterrupts();
    }

    @Override
    int defaultType() {
        return 0;
    }

}
