package mos.sid;

/**
 * Numeric helpers for the SID's analogue parts: spline interpolation of measured curves and the
 * transfer table of an R-2R ladder DAC.
 */
public final class Electrical_Component
{
	private Electrical_Component()
	{}

	/**
	 * Interpolates the points pts[first..last] (x, y pairs, x increasing; a repeated x is skipped)
	 * with a monotone cubic spline and writes y * res into out[x] for every x from the first to
	 * the last point's x.
	 */
	public static void interpolate(int[][] pts, int first, int last, int[] out, double res)
	{
		// Distinct points only.
		final double[] x = new double[last - first + 1], y = new double[last - first + 1];
		int n = 0;
		for(int i = first; i <= last; i++)
			if(n == 0 || pts[i][0] > x[n - 1])
			{
				x[n] = pts[i][0];
				y[n++] = pts[i][1];
			}
		if(n == 0)
			return;
		if(n == 1)
		{
			put(out, (int) x[0], y[0] * res);
			return;
		}
		// Fritsch-Carlson tangents keep the curve monotone between points.
		final double[] d = new double[n - 1], m = new double[n];
		for(int i = 0; i < n - 1; i++)
			d[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]);
		m[0] = d[0];
		m[n - 1] = d[n - 2];
		for(int i = 1; i < n - 1; i++)
			m[i] = d[i - 1] * d[i] <= 0 ? 0 : (d[i - 1] + d[i]) / 2;
		for(int i = 0; i < n - 1; i++)
		{
			if(d[i] == 0)
				m[i] = m[i + 1] = 0;
			else
			{
				final double a = m[i] / d[i], b = m[i + 1] / d[i], s = a * a + b * b;
				if(s > 9)
				{
					final double t = 3 / Math.sqrt(s);
					m[i] = t * a * d[i];
					m[i + 1] = t * b * d[i];
				}
			}
		}
		for(int i = 0; i < n - 1; i++)
		{
			final double h = x[i + 1] - x[i];
			for(int xi = (int) x[i]; xi <= (int) x[i + 1]; xi++)
			{
				final double t = (xi - x[i]) / h, t2 = t * t, t3 = t2 * t;
				final double v = (2 * t3 - 3 * t2 + 1) * y[i] + (t3 - 2 * t2 + t) * h * m[i]
					+ (-2 * t3 + 3 * t2) * y[i + 1] + (t3 - t2) * h * m[i + 1];
				put(out, xi, v * res);
			}
		}
	}

	private static void put(int[] out, int x, double v)
	{
		if(x >= 0 && x < out.length)
			out[x] = (int) Math.round(v);
	}

	/**
	 * Output of an R-2R ladder DAC of the given bits for every input code, in units of the ideal
	 * LSB. r2r is the ratio of the 2R legs to the R links (2.0 is ideal; the 6581's is about 2.2),
	 * term tells whether the LSB end is terminated with 2R to ground. The result is scaled so that
	 * all bits set give (1 << bits) - 1.
	 */
	public static double[] build_dac_table(int bits, double r2r, boolean term)
	{
		final double R = 1.0, R2 = r2r * R;
		final double[] bitValue = new double[bits];
		for(int k = 0; k < bits; k++)
		{
			// Thevenin equivalent of the ladder below node k, looking up from the LSB end.
			double rBelow = term ? R2 : Double.POSITIVE_INFINITY;
			for(int j = 0; j < k; j++)
			{
				rBelow = parallel(rBelow, R2); // node j's leg, its bit at 0 V
				rBelow += R; // link to node j + 1
			}
			// Node k's leg carries the 1 V bit.
			double vt = Double.isInfinite(rBelow) ? 1.0 : rBelow / (rBelow + R2);
			double rt = parallel(rBelow, R2);
			for(int j = k + 1; j < bits; j++)
			{
				rt += R;
				vt = vt * R2 / (rt + R2);
				rt = parallel(rt, R2);
			}
			bitValue[k] = vt;
		}
		final double[] table = new double[1 << bits];
		double full = 0;
		for(int k = 0; k < bits; k++)
			full += bitValue[k];
		final double scale = full == 0 ? 0 : ((1 << bits) - 1) / full;
		for(int code = 0; code < table.length; code++)
		{
			double v = 0;
			for(int k = 0; k < bits; k++)
				if((code >> k & 1) == 1)
					v += bitValue[k];
			table[code] = v * scale;
		}
		return table;
	}

	private static double parallel(double a, double b)
	{
		if(Double.isInfinite(a))
			return b;
		if(Double.isInfinite(b))
			return a;
		return a * b / (a + b);
	}
}
