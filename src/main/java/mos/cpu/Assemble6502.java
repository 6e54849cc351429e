/*
 * Translates one line of 6502 assembly, an opcode word and an optional operand, into machine-code
 * bytes written to a PLA. assemble splits the line with getWord, picks the addressing mode from
 * the operand's shape, and writes the opcode byte stored under the key opcode_mode in
 * Decode6502.validAddressingModes. Number parsing goes through convert, which reports failure by
 * setting the shared static status instead of throwing, so each caller checks status right after
 * converting.
 */
package mos.cpu;

import static mos.cpu.CODES.*;

import pcb.PLA;

/*
 * Assembles a single line into the PLA.
 */
public class Assemble6502 {

	/**
	 * Index of the next character getWord reads; it carries over between calls, so successive
	 * calls return successive words.
	 */
	private static int linePos;
	
	/**
	 * Set by convert to 4 when text does not parse and to 2 when the value has bits above 16; 0
	 * means no error.
	 */
	private static int status=0;
	private static boolean comment=false;

	/*
	 * Returns 0 on success, 1 for an unknown opcode, 2 for a value out of
	 * range, 4 for an unreadable number and 6 for an addressing mode the
	 * opcode does not support.
	 */
	public static int assemble(PLA pla, String line) {
		line=line.trim();
		// The static state is cleared first so a status left by the previous line cannot fail this
		// one.
		linePos=0;
		status=0;
		comment=false;

		String opcode, operand;
		// Implied addressing, kept when the operand is empty.
		int param = IMPLIED, altparam = param;
		if (!Decode6502.validOpcodes.contains(opcode = getWord(line).toUpperCase())) {
				return 1;
		}
		// Only the second space-separated word is read, so an operand cannot contain spaces.
		operand = getWord(line);
		switch (opcode) {
		case "BEQ":
		case "BNE":
		case "BVC":
		case "BVS":
		case "BPL":
		case "BMI":
		case "BCC":
		case "BCS": {
				param = RELATIVE;
				break; // branch
		}
		default: {
				param = getAddressingMode(operand);
				break;
		}
		}

		String check;
		
		if (Decode6502.validAddressingModes
				.containsKey(check = (opcode + "_" + param))) {
			switch (altparam = param) {
			case IMMEDIATE: {
				// substring(1) drops the '#'; the value must then fit in one byte.
				altparam = convert(operand.substring(1));
				if (status != 0)
					return status;
				if ((altparam & ~0xFF) != 0)
					return 2;
				pla.writeByte(
						Decode6502.validAddressingModes.get(check));
				pla.writeByte(altparam);
				break;
			}
			case IMPLIED: {
				pla.writeByte(
						Decode6502.validAddressingModes.get(check));
				break;
			}
			case RELATIVE: {
				altparam = convert(operand) & 0xFFFF;
				if (status != 0)
					return status;
				// The offset counts from the byte after the two-byte branch: with peekAddress
				// $1000 and target $1010, $1010 - $1002 = 14.
				altparam -= pla.peekAddress + 2;
				if (altparam < -128 || altparam > 127)
					return 2;
				pla.writeByte(
						Decode6502.validAddressingModes.get(check));
				pla.writeByte(altparam & 0xFF);

				break;
			}
			// ABSOLUTE OR ZP
			case ABSOLUTE: {
				return checkZeroPage(pla, opcode, operand, ZERO_PAGE, check);
			}
			case ABSOLUTE_X:
				// The two-character tail ,X or ,Y is cut before parsing.
				return checkZeroPage(pla, opcode,
						operand.substring(0, operand.length() - 2), ZERO_PAGE_X, check);
			case ABSOLUTE_Y:
				return checkZeroPage(pla, opcode,
						operand.substring(0, operand.length() - 2), ZERO_PAGE_Y, check);
			case INDEXED_INDIRECT:
			case INDIRECT_INDEXED: {
				// Cuts the opening parenthesis and the three-character tail ,X) or ),Y, leaving
				// the address.
				altparam = convert(operand.substring(1,
						operand.length() - 3));
				if (status != 0)
					return status;
				if ((altparam & ~0xFF) != 0)
					return 2;
				pla.writeByte(
						Decode6502.validAddressingModes.get(check));
				pla.writeByte(altparam);
				break;
			}

			}

		} else {
			return 6;
		}

		return 0;

	}

	
	private static int checkZeroPage(PLA pla, String opcode, String operand,
			int zp, String check) {
		int altparam = convert(operand);
		if (status != 0)
			return status;

		// $10 converts to 16 and, when a zero page form exists, gives opcode plus one byte; $0010
		// converts to 65552 through the flag, fails the test, and gives opcode, $10, $00 in
		// low-high order.
		if (altparam<256&&Decode6502.validAddressingModes
				.containsKey(opcode + "_" + zp)) {
			pla.writeByte(Decode6502.validAddressingModes
					.get(opcode + "_" + zp));
			pla.writeByte(altparam & 0xFF);

		} else {
			pla.writeByte(
					Decode6502.validAddressingModes.get(check));
			pla.writeByte(altparam & 0xFF);
			pla.writeByte((altparam >> 8) & 0xFF);
		}
		return 0;
	}

	/*
	 * ABSOLUTE also stands for zero page, ABSOLUTE_X and ABSOLUTE_Y also for
	 * their zero page forms
	 */
	private static int getAddressingMode(String operand) {
		operand=operand.trim().toUpperCase();
		if (operand.length() == 0)
			return IMPLIED;
		if (operand.charAt(0) == '#')
			return IMMEDIATE;
		if (operand.charAt(0) == '(') {
			if (operand.endsWith(",X)"))
				return INDEXED_INDIRECT;
			if (operand.endsWith("),Y"))
				return INDIRECT_INDEXED;
		}
		if (operand.endsWith(",X"))
			return ABSOLUTE_X;
		if (operand.endsWith(",Y"))
			return ABSOLUTE_Y;
			return ABSOLUTE;
	}

	private static int convert(String operand) {
		int radix = 10;
		int flag = 0;
		// a $ value with more than two digits is flagged to force absolute addressing
		if (operand.length() > 1 && operand.charAt(0) == '$') {
			radix = 16;
			operand = operand.substring(1);
			if (operand.length()>2) flag=65536;
		}
		int value = convert(operand, radix);
		if (status != 0)return -1;
		// Negative decimals also land here; the flag is added after this check so it never trips
		// it.
		if ((value & 0xFFFF0000) != 0) {status=2;return -1;}
		return value|flag;
	}

	public static int convert(String text, int radix) {
		try {
			return Integer.parseInt(text, radix);
		} catch (NumberFormatException e) {
			status=4;
			return -1;
		}
	}

	private static String getWord(String fullline) {
		StringBuilder s = new StringBuilder();
		char c;
		while (linePos < fullline.length()) {
			// A space or a ';' ends the word, so two spaces in a row yield an empty word.
			if ((c = fullline.charAt(linePos++))!=' ') {
				if (c==';') {comment=true;break;}
				s.append(c);
			}
			else {comment=false;break;}
		}
		return s.toString();
	}

}
