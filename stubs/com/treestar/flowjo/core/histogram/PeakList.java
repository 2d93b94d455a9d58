// Stand-in for the host program's histogram API: the peaks found, from the lowest channel up.
package com.treestar.flowjo.core.histogram;

import java.util.Iterator;
import java.util.List;

public class PeakList implements Iterable<PeakInfo>
{
	private final List<PeakInfo> peaks;

	PeakList(List<PeakInfo> peaks)
	{
		this.peaks = peaks;
	}

	public int size()
	{
		return peaks.size();
	}

	@Override
	public Iterator<PeakInfo> iterator()
	{
		return peaks.iterator();
	}
}
