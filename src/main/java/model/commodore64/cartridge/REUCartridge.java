package model.commodore64.cartridge;

import model.commodore64.C64Core;

import mos.cpu.MOS6510;
import mos.videochip.vicii.VICII;

import pcb.IOBank;
import pcb.Microprocessor;

/**
 * RAM Expansion Unit, registers at $df00-$df0a.
 * 		$df01 = command register
 */
public class REUCartridge extends C64Cartridge {

	/**
	 * Command bits 0-1 select the transfer type.
	 */
	private static final int BITS_MASK = 3;

	/**
	 * mask keeps the REU address inside one bank; bits_set fills the unused high bits of $df06 on
	 * read.
	 */
	private int mask, bits_set = 0;

	private int reu_bank_hi_mask;

	/**
	 * Set when a command waits for the next access to $ff00 before it starts.
	 */
	private boolean updateREU;

	/**
	 * Taken from control bits 7 and 6; a set bit holds that address fixed.
	 */
	private boolean incrementC64, incrementREU;
	private boolean IRQallowed, EOBirq, VEirq;

	/*
	 * REU registers
	 */
	private int status, command, baseaddress, loadbaseaddress;
	private int loadreuaddress, reubaseaddress;
	private int transferlength, loadlength, interrupt, control;

	/**
	 * REU memory, split into banks
	 */
	int[][] reu_banks;

	// The currently selected REU bank
	private int[] reu_bank;

	/**
	 * reuCPU stands in for the main CPU on the bus while a transfer runs; maincpu is put back when
	 * it ends.
	 */
	private final Microprocessor reuCPU, maincpu;

	// Value of status bit 4 after reset
	private int df00_bit_4;

	REUCartridge(C64Core memory) {
		super(memory);
		this.reuCPU = new REU_cpu(memory);
		maincpu = memory.mos6510;
		// 1 << (3 + 16) gives a 512 KB REU.
		initreu(3);
	}

	private final IOBank io = new IOBank() {

		@Override
		public int peek(int AB) {
			// Unlike getByte, a peek of the status register does not clear it.
			return (AB & 31) == 0 ? status : getByte(AB);
		}

		@Override
		public int getByte(int AB) {
			switch (AB & 31) { // 5 bits of address
				case 0x0: {
					int ret = status;
					// Reading status clears the IRQ, end-of-block and verify-error bits and
					// releases the IRQ line.
					status = status & ~0xe0;
					memory.cartridgePort.cartridgeSetIRQ(true);
					return ret;
				}
				case 0x1:
					return command;
				case 0x2:
					return baseaddress & 0xff;
				case 0x3:
					return baseaddress >> 8;
				case 0x4:
					return reubaseaddress & 0xff;
				case 0x5:
					return (reubaseaddress >> 8) & 0xff;
				case 0x6:
					// Bits 16-18 of the REU address; 512 KB gives bits_set 0xf8, so the unused
					// bits read as one.
					return bits_set | (((reubaseaddress & mask) >> 16) & 0xff);
				case 0x7:
					return transferlength & 0xff;
				case 0x8:
					return transferlength >> 8;
				case 0x9:
					return 0x1f | interrupt; // BITS NOT USED 4 to 0
				case 0xa:
					return 0x3f | control; // BITS NOT USED 5 to 0
			}
			return 0xff;
		}

		@Override
		public void setByte(int AB, int DATA) {

			switch (AB & 31) {
				case 0x0:
					// read of the status register clears the interrupt.
					break;
				case 0x1: // FF00 OCCURS AFTER THIS WRITE...
					execute(DATA);
					break;
				case 0x2:
					loadbaseaddress = (loadbaseaddress & 0xFF00) | DATA;
					baseaddress = loadbaseaddress;
					break;
				case 0x3:
					loadbaseaddress = (loadbaseaddress & 0x00FF) | (DATA << 8);
					baseaddress = loadbaseaddress;
					break;
				case 0x4:
					loadreuaddress = (loadreuaddress & 0xFFFF00) | DATA;
					reubaseaddress = loadreuaddress;
					break;
				case 0x5:
					loadreuaddress = (loadreuaddress & 0xFF00FF) | (DATA << 8);
					reubaseaddress = loadreuaddress;
					break;
				case 0x6:
					// Bits 3 and up pick the bank; bits 0-2 become REU address bits 16-18, those
					// beyond a smaller REU wrapping inside it.
					reu_bank = get_bank(DATA >> 3);
					loadreuaddress = (loadreuaddress & 0x00FFFF) | ((DATA & 7) << 16 & mask);
					reubaseaddress = (reubaseaddress & 0x00FFFF) | ((DATA & 7) << 16 & mask);
					break;
				case 0x7:
					loadlength = (loadlength & 0xFF00) | DATA;
					transferlength = loadlength;
					break;
				case 0x8:
					loadlength = (loadlength & 0x00FF) | (DATA << 8);
					transferlength = loadlength;
					break;
				case 0x9:
					interrupt = DATA | 0x1f; // bits 0-4 are unused, return one when read
					IRQallowed = (interrupt & 128) == 128;
					EOBirq = (interrupt & 64) == 64;
					VEirq = (interrupt & 32) == 32;
					// Enabling an interrupt whose status bit (64 end of block, 32 verify error) is
					// already set raises the IRQ at once.
					if (IRQallowed && (interrupt & status & 96) != 0) {
						status = status | 128; // some interrupt was enabled, now it's set, as a result we set the irq flag.
						memory.cartridgePort.cartridgeSetIRQ(false);
					}

					break;
				case 0xa:
					control = DATA;
					// Bit 6 holds the REU address fixed, bit 7 the C64 address.
					incrementREU = (control & 64) == 0;
					incrementC64 = (control & 128) == 0;
					break;
			}
		}
	};

	private void initreu(int size) {
		create(new byte[1 << (size + 16)]);
	}

	private int[] get_bank(int bank) {
		return reu_banks[bank & reu_bank_hi_mask];
	}

	/**
	 * Create function to use when loading an REU
	 */
	public void create(byte[] buffer) {
		// 512 KB is 8 units of 64 KB, giving 256 - 8 = 0xf8.
		bits_set = 256 - (buffer.length >> 16);

		// status bit 4 is clear for a 128KB REU and set otherwise; an REU of up to 512 KB is one
		// bank of its own size.
		int bank_size = Math.min(buffer.length, 0x80000);
		if (buffer.length == 0x20000) {
			df00_bit_4 = 0;
		} else {
			df00_bit_4 = 0x10;
		}
		// 2 MB gives (0x1fffff & 0xf80000) >> 19 = 3, so four banks of 512 KB.
		reu_bank_hi_mask = ((buffer.length - 1) & 0xF80000) >> 19;
		reu_banks = new int[reu_bank_hi_mask + 1][1];
		int offset = 0;
		for (int b = 0; b <= reu_bank_hi_mask; b++) {
			reu_banks[b] = new int[bank_size];

			for (int i = 0; i < bank_size; ) {
				reu_banks[b][i++] = buffer[offset++] & 0xff;
			}
		}
		System.out.println("REU size=" + buffer.length + " banks=" + reu_bank_hi_mask + " bit4=" + df00_bit_4);
		mask = bank_size - 1;
		System.out.println("REU mask=" + mask);
		// Bank 0 is selected until $df06 is written.
		reu_bank = reu_banks[0];
	}

	/**
	 * Byte latched from the REU between the two cycles of a swap.
	 */
	private int DL;
	/**
	 * bit is one, the operation is executing.
	 */
	private boolean execute, ff00, load;
	private boolean RW;
	/**
	 * The REU transfer type, can be
	 * 0 = C64 -> REU
	 * 1 = C64 <- REU
	 * 2 = C64 <> REU
	 * 3 = compare, sets the status register and switches to type 4 if the two bytes dont match.
	 * 4 = failed compare, ends the transfer.
	 */
	private int type;

	private void execute(int DATA) {
		// The bit is one, the operation is executing.
		command = DATA;
		// Bit 7 executes, bit 5 autoloads the addresses and length at the end, and a clear bit 4
		// delays the start until $ff00 is accessed.
		execute = (command & 0x80) == 0x80;
		load = (command & 0x20) == 0x20;
		ff00 = (command & 0x10) == 0x10;
		type = command & BITS_MASK;

		if (ff00) {
			//	Execution occurs 'instantly' for "ff00 write" type commands
			if (execute) {
				transfer();
			}
		} else if (execute) {
			//	'delayed' until after the next ff00 write.
			updateREU = true;
			// Reads of the command register show the command as executing while it waits.
			command |= 0x80;
		}
	}

	private void endoftransfer() {
		//End of transfer bit is set when the end of a transfer occurs.
		status |= 0x40;
		if (IRQallowed && EOBirq) {
			status |= 0x80;
			memory.cartridgePort.cartridgeSetIRQ(false);
		}
	}

	private void end() {
		// Clears the execute bit and sets bit 4, so the next command starts at once unless it
		// clears bit 4 itself.
		command &= 0x7f;
		execute = false;
		command |= 0x10;
		ff00 = true;

		if (load) {
			reubaseaddress = loadreuaddress;
			baseaddress = loadbaseaddress;
			transferlength = loadlength;
		}
		// Hands the bus back to the main CPU.
		memory.cpu = maincpu;
	}

	private void transfer() {
		ff00 = true;
		memory.cpu = reuCPU; // the REU takes over the bus until the transfer ends.

		if (transferlength == 0) {
			// 00 00 = 64K bytes, counted down to 1
			transferlength = 0x10000;
		}

		// A swap starts with its read phase.
		RW = type != 1;
	}

	/*
	 * Cartridge interface
	 */
	@Override
	public void clockCycle() {
		// The delayed transfer begins on the first cycle whose address is $ff00.
		if (updateREU && memory.AB == 0xff00) {
			transfer();
			updateREU = false;
		}
	}

	@Override
	public void connect() {
		// Bit 0 of mode marks the REU as plugged in; other cartridges check it before they give up
		// $dfxx.
		memory.dfxxIO = io;
		memory.cartridgePort.mode |= 1;
		// Refreshed because it depends on mode.
		memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
	}

	@Override
	public void eject() {
		System.out.println("REU release 2");
		memory.cartridgePort.resetCartridgeInterrupts();
		memory.cartridgePort.mode &= ~1;
		memory.cartridgeCycle = memory.cartridgePort.getCartridgeCycle();
	}

	@Override
	public void reset() {
		ff00 = true;
		updateREU = false;
		status = df00_bit_4;
		command = 0x10;
		execute = load = false;
		type = 0;
		baseaddress = loadbaseaddress = 0;
		reubaseaddress = loadreuaddress = 0;
		transferlength = loadlength = 0xffff;
		interrupt = 0x1f; // bits 0-4 are unused, return one when read
		IRQallowed = EOBirq = VEirq = false;
		control = 0x3f;
		incrementC64 = incrementREU = true;
		memory.cartridgePort.cartridgeSetIRQ(true);
		memory.mos6510.changeMemConfig();
	}

	private void swap() {
		// First cycle stores the C64 byte in the REU and keeps the old REU byte; the second writes
		// it back to the C64 and advances.
		if (RW) {
			DL = reu_bank[reubaseaddress];
			reu_bank[reubaseaddress] = memory.getDATA();
		} else {
			write(DL);
		}
		RW = !RW;
	}

	private void write(int data) {
		memory.DATA = data;
		memory.setDATA();
		updatebase();
	}

	private void verify() {
		// A mismatch still advances the addresses, then switches to type 4 so the next cycle ends
		// the transfer.
		if (memory.getDATA() != reu_bank[reubaseaddress]) {
			type = 4;
			status |= 32;

			if (VEirq && IRQallowed) {
				status |= 128;
				memory.cartridgePort.cartridgeSetIRQ(false);
			}
		}
		updatebase();
	}

	private void failed() {
		// End of block is still flagged when the mismatch was on the last byte and the next byte
		// compares equal.
		if (transferlength == 1 && memory.getDATA() == reu_bank[reubaseaddress]) {
			endoftransfer();
		}
		type = 3;
		end();
	}

	/*
	a) Increment C64 and reu address.
	b) Decrement reu bytes to transfer.
	c) If no bytes left, then end of transfer.
	 */
	private void updatebase() {
		if (incrementC64) {
			baseaddress++;
			baseaddress &= 0xffff;
		}
		if (incrementREU) {
			reubaseaddress++;
			reubaseaddress &= mask;
		}
		// The length stops at 1 rather than 0; a length of 3 moves three bytes, 3 -> 2 -> 1 ->
		// end.
		if (transferlength == 1) {
			//EOB IRQ bit
			endoftransfer();
			end();
		} else {
			transferlength--;
		}
	}

	private class REU_cpu extends Microprocessor {

		final MOS6510 cpu;
		final VICII vicii;

		REU_cpu(C64Core memory) {
			super(memory);
			cpu = memory.mos6510;
			vicii = memory.vicii;
		}

		@Override
		public void clockCycle() {
			// Stun REU if BA Low & DMA ! = 0
			if (cpu.RDY
					|| (vicii.getCycle() == 12 && vicii.DMA != 0)
					|| vicii.getCycle() == 13) { // not stunned

				// The C64 address goes on the bus before the byte is read or written.
				memory.AB = baseaddress;

				switch (type) {
					case 0: // c64->reu
						reu_bank[reubaseaddress] = memory.getDATA();
						updatebase();
						break;
					case 1: // c64<-reu
						write(reu_bank[reubaseaddress]);
						break;
					case 2: // c64 swap
						swap();
						break;
					case 3: // compare
						verify();
						break;
					case 4: // compare failed, end the transfer
						failed();
						break;
					default:
						break;
				}
			}
		}

		@Override
		public boolean include() {
			return false;
		}

		@Override
		public boolean isFetchCycle() {
			return true;
		}

		@Override
		public void defaultState() {
		}

		@Override
		public void enable() {
		}

		@Override
		public String getStateLabels() {
			return "REU";
		}

		@Override
		public String getStateValues() {
			return "";
		}

		@Override
		protected void createState() {
		}

		@Override
		public void restoreState(byte[] state) {
		}

		@Override
		public String get_internal_bus_values() {
			return "";
		}
	};
}
