package mos.sid;

import config.SnapshotModule;

import gameloop.MasterClock;

import input.MouseDevice;

/**
 * MOS 6581 / 8580 Sound Interface Device, clocked once per phi2 cycle.
 * Three voices with 24-bit phase accumulators, sawtooth / triangle / pulse / noise waveforms,
 * ring modulation and hard sync, ADSR envelopes driven by the chip's 15-bit rate counter and
 * exponential decay divider, a multimode state-variable filter whose cutoff curve depends on the
 * chip type, the master volume (with the 6581's DC offset, so volume writes play samples), the
 * POTX/POTY inputs and the OSC3/ENV3 read-back. Reads of write-only registers return the last
 * value written, which fades away (updateBus).
 *
 * Combined waveforms: the selected waveforms drive the same 12 output lines, and each line
 * settles to an average of its neighbours (combineTable); combinations with noise are ANDed.
 *
 * Not finished yet: the filter is an ideal state-variable filter (no 6581 distortion, no
 * external audio input), and the combined waveforms are a simple model, not measured tables.
 */
public class SID extends SnapshotModule
{
	/**
	 * Attack rate periods in cycles per envelope step, indexed by the 4-bit rate; decay and
	 * release use the same periods together with the exponential divider.
	 */
	private static final int[] RATE_PERIOD =
	{
		9, 32, 63, 95, 149, 220, 267, 313, 392, 977, 1954, 3126, 3907, 11720, 19532, 31251
	};

	private static final int ATTACK = 0, DECAY_SUSTAIN = 1, RELEASE = 2;

	/**
	 * A silent mouse for machines without one: both POTs read 0xFF.
	 */
	public static MouseDevice nullMouse = new MouseDevice()
	{
		@Override
		public int getPOTX()
		{
			return 0xff;
		}

		@Override
		public int getPOTY()
		{
			return 0xff;
		}
	};

	public final MasterClock clock;
	/**
	 * Base register offset in a multi-SID setup; -1 means unmapped.
	 */
	public int register_address = -1;
	public boolean enabled;
	public MouseDevice mouse = nullMouse;

	private final int[] registers = new int[0x20];
	private final Voice[] voice = new Voice[3];

	private int type; // 0 = 6581, 1 = 8580
	private int busValue, busTTL;

	// filter
	private int fc, res, filt, mode, volume;
	private double lp, bp, hp;
	private double w0, damping;
	private int coefficientRate;
	private double dcBlock, dcState;
	private static final int[] f0_6581 = new int[2048], f0_8580 = new int[2048];

	/**
	 * Waveform (12-bit) and envelope (8-bit) DAC outputs by type: the 6581's ladders have a 2R/R
	 * ratio of about 2.2 and no termination, the 8580's are close to ideal.
	 */
	private static final double[][] WAVE_DAC =
	{
		Electrical_Component.build_dac_table(12, 2.2, false),
		Electrical_Component.build_dac_table(12, 2.0, true)
	};
	private static final double[][] ENV_DAC =
	{
		Electrical_Component.build_dac_table(8, 2.2, false),
		Electrical_Component.build_dac_table(8, 2.0, true)
	};

	static
	{
		Electrical_Component.interpolate(SIDfilter.f0_points_6581, 0,
			SIDfilter.f0_points_6581.length - 1, f0_6581, 1.0);
		Electrical_Component.interpolate(SIDfilter.f0_points_8580, 0,
			SIDfilter.f0_points_8580.length - 1, f0_8580, 1.0);
	}

	/**
	 * Combined triangle/sawtooth/pulse outputs by [type][select 3, 5, 6, 7 -> 0..3][index], the
	 * index being pulse << 14 | triangle MSB << 13 | accumulator >> 11.
	 */
	private static final short[][][] COMBINED = new short[2][4][1 << 15];

	static
	{
		for(int type = 0; type < 2; type++)
			for(int c = 0; c < 4; c++)
				combineTable(type, new int[] {3, 5, 6, 7}[c], COMBINED[type][c]);
	}

	/**
	 * Each output line is driven by the selected waveforms' bits on it (a low pull twice as strong
	 * as a high one), and pulled
	 * towards its neighbours' levels (weight halving per bit of distance); it reads 1 above a
	 * threshold. The 8580's lines hold up better (lower threshold), so its combinations are
	 * louder. A line is never 1 unless one of the waveforms drives it so.
	 */
	private static void combineTable(int type, int select, short[] table)
	{
		final double threshold = type == 0 ? 0.7 : 0.55;
		final double[] drive = new double[12], weight = new double[12];
		for(int d = 0; d < 12; d++)
			weight[d] = Math.pow(0.5, d);
		final int count = Integer.bitCount(select);
		for(int index = 0; index < table.length; index++)
		{
			final int x = index & 0x1fff;
			final int saw = x >> 1;
			final int tri = ((index >> 13 & 1) == 1 ? ~x : x) & 0xfff;
			final int pulse = (index >> 14 & 1) == 1 ? 0xfff : 0;
			for(int j = 0; j < 12; j++)
			{
				// A driver pulling low is twice as strong as one pulling high.
				final int ones = ((select & 1) == 1 ? tri >> j & 1 : 0) + ((select & 2) == 2 ? saw >> j & 1 : 0)
					+ ((select & 4) == 4 ? pulse >> j & 1 : 0);
				drive[j] = ones / (double) (ones + 2 * (count - ones));
			}
			int out = 0;
			for(int i = 0; i < 12; i++)
			{
				if(drive[i] == 0)
					continue;
				double level = 0, sum = 0;
				for(int j = 0; j < 12; j++)
				{
					final double w = weight[Math.abs(i - j)];
					level += w * drive[j];
					sum += w;
				}
				if(level / sum > threshold)
					out |= 1 << i;
			}
			table[index] = (short) out;
		}
	}

	public SID(MasterClock clock)
	{
		this.clock = clock;
		for(int i = 0; i < 3; i++)
			voice[i] = new Voice();
		// Each voice syncs to and ring-modulates with the voice before it: 1 with 3, 2 with 1,
		// 3 with 2.
		for(int i = 0; i < 3; i++)
		{
			voice[i].source = voice[(i + 2) % 3];
		}
		reset();
	}

	/**
	 * One phi2 cycle.
	 */
	public void clockCycle()
	{
		final Voice v0 = voice[0], v1 = voice[1], v2 = voice[2];
		v0.clockOscillator();
		v1.clockOscillator();
		v2.clockOscillator();
		v0.synchronise();
		v1.synchronise();
		v2.synchronise();
		v0.clockEnvelope();
		v1.clockEnvelope();
		v2.clockEnvelope();
	}

	/**
	 * The current output sample, a signed value of about +-32767.
	 */
	public int output()
	{
		double filtered = 0, direct = 0;
		for(int i = 0; i < 3; i++)
		{
			final double o = voice[i].output(type);
			if((filt >> i & 1) == 1)
				filtered += o;
			else
				if(i != 2 || (mode & 8) == 0) // voice 3 off only applies when not filtered
					direct += o;
		}
		// The filter (and the output stage) is integrated over the cycles since the last call,
		// at most 64 steps; the external input (filt bit 3) is not connected.
		int steps = clock.tick - lastTick;
		lastTick = clock.tick;
		if(steps < 1)
			steps = 1;
		else
			if(steps > 64)
				steps = 64;
		runFilter(filtered, steps);
		double f = 0;
		if((mode & 1) == 1)
			f += lp;
		if((mode & 2) == 2)
			f += bp;
		if((mode & 4) == 4)
			f += hp;
		// The 6581 mixer has a large DC offset, so volume writes alone make sound (samples).
		final double dc = type == 0 ? 0x38000 * 3 : 0x2000;
		double out = (direct + f + dc) * volume / 15.0;
		// The C64's output stage: the coupling capacitor removes DC.
		dcState += (out - dcState) * Math.min(1.0, dcBlock * steps);
		out -= dcState;
		int sample = (int) (out / 48.0);
		if(sample > 32767)
			sample = 32767;
		else
			if(sample < -32768)
				sample = -32768;
		return sample;
	}

	private int lastTick;

	private void runFilter(double in, int steps)
	{
		updateCoefficients();
		for(int i = 0; i < steps; i++)
		{
			hp = in - lp - damping * bp;
			bp += w0 * hp;
			lp += w0 * bp;
		}
	}

	private void updateCoefficients()
	{
		int rate = clock.cycles_per_second;
		if(rate <= 0)
			rate = 985248;
		if(rate != coefficientRate)
		{
			coefficientRate = rate;
			calculateFilter();
		}
	}

	private void calculateFilter()
	{
		final int rate = coefficientRate > 0 ? coefficientRate : 985248;
		final double f0 = (type == 0 ? f0_6581 : f0_8580)[fc & 0x7ff];
		w0 = 2 * Math.sin(Math.PI * f0 / rate);
		// Resonance raises Q; the 6581's rises more steeply at the top.
		final double q = type == 0 ? 0.707 + 1.3 * Math.pow(res / 15.0, 2) : 0.707 + res / 15.0;
		damping = 1.0 / q;
		// About 16 Hz for the output coupling capacitor.
		dcBlock = 2 * Math.PI * 16.0 / rate;
	}

	public int getByte(int addr)
	{
		switch(addr & 0x1f)
		{
		case 0x19:
			return mouse.getPOTX() & 0xff;
		case 0x1a:
			return mouse.getPOTY() & 0xff;
		case 0x1b:
			return voice[2].waveform() >> 4;
		case 0x1c:
			return voice[2].envelope;
		default:
			return busValue;
		}
	}

	public void setByte(int addr, int data)
	{
		addr &= 0x1f;
		data &= 0xff;
		busValue = data;
		// The written value stays on the data bus latch: about one frame on the 6581, more than
		// half a second on the 8580.
		busTTL = type == 0 ? 2 : 35;
		if(addr > 0x18)
			return;
		registers[addr] = data;
		if(addr < 0x15)
		{
			final Voice v = voice[addr / 7];
			switch(addr % 7)
			{
			case 0:
				v.freq = v.freq & 0xff00 | data;
				break;
			case 1:
				v.freq = v.freq & 0xff | data << 8;
				break;
			case 2:
				v.pw = v.pw & 0xf00 | data;
				break;
			case 3:
				v.pw = v.pw & 0xff | (data & 0xf) << 8;
				break;
			case 4:
				v.setControl(data);
				break;
			case 5:
				v.attack = data >> 4;
				v.decay = data & 0xf;
				v.updatePeriod();
				break;
			case 6:
				v.sustain = data >> 4;
				v.release = data & 0xf;
				v.updatePeriod();
				break;
			}
			return;
		}
		switch(addr)
		{
		case 0x15:
			fc = fc & 0x7f8 | data & 7;
			calculateFilter();
			break;
		case 0x16:
			fc = fc & 7 | data << 3;
			calculateFilter();
			break;
		case 0x17:
			res = data >> 4;
			filt = data & 0xf;
			calculateFilter();
			break;
		case 0x18:
			volume = data & 0xf;
			mode = data >> 4;
			break;
		}
	}

	public void reset()
	{
		for(int i = 0; i < 0x19; i++)
			setByte(i, 0);
		for(Voice v : voice)
			v.reset();
		lp = bp = hp = 0;
		dcState = 0;
		busValue = 0;
		busTTL = 0;
		lastTick = clock.tick;
		coefficientRate = 0;
		updateCoefficients();
	}

	/**
	 * Called once per frame: ages the value left on the data bus by the last write.
	 */
	public void updateBus()
	{
		if(busTTL > 0 && --busTTL == 0)
			busValue = 0;
	}

	/**
	 * 0 selects the 6581, 1 the 8580.
	 */
	public void switch_type(int type)
	{
		this.type = type & 1;
		for(Voice v : voice)
			v.type = this.type;
		calculateFilter();
	}

	@Override
	protected void createState()
	{
		for(int i = 0; i < 0x20; i++)
			ssw(0, registers[i]);
		ssw(0, type);
		ssw(0, busValue);
		ssw(0, busTTL);
		for(Voice v : voice)
		{
			ssw(2, v.accumulator);
			ssw(2, v.shift);
			ssw(0, v.envelope);
			ssw(0, v.state);
			ssw(1, v.rateCounter);
			ssw(0, v.expCounter);
			ssw(0, v.holdZero ? 1 : 0);
		}
		ssw(3, (int) lp);
		ssw(3, (int) bp);
		ssw(3, (int) dcState);
	}

	@Override
	public void restoreState(byte[] state)
	{
		snapshot = state;
		ss_pos = 0;
		final int[] r = new int[0x20];
		for(int i = 0; i < 0x20; i++)
			r[i] = ssr(0);
		switch_type(ssr(0));
		for(int i = 0; i < 0x19; i++)
			setByte(i, r[i]);
		System.arraycopy(r, 0, registers, 0, 0x20);
		busValue = ssr(0);
		busTTL = ssr(0);
		for(Voice v : voice)
		{
			v.accumulator = ssr(2);
			v.shift = ssr(2);
			v.envelope = ssr(0);
			v.state = ssr(0);
			v.rateCounter = ssr(1);
			v.expCounter = ssr(0);
			v.holdZero = ssr(0) == 1;
			v.previousBit19 = v.accumulator >> 19 & 1;
			v.updatePeriod();
			v.updateExpPeriod();
		}
		lp = ssr(3);
		bp = ssr(3);
		dcState = ssr(3);
		hp = 0;
		lastTick = clock.tick;
	}

	@Override
	public boolean include()
	{
		return true;
	}

	private static final class Voice
	{
		Voice source;
		int type;
		int freq, pw, control;
		int accumulator, shift = 0x7fffff;
		boolean msbRising, test, gate;
		int previousBit19;

		int attack, decay, sustain, release;
		int envelope, state = RELEASE;
		int rateCounter, ratePeriod = RATE_PERIOD[0];
		int expCounter, expPeriod = 1;
		boolean holdZero = true;

		void reset()
		{
			accumulator = 0;
			shift = 0x7fffff;
			envelope = 0;
			state = RELEASE;
			rateCounter = 0;
			expCounter = 0;
			expPeriod = 1;
			holdZero = true;
			gate = false;
			updatePeriod();
		}

		void setControl(int data)
		{
			final boolean newGate = (data & 1) == 1;
			if(newGate && !gate)
			{
				state = ATTACK;
				holdZero = false;
			}
			else
				if(!newGate && gate)
					state = RELEASE;
			gate = newGate;
			final boolean newTest = (data & 8) == 8;
			if(newTest)
			{
				accumulator = 0;
				// The noise register is refilled with ones while test is held.
				shift = 0x7fffff;
			}
			test = newTest;
			control = data;
			updatePeriod();
		}

		void clockOscillator()
		{
			if(test)
			{
				msbRising = false;
				return;
			}
			final int before = accumulator;
			accumulator = accumulator + freq & 0xffffff;
			msbRising = (before & 0x800000) == 0 && (accumulator & 0x800000) != 0;
			// The noise LFSR (taps 22 and 17) steps when bit 19 rises.
			final int bit19 = accumulator >> 19 & 1;
			if(bit19 == 1 && previousBit19 == 0)
			{
				final int fb = (shift >> 22 ^ shift >> 17) & 1;
				shift = (shift << 1 | fb) & 0x7fffff;
			}
			previousBit19 = bit19;
			noiseWriteBack();
		}

		/**
		 * Noise combined with another waveform: output bits pulled to 0 by the combination also
		 * clear the shift register bits that drive them, so the noise dies away.
		 */
		private void noiseWriteBack()
		{
			final int select = control >> 4;
			if((select & 8) == 0 || select == 8)
				return;
			final int out = waveform();
			int clear = 0;
			for(int b = 0; b < 8; b++)
				if((out >> (4 + b) & 1) == 0)
					clear |= 1 << NOISE_TAPS[b];
			shift &= ~clear;
		}

		/**
		 * Hard sync: a rising MSB of the source voice restarts this voice's accumulator.
		 */
		void synchronise()
		{
			if((control & 2) == 2 && source.msbRising)
				accumulator = 0;
		}

		int triangle()
		{
			int msb = accumulator & 0x800000;
			if((control & 4) == 4)
				msb ^= source.accumulator & 0x800000;
			return ((msb != 0 ? ~accumulator : accumulator) >> 11) & 0xfff;
		}

		int sawtooth()
		{
			return accumulator >> 12;
		}

		int pulse()
		{
			return test || (accumulator >> 12) >= pw ? 0xfff : 0;
		}

		/**
		 * Shift register bits that give noise output bits 4..11.
		 */
		private static final int[] NOISE_TAPS = {0, 2, 5, 9, 11, 14, 18, 20};

		int noise()
		{
			final int s = shift;
			return (s >> 20 & 1) << 11 | (s >> 18 & 1) << 10 | (s >> 14 & 1) << 9
				| (s >> 11 & 1) << 8 | (s >> 9 & 1) << 7 | (s >> 5 & 1) << 6
				| (s >> 2 & 1) << 5 | (s & 1) << 4;
		}

		/**
		 * The 12-bit waveform output; selected waveforms are combined by AND, none gives 0.
		 */
		int waveform()
		{
			final int select = control >> 4;
			if(select == 0)
				return 0;
			final int tps = select & 7;
			if(tps == 3 || tps > 4)
			{
				int msb = accumulator >> 23;
				if((control & 4) == 4)
					msb ^= source.accumulator >> 23;
				final int index = (pulse() & 1) << 14 | msb << 13 | accumulator >> 11;
				final int out = COMBINED[type][tps == 3 ? 0 : tps - 4][index];
				return (select & 8) == 8 ? out & noise() : out;
			}
			int out = 0xfff;
			if((select & 1) == 1)
				out &= triangle();
			if((select & 2) == 2)
				out &= sawtooth();
			if((select & 4) == 4)
				out &= pulse();
			if((select & 8) == 8)
				out &= noise();
			return out;
		}

		/**
		 * Signed voice output: waveform around its midpoint times the envelope, both through the
		 * chip type's DACs (the 6581's R-2R ladders are not ideal).
		 */
		double output(int type)
		{
			if((control >> 4) == 0)
				return 0;
			return (WAVE_DAC[type][waveform()] - 0x800) * ENV_DAC[type][envelope];
		}

		void updatePeriod()
		{
			switch(state)
			{
			case ATTACK:
				ratePeriod = RATE_PERIOD[attack];
				break;
			case DECAY_SUSTAIN:
				ratePeriod = RATE_PERIOD[decay];
				break;
			default:
				ratePeriod = RATE_PERIOD[release];
			}
		}

		void updateExpPeriod()
		{
			// Decay and release slow down as the level falls, approximating an exponential.
			if(envelope >= 0x5e)
				expPeriod = 1;
			else
				if(envelope >= 0x37)
					expPeriod = 2;
				else
					if(envelope >= 0x1b)
						expPeriod = 4;
					else
						if(envelope >= 0x0f)
							expPeriod = 8;
						else
							if(envelope >= 0x07)
								expPeriod = 16;
							else
								expPeriod = 30;
		}

		void clockEnvelope()
		{
			// The rate counter is 15 bits and only compared for equality, so lowering the period
			// below the count makes it run on through 0x7fff first (the ADSR delay bug).
			rateCounter = rateCounter + 1 & 0x7fff;
			if(rateCounter != ratePeriod)
				return;
			rateCounter = 0;
			if(state != ATTACK && ++expCounter < expPeriod)
				return;
			expCounter = 0;
			if(holdZero)
				return;
			switch(state)
			{
			case ATTACK:
				if(envelope != 0xff)
					envelope++;
				if(envelope == 0xff)
				{
					state = DECAY_SUSTAIN;
					updatePeriod();
				}
				break;
			case DECAY_SUSTAIN:
				if(envelope != (sustain << 4 | sustain))
					envelope = envelope - 1 & 0xff;
				break;
			default:
				envelope = envelope - 1 & 0xff;
			}
			updateExpPeriod();
			if(envelope == 0 && state != ATTACK)
				holdZero = true;
		}
	}
}
