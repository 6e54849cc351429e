/*
 * Decodes Z80 machine code into one line of assembler text, and builds the lookup tables that
 * decoding uses. A static block fills five 256-entry tables, one for each opcode page: unprefixed,
 * CB, DD, ED and FD. Each entry classifies its byte through CODES into an instruction kind and an
 * addressing mode, and the same block fills a sign/zero/parity flag table. disassemble takes the
 * first byte, and getOperand turns its mode into text, recursing once per prefix byte with an
 * index selector of 0 for HL, 1 for IX or 2 for IY. Every byte read through getByte is echoed as
 * hex into one static buffer, so calls must not overlap.
 */
package dalnolix;

import mos.cpu.Decode6502;

import pcb.PLA;

public class DecodeZ80 {
    /**
     * Shared scratch text that receives the hex of every byte consumed and then the mnemonic.
     * disassemble clears it at the start of each call, and because it is static, two concurrent
     * calls would mix their output.
     */
    private static final StringBuilder buffer = new StringBuilder();
    /**
     * Holds the Z80 S, Z and P/V flag bits for each byte value. A value gets ZERO when it is 0,
     * OVERFLOW when it has an even count of set bits, and SIGN when bit 7 is set. For example,
     * 0x81 has two set bits and bit 7 set, so its entry is 0x84.
     */
    static final int[] szp = new int[256];
    /**
     * Masks at the Z80 F-register bit positions: C is bit 0, N bit 1, P/V bit 2, H bit 4, Z bit 6
     * and S bit 7. OVERFLOW doubles as the parity bit.
     */
    static final int CARRY = 1, HALFCARRY = 0x10, SIGN = 0x80, N = 2, OVERFLOW = 4, ZERO = 64;
    /**
     * Each table is indexed by the byte that follows its prefix. OPCODES holds the unprefixed page
     * that disassemble starts from.
     */
    static final OPCODE[] OPCODES = new OPCODE[0x100];
    static final OPCODE[] OPCODES_CBxx = new OPCODE[0x100];
    static final OPCODE[] OPCODES_DDxx = new OPCODE[0x100];
    static final OPCODE[] OPCODES_EDxx = new OPCODE[0x100];
    static final OPCODE[] OPCODES_FDxx = new OPCODE[0x100];
    static {
        // This is set before the loop so that the later |= keeps it. Zero has no set bits, an even
        // count, so szp[0] ends as ZERO|OVERFLOW = 0x44.
        szp[0] = ZERO;
        // Each pass builds one entry in all five tables. The OPCODE constructors call overridden
        // decoder methods, so the table a slot belongs to decides how its byte is classified.
        for (int i = 0 ; i <= 0xff ; i++) {
          OPCODES[i] = new OPCODE(i);
          OPCODES_CBxx[i] = new OPCODE_CBxx(i);
          OPCODES_DDxx[i] = new OPCODE_DDxx(i);
          OPCODES_EDxx[i] = new OPCODE_EDxx(i);
          OPCODES_FDxx[i] = new OPCODE_FDxx(i);
          int test = i;        // set up the Zero, Parity and Sign flags
          int count = 0;
          // Counts the set bits by shifting right until the value is empty. For example, 0x07
          // gives 3, which is odd, so no parity bit is set.
          while (test > 0) {
            if ((test & 1) == 1)
              count++;
            test = test >> 1;
          }
          if ((count & 1) == 0)
            szp[i] |= OVERFLOW;
          if ((i & SIGN) == SIGN)
            szp[i] |= SIGN;
        }
    }

    /**
     * One shared set of constants naming both instruction kinds and addressing modes. The mapping
     * methods below choose from it, and UNDEFINED is their fallback when no test matches.
     */
    public enum CODES {FLAG_NZ, FLAG_Z, FLAG_NC, FLAG_C, FLAG_PO, FLAG_PE, FLAG_P, FLAG_M, RMW_IHLI, NOP_AD_PC, INTERRUPT, INTERRUPT_3,
        SET_b_R, MW, PW, PR, SRL_PREPARE, PREPARE_MR, ADD_INDEX_ss, EX_AF_AF, EXX, NEG, INDEX_1, INDEX_2, INDEX_3, INDEX_4, INDEX_5,
        ADC_HL_ss, ADC_dd_ss, SWH_PREPARE_DELAY, ALU, ALU_HL_ss, ALU_HL_ss_2, ALU_HL_ss_3, ALU_HL_ss_4, ALU_HL_ss_5, ADD_HL_ss, HALT,
        OUT_n, IN_n, LD_InnI_INDEX, LD_IIndexnI_n, DJNZ, DJNZ_2, DJNZ_3, DJNZ_4, POP_INDEX, PUSH_INDEX, LD_I_A, CPL, RLCA, CCF, DI, EI,
        JR, ALU_n, ALU_IHLI, ALU_IIndexnI, PREPARE_MW, JP, NOP, MR, JP_IHLI, LD_IddI_A, SWH_PREPARE, CALL, RET, PUSH_qq, POP_qq,
        CALL_cc_nn, RET_cc, EX_DE_HL, SCF, RLA, RRA, RRCA, LD_InnI_dd_M4, LDIR, LDIR_MR3, LDDR_MR3, LDDR_MW3, LDIR_MW3, LDIR_MW4,
        LDIR_MW5, REPEAT, REPEAT_2, REPEAT_3, REPEAT_4, BRANCH, CPD, CPDR, INDEXSTART, INI2, LD_SP_HL, ADD_dd_ss, IM2, DEC_ss, DEC_r,
        JR_f_e, JP_cc_nn, LD_r_n, LD_r_IIndexnI, LD_r_r, LD_IHLI_r, LD_IIndexnI_r, LD_InnI_A, LD_dd_nn, LD_r_IHLI, LD_InnI_HL,
        LD_InnI_dd, SWH, SWL, LD_IIndexnI_n_2, INC_Indexn, DEC_Indexn, STACK_READ_HI, STACK_READ_LO, SR_2, CBXX, DDXX, EDXX, FDXX,
        INDEX_BIT, INDEX_BIT_process, INDEX_BIT_INSTRUCTION, OUT_C_r, IN_r_C, DEC, DEC_IHLI, INC, INC_r, INC_IHLI, INC_ss, INC_ss_2,
        DEC_ss_2, LD_INDEX_nn, LD_A_IddI, LD_A_InnI, LD_HL_InnI, LD_dd_InnI, EX_ISPI_HL, RST_p, SBC_dd_ss, SBC_HL_ss, LD_IHLI_n, BIT,
        BRANCH1, AD_PC, OUT_n_action, OUT_n_action_2, FETCH, FETCH2, FETCH3, FETCH_CB, FETCH3_CB, FETCH_DD, FETCH3_DD, FETCH_ED,
        FETCH3_ED, FETCH_FD, FETCH3_FD, RESET, RESET1, OCF, LD_INDEX_InnI, DAA, OD, OD2, ODL3, PW2, PW3, PR2, PR3, RES_b_R, RRD, RLD,
        MW2, MWL3, BIT_r, BIT_IHLI, MR2, RES_BIT, SET_BIT, RST, MRL3, LDI, CPI, CPIR, INI, INIR, OUTI, OTIR, LDD, LDDR, IND, INDR,
        OUTD, OTDR, SHIFT_INSTRUCTION, SHIFT_r,
        UNDEFINED;

        /**
         * The condition codes listed in the order of the 3-bit cc field, the same order as the
         * flag name strings used for printing.
         */
        static final CODES[] flags = {FLAG_NZ, FLAG_Z, FLAG_NC, FLAG_C, FLAG_PO, FLAG_PE, FLAG_P, FLAG_M};

        /**
         * Gives an instruction kind for only a few unprefixed bytes and UNDEFINED for all others.
         * OPCODE builds its mnemonic from this name, which getOperand uses for JP, JR and DJNZ.
         * For example, 0x18 becomes "JR" and 0xc3 becomes "JP".
         */
        private static CODES getCode(int opcode) {
            if (opcode == 0x00)
                return CODES.NOP;
            if (opcode == 0x0f)
                return CODES.RRCA;
            if (opcode == 0x10)
                return CODES.DJNZ;
            if (opcode == 0x17)
                return CODES.RLA;
            if (opcode == 0x18)
                return CODES.JR;
            if (opcode == 0x1f)
                return CODES.RRA;
            if (opcode == 0x2f)
                return CODES.CPL;
            if (opcode == 0xc3)
                return CODES.JP;
            if (opcode == 0xe3)
                return CODES.EX_ISPI_HL;
            if (opcode == 0xeb)
                return CODES.EX_DE_HL;
            if (opcode == 0xf3)
                return CODES.DI;
            if (opcode == 0xf9)
                return CODES.LD_SP_HL;
            if (opcode == 0xfb)
                return CODES.EI;
            else
                return CODES.UNDEFINED;
        }

        /**
         * The top two bits pick the CB group: 00 is shift or rotate, 01 is BIT, 10 is RES and 11
         * is SET. For example, 0xC6 has top bits 11, so it gives SET_BIT. The four tests cover
         * every byte value.
         */
        private static CODES getIndexInstruction(int opcode) {
            if ((opcode & 192) == 0)
                return CODES.SHIFT_INSTRUCTION;
            if ((opcode & 192) == 64)
                return CODES.BIT;
            if ((opcode & 192) == 128)
                return CODES.RES_BIT;
            if ((opcode & 192) == 192)
                return CODES.SET_BIT;
            else
                return CODES.UNDEFINED;
        }

        /**
         * Uses the same top-two-bit split as getIndexInstruction, but a low field of 6 selects the
         * (HL) operand. BIT (HL) gets its own mode, while shift, RES and SET on (HL) share
         * RMW_IHLI. For example, 0x46 has top bits 01 and low bits 6, so it gives BIT_IHLI.
         */
        static CODES getCBxxMode(int opcode) {
            if ((opcode & 192) == 0)
                return (opcode & 7) == 6 ? CODES.RMW_IHLI: CODES.SHIFT_r;
            if ((opcode & 192) == 64)
                return (opcode & 7) == 6 ? CODES.BIT_IHLI: CODES.BIT_r;
            if ((opcode & 192) == 128)
                return (opcode & 7) == 6 ? CODES.RMW_IHLI: CODES.RES_b_R;
            if ((opcode & 192) == 192)
                return (opcode & 7) == 6 ? CODES.RMW_IHLI: CODES.SET_b_R;
            else
                return CODES.UNDEFINED;
        }

        /**
         * Modes for the byte after a DD or FD prefix. Exact and narrow tests come before broad
         * masks, so order decides the result. 0x36 is caught here before the later (opcode & 199)
         * == 6 test would make it LD_IHLI_n. 0x66 & 199 is 0x46, so it becomes LD_r_IIndexnI
         * before the 0x6x LD_r_r test is reached.
         */
        static CODES getIndexMode(int opcode) {
          if (opcode == 0x34)
            return CODES.INC_Indexn;
          if (opcode == 0x35)
            return CODES.DEC_Indexn;
          if (opcode == 0x36)
            return CODES.LD_IIndexnI_n;
          if (opcode == 0xe1)
            return CODES.POP_INDEX;
          if (opcode == 0xe5)
            return CODES.PUSH_INDEX;
          // A mask of 198 keeps 10xxx10x, which is an ALU operation on register code 4 or 5 (the
          // index halves). For example, 0x85 & 198 = 0x84.
          if ((opcode & 198) == 0x84)
            return CODES.ALU;
          // A mask of 199 keeps 10xxx110, which is an ALU operation on (index+d).
          if ((opcode & 199) == 0x86)
            return CODES.ALU_IIndexnI;
          // A mask of 207 keeps 00ss1001, which is ADD index,ss for any of the four pairs.
          if ((opcode & 207) == 9)
            return CODES.ADD_INDEX_ss;
          if (opcode == 0x21)
            return CODES.LD_INDEX_nn;
          if (opcode == 0xcb)
            return CODES.INDEX_BIT;
          if (opcode == 0x22)
            return CODES.LD_InnI_INDEX;
          if (opcode == 0x23)
            return CODES.INC_ss;
          if (opcode == 0x2a)
            return CODES.LD_INDEX_InnI;
          if (opcode == 0x2b)
            return CODES.DEC_ss;
          if (opcode == 0x24 || opcode == 0x2c)
             return CODES.INC_r;
          if (opcode == 0x25 || opcode == 0x2d)
            return CODES.DEC_r;
          // 01rrr110 loads a register from (index+d). 0x76 matches this mask but is excluded.
          if ((opcode & 199) == 0x46 && opcode != 0x76 )
            return CODES.LD_r_IIndexnI;
          if ((opcode & 240) == 0x60)
            return CODES.LD_r_r;
          if ((opcode & 248) == 0x70 && opcode != 0x76)
            return CODES.LD_IIndexnI_r;
          // 01xxx10x, after the 0x6x and 0x7x tests above, is a load whose source is code 4 or 5.
          // For example, 0x7C gives LD_r_r, which prints as "LD A,IXH" under DD.
          if ((opcode & 198) == 0x44)
            return CODES.LD_r_r;
          if ((opcode & 199) == 6)
            return ((opcode >> 3) & 7) == 6 ? CODES.LD_IHLI_n: CODES.LD_r_n;
          // Any remaining 01xxxxxx byte is decoded as if unprefixed. For example, 0x41 passes
          // every test above and getMode makes it LD_r_r.
          if ((opcode & 192) == 64)
            return getMode(opcode);
          return CODES.UNDEFINED;
        }

        /**
         * Supplies an instruction kind for the ED page. Only LDIR has one, so every other ED entry
         * gets the mnemonic "UNDEFINED".
         */
        private static CODES getEDxxCode(int opcode) {
            if (opcode == 0xb0)
              return CODES.LDIR;

            return CODES.UNDEFINED;
        }

        /**
         * Masks of 199 keep the rrr field in bits 3-5, and masks of 207 keep the ss field in bits
         * 4-5. For example, 0x78 & 199 = 64 gives IN_r_C with register code 7, so it prints "IN
         * A,(C)". The block transfers from 160 to 187 are matched exactly.
         */
        static CODES getEDxxMode(int opcode) {
            if ((opcode & 199) == 64)
                return (IN_r_C);
            if ((opcode & 199) == 65)
                return (OUT_C_r);
            if ((opcode & 207) == 66)
                return (SBC_HL_ss);
            if ((opcode & 207) == 67)
                return (LD_InnI_dd);
            if ((opcode & 199) == 68)
                return (NEG);
            if ((opcode & 207) == 74)
                return (ADC_HL_ss);
            if ((opcode & 207) == 75)
                return LD_dd_InnI;
            if (opcode == 71)
                return (LD_I_A);
            if (opcode == 94)
                return (IM2);
            if (opcode == 103)
                return (RRD);
            if (opcode == 111)
                return (RLD);
            if (opcode == 160)
                return LDI;
            if (opcode == 176)
                return (LDIR);
            if (opcode == 161)
                return CPI;
            if (opcode == 177)
                return CPIR;
            if (opcode == 162)
                return INI;
            if (opcode == 178)
                return INIR;
            if (opcode == 163)
                return OUTI;
            if (opcode == 179)
                return OTIR;
            if (opcode == 168)
                return LDD;
            if (opcode == 184)
                return LDDR;
            if (opcode == 169)
                return (CPD);
            if (opcode == 185)
                return CPDR;
            if (opcode == 170)
                return (IND);
            if (opcode == 186)
                return INDR;
            if (opcode == 171)
                return (OUTD);
            if (opcode == 187)
                return OTDR;
            else
                return UNDEFINED;
        }

        /**
         * Modes for the unprefixed page. A few exact bytes are tested first, then the 01 block:
         * (HL) as source gives LD_r_IHLI, (HL) as destination gives LD_IHLI_r, and otherwise
         * LD_r_r. 0x76, with both fields 6, falls through to the later tests.
         */
        static CODES getMode(int opcode) {
            if (opcode == 0x00)
                return CODES.NOP;
            if (opcode == 0x07)
                return CODES.RLCA;
            if (opcode == 0x08)
                return CODES.EX_AF_AF;
            if (opcode == 0x0f)
                return CODES.RRCA;
            if (opcode == 0x17)
                return CODES.RLA;
            if (opcode == 0x1f)
                return CODES.RRA;
            if (opcode == 0x27)
                return CODES.DAA;
            if (opcode == 0x2f)
                return CODES.CPL;
            if (opcode == 0x3f)
                return CODES.CCF;
            if (opcode == 0xd3)
                return CODES.OUT_n;
            if (opcode == 0xd9)
                return CODES.EXX;
            if (opcode == 0xdb)
                return CODES.IN_n;
            if (opcode == 0xf3)
                return CODES.DI;
            if (opcode == 0xfb)
                return CODES.EI;
            if ((opcode & 192) == 64) {
                if (((opcode >>3) & 7) != 6) {
                    return ((opcode & 7) == 6 ? CODES.LD_r_IHLI: CODES.LD_r_r);
                } else {
                    if ((opcode & 7) != 6) {
                        return CODES.LD_IHLI_r;
                    }
                }
            }
            if (opcode == 0xc9)
                return CODES.RET;
            if (opcode == 0xCD)
                return CODES.CALL;
            // A mask of 231 keeps 001cc000, so only 0x20, 0x28, 0x30 and 0x38 match, each with a
            // two-bit condition.
            if ((opcode & 231) == 32)
                return CODES.JR_f_e;
            if (opcode == 0x0a || opcode == 0x1a)
                return LD_A_IddI;
            if (opcode == 0x02 || opcode == 0x12)
                return LD_IddI_A;
            // A mask of 207 keeps 00ss0001, which is LD ss,nn with the pair in bits 4-5.
            if ((opcode & 207) == 1)
                return CODES.LD_dd_nn;
            if ((opcode & 207) == 3)
                    return CODES.INC_ss;
            if ((opcode & 207) == 9)
                return CODES.ADD_HL_ss;
            // 10aaarrr is an ALU operation with A, where register code 6 means (HL).
            if ((opcode & 192) == 128)
                return (opcode & 7) == 6 ? ALU_IHLI: ALU;
            // 00rrr100 is INC and 00rrr101 (below) is DEC. A field of 6 turns either into the (HL)
            // form.
            if ((opcode & 199) == 4)
                return ((opcode >> 3) & 7) == 6 ? INC_IHLI: CODES.INC_r;
            if ((opcode & 199) == 5)
                return ((opcode >> 3) & 7) == 6 ? DEC_IHLI: CODES.DEC_r;
            if ((opcode & 199) == 6)
                return ((opcode >> 3) & 7) == 6 ? LD_IHLI_n: CODES.LD_r_n;
            // In the 11xxxxxx block: ccc000 is RET cc, ccc010 is JP cc, ccc100 is CALL cc, qq0001
            // is POP, qq0101 is PUSH, aaa110 is ALU n and ttt111 is RST.
            if ((opcode & 199) == 192)
                return RET_cc;
            if ((opcode & 199) == 194)
                return JP_cc_nn;
            if ((opcode & 199) == 196)
                return CALL_cc_nn;
            if ((opcode & 207) == 193)
                return POP_qq;
            if ((opcode & 207) == 197)
                return PUSH_qq;
             if ((opcode & 199) == 198)
                return ALU_n;
            if ((opcode & 207) == 11)
                return CODES.DEC_ss;
             if ((opcode & 199) == 199)
                return RST;
             if (opcode == 0x32)
                return LD_InnI_A;
             if (opcode == 0x3A)
                return LD_A_InnI;
             // Each prefix byte maps to a mode that makes getOperand read one more byte and look
             // it up in the matching page table.
             if (opcode == 0xCB)
                return CODES.CBXX;
             if (opcode == 0xDD)
                 return CODES.DDXX;
             if (opcode == 0xED)
                 return CODES.EDXX;
             if (opcode == 0xFD)
                 return CODES.FDXX;
            if (opcode == 0x18)
                return  CODES.JR;
            if (opcode == 0x22)
                return  CODES.LD_InnI_HL;
            if (opcode == 0x2A)
                return CODES.LD_HL_InnI;
            if (opcode == 0x37)
                return CODES.SCF;
            if (opcode == 0xC3)
                return JP;
            if (opcode == 0xE3)
                return EX_ISPI_HL;
            if (opcode == 0xE9)
              return JP_IHLI;
            if (opcode == 0xEB)
                return EX_DE_HL;
            if (opcode == 0xF9)
                return CODES.LD_SP_HL;
            if (opcode == 0x10)
                return CODES.DJNZ;
            else
                return CODES.UNDEFINED;
        }
    }

    /**
     * Returns the address from Decode6502.hex(4, ...) and a colon, followed by a 25-column field.
     * When fetchCycle is set, that field holds the instruction's hex bytes padded to column 10 and
     * then its text. The address is taken before any byte is read, so it is the instruction's
     * first address. When fetchCycle is false, the field is blank.
     */
    public static String disassemble(PLA source, boolean fetchCycle) {
        buffer.setLength(0);
        String ret = Decode6502.hex(4, source.peekAddress) + ":";
        if (fetchCycle) {
          // The first byte always indexes the unprefixed table; any prefix is resolved inside
          // getOperand.
          int instruction = getByte(source);
          // getOperand appends every byte it reads to buffer while it builds the text. The text is
          // held in body and added only after padding, so the bytes come first. For example, "C3
          // 00 10 " is 9 characters, so one space is added before the text.
          String body = getOperand(OPCODES[instruction].addressingMode, source, OPCODES[instruction], 0);
          while (buffer.length() < 10)
            buffer.append(' ');
          buffer.append(body);
        }
        // Pads short lines to 25 characters; longer content is kept as it is.
        while (buffer.length() < 25)
          buffer.append(' ');
        return ret + " " + buffer.toString();
    }

    /**
     * Indexed by a 3-bit register field, from 0 to 7. The IX and IY tables replace H, L and (HL)
     * with the index halves and the indexed operand.
     */
    private static final String[] registers = {"B", "C", "D", "E", "H", "L", "(HL)", "A"};
    private static final String[] registersIX = {"B", "C", "D", "E", "IXH", "IXL", "(IX)", "A"};
    private static final String[] registersIY = {"B", "C", "D", "E", "IYH", "IYL", "(IY)", "A"};
    /**
     * Indexed by the 2-bit pair field. The AF variant serves PUSH and POP, where code 3 means AF
     * instead of SP.
     */
    private static final String[] doubleRegisters  = {"BC", "DE", "HL", "SP"};
    private static final String[] doubleRegistersIX  = {"BC", "DE", "IX", "SP"};
    private static final String[] doubleRegistersIY  = {"BC", "DE", "IY", "SP"};
    private static final String[] doubleRegistersAF  = {"BC", "DE", "HL", "AF"};
    /**
     * The flag table is indexed by the cc field, the alu table by bits 3-5 of ALU opcodes, and the
     * shift table by bits 3-5 of CB-page shifts.
     */
    private static final String[] flag = {"NZ", "Z", "NC", "C", "PO", "PE", "P", "M"};
    private static final String[] alu = {"ADD", "ADC", "SUB", "SBC", "AND", "XOR", "OR", "CP"};
    private static final String[] shift  = {"RLC", "RRC", "RL", "RR", "SLA", "SRA", "SLL", "SRL"};

    /**
     * An index of 0 uses plain names, 1 uses IX names, and any other value uses IY names. The id
     * is masked to three bits, so callers may pass it unshifted: 0x65 gives "L", "IXL" or "IYL".
     */
    private static String getRegister(int index, int id) {
        switch (index) {
          case 0:
            return registers[id & 7];
          case 1:
            return registersIX[id & 7];
          default:
            return registersIY[id & 7];
        }
    }

    /**
     * With index 0, the pair is chosen by the low two bits of id. With index 1 or 2, the result is
     * the index register name and id plays no part.
     */
    private static String getIndex(int index, int id) {
        switch (index) {
          case 0:
            return doubleRegisters[id & 3];
          case 1:
            return "IX";
          default:
            return "IY";
        }
    }

    /**
     * Builds the text for one mode, reading operand bytes in instruction order so that the hex
     * dump in buffer follows memory order. index carries the prefix: 0 for none, 1 for DD, 2 for
     * FD. When no case and no instruction kind applies, the result is the mode's name.
     */
    private static String getOperand(CODES addressingMode, PLA source, OPCODE instruction, int index) {
        switch (addressingMode) {
            case LD_A_IddI:
              return "LD A,(" + doubleRegisters[instruction.id >> 4 & 3] + ")";
            case LD_A_InnI:
              return "LD A,(" + getWord(source) + ")";
            case EX_AF_AF:
              return "EX AF,AF'";
            case EXX:
              return "EXX";
            case LD_IHLI_r:
              return "LD (HL)," + registers[instruction.id & 7];
            case LD_IddI_A:
              return "LD (" + doubleRegisters[instruction.id >> 4 & 3] + "),A";
            case LD_HL_InnI:
                return "LD HL,(" + getWord(source) + ")";
           case LD_dd_InnI:
              return "LD " + doubleRegisters[instruction.id >> 4 & 3] + "(" + getWord(source) + ")";
           case LD_InnI_A:
              return "LD (" + getWord(source) + "),A";
          case LD_InnI_dd:
            return "LD (" + getWord(source) + ")," + doubleRegisters[instruction.id >> 4 & 3];
          case LD_InnI_HL:
              return "LD (" + getWord(source) + "),HL";
          case LD_InnI_INDEX:
              return "LD (" + getWord(source) + ")," + getIndex(index, instruction.id);
          case EX_ISPI_HL:
              return "EX (SP),HL";
          case EX_DE_HL:
              return "EX DE,HL";
          case ADD_HL_ss:
            return "ADD HL," + doubleRegisters[instruction.id >> 4 & 3];
          case ADD_INDEX_ss:
            return "ADD " + getIndex(index, instruction.id) + "," + (index == 1 ? doubleRegistersIX: doubleRegistersIY)[instruction.id >> 4 & 3];
          case ADC_HL_ss:
            return "ADC HL," + doubleRegisters[instruction.id >> 4 & 3];
          case SBC_HL_ss:
              return "SBC HL," + doubleRegisters[instruction.id >> 4 & 3];
          case LD_I_A:
            return "LD I,A";
        case IM2:
            return "IM 2";
          case IN_r_C:
            return "IN " + registers[instruction.id >> 3 & 7] + ",(C)";
          case IN_n:
            // The port number is the single operand byte after the opcode.
            return "IN A,($" + Decode6502.hex(2, getByte(source)) + ")";
          case INC_r:
              return "INC " + getRegister(index, instruction.id >> 3 & 7);
          case INC_IHLI:
            return "INC " + getRegister(index, instruction.id >> 3 & 7);
          case INC_Indexn:
              return "INC (" + getIndex(index, instruction.id >> 3 & 7) + "+" + Decode6502.hex(2, getByte(source)) + ")";
          case INC_ss:
            return "INC " + getIndex(index, instruction.id >> 4 & 3);
          case OUT_C_r:
            return "OUT (C)," + registers[instruction.id >> 3 & 7];
          case CALL:
              return "CALL " + getWord(source);
          case DEC_ss:
            return "DEC " + getIndex(index, instruction.id >> 4 & 3);
          case POP_qq:
              return "POP " + doubleRegistersAF[instruction.id >> 4 & 3];
          case PUSH_qq:
              return "PUSH " + doubleRegistersAF[instruction.id >> 4 & 3];
          case RET:
                return "RET";
          case RET_cc:
                return "RET " + flag[instruction.id >> 3 & 7];
          case JP:
              // Uses the mnemonic from getCode followed by a little-endian address. For example,
              // C3 00 10 prints "JP $1000".
              return instruction.mnemonic + " " + getWord(source);
          // The (byte) cast sign-extends the displacement, so 0xFE counts as -2 and 0x05 as 5. The
          // sum is masked to 16 bits, so adding -2 to 0x0001 gives 0xFFFF.
          case JR:
          case DJNZ:
              // relative target: the displacement byte is read before the address is taken
              return instruction.mnemonic + " $" + Decode6502.hex(4, (byte)getByte(source) + source.peekAddress & 65535);
          case ALU_n:
            // For example, 0xFE gives (0xFE >> 3) & 7 = 7, which prints "CP $nn".
            return alu[instruction.id >> 3 & 7] + " $" + Decode6502.hex(2, getByte(source));
          case ALU_IHLI:
            return alu[instruction.id >> 3 & 7] + " A,(HL)";
          case ALU_IIndexnI:
            return alu[instruction.id >> 3 & 7] + " A,(" + getIndex(index, instruction.id) + "+" +Decode6502.hex(2,getByte(source)) + ")";
          case ALU:
            return alu[instruction.id >> 3 & 7] + " " + getRegister(index, instruction.id & 7);
          case RST:
              // The RST target sits in bits 3-5 already in place, so masking with 56 gives it
              // directly: 0xFF becomes $38.
              return "RST " + Decode6502.hex(2, instruction.id & 56);
          case LD_dd_nn:
            return "LD " + doubleRegisters[instruction.id >> 4 & 3] + "," + getWord(source);
          // In DD CB and FD CB forms the displacement comes before the final opcode, so n is read
          // before i. The top two bits of i pick the group, and BIT prints the bit number from
          // bits 3-5.
          case INDEX_BIT: {
            int n = getByte(source);
            int i = getByte(source);
            switch (i >> 6) {
                case 0:
                    return shift[i >> 3] + ",(" + getIndex(index, instruction.id) + "+" + Decode6502.hex(2, n) + ")," +  ((i & 6) != 6 ? registers[i & 7] : "");
                case 1:
                    return "BIT " + (i >> 3 & 7) +  ",(" + getIndex(index, instruction.id) + "+" + Decode6502.hex(2, n) + ")";
                case 2:
                    return "RES " + (i >> 3 & 7) +  ",(" + getIndex(index, instruction.id) + "+" + Decode6502.hex(2, n) + ")," +  ((i & 6) != 6 ? registers[i & 7] : "");
                case 3:
                    return "SET " + (i >> 3 & 7) +  ",(" + getIndex(index, instruction.id) + "+" + Decode6502.hex(2, n) + ")," +  ((i & 6) != 6 ? registers[i & 7] : "");
            }
            // Reached only if i >> 6 falls outside 0 to 3, and then leads to the trailing return
            // of the mode name.
            break;
          }
          // The CB page keeps the current index, so a CB byte reached here without a DD or FD
          // prefix decodes with plain register names.
          case CBXX:
            instruction = DecodeZ80.OPCODES_CBxx[getByte(source)];
            return getOperand(instruction.addressingMode, source, instruction, index);
        // DD sets index 1 and FD sets index 2, so later register and pair lookups in the recursive
        // call print IX or IY names.
        case DDXX:
          instruction = DecodeZ80.OPCODES_DDxx[getByte(source)];
          return getOperand(instruction.addressingMode, source, instruction, 1);
        case FDXX:
          instruction = DecodeZ80.OPCODES_FDxx[getByte(source)];
          return getOperand(instruction.addressingMode, source, instruction, 2);
          // The ED page keeps the index it was given.
          case EDXX:
          instruction = DecodeZ80.OPCODES_EDxx[getByte(source)];
          return getOperand(instruction.addressingMode, source, instruction, index);
          case LD_INDEX_InnI:
            return "LD " + getIndex(index, instruction.id) + " (" + getWord(source) + ")";
          case LD_INDEX_nn:
              return "LD " + getIndex(index, instruction.id) + "," + getWord(source);
          case PUSH_INDEX:
            return "PUSH " + getIndex(index, instruction.id);
          case POP_INDEX:
            return "POP " + getIndex(index, instruction.id);
          case JR_f_e:
            // The condition is masked to two bits because JR only tests NZ, Z, NC and C. For
            // example, 0x38 gives 7 & 3 = 3, which prints "C".
            return "JR " + flag[instruction.id >> 3 & 3] + " $" + Decode6502.hex(4, (byte)getByte(source) + source.peekAddress & 65535);
            // Both forms share one text. registers[6] is "(HL)", so 0x46 prints "BIT 0,(HL)".
            case BIT_r:
            case BIT_IHLI:
                return "BIT " + (instruction.id >> 3 & 7) + "," + registers[instruction.id & 7];
          case LD_r_n:
            return "LD " + getRegister(index, instruction.id >> 3 & 7) + ",$" + Decode6502.hex(2, getByte(source));
          case LD_r_r:
              // getRegister masks both fields, so id >> 3 needs no mask here. For example, 0x78
              // gives destination 7 and source 0, which prints "LD A,B".
              return "LD " + getRegister(index, instruction.id >> 3) + "," + getRegister(index, instruction.id);
          case LD_r_IHLI:
                    return "LD " + registers[instruction.id >> 3 & 7] + ",(HL)";
            case LD_r_IIndexnI:
                    return "LD " + registers[instruction.id >> 3 & 7] + ",(" + getIndex(index, instruction.id) + "+" + Decode6502.hex(2, getByte(source)) + ")";
            case LD_IIndexnI_n:
                // Java evaluates the concatenation left to right, so the displacement byte is read
                // before the immediate, matching their order in memory.
                return "LD (" + getIndex(index, instruction.id) + "+" + Decode6502.hex(2, getByte(source)) + ")," + Decode6502.hex(2, getByte(source));
            case LD_IIndexnI_r:
                return "LD (" + getIndex(index, instruction.id) + "+" + Decode6502.hex(2, getByte(source)) + ")," + registers[instruction.id & 7];
            case LD_IHLI_n:
                return "LD (HL), $" + Decode6502.hex(2, getByte(source));
            case LD_SP_HL:
                return "LD SP,HL";
            case OUT_n:
                    return "OUT ($" + Decode6502.hex(2, getByte(source)) + "),A";
            case OCF:
                return instruction.mnemonic;
            case JP_cc_nn:
                return "JP " + flag[instruction.id >> 3 & 7] + "," + getWord(source);
            case CALL_cc_nn:
                return "CALL " + flag[instruction.id >> 3 & 7] + "," + getWord(source);
            case JP_IHLI:
                return "JP (HL)";
            case DEC_IHLI:
            case DEC_r:
                return "DEC " + getRegister(index, instruction.id >> 3 & 7);
            case DEC_Indexn:
              return "DEC (" + getIndex(index, instruction.id >> 3 & 7) + "+" + Decode6502.hex(2, getByte(source)) + ")";
            default:
              // CB-prefixed shift, RES and SET forms are named by the instruction rather than the mode
              switch (instruction.instruction) {
                case SET_BIT:
                    return "SET " + (instruction.id >> 3 & 7) + "," + registers[instruction.id & 7];
                case RES_BIT:
                  return "RES " + (instruction.id >> 3 & 7) + "," + registers[instruction.id & 7];
                case SHIFT_INSTRUCTION:
                    // Top bits 00 keep id >> 3 in the range 0 to 7.
                    return shift[instruction.id >> 3] + " " +registers[instruction.id & 7];
                // Opcodes whose mode has no case, such as NOP, DAA or LDIR, print the mode name.
                // For example, byte 0x00 prints "NOP".
                default:
                    return addressingMode.name();
              }
        }
        // Reached only after the INDEX_BIT break.
        return addressingMode.name();
    }

    /**
     * The value comes from source.peek() and is echoed as two hex digits and a space, so every
     * byte decoded through here appears in the dump.
     */
    private static int getByte(PLA source) {
        int value = source.peek();
        buffer.append(Decode6502.hex(2, value)).append(' ');
        return value;
    }

    /**
     * Java evaluates the left operand first, so the first byte read is the low byte: 34 12 gives
     * $1234.
     */
    private static String getWord(PLA source) {
        return "$" + Decode6502.hex(4, getByte(source) | (getByte(source) << 8));
    }

    /**
     * Holds the fixed description of one byte in one page. The constructor calls the two
     * overridable methods, which is how each page subclass selects its decoders. The mnemonic is
     * the instruction name with underscores turned into spaces: EX_DE_HL becomes "EX DE HL".
     */
    static class OPCODE {
        final CODES instruction;
        final String mnemonic;
        final CODES addressingMode;
        final int id;

        OPCODE(int id) {
            this.id = id;
            instruction = getInstruction(id);
            addressingMode = getAddressingMode(id);
            mnemonic = instruction.name().replace('_', ' ');
        }

        CODES getInstruction(int id) {
            return CODES.getCode(id);
        }

        CODES getAddressingMode(int id) {
            return CODES.getMode(id);
        }
    }

    /**
     * The CB page takes its instruction kind from the top two bits and its mode from getCBxxMode.
     */
    static class OPCODE_CBxx extends OPCODE {
        OPCODE_CBxx(int id) {
            super(id);
        }

        @Override
        protected CODES getInstruction(int id) {
                return CODES.getIndexInstruction(id);
        }

        @Override
        protected CODES getAddressingMode(int id) {
               return CODES.getCBxxMode(id);
        }
    }

    /**
     * Gives no instruction kind on the DD page. Its modes come from getIndexMode, which the FD
     * page shares, so the two pages differ only in the index that getOperand passes on.
     */
    static class OPCODE_DDxx extends OPCODE {
        OPCODE_DDxx(int id) {
            super(id);
        }

        @Override
        protected CODES getInstruction(int id) {
                return CODES.UNDEFINED;
        }

        @Override
        protected CODES getAddressingMode(int id) {
            return CODES.getIndexMode(id);
        }
    }

    /**
     * Decodes the FD page the same way as the DD page; getOperand passes index 2 so that names
     * print as IY.
     */
    static class OPCODE_FDxx extends OPCODE {
        OPCODE_FDxx(int id) {
            super(id);
        }

        @Override
        protected CODES getInstruction(int id) {
                return CODES.UNDEFINED;
        }

        @Override
        protected CODES getAddressingMode(int id) {
            return CODES.getIndexMode(id);
        }

        }

    /**
     * The ED page takes its instruction kind from getEDxxCode and its mode from getEDxxMode.
     */
    static class OPCODE_EDxx extends OPCODE {
        OPCODE_EDxx(int id) {
            super(id);
        }

        @Override
        protected CODES getInstruction(int id) {
            return CODES.getEDxxCode(id);
        }

        @Override
        protected CODES getAddressingMode(int id) {
            return CODES.getEDxxMode(id);
        }
    }
}
