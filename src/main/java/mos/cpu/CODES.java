/*
 * Decodes a 6502 opcode byte into an instruction id and an addressing-mode id, and turns
 * instruction ids back into mnemonic text. getCode and getMode work only from the opcode's bits.
 * Each is a chain of mask tests in which particular opcodes are matched before the broader masks
 * that would also claim them, so the order of the tests is part of the decoding. Instruction,
 * addressing-mode and state ids share one numbering with no repeats, so one int can carry any of
 * them.
 */
package mos.cpu;

public class CODES {

	/**
	 * Ids 0 to 75 are what getCode returns, apart from the accumulator shifts below, and each has
	 * its own case in getMnemonic.
	 */
	public static final int ADC = 0;
	public static final int ALR = 1;
	public static final int ARR = 2;
	public static final int ANC = 3;
	public static final int AND = 4;
	public static final int ANE = 5;
	public static final int ASL = 6;
	public static final int ASO = 7;
	public static final int ASX = 8;
	public static final int BEQ = 9;
	public static final int BIT = 10;
	public static final int BNE = 11;
	public static final int BRK = 12;
	public static final int BMI = 13;
	public static final int BPL = 14;
	public static final int BVC = 15;
	public static final int BVS = 16;
	public static final int BCC = 17;
	public static final int BCS = 18;
	public static final int CLC = 19;
	public static final int CLD = 20;
	public static final int CLI = 21;
	public static final int CLV = 22;
	public static final int CMP = 23;
	public static final int CPX = 24;
	public static final int CPY = 25;
	public static final int DCP = 26;
	public static final int DEC = 27;
	public static final int DEX = 28;
	public static final int DEY = 29;
	public static final int EOR = 30;
	public static final int HLT = 31;
	public static final int INC = 32;
	public static final int INX = 33;
	public static final int INY = 34;
	public static final int ISB = 35;
	public static final int JMP = 36;
	public static final int JSR = 37;
	public static final int LAS = 38;
	public static final int LAX = 39;
	public static final int LDA = 40;
	public static final int LDX = 41;
	public static final int LDY = 42;
	public static final int LSE = 43;
	public static final int LSR = 44;
	public static final int LXA = 45;
	public static final int NOP = 46;
	public static final int ORA = 47;
	public static final int PHA = 48;
	public static final int PHP = 49;
	public static final int PLA = 50;
	public static final int PLP = 51;
	public static final int RLA = 52;
	public static final int ROL = 53;
	public static final int ROR = 54;
	public static final int RRA = 55;
	public static final int RTI = 56;
	public static final int RTS = 57;
	public static final int SBC = 58;
	public static final int SBX = 59;
	public static final int SEC = 60;
	public static final int SED = 61;
	public static final int SEI = 62;
	public static final int SHA = 63;
	public static final int SHS = 64;
	public static final int SHX = 65;
	public static final int SHY = 66;
	public static final int STA = 67;
	public static final int STX = 68;
	public static final int STY = 69;
	public static final int TAX = 70;
	public static final int TAY = 71;
	public static final int TSX = 72;
	public static final int TXA = 73;
	public static final int TXS = 74;
	public static final int TYA = 75;

	public static final int IMMEDIATE = 76;
	public static final int IMPLIED = 77;
	public static final int RELATIVE = 78;

	public static final int ABSOLUTE = 79;
	public static final int ZERO_PAGE = 80;
	public static final int INDIRECT = 81;

	public static final int ABSOLUTE_X = 82;
	public static final int ABSOLUTE_Y = 83;

	public static final int ZERO_PAGE_X = 84;
	public static final int ZERO_PAGE_Y = 85;
	public static final int INDEXED_INDIRECT = 86;

	public static final int INDIRECT_INDEXED = 87;
	public static final int HALT = 88;
	public static final int STACK = 89;
	/**
	 * getCode returns these in place of ASL, ROL, LSR and ROR when the opcode's low nibble is 0xa,
	 * and getMnemonic spells them with a trailing " A".
	 */
	public static final int ASL_A = 90;
	public static final int ROL_A = 91;
	public static final int LSR_A = 92;
	public static final int ROR_A = 93;

	/**
	 * getCode and getMode yield none of the ids from here on except ABSOLUTE_JMP and ABSOLUTE_JSR.
	 * They must still differ from every id above, because Decode6502 keeps either an instruction
	 * id or one of the ABSOLUTE_*, ZERO_PAGE_* or RMW ids in the same field.
	 */
	public static final int RESET = 94;
	public static final int BRK_3 = 95;
	public static final int BRK_4 = 96;
	public static final int JSR_1 = 97;
	public static final int JSR_2 = 98;
	public static final int JSR_3 = 99;
	public static final int RTS_1 = 100;
	public static final int RTS_2 = 101;
	public static final int RTS_3 = 102;
	public static final int PLA_2 = 103;
	public static final int PLP_2 = 104;
	public static final int PLP_3 = 105;

	public static final int PC_FETCH = 106;
	public static final int FETCH = 107;
	public static final int ABSOLUTE_JMP = 108;
	public static final int ABSOLUTE_JSR = 109;
	public static final int ABSOLUTE_I_3 = 110;
	public static final int ABSOLUTE_I_3_R = 111;
	public static final int INDIRECT_INDEXED_2 = 112;
	public static final int INDIRECT_INDEXED_3 = 113;
	public static final int INDIRECT_INDEXED_3_R = 114;
	public static final int BRANCH_1 = 115;
	public static final int INDIRECT_3 = 116;
	public static final int RTI_3 = 117;
	public static final int RMW = 118;

	public static final int RMW_1 = 119;
	public static final int INTERRUPT = 120;
	public static final int INTERRUPT_1 = 121;
	public static final int BRK_1 = 122;
	public static final int BRK_2 = 123;
	public static final int RTI_1 = 124;
	public static final int RTI_2 = 125;
	public static final int INDEXED_INDIRECT_3 = 126;
	public static final int INDEXED_INDIRECT_4 = 127;

	public static final int STOP = 128;
	public static final int RESTART = 129;

	public static final int ABSOLUTE_R = 130;
	public static final int ABSOLUTE_RMW = 131;
	public static final int ABSOLUTE_W = 132;

	public static final int ABSOLUTE_I_R = 133;
	public static final int ABSOLUTE_I_RMW = 134;
	public static final int ABSOLUTE_I_W = 135;

	public static final int ZERO_PAGE_R = 136;
	public static final int ZERO_PAGE_RMW = 137;
	public static final int ZERO_PAGE_W = 138;

	public static final int ZERO_PAGE_I_R = 139;
	public static final int ZERO_PAGE_I_RMW = 140;
	public static final int ZERO_PAGE_I_W = 141;


	/**
	 * Any id without a case, such as an addressing-mode id, gives "UNK". Every result has at least
	 * three characters, which Decode6502 needs when it takes the first three as the opcode name.
	 */
	public static String getMnemonic(int id) {

		switch (id) {
			case ADC:
				return "ADC";
			case ALR:
				return "ALR";
			case ARR:
				return "ARR";
			case ANC:
				return "ANC";
			case AND:
				return "AND";
			case ANE:
				return "ANE";
			case ASL:
				return "ASL";
			case ASO:
				return "ASO";
			case ASX:
				return "ASX";
			case BEQ:
				return "BEQ";
			case BIT:
				return "BIT";
			case BNE:
				return "BNE";
			case BRK:
				return "BRK";
			case BMI:
				return "BMI";
			case BPL:
				return "BPL";
			case BVC:
				return "BVC";
			case BVS:
				return "BVS";
			case BCC:
				return "BCC";
			case BCS:
				return "BCS";
			case CLC:
				return "CLC";
			case CLD:
				return "CLD";
			case CLI:
				return "CLI";
			case CLV:
				return "CLV";
			case CMP:
				return "CMP";
			case CPX:
				return "CPX";
			case CPY:
				return "CPY";
			case DCP:
				return "DCP";
			case DEC:
				return "DEC";
			case DEX:
				return "DEX";
			case DEY:
				return "DEY";
			case EOR:
				return "EOR";
			case HLT:
				return "HLT";
			case INC:
				return "INC";
			case INX:
				return "INX";
			case INY:
				return "INY";
			case ISB:
				return "ISB";
			case JMP:
				return "JMP";
			case JSR:
				return "JSR";
			case LAS:
				return "LAS";
			case LAX:
				return "LAX";
			case LDA:
				return "LDA";
			case LDX:
				return "LDX";
			case LDY:
				return "LDY";
			case LSE:
				return "LSE";
			case LSR:
				return "LSR";
			case LXA:
				return "LXA";
			case NOP:
				return "NOP";
			case ORA:
				return "ORA";
			case PHA:
				return "PHA";
			case PHP:
				return "PHP";
			case PLA:
				return "PLA";
			case PLP:
				return "PLP";
			case RLA:
				return "RLA";
			case ROL:
				return "ROL";
			case ROR:
				return "ROR";
			case RRA:
				return "RRA";
			case RTI:
				return "RTI";
			case RTS:
				return "RTS";
			case SBC:
				return "SBC";
			case SBX:
				return "SBX";
			case SEC:
				return "SEC";
			case SED:
				return "SED";
			case SEI:
				return "SEI";
			case SHA:
				return "SHA";
			case SHS:
				return "SHS";
			case SHX:
				return "SHX";
			case SHY:
				return "SHY";
			case STA:
				return "STA";
			case STX:
				return "STX";
			case STY:
				return "STY";
			case TAX:
				return "TAX";
			case TAY:
				return "TAY";
			case TSX:
				return "TSX";
			case TXA:
				return "TXA";
			case TXS:
				return "TXS";
			case TYA:
				return "TYA";

			case ASL_A:
				return "ASL A";
			case ROL_A:
				return "ROL A";
			case LSR_A:
				return "LSR A";
			case ROR_A:
				return "ROR A";

			default:
				return "UNK";
		}
	}

	/**
	 * Each row holds one entry per value of bits 7..5 and is indexed by opcode >> 5. For example,
	 * 0x69 >> 5 = 3 picks ADC from acc, and 0xa7 >> 5 = 5 picks LAX from illegal.
	 */
	static private final int[] acc = {ORA, AND, EOR, ADC, STA, LDA, CMP, SBC};
	static private final int[] illegal = {ASO, RLA, LSE, RRA, ASX, LAX, DCP, ISB};
	static private final int[] shift = {ASL, ROL, LSR, ROR};
	static private final int[] shiftA = {ASL_A, ROL_A, LSR_A, ROR_A};
	static private final int[] branch = {BPL, BMI, BVC, BVS, BCC, BCS, BNE, BEQ};
	/**
	 * Indexed by opcode >> 4 for opcodes whose low nibble is 8: 0x18 gives CLC and 0xe8 (row 14)
	 * gives INX.
	 */
	static private final int[] line8 = {PHP, CLC, PLP, SEC, PHA, CLI, PLA, SEI, DEY, TYA, TAY, CLV, INY, CLD, INX, SED};


	/**
	 * Expects 0 to 0xff; larger values can index past the end of the arrays. Each test only sees
	 * opcodes that every earlier test turned down, so moving one changes what it claims. Whatever
	 * survives every test has low bits 11 and falls to the illegal row.
	 */
	static int getCode(int opcode) {

		if ((opcode & 0xf) == 2 && (opcode & 0x90) == 0x80 && opcode != 0xa2) {
			// This branch catches 0x82, 0xc2 and 0xe2. 0xa2 also fits the masks but is excluded so
			// that it reaches the LDX test.
			return NOP;
		} else if ((opcode & 0xf) == 8) { // implied
			return line8[opcode >> 4];
		} else if ((opcode & 0x1f) == 0x10) { // branches
			// Bits 7..5 pick one of the eight branches, e.g. 0xd0 >> 5 = 6 gives BNE.
			return branch[opcode >> 5];
		} else if (opcode == 0x00) {
			return BRK;
		} else if (opcode == 0x20) {
			return JSR;
		} else if (opcode == 0x40) {
			return RTI;
		} else if (opcode == 0x60) {
			return RTS;
		} else if (opcode == 0x24 || opcode == 0x2c) {
			return BIT;
		} else if (opcode == 0x4c) {
			return JMP;
		} else if (opcode == 0x6c) {
			return JMP;
		} else if (opcode == 0x9c) {
			return SHY;
		} else if ((opcode & 0xc3) == 0x80 && opcode != 0x80) {
			// Bit 7 set, bit 6 clear, low bits 00. Opcodes of this shape taken above (0x88, 0x98,
			// 0xa8, 0xb8, 0x9c, branches) never arrive, so 0xa4 (bit 5 set) loads Y and 0x84
			// stores it.
			return (opcode & 0x20) == 0x20 ? LDY : STY;
		} else if ((opcode & 0xd3) == 0xc0) {
			// Bits 7..6 = 11, bit 4 clear, low bits 00: bit 5 splits 0xe0, 0xe4 and 0xec from
			// 0xc0, 0xc4 and 0xcc.
			return (opcode & 0x20) == 0x20 ? CPX : CPY;
		} else if ((opcode & 0x07) == 0x04 && (opcode & 0xe0) != 0x80 || opcode == 0x80) {
			// Low three bits 100 outside 0x80 to 0x9f, minus what BIT, JMP, LDY, CPX and CPY took,
			// e.g. 0x04, 0x1c, 0xf4.
			return NOP; // unofficial NOP
		} else if (opcode == 0x89) {
			return NOP;
		} else if ((opcode & 0x03) == 0x01 || opcode == 0xeb) {
			// Low bits 01; 0xeb lands on SBC because 0xeb >> 5 = 7, the same row as 0xe9.
			return acc[opcode >> 5];
		} else if ((opcode & 0x0f) == 0x02 && (opcode & 0x90) != 0x80) {
			// The rest of low nibble 2, with bit 7 clear or bit 4 set, such as 0x02, 0x92 and
			// 0xf2. 0xa2 fails this test too and goes on to LDX.
			return HLT;
		} else if (opcode == 0x8a) {
			return TXA;
		} else if (opcode == 0x9a) {
			return TXS;
		} else if (opcode == 0x9e) {
			return SHX;
		} else if (opcode == 0xaa) {
			return TAX;
		} else if (opcode == 0xba) {
			return TSX;
		} else if (opcode == 0xca) {
			return DEX;
		} else if ((opcode & 0x1f) == 0x1a || opcode == 0xea) {
			return NOP;
		} else if ((opcode & 0x83) == 0x02) {
			// Bit 7 clear with low bits 10; low nibble 0xa switches to the accumulator row, so
			// 0x6a gives ROR_A while 0x26 gives ROL.
			return ((opcode & 0x0f) == 0xa ? shiftA : shift)[opcode >> 5];
		} else if ((opcode & 0xc3) == 0x82) {
			// Bits 7..6 = 10 with low bits 10: bit 5 separates 0xa2, 0xa6, 0xae, 0xb6 and 0xbe
			// from 0x86, 0x8e and 0x96.
			return ((opcode & 0x20) == 0x20 ? LDX : STX);
		} else if ((opcode & 0xc3) == 0xc2) {
			return ((opcode & 0x20) == 0x20 ? INC : DEC);
		} else if (opcode == 0x0b || opcode == 0x2b) {
			return ANC;
		} else if (opcode == 0x4b) {
			return ALR;
		} else if (opcode == 0x6b) {
			return ARR;
		} else if (opcode == 0x8b) {
			return ANE;
		} else if (opcode == 0xab) {
			return LXA;
		} else if (opcode == 0xbb) {
			return LAS;
		} else if (opcode == 0xcb) {
			return SBX;
		} else if (opcode == 0x93 || opcode == 0x9f) {
			return SHA;
		} else if (opcode == 0x9b) {
			return SHS;
		} else return illegal[opcode >> 5];
	}

	/**
	 * Like getCode, this matches the halting and JMP/JSR opcodes before the column masks.
	 */
	static int getMode(int opcode) {

		if ((opcode & 0xf) == 2 && (opcode & 0x90) != 0x80) {
			return HALT;
		} else if (opcode == 0x6c) {
			return INDIRECT;
		} else if (opcode == 0x20) {
			return ABSOLUTE_JSR;
		} else if (opcode == 0x4c) {
			return ABSOLUTE_JMP;
		} else if ((opcode & 0x1c) == 0x0c) {
			return ABSOLUTE;
		} else if ((opcode & 0x1f) == 0x09 || (opcode & 0x9d) == 0x80 || (opcode & 0x1f) == 0x0b) {
			// Column 9 and column 0xb of even rows, plus 0x80, 0x82, 0xa0, 0xa2, 0xc0, 0xc2, 0xe0
			// and 0xe2.
			return IMMEDIATE;
		} else if ((opcode & 0x1f) == 0x10) {
			return RELATIVE;
		} else if ((opcode & 0x0d) == 0x08 && (opcode & 0x9f) != 0x08) {
			// Low nibble 8 or 0xa, except 0x08, 0x28, 0x48 and 0x68, which drop to STACK below
			// along with 0x00, 0x40 and 0x60.
			return IMPLIED;
		} else if ((opcode & 0x17) == 0x00) {
			return STACK;
		} else if ((opcode & 0x1c) == 0x04) {
			return ZERO_PAGE;
		} else if ((opcode & 0x1c) == 0x14) {
			// Bits 4..2 = 101, columns 4 to 7 of odd rows; index picks Y or X.
			return index(opcode) ? ZERO_PAGE_Y : ZERO_PAGE_X;
		} else if ((opcode & 0x1c) == 0x1c || (opcode & 0x1d) == 0x19) {
			return index(opcode) ? ABSOLUTE_Y : ABSOLUTE_X;
		} else if ((opcode & 0x1d) == 0x11) {
			return INDIRECT_INDEXED;
		}

		// Only columns 1 and 3 of even rows get this far.
		return INDEXED_INDIRECT;
	}

	/**
	 * True for columns 1, 3, 9 and 0xb of odd rows, and for 0x96, 0x97, 0x9e, 0x9f, 0xb6, 0xb7,
	 * 0xbe and 0xbf.
	 */
	static private boolean index(int value) {
		return (value & 0x15) == 0x11 || (value & 0xd6) == 0x96;
	}
}
