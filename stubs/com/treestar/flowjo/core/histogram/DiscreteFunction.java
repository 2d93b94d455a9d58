// Stand-in for the host program's histogram API: a function given by its values at whole channels.
package com.treestar.flowjo.core.histogram;

public class DiscreteFunction
{
	private final double[] values;

	public DiscreteFunction(double[] values)
	{
		this.values = values;
	}

	double[] values()
	{
		return values;
	}
}
