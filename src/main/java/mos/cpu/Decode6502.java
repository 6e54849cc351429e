/*
 * Decodes all 256 opcode bytes once, at class load, into OPCODE records, and formats memory
 * contents as disassembly text. Each OPCODE constructor call also fills the shared validOpcodes
 * and validAddressingModes tables, so those tables are complete only after the static block has
 * run. disassemble reads bytes through the PLA's peek and builds each line in one reused buffer.
 */
package mos.cpu;

import static mos.cpu.CODES.*;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pcb.PLA;

public class Decode6502 {

	static final Set<String> validOpcodes = new HashSet<>();
	/**
	 * The key is the three-letter name, an underscore and the decimal assembleMode id, e.g.
	 * "LDA_79" for 0xad. When opcodes share a key, the last one put wins.
	 */
	static final Map<String, Integer> validAddressingModes = new HashMap<>();

	/**
	 * AND masks clearing bits 7 and 1 (the 6502's N and Z flags); the next two also clear bit 0
	 * (C), and bits 6 and 0 (V, C).
	 */
	static final int nzMask = ~0x82;
	static final int nzcMask = ~0x83;
	static final int nvzcMask = ~0xc3;

	/**
	 * Holds bit 7 of the index, or 0b10 for zero: nz[0x90] = 0x80 and nz[0] = 0x02.
	 */
	static final int[] nz = new int[256];

	static final OPCODE[] OPCODES = new OPCODE[256];

	static {
		for (int opcode = 0x00; opcode <= 0xff; opcode++) {
			nz[opcode] = (opcode & 0x80);
			OPCODES[opcode] = new OPCODE(opcode);
		}
		// All implied NOPs (0x1a to 0xfa and 0xea) share this key, and the loop leaves 0xfa
		// stored.
		validAddressingModes.put("NOP_IMPLIED", 0xea);

		// Must follow the loop, which sets nz[0] to 0.
		nz[0] = 0b10;
	}

	static class OPCODE {
		final int instruction;
		final int addressingMode;
		final int mode;
		final int assembleMode;
		final int id;
		final String mnemonic;
		final boolean readInstruction;

		/**
		 * id is the opcode byte. mode is either a memory-access state id from CODES or the
		 * instruction id itself. assembleMode is the text form, in which stack opcodes count as
		 * implied and JMP/JSR as absolute.
		 */
		OPCODE(int id) {
			this.id = id;
			instruction = CODES.getCode(id);
			addressingMode = CODES.getMode(id);
			mnemonic = CODES.getMnemonic(instruction);

			String oc = mnemonic.substring(0, 3);
			validOpcodes.add(oc);

			int rmw = 0;

			// rmw 1 covers nibbles 6, 7, 0xe, 0xf and 3, and nibble 0xb of odd rows, all outside
			// 0x80 to 0xbf (e.g. 0xe6). rmw 2 covers stores such as 0x86, 0x99 and 0x91.
			if ((((id & 0b110) == 0b110) || ((id & 0b011011) == 0b011011)
					|| ((id & 0b1111) == 0b0011)) && ((id & 0b11000000) != 0b10000000)) { //IMR
				rmw = 1;
			} else if (((id & 0b11100100) == 0b10000100) || (id == 0b10011001)
					|| (id == 0b10011011) || ((id & 0b11101101) == 0b10000001)) { // W

				rmw = 2; // write instructions
			}
			readInstruction = rmw == 0;

			switch (addressingMode) {
				case ABSOLUTE:
				case INDEXED_INDIRECT:
					switch (rmw) {
						case 1 -> mode = ABSOLUTE_RMW;
						case 2 -> mode = ABSOLUTE_W;
						default -> mode = ABSOLUTE_R;
					}
					assembleMode = addressingMode;

					break;
				case ABSOLUTE_Y:
				case ABSOLUTE_X:
				case INDIRECT_INDEXED:
					switch (rmw) {
						case 1 -> mode = ABSOLUTE_I_RMW;
						case 2 -> mode = ABSOLUTE_I_W;
						default -> mode = ABSOLUTE_I_R;
					}
					assembleMode = addressingMode;

					break;
				case ZERO_PAGE:
					switch (rmw) {
						case 1 -> mode = ZERO_PAGE_RMW;
						case 2 -> mode = ZERO_PAGE_W;
						default -> mode = ZERO_PAGE_R;
					}
					assembleMode = addressingMode;

					break;
				case ZERO_PAGE_Y:
				case ZERO_PAGE_X:
					switch (rmw) {
						case 1 -> mode = ZERO_PAGE_I_RMW;
						case 2 -> mode = ZERO_PAGE_I_W;
						default -> mode = ZERO_PAGE_I_R;
					}
					assembleMode = addressingMode;
					break;
				case STACK:
					mode = instruction;
					assembleMode = IMPLIED;
					break;
				case ABSOLUTE_JSR:
				case ABSOLUTE_JMP:
					mode = instruction;
					assembleMode = ABSOLUTE;
					break;
				default:
					mode = (rmw == 1) ? RMW : instruction;
					assembleMode = addressingMode;
					break;
			}
			validAddressingModes.put(oc + "_" + assembleMode, id);
		}
	}

	private static final StringBuilder buffer = new StringBuilder();

	/**
	 * With fetchCycle false, only the address and padding are produced. Otherwise the byte column
	 * is padded to 10 characters and the text to 23, giving "a9 05     LDA #$05" plus five spaces.
	 */
	public static String disassemble(PLA source, boolean fetchCycle){
		buffer.setLength(0);
		String ret = hex(4, source.peekAddress) + ":";
		if (fetchCycle) {
			int instruction = getByte(source);
			// The body is built before padding because reading the operand appends its bytes to buffer.
			final String body = OPCODES[instruction].mnemonic + " " + getOperand(OPCODES[instruction].assembleMode, source);
			while (buffer.length() < 10) buffer.append(' ');
			buffer.append(body);
		}
		while (buffer.length() < 23) buffer.append(' ');
		return ret + " " + buffer.toString();
	}

	private static String getOperand(int assembleMode, PLA source) {
		return switch (assembleMode) {
			case IMPLIED, ASL_A, LSR_A, ROR_A, ROL_A, STACK -> "";
			case ABSOLUTE -> getWord(source);
			case ZERO_PAGE -> "$" + hex(2, getByte(source));
			case IMMEDIATE -> "#$" + hex(2, getByte(source));
			case INDIRECT -> "(" + getWord(source) + ")";
			case ABSOLUTE_X -> getWord(source) + ",X";
			case ABSOLUTE_Y -> getWord(source) + ",Y";
			case ZERO_PAGE_X -> "$" + hex(2, getByte(source)) + ",X";
			case ZERO_PAGE_Y -> "$" + hex(2, getByte(source)) + ",Y";
			case INDEXED_INDIRECT -> "($" + hex(2, getByte(source)) + ",X)";
			case INDIRECT_INDEXED -> "($" + hex(2, getByte(source)) + "),Y";
			// The offset is read before peekAddress, so it is sign-extended and added to the
			// address after that read; 0xfe adds -2.
			case RELATIVE -> "$" + hex(4, ((byte) getByte(source) + source.peekAddress) & 0xffff);
			default -> "";
		};
	}

	private static int getByte(PLA source) {
		int value = source.peek();
		buffer.append(hex(2, value)).append(' ');
		return value;
	}

	private static String getWord(PLA source) {
		// The left operand is read first, so bytes 00 c0 give $c000.
		return "$" + hex(4, getByte(source) | (getByte(source) << 8));
	}

	/**
	 * Pads with zeros to at least size lowercase digits and never truncates.
	 */
	public static String hex(int size, int value){
		StringBuilder hex = new StringBuilder(Integer.toHexString(value));

		while (hex.length() < size){
			hex.insert(0, "0");
		}
		return hex.toString();
	}

	public static String bool(int size, int value, int space){
		return bool(size, value, space, '1', '0');
	}
	/**
	 * Prints the low size bits, highest first, with a '-' after every space bits counted from the
	 * bottom: bool(8, 0xa5, 4) gives "1010-0101".
	 */
	public static String bool(int size, int value, int space, char on, char off){
		StringBuilder bool = new StringBuilder();

		for(int l = 0; l < size; l++){
			bool.insert(0, ((value&1) == 1 ? on :off) + ((space > 0 && l % space == 0 && l != 0) ? "-" : ""));
			value >>=1;
		}
		return bool.toString();
	}
}
