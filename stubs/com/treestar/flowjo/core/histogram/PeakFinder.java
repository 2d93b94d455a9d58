// Stand-in for the host program's histogram API: finds the peaks of a histogram.
// The counts are smoothed; the local maxima that stand clearly above the noise (over a twentieth of the highest,
// and beyond the counting noise of the events near them) are kept, and two of them without a clear valley between
// them are one peak; each peak is bounded at the valleys beside it, and its mean is the count-weighted mean channel
// between those bounds.
package com.treestar.flowjo.core.histogram;

import java.util.ArrayList;
import java.util.List;

public class PeakFinder
{
	private static final double minimumHeight = 0.05; // of the highest maximum: lower ones are noise
	private static final double valleyDepth = 0.6; // a valley above this part of the lower maximum joins two maxima
	private final DiscreteFunction function;

	public PeakFinder(DiscreteFunction function)
	{
		this.function = function;
	}

	public PeakList findPeaks()
	{
		double[] counts = function.values();
		double sigma = Math.max(1, counts.length / 256.0);
		double[] smooth = smooth(counts, sigma);
		double[] near = near(counts, (int) Math.ceil(3 * sigma));
		double highest = 0;
		for(double value : smooth)
		{
			highest = Math.max(highest, value);
		}

		// local maxima clearly above the noise
		List<Integer> maxima = new ArrayList<Integer>();
		for(int i = 1; i < smooth.length - 1; i++)
		{
			if(smooth[i] > smooth[i - 1] && smooth[i] >= smooth[i + 1] && smooth[i] > minimumHeight * highest && clear(near[i], 0))
			{
				maxima.add(i);
			}
		}

		// two maxima without a clear valley between them are one peak: the lower one goes
		for(int i = 0; i + 1 < maxima.size(); )
		{
			int left = maxima.get(i);
			int right = maxima.get(i + 1);
			double lower = Math.min(near[left], near[right]);
			double valley = near[valley(smooth, left, right)];
			if(valley > valleyDepth * lower || !clear(lower, valley))
			{
				maxima.remove((near[left] < near[right]) ? i : i + 1);
				i = Math.max(0, i - 1);
			}
			else
			{
				i++;
			}
		}

		List<PeakInfo> peaks = new ArrayList<PeakInfo>();
		for(int i = 0; i < maxima.size(); i++)
		{
			int top = maxima.get(i);
			int low = (i > 0) ? valley(smooth, maxima.get(i - 1), top) : foot(smooth, top, -1);
			int high = (i + 1 < maxima.size()) ? valley(smooth, top, maxima.get(i + 1)) : foot(smooth, top, 1);
			double sum = 0;
			double weighted = 0;
			for(int channel = low; channel <= high; channel++)
			{
				sum += counts[channel];
				weighted += counts[channel] * channel;
			}
			peaks.add(new PeakInfo(low, high, (sum > 0) ? weighted / sum : top));
		}
		return new PeakList(peaks);
	}

	// Gaussian smoothing of the counts
	private static double[] smooth(double[] counts, double sigma)
	{
		int reach = (int) Math.ceil(3 * sigma);
		double[] kernel = new double[2 * reach + 1];
		for(int k = -reach; k <= reach; k++)
		{
			kernel[k + reach] = Math.exp(-0.5 * k * k / (sigma * sigma));
		}
		double[] smooth = new double[counts.length];
		for(int i = 0; i < counts.length; i++)
		{
			if(counts[i] == 0)
			{
				continue;
			}
			for(int k = -reach; k <= reach; k++)
			{
				if(i + k >= 0 && i + k < counts.length)
				{
					smooth[i + k] += counts[i] * kernel[k + reach];
				}
			}
		}
		return smooth;
	}

	// The events within reach of each channel
	private static double[] near(double[] counts, int reach)
	{
		double[] below = new double[counts.length + 1];
		for(int i = 0; i < counts.length; i++)
		{
			below[i + 1] = below[i] + counts[i];
		}
		double[] near = new double[counts.length];
		for(int i = 0; i < counts.length; i++)
		{
			near[i] = below[Math.min(counts.length, i + reach + 1)] - below[Math.max(0, i - reach)];
		}
		return near;
	}

	// A count stands clearly above a lower one when the difference is beyond three times its counting noise
	private static boolean clear(double count, double lower)
	{
		return count - lower > 3 * Math.sqrt(count);
	}

	// The lowest channel between two maxima
	private static int valley(double[] smooth, int left, int right)
	{
		int lowest = left;
		for(int i = left; i <= right; i++)
		{
			if(smooth[i] < smooth[lowest])
			{
				lowest = i;
			}
		}
		return lowest;
	}

	// Walks from a maximum in one direction while the curve keeps falling
	private static int foot(double[] smooth, int top, int step)
	{
		int i = top;
		while(i + step >= 0 && i + step < smooth.length && smooth[i] > 0 && smooth[i + step] <= smooth[i])
		{
			i += step;
		}
		return i;
	}
}
