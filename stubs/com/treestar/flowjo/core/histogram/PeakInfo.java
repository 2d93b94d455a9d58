// Stand-in for the host program's histogram API: one peak, in channels.
package com.treestar.flowjo.core.histogram;

public class PeakInfo
{
	private final double min;
	private final double max;
	private final double mean;

	PeakInfo(double min, double max, double mean)
	{
		this.min = min;
		this.max = max;
		this.mean = mean;
	}

	public double getMin()
	{
		return min;
	}

	public double getMax()
	{
		return max;
	}

	public double getMean()
	{
		return mean;
	}
}
