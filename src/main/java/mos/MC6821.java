package mos;

import pcb.signal.IO;

/**
 * Motorola MC6821 PIA (Peripheral Interface Adapter): two 8-bit ports with data direction
 * registers. Registers by address & 3: 0 = port A data or DDRA (chosen by CRA bit 2), 1 = CRA,
 * 2 = port B data or DDRB (chosen by CRB bit 2), 3 = CRB. The DDRs are kept in the ports' mask
 * (1 = output), the output registers in their output.
 *
 * Not finished yet: the control lines CA1/CA2/CB1/CB2 and the IRQA/IRQB outputs are not emulated
 * (nothing in this machine is wired to them); the flags in control register bits 6-7 stay clear.
 */
public class MC6821 {

    public final IO PA = new IO();
    public final IO PB = new IO();

    private int cra, crb;

    public MC6821() {
        reset();
    }

    /**
     * Hardware reset: all registers 0, so both ports are inputs and the DDRs are selected.
     */
    public void reset() {
        PA.output = PA.mask = 0;
        PB.output = PB.mask = 0;
        cra = crb = 0;
    }

    public int getByte(int addr) {
        switch (addr & 3) {
            case 0:
                if ((cra & 4) == 0) {
                    return PA.mask;
                }
                // Reading the data register clears the interrupt flags.
                cra &= 0x3F;
                // Port A reads the pin levels.
                return PA.read() & 0xFF;
            case 1:
                return cra;
            case 2:
                if ((crb & 4) == 0) {
                    return PB.mask;
                }
                crb &= 0x3F;
                // Port B reads the output register for output bits, the pins for input bits.
                return PB.read() & 0xFF;
            default:
                return crb;
        }
    }

    public void setByte(int addr, int data) {
        data &= 0xFF;
        switch (addr & 3) {
            case 0:
                if ((cra & 4) == 0) {
                    PA.mask = data;
                } else {
                    PA.write(data);
                }
                break;
            case 1:
                // Bits 6 and 7 are read-only flags.
                cra = (cra & 0xC0) | (data & 0x3F);
                break;
            case 2:
                if ((crb & 4) == 0) {
                    PB.mask = data;
                } else {
                    PB.write(data);
                }
                break;
            default:
                crb = (crb & 0xC0) | (data & 0x3F);
                break;
        }
    }
}
