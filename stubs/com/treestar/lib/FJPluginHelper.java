// Stand-in for the host program's plug-in API: the sample that a query names, its parameters and histograms.
// On the stand-in host a sample is a CSV file (see Sample).
package com.treestar.lib;

import com.treestar.flowjo.core.Sample;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FJPluginHelper
{
	private static final Map<String, Sample> samples = new HashMap<String, Sample>(); // one Sample per file, kept

	public static Sample getSample(SElement fcmlQueryElement)
	{
		return sample(PluginHelper.getSampleURI(fcmlQueryElement));
	}

	public static String getSampleName(SElement fcmlQueryElement)
	{
		return getSample(fcmlQueryElement).getName();
	}

	// The parameter names as the file has them, stain names kept
	public static List<String> getParameterNames(SElement fcmlQueryElement)
	{
		return getSample(fcmlQueryElement).getParameterNames();
	}

	// Counts of the parameter's values in equal bins over its range; the stand-in always bins the linear values
	public static double[] getHistogram(SElement fcmlQueryElement, String parameter, boolean scaled, int bins)
	{
		return getSample(fcmlQueryElement).getParameter(parameter).histogram(bins);
	}

	// A channel of such a histogram, fractional allowed, back to a value of the parameter
	public static double channelToScale(String sampleURI, String parameter, double channel, int bins)
	{
		return sample(sampleURI).getParameter(parameter).channelToScale(channel, bins);
	}

	private static synchronized Sample sample(String sampleURI)
	{
		return samples.computeIfAbsent(sampleURI, uri ->
		{
			try
			{
				return new Sample(new File(URI.create(uri)));
			}
			catch(IOException e)
			{
				throw new UncheckedIOException(e);
			}
		});
	}
}
