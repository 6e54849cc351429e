package mos.videochip.vicii;

/**
 * Constants and lookup tables of the VIC-II (6569 PAL, 6567R8 NTSC, 6567R56A old NTSC), used by
 * VICII through a static import.
 *
 * Pixel encoding: a graphics byte becomes 8 pixels of 2 bits each in an int, pixel 0 (byte bit 7)
 * in bits 0-1. VICII draws pen[gbuf & 3] and shifts gbuf right by 2 per pixel. Bit 1 of a pixel
 * marks foreground (it collides with sprites and is hidden by sprites without priority).
 *
 * Cycle numbering: VICII's cycle k (cycleID 1..63/64/65) covers the second half (phi2) of the
 * chip's cycle k and the first half (phi1) of cycle k+1, so it starts on an 8 pixel boundary of
 * the sprite X coordinates. Its first pixel has X = 0x18 + 8 * (k - 17): cycle 17 is the first
 * cycle of the 40 column display window (X = 24), cycle 56 ends at its right edge (X = 344).
 */
public final class DecodeVICII
{
	private DecodeVICII()
	{}

	/**
	 * PAL 6569 (63 cycles, 312 lines), NTSC 6567R8 (65 cycles, 263 lines) and the old NTSC
	 * 6567R56A (64 cycles, 262 lines).
	 */
	public enum MODEL
	{
		PAL, NTSC, NTSCOLD
	}

	/**
	 * The states of VICII's per-cycle state machine; each names what that cycle does.
	 * SPRITEnDMA0_1 fetches sprite n's first two data bytes; SPRITEnDMA2 its third byte and the
	 * pointer of sprite n + 1. UPDATE replays a state and then runs a deferred register's
	 * endOfCycle; VBLANK replays a state around the step back to raster line 0.
	 */
	enum CYCLES
	{
		UPDATE,
		REFRESH1, REFRESH2, REFRESH3, REFRESH4, REFRESH5,
		UPDATEMCBASE, STARTSCREEN, CSELSTART, FETCHGC, FETCHGCEND, FETCHGCEND_NTSC,
		IDLE1, IDLE2, VCVCBASE, CHECKSPRITEDISPLAY,
		SPRITE0DMA0_1, SPRITE0DMA2,
		SPRITE1DMA0_1, SPRITE1DMA2,
		SPRITE2DMA0_1, SPRITE2DMA2,
		SPRITE3DMA0_1, SPRITE3DMA2,
		SPRITE4DMA0_1, SPRITE4DMA2,
		SPRITE5DMA0_1, SPRITE5DMA2,
		SPRITE6DMA0_1, SPRITE6DMA2,
		SPRITE7DMA0_1, SPRITE7DMA2,
		REFRESH1_NTSC, IDLE1_NTSC, IDLE2_NTSC, VCVCBASE_NTSC, CHECKSPRITEDISPLAY_NTSC,
		VBLANK
	}

	/**
	 * Hires: a set bit is pixel 0b10 (foreground pen 2), a clear bit 0b00 (background pen 0).
	 */
	static final int[] gfxtable = new int[256];

	/**
	 * Hires cells of multicolour text: a set bit is 0b11 (pen 3, colour RAM & 7), a clear bit 0.
	 */
	static final int[] gfxtableMTM = new int[256];

	/**
	 * Multicolour: each bit pair (b7b6 first) gives the value of two pixels: 00 background, 01
	 * and 10 the two extra colours, 11 the cell colour. 10 and 11 are foreground.
	 */
	static final int[] gfxtableMC = new int[256];

	/**
	 * SSCollision[m]: m is the set of sprites with a pixel at one position. Two or more make a
	 * sprite-sprite collision of all of them, so the entry is m itself; one or none gives 0.
	 */
	static final int[] SSCollision = new int[256];

	/**
	 * BA/AEC schedule of the sprite DMA, by the mask of sprites whose DMA is on. VICII loads it in
	 * cycle 54 (55 on NTSC), before the first shift, and then shifts it right once per cycle from
	 * cycle 56 (57 on NTSC) on. Sprite n sets bits 2n+2, 2n+3 and 2n+4: BA goes low when a set bit
	 * enters the low four bits (three cycles before the first access), the VIC takes the bus (AEC
	 * low) when bit 2n+2 reaches bit 0, and gives it back when the last set bit is alone in the
	 * low four bits. Sprite 0, for example, holds BA low in PAL cycles 55-59 and AEC in 58-59.
	 */
	static final int[] ba_signal = new int[256];

	/**
	 * Sprite crunch: the MC a sprite gets when its Y-expansion bit is cleared in the cycle that
	 * updates MCBASE, by MCBASE (MC is then MCBASE + 3). Each bit pair mixes the two counters:
	 * MC = (0x2a & (MCBASE & MC)) | (0x15 & (MCBASE | MC)).
	 */
	static final int[] spriteCrunch = new int[64];

	/**
	 * Sprite X coordinate of the first pixel of each cycle, by cycleID; always a multiple of 8.
	 * Filled for the model in use by selectModel.
	 */
	static final int[] spriteX = new int[68];

	/**
	 * Light pen X by cycleID as VICII reads it while a cycle runs (cycleID is then one ahead):
	 * the X coordinate of the cycle in progress. $D013 is LPX / 2 with bit 0 set.
	 */
	static final int[] LPX = new int[68];

	private static MODEL tableModel;

	static
	{
		for(int b = 0; b < 256; b++)
		{
			int hires = 0, mtm = 0, mc = 0;
			for(int p = 0; p < 8; p++)
			{
				// Pixel p shows byte bit 7 - p.
				if((b >> (7 - p) & 1) == 1)
				{
					hires |= 2 << (p << 1);
					mtm |= 3 << (p << 1);
				}
				// Pixels 2j and 2j + 1 show bit pair j, counted from the top.
				final int pair = b >> (6 - (p & 6)) & 3;
				mc |= pair << (p << 1);
			}
			gfxtable[b] = hires;
			gfxtableMTM[b] = mtm;
			gfxtableMC[b] = mc;
			SSCollision[b] = Integer.bitCount(b) > 1 ? b : 0;
			int ba = 0;
			for(int s = 0; s < 8; s++)
				if((b >> s & 1) == 1)
					ba |= 7 << (2 * s + 2);
			ba_signal[b] = ba;
		}
		for(int mcbase = 0; mcbase < 64; mcbase++)
		{
			final int mc = (mcbase + 3) & 0x3f;
			spriteCrunch[mcbase] = (0x2a & (mcbase & mc) | 0x15 & (mcbase | mc)) & 0x3f;
		}
		selectModel(MODEL.PAL);
	}

	/**
	 * Fills the per-cycle tables for a model. PAL has 504 X coordinates (0..0x1F7), so X wraps
	 * from 0x1F0 to 0 in cycle 14. NTSC has 512 (0..0x1FF); the 6567R8's 65th cycle repeats the
	 * X group of cycle 1.
	 */
	static synchronized void selectModel(MODEL model)
	{
		if(model == tableModel)
			return;
		tableModel = model;
		final int cycles, xrange;
		switch(model)
		{
		case NTSC:
			cycles = 65;
			xrange = 0x200;
			break;
		case NTSCOLD:
			cycles = 64;
			xrange = 0x200;
			break;
		default:
			cycles = 63;
			xrange = 0x1f8;
		}
		for(int k = 1; k <= 64 && k <= cycles; k++)
			spriteX[k] = Math.floorMod(0x18 + 8 * (k - 17), xrange);
		if(cycles == 65)
			spriteX[65] = spriteX[1];
		// Entries past the line's end are only reached while the state machine steps back to
		// cycle 1; they repeat cycle 1.
		for(int k = cycles + 1; k < spriteX.length; k++)
			spriteX[k] = spriteX[1];
		spriteX[0] = spriteX[cycles];
		for(int k = 1; k < LPX.length; k++)
			LPX[k] = spriteX[k - 1];
		LPX[1] = spriteX[cycles];
		LPX[0] = spriteX[cycles];
	}

	/**
	 * Re-encodes hires pixels (bit 1 of each pixel is the graphics bit, as gfxtable and
	 * gfxtableMTM make them) as multicolour pixels: each pair of pixels becomes the 2-bit value of
	 * their two bits, shown on both. Used when $D016 switches multicolour on while a byte shifts.
	 */
	static int HIRES_MC(int g)
	{
		int out = 0;
		for(int p = 0; p < 16; p += 2)
		{
			final int v = (g >> (2 * p + 1) & 1) << 1 | (g >> (2 * p + 3) & 1);
			out |= (v | v << 2) << (2 * p);
		}
		return out;
	}

	/**
	 * Re-encodes multicolour pixel pairs as hires pixels: the pair's high bit becomes its first
	 * pixel and its low bit the second, in gfxtable's encoding. Used when $D016 switches
	 * multicolour off while a byte shifts; pairs start at pixel 0.
	 */
	static int MC_HIRES(int g)
	{
		int out = 0;
		for(int p = 0; p < 16; p += 2)
		{
			final int v = g >> (2 * p) & 3;
			out |= ((v & 2) | (v & 1) << 3) << (2 * p);
		}
		return out;
	}
}
