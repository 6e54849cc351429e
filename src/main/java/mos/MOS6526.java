/*
 * Emulates a peripheral chip with two 8-bit ports, two 16-bit down-counting timers, a BCD
 * time-of-day clock with alarm, a serial shift register and an interrupt control register, reached
 * through sixteen registers picked by the low four address bits. Bus accesses arrive through
 * setByte and getByte, while clockCycle runs the flag hook, steps timer A then timer B, and runs
 * interrupt() while updateIRQ is set. Sources set bits in ICR, and interrupt() moves an enabled
 * one to the IRQ input one or more passes later. Timer A underflows also shift serial data out and
 * can clock timer B, and both timers can override port B bits through force and forceMask.
 */
package mos;

import config.SnapshotModule;

import gameloop.Scheduler;

import input.InputDevice;

import mos.cpu.Decode6502;

import pcb.signal.IO;
import pcb.signal.Input;

public class MOS6526 extends SnapshotModule {

	/**
	 * Pending serial-done interrupts as a bit queue: each update() pass of a timer fires ICR bit 8
	 * when bit 0 is set, then shifts right, so OR-ing in 8 fires on the fourth pass (8, 4, 2, 1).
	 */
	int delaySDRFlag;
	/**
	 * Bits shifted in from SP on CNT rising edges in input mode; at 8 the byte is copied to SDR
	 * and ICR bit 8 is raised.
	 */
	private int sdrIndex;
	private int SDR_buffer;
	/**
	 * Half-bit steps left in an output transfer, started at 16, 17 or 18; each timer A underflow
	 * decrements it, odd results drive SP and pull CNT low, even ones shift and raise CNT.
	 */
	private int SDR, SDRbits;
	/**
	 * A byte written to SDR that waits until the running transfer is down to two or fewer steps.
	 */
	private boolean SDRloaded;
	public boolean SPMODE;
	private final CIATimer TA;
	private final CIATimer TB;

	/**
	 * ICR holds pending sources (1 timer A, 2 timer B, 4 alarm, 8 serial, 0x10 flag) plus 0x80
	 * once the IRQ is asserted; IMR holds the enabled sources.
	 */
	private int ICR, IMR;
	/**
	 * When false, triggerIRQ() waits one more interrupt pass via IRQNextCycle, and the ICR read,
	 * IMR clear and timer B underflow follow the other timing paths.
	 */
	public boolean newCIA = true;
	private boolean ICR_delay;
	private int read_ICR;
	private boolean set_ICR_MSB;
	private boolean countA, countCNT;
	private boolean IRQDelay, triggerIRQ, IRQNextCycle;
	private boolean updateIRQ;
	private final int IRQNumber;
	private final Input IRQ;
	private final IO_TTL[] ports;
	public final IO_TTL PA;
	public final IO_TTL PB;
	public final TOD TOD;
	private InputDevice device;

	private boolean updatePortA, updatePortADelay;

	/**
	 * On a trigger edge the flag source (0x10) is raised and fired if enabled.
	 */
	public final Input flag = new Input() {
		@Override
		public void stateChange() {
			if (trigger)
				MOS6526.this.triggerIRQ(0x10);
		}
	};

	/**
	 * clockCycle runs flagCycle first; enableFlag(true) selects the hook given to connectToFlag,
	 * so that must be called first.
	 */
	private Runnable flagON;
	private Runnable flagCycle;
	private final Runnable flagOFF = Scheduler.nullCommand;
	public Runnable sp_out = Scheduler.nullCommand;
	public Runnable cnt_out = Scheduler.nullCommand;
	public Runnable PC = Scheduler.nullCommand;
	public Runnable PAActionOnWrite = Scheduler.nullCommand;
	public final IO_PIN SP = new IO_PIN() {
		@Override
		protected void processOutput() {
			sp_out.run();
		}
	};
	public final IO_PIN CNT = new IO_PIN() {

		@Override
		protected void processOutput() {
			cnt_out.run();
		}

		@Override
		public void input(boolean state) {
			inputLatch = state;
			// Only level changes matter, and only while the serial port is an input; countCNT
			// tracks whether timer B counts timer A underflows gated by CNT being high.
			if (!SPMODE && (input ^ inputLatch)) {
				input = inputLatch;
				countCNT = (TB.CR & 0x61) == 0x61 && input;
				if (input) {
					// Bits enter MSB first; e.g. SP levels 1,0,1,1,0,0,0,1 leave SDR = 0xB1.
					SDR_buffer = SDR_buffer << 1;
					if (SP.input)
						SDR_buffer = SDR_buffer | 1;
					if (++sdrIndex == 8) {
						triggerIRQ(8);
						SDR = SDR_buffer & 0xFF;
						sdrIndex = 0;
					}
				}
			}
		}

	};

	/**
	 * Port A writes run PAActionOnWrite, and port B reads lay the timer-forced bits over the port
	 * value; e.g. port value 0x0F with forceMask 0x40 and force 0x40 reads 0x4F. Timer A owns port
	 * B bit 0x40 and timer B bit 0x80.
	 */
	public MOS6526(Input IRQ) {
		PA = new IO_TTL() {
			@Override
			public void write(int state) {
				output = state;
				PAActionOnWrite.run();
			};
		};
		PB = new IO_TTL() {
			@Override
			public int read() {
				return (super.read() & ~PB.forceMask) | (PB.force & PB.forceMask);
			};
		};
		TA = new CIATimer(64);
		TB = new TimerB();
		TOD = new TOD();
		ports = new IO_TTL[2];
		ports[0] = PA;
		ports[1] = PB;
		connectdevice(new InputDevice());
		flagCycle = flagOFF;
		this.IRQ = IRQ;
		IRQNumber = IRQ.getStateNumber();
	}

	public void clockCycle() {
		flagCycle.run();

		// Timer A steps before timer B so an underflow that clocks timer B is seen by it in the
		// same cycle.
		TA.cycle();
		TB.cycle();

		if (updateIRQ)
			interrupt();
	}

	protected void updatePortA() {

	}

	public void enableFlag(boolean set) {
		flagCycle = set ? flagON : flagOFF;
	}

	public void connectToFlag(Runnable flagCycle) {
		flagON = flagCycle;
	}

	public void connectdevice(InputDevice device) {
		this.device = device;
		device.port = ports;
	}

	public void setByte(int address, int data) {
		// Only the low nibble selects the register, so 0x1D and 0xDC0D both address register 0x0D.
		switch (address & 0x0F) {
			case 0x00:
				PA.write(data);
				// Port A changes reach updatePortA() two interrupt passes later: updatePortADelay
				// becomes updatePortA, which then makes the call.
				updatePortADelay = true;
				updateIRQ = true;
				break;
			case 0x01:
				PB.write(data);
				PC.run();

				break;
			case 0x02:
				PA.mask = data;
				updatePortADelay = true;
				updateIRQ = true;
				break;
			case 0x03:
				PB.mask = data;
				PC.run();
				break;

			case 0x04:
				TA.setlatchlo(data);
				break;

			case 0x05:
				TA.setlatchhi(data);
				break;

			case 0x06:
				TB.setlatchlo(data);
				break;

			case 0x07:
				TB.setlatchhi(data);
				break;

			case 0x08:
				// Writes go to the running clock or the alarm as chosen by timer B's CR bit 7;
				// writing tenths to the clock restarts it after an hour write stopped it.
				TOD.write.setDsec(data & 0x0F);
				break;
			case 0x09:
				TOD.write.set(1, data & 0x7F);
				break;
			case 0x0A:
				TOD.write.set(2, data & 0x7F);
				break;
			case 0x0B:
				// writing hour 12 flips the AM/PM bit
				if ((data & 0x1F) == 0x12) {
					data ^= 0x80;
				}
				// The mask keeps the PM bit and five hour bits; e.g. writing 0x12 stores 0x92 and
				// writing 0x92 stores 0x12.
				TOD.write.setHour(data & 0x9F);
				break;

			case 0x0C:
				// In output mode with timer A running, a write to an idle register starts a
				// 17-step transfer, one at step 2 joins the outgoing buffer with 18 steps, and any
				// other write is queued in SDRloaded.
				if (SPMODE && TA.timerON) {
					if (SDRbits == 0) {
						SDRbits = 17;
						SDR_buffer = data;
					} else if (SDRbits == 0x02) {
						SDR_buffer |= data;
						SDRbits = 18;
					}
					else
						SDRloaded = true;
				}
				else
					SDRloaded = true;
				SDR = data;
				break;

			case 0x0D:
				// With bit 7 set the written bits are enabled and an already pending enabled
				// source fires; otherwise they are disabled and a pending assertion is dropped
				// unless an ICR read is in progress, another enabled source is still pending, or,
				// with the older timing, timer B was the only enabled pending source.
				if ((data & 0x80) == 0x80) {
					IMR |= data & 0x1F;
					if ((IMR & ICR) != 0)
						triggerIRQ();
				} else {
					boolean onlyTimerB = (ICR & IMR) == 0x02;
					IMR &= ~data & 0x1F;
					triggerIRQ &= (ICR_delay || (ICR & IMR) > 0 || (onlyTimerB && !newCIA));
				}
				break;

			case 0x0E:
				TA.control(data);
				// Timer A's CR bit 7 sets how many TOD.cycle calls make one tenth: 5 when set, 6
				// when clear.
				TOD.TODIN = (data & 0x80) == 0x80 ? 5 : 6;
				break;

			case 0x0F:
				TB.control(data);
				TOD.ALARM((data & 0x80) == 0x80);
				break;
		}
	}

	public int getByte(int address) {
		switch (address & 0x0F) {
			case 0x00:
				// Port A reads AND the connected device with the second device on the port, so
				// either can pull a line low.
				return	device.port0() & PA.device2.value;
			case 0x01:
				return (device.port1() & ~PB.forceMask) | (PB.force & PB.forceMask);
			case 0x02:
				return PA.mask;
			case 0x03:
				return PB.mask;
			case 0x04:
				return TA.value & 0xFF;
			case 0x05:
				return TA.value >> 8;
			case 0x06:
				return TB.value & 0xFF;
			case 0x07:
				return TB.value >> 8;
			case 0x08:
				// Reading hours freezes a copy in latch that later reads use, and reading tenths
				// returns from that copy and switches reads back to the live clock.
				return TOD.read.getDsec();
			case 0x09:
				return TOD.read.get(1);
			case 0x0A:
				return TOD.read.get(2);
			case 0x0B:
				return TOD.read.getHour();
			case 0x0C:
				return SDR;
			case 0x0D:
				// A read copies ICR and notes whether an assertion was pending, cancels it, clears
				// ICR and makes the next interrupt pass release the IRQ; a second read during
				// ICR_delay with the older timing keeps only bits still set.
				if (!ICR_delay) {
					set_ICR_MSB = triggerIRQ;
					triggerIRQ = false;
					read_ICR = ICR;
				} else if (!newCIA) {
					triggerIRQ = false;
					read_ICR &= (ICR | 0x80);
					if (set_ICR_MSB)
						read_ICR |= 0x80;
				}
				ICR = 0;
				updateIRQ = true;
				IRQDelay = true;
				return read_ICR;
			case 0x0E:
				return TA.CR;
			case 0x0F:
				return TB.CR;
		}
		return 0;
	}

	/**
	 * Side-effect-free reads: tenths and hours come straight from the live clock and ICR is
	 * returned without clearing it.
	 */
	public int peek(int address) {
		switch (address & 0x0F) {
			case 0x08:
				return TOD.read.get(0);
			case 0x0B:
				return TOD.read.get(3);
			case 0x0D:
				return ICR;
		}
		return getByte(address);
	}
	class TimerB extends CIATimer {

		TimerB() {
			super(0x80);
		}

		@Override
		protected void underflow() {
			// With the older timing, an underflow in the pass after an ICR read does not set bit
			// 2.
			if (newCIA || !IRQDelay)
				ICR = ICR | 0x02;
			if ((IMR & 0x02) == 0x02) {
				triggerIRQ();
			}
		}

		@Override
		protected void timerON() {
			timerON = (CR & 1) == 1;
			if (!timerON)
				timer_on = RUNNINGMODE.IDLE;
			else if ((CR & 0x60) == 0x00)
				timer_on = RUNNINGMODE.CLOCK;
			else if ((CR & 0x60) == 0x20)
				timer_on = RUNNINGMODE.CNT;
			else
				timer_on = RUNNINGMODE.IDLE;
			// Mode 0x41 counts timer A underflows and 0x61 counts them only while CNT is high;
			// both leave timer_on IDLE so underflow() drives the counting.
			int mode = (CR & 0x61);
			countA = mode == 0x41;
			countCNT = mode == 0x61 && CNT.input;
		}
	}

	static enum RUNNINGMODE {
		IDLE, CLOCK, CNT
	};

	/**
	 * runningMode, allow_underflow and timer_on form a pipeline: timer_on is the requested mode,
	 * and each updateTimer() call moves it one stage toward runningMode, so a start or stop acts
	 * two update passes later.
	 */
	class CIATimer {
		boolean timerON;
		private boolean last_cnt;
		int value;
		boolean updateTimer;
		boolean update;
		int CR;
		int latch;
		private final int PBmask;

		private RUNNINGMODE runningMode;
		private RUNNINGMODE allow_underflow;
		RUNNINGMODE timer_on;

		private boolean load;
		private boolean reload;
		private boolean oneshot;
		private boolean PBToggle;
		private boolean updateCR;
		private boolean PBON;
		private boolean TOGGLE;

		CIATimer(int PBmask) {
			this.PBmask = PBmask;
			RUNNINGMODE runningmode = RUNNINGMODE.IDLE;
			timer_on = runningmode;
			allow_underflow = runningmode;
			runningMode = runningmode;
		}

		void cycle() {
			switch (runningMode) {
				case IDLE:
					if (update)
						update();
					break;
				case CNT:
					// Each rising edge on the CNT pin counts the timer down.
					if (last_cnt ^ CNT.input && (last_cnt = !last_cnt) && --value == 0)
						update = true;
					if (update)
						update();
					break;
				case CLOCK:
					// E.g. latch 3 counts 3, 2, 1 and reaches 0, and update() then reports the
					// underflow and reloads.
					if (--value == 0 || update)
						update();
					break;
			}
		}

		void underflow() {
			triggerIRQ(1);
			if (SPMODE && (SDRbits > 0 || SDRloaded)) {
				// Odd steps put buffer bit 8 on SP with CNT low; even steps shift and raise CNT,
				// and at two or fewer steps a queued byte is loaded for another 16 steps.
				if (SDRbits > 0 && (--SDRbits & 1) == 1) {
					SP.output((SDR_buffer & 0x100) == 0x100);
					CNT.output(false);
				} else {
					SDR_buffer = SDR_buffer << 1;
					if (SDRbits <= 2) {
						if (SDRbits == 2)
							delaySDRFlag |= 8;
						if (SDRloaded && timerON) {
							SDRloaded = false;
							SDRbits = 16;
							SDR_buffer = SDR_buffer | SDR;
						}
					}
					CNT.output(true);
				}
			}
			// timer B counts timer A underflows
			if (countA || countCNT) {
				// The CLOCK request passes through timer B's mode pipeline and TimerB.timerON sets
				// IDLE again behind it, so timer B counts once per event.
				TB.update = true;
				TB.updateTimer = true;
				TB.timer_on = RUNNINGMODE.CLOCK;
			}
		}

		private void uf() {
			underflow();
			load = true;
			// One-shot mode clears the start bit and advances the mode pipeline toward IDLE.
			if (oneshot) {
				CR &= 0xFE;
				updateTimer();
			}
			PBToggle = !PBToggle;
			// Port B output mode flips the owned bit; without TOGGLE the next update() pass clears
			// it, giving a one-pass pulse.
			if (PBON) {
				PB.force ^= PBmask;
				PC.run();
			}
		}

		private void update() {
			// A load both sets value now and, through reload, sets it again on the next pass.
			if (reload)
				value = latch;
			update = false;
			reload = false;
			
			if (!TOGGLE) {
				PB.force &= ~PBmask;
				PC.run();
			}
			
			if (delaySDRFlag != 0) {
				if ((delaySDRFlag & 1) == 1) {
					triggerIRQ(8);
				}
				delaySDRFlag >>= 1;
				update |= delaySDRFlag != 0;
			}
			// Underflow is judged only when the pipeline stage before runningMode is not IDLE, so
			// a stopping timer can still underflow during the change.
			if (allow_underflow != RUNNINGMODE.IDLE && value == 0)
				uf();
			if (updateTimer)
				updateTimer();
			if (load) {
				value = latch;
				load = false;
				update = true;
				reload = true;
			}
			if (updateCR) {
				updateCR = false;
				oneshot = (CR & 0x08) == 0x08;
				// CR bit 4 forces a latch load once and is then cleared, so it never reads back as
				// set.
				update |= load = (CR & 0x10) == 0x10;
				CR &= 0xEF;
			}
		}

		private void updateTimer() {
			runningMode = allow_underflow;
			allow_underflow = timer_on;
			timerON();
			// Keeps scheduling passes until all three pipeline stages agree.
			update |= updateTimer = runningMode != allow_underflow || runningMode != timer_on;
		}

		void control(int data) {
			// Starting a stopped timer sets the toggle level to high.
			if ((data & 1) == 1 && !timerON)
				PBToggle = true;
			CR = data;
			// CNT mode counts edges from here on, not the level the pin already has.
			last_cnt = CNT.input;

			PBON = (CR & 0x02) == 0x02;
			TOGGLE = (CR & 0x04) == 0x04;
			oneshot |= (CR & 0x08) == 0x08;
			// The owned port B bit is rebuilt from CR: released unless bit 1 asks for port B
			// output, then driven high only when toggle mode and the toggle level are both set.
			PB.forceMask &= ~PBmask;
			PB.force &= ~PBmask;
			if (PBON) {
				PB.forceMask |= PBmask;
				if (PBToggle && TOGGLE)
					PB.force |= PBmask;
			}
			PC.run();

			timerON();
			update = true;
			updateTimer = true;
			updateCR = true;
		}

		void timerON() {
			// Only timer A's CR reaches this version, so its bit 6 sets the serial direction; a
			// change resets the input bit count and re-applies the latched pin levels.
			if (SPMODE ^ (CR & 0x40) == 0x40) {
				SPMODE = (CR & 0x40) == 0x40;
				sdrIndex = 0;
				SP.set_direction();
				CNT.set_direction();
				countCNT = (TB.CR & 0x61) == 0x61 && CNT.input && !SPMODE;
			}

			if (timerON ^ (CR & 1) == 1) {
				timerON = !timerON;
				// Starting a continuous timer during a transfer ends it, and some counter
				// positions queue a delayed serial interrupt first.
				if (timerON && !oneshot) {
					if (SDRbits > 0) {
						if ((SDRbits & 1) == 0 && (value != latch - 1) && !((value == latch - 3) && newCIA) && !(SDRbits == 2 && (value == latch - 2))
								|| ((SDRbits & 1) == 1 && (value > (latch - 5)) && value != latch)) {
							update = true;
							delaySDRFlag |= 8;
						}
					}
					SDRbits = 0;
				}
			}

			if (!timerON)
				timer_on = RUNNINGMODE.IDLE;
			else {
				if ((CR & 0x20) == 0x00)
					timer_on = RUNNINGMODE.CLOCK;
				else
					timer_on = RUNNINGMODE.CNT;
			}
		}

		void setlatchhi(int data) {
			latch = (latch & 0xFF) | (data << 8);
			// A stopped timer copies the latch into the counter on its next update pass.
			if (!timerON) {
				update = true;
				load = true;
			}
		}

		void setlatchlo(int data) {
			// E.g. latch 0x1234 with data 0xAB becomes 0x12AB.
			latch = (latch & 0xFF00) | data;
		}

		void reset() {
			value = 0xFFFF;
			latch = 0xFFFF;
			control(0);
			// Drains the scheduled passes so the timer starts settled.
			while (update)
				update();
			PBToggle = false;
		}
	}

	private void triggerIRQ(int mask) {
		// The source bit is latched even when disabled, so later enabling it through IMR can still
		// fire it.
		ICR |= mask;
		if ((IMR & mask) == mask) {
			triggerIRQ();
		}
	}

	private void triggerIRQ() {
		if (newCIA) {
			updateIRQ = true;
			triggerIRQ = true;
		} else {
			updateIRQ = true;
			IRQNextCycle = true;
		}
	}

	/**
	 * Advances the delayed port A call, reloads read_ICR during an ICR read, releases the IRQ one
	 * pass after a read or else asserts it and sets ICR bit 7, and keeps updateIRQ set only while
	 * work remains.
	 */
	private void interrupt() {
		if (updatePortA) {
			updatePortA = false;
			updatePortA();
		}
		if (updatePortADelay) {
			updatePortADelay = false;
			updatePortA = true;
		}
		if (ICR_delay) {
			ICR_delay = set_ICR_MSB = triggerIRQ;
			read_ICR = ICR;
		}
		if (IRQDelay) {
			IRQDelay = false;
			IRQ.setState(IRQNumber);
			ICR_delay = true;
		} else if (triggerIRQ) {
			ICR |= 0x80;
			IRQ.clearState(IRQNumber);
			triggerIRQ = false;
		}
		if (IRQNextCycle) {
			IRQNextCycle = false;
			triggerIRQ = true;
		}
		updateIRQ = triggerIRQ || ICR_delay || updatePortA;
	}

	public abstract class IO_PIN {
		boolean input;
		public boolean output;
		private boolean outputLatch;
		boolean inputLatch;

		/**
		 * Clears the side being taken over and re-applies its latched level so the change is
		 * propagated.
		 */
		private void set_direction() {
			if (!SPMODE) {
				input = false;
				input(inputLatch);
			} else {
				output = false;
				output(outputLatch);
			}
		}

		public void input(boolean state) {
			inputLatch = state;
			if (!SPMODE) {
				if (input ^ inputLatch)
					input = inputLatch;
			}
		}

		private void output(boolean state) {
			outputLatch = state;
			if (SPMODE) {
				if (output ^ outputLatch) {
					output = outputLatch;
					processOutput();
				}
			}
		}

		protected abstract void processOutput();
	}

	public class IO_TTL extends IO {
		int force;
		int forceMask;
		public InputDevice device2 = new InputDevice();

		@Override
		public void reset() {
			super.reset();
			forceMask = 0;
			force = 0;
			// 0xFF leaves the AND in read() unaffected.
			device2.value = 0xFF;
			PC.run();
		}

		@Override
		public int read() {
			// Output bits show where mask is set and device inputs ANDed elsewhere; e.g. mask
			// 0xF0, output 0xA5 and inputs 0x3C and 0xFF read 0xAC.
			return (output & mask) | (device.getValue() & device2.getValue() & ~mask);
		}
	}

	public class TOD {

		private boolean test, running;
		private int lastmatch;
		private int TODINcount;
		private int TODIN;
		TOD_value write, read;
		TOD_value tod;
		TOD_value latch;
		final TOD_value alarm;

		TOD() {
			tod = new TOD_value() {
				@Override
				public int getHour() {
					latch.value = tod.value;
					read = latch;
					return get(3);
				}

				@Override
				public void setDsec(int data) {
					running = true;
					set(0, data);
				}

				@Override
				public void setHour(int data) {
					running = false;
					TODINcount = 0;
					set(3, data);
				}

			};
			latch = new TOD_value();
			alarm = new TOD_value();
			reset();
		}

		public void cycle() {
			if (running && ++TODINcount >= TODIN) {
				tod.inc(0);
				checkAlarm();
				TODINcount = 0;
			}
		}

		void ALARM(boolean a) {
			write = a ? alarm : tod;
		}

		/**
		 * Packs BCD tenths, seconds, minutes and hours into bytes 0 to 3, with bit 7 of the hour
		 * byte as PM.
		 */
		private class TOD_value {
			int value;

			void set(int pos, int data) {
				pos = pos << 3;
				value &= ~(0xFF << pos);
				value |= (data << pos);
				checkAlarm();
			}

			int get(int pos) {
				return ((value >> (pos << 3)) & 0xFF);
			}

			private void inc(int pos) {
				int t = get(pos);
				// Tenths carry at 10, seconds and minutes get BCD adjusted and carry at 0x60, and
				// hours flip PM at 12 and wrap 13 to 1; e.g. 0x11 becomes 0x92 and 0x93 becomes
				// 0x81.
				t = (t & 0xF0) | ((t + 1) & 0xF);
				switch (pos) {
					case 0:
						if (t == 0x0A) {
							inc(pos + 1);
							t = 0;
						}
						break;
					case 1:
					case 2:
						if ((t & 0x0F) == 0x0A) {
							t += 0x06;
							t = t & 0x7F;
						}
						if ((t & 0xF0) == 0x60) {
							inc(pos + 1);
							t = 0;
						}
						break;
					case 3:
						if ((t & 0x1F) == 0x0A) {
							t += 0x06;
							t = t & 0x9F;
						}
						if ((t & 0x1F) == 0x12)
							t = t ^ 0x80;
						else if ((t & 0x1F) == 0x13)
							t = t & 0x81;
						break;

				}
				pos = pos << 3;
				value &= ~(0xFF << pos);
				value |= (t << pos);
			}

			int getDsec() {
				read = tod;
				return get(0);
			}

			int getHour() {
				return get(3);
			}

			void setDsec(int data) {
				set(0, data);
			}

			void setHour(int data) {
				set(3, data);
			}

		}

		private void checkAlarm() {
			// The alarm re-arms only after the clock leaves the last matching time, so one match
			// raises one interrupt; lastmatch starts at Integer.MIN_VALUE so the first match
			// counts.
			if (!test && lastmatch != tod.value) {
				test = true;
			}
			if (test && tod.value == alarm.value) {
				test = false;
				lastmatch = tod.value;
				triggerIRQ(4);
			}
		}

		void reset() {
			TODINcount = 0;
			TODIN = 5;
			latch.value = tod.value = 0x01000000;
			alarm.value = 0;
			lastmatch = Integer.MIN_VALUE;
			write = read = tod;
			running = false;
			test = false;
		}
	}

	public void reset() {
		PA.reset();
		PB.reset();

		TA.reset();
		TB.reset();
		TOD.reset();
		// Drains pending interrupt passes before the IRQ is released and both interrupt registers
		// are cleared.
		while (updateIRQ)
			interrupt();
		IRQ.setState(IRQNumber);
		ICR = 0;
		IMR = 0;

		CNT.input(false);
		SP.input(false);
		// Pins are zeroed through input() first, then their levels set high directly.
		SP.input = CNT.input = true;

		flag.reset();

		sdrIndex = 0;
		SDR = SDRbits = 0;
		SDRloaded = false;
	}

	public String status() {
		return Decode6502.hex(4, TA.value) + "," + Decode6502.hex(4, TB.value);
	}

	@Override
	protected void createState() {
		// Field order must match restoreState exactly.
		ssw(0, PA.output); 
		ssw(0, PB.output);
		ssw(0, PA.mask);
		ssw(0, PB.mask);
		ssw(1, TA.value);
		ssw(1, TB.value);
		ssw(3, TOD.tod.value);
		ssw(0, SDR);
		ssw(0, IMR);
		ssw(0, TA.CR);
		ssw(0, TB.CR);
		ssw(1, TA.latch);
		ssw(1, TB.latch);
		ssw(0, ICR);
		ssw(0, PB.force);
		ssw(3, TOD.alarm.value);
		ssw(3, TOD.latch.value);
	}

	@Override
	public void restoreState(byte[] state) {
		ss_pos = 0;
		snapshot = state;
		
		PA.output = ssr(0);
		PB.output = ssr(0);
		PA.mask = ssr(0);
		PB.mask = ssr(0);
		
		TA.value = ssr(1);
		TB.value = ssr(1);
		
		TOD.tod.value = ssr(3);
		
		SDR = ssr(0);
		IMR = ssr(0);
		
		TA.CR = ssr(0);
		TB.CR = ssr(0);
		
		TA.latch = ssr(1);
		TB.latch = ssr(1);
		
		read_ICR = ICR = ssr(0);
		
		PB.force = ssr(0);
		
		TOD.alarm.value = ssr(3);
		TOD.latch.value = ssr(3);

		// Replaying both control writes and a cycle each rebuilds derived timer, serial and TOD
		// selection state from the restored registers.
		setByte(14,TA.CR);
		clockCycle();
		
		setByte(15,TB.CR);
		clockCycle();

	}

	@Override
	public boolean include() {
		return true;
	}
}
