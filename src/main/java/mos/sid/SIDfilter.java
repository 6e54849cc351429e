package mos.sid;

/**
 * Filter cutoff curves of the two SID types: pairs of (11-bit FC register value, cutoff frequency
 * in Hz), first and last point repeated as spline end points. The 8580's curve is close to
 * linear; the 6581's stays low for small FC values and then rises steeply.
 * These are approximations drawn from the chips' published behaviour, not measurements of a
 * particular chip.
 */
public final class SIDfilter
{
	private SIDfilter()
	{}

	public static final int[][] f0_points_6581 =
	{
		{0, 220}, {0, 220}, {128, 230}, {256, 250}, {384, 300}, {512, 420}, {640, 780},
		{768, 1600}, {832, 2300}, {896, 3000}, {960, 3600}, {1024, 4100}, {1152, 4800},
		{1280, 5300}, {1408, 5900}, {1536, 6700}, {1664, 7800}, {1792, 9400}, {1920, 11500},
		{2047, 13000}, {2047, 13000}
	};

	public static final int[][] f0_points_8580 =
	{
		{0, 30}, {0, 30}, {128, 780}, {256, 1530}, {384, 2290}, {512, 3040}, {640, 3790},
		{768, 4550}, {896, 5300}, {1024, 6050}, {1152, 6800}, {1280, 7560}, {1408, 8310},
		{1536, 9060}, {1664, 9820}, {1792, 10570}, {1920, 11320}, {2047, 12080}, {2047, 12080}
	};
}
