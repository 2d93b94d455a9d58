// Stand-in for the host program's sample: a CSV file, first line the parameter names, then one event a line.
// Parameters are found after stripping stain names. The host's workspace is not rebuilt.
package com.treestar.flowjo.core;

import com.treestar.flowjo.application.derivedparameters.DerivedParameterNode;
import com.treestar.lib.fcs.ParameterUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sample
{
	private static final Object workspace = new Object(); // token for the host's workspace
	private final String name;
	private final List<String> parameterNames;
	private final List<Parameter> parameters = new ArrayList<Parameter>();
	private final SampleNode sampleNode = new SampleNode();

	public Sample(File file) throws IOException
	{
		name = file.getName();
		List<String> lines = Files.readAllLines(file.toPath());
		parameterNames = Arrays.asList(lines.get(0).split(","));
		double[][] columns = new double[parameterNames.size()][lines.size() - 1];
		for(int event = 1; event < lines.size(); event++)
		{
			String[] fields = lines.get(event).split(",");
			for(int column = 0; column < columns.length; column++)
			{
				columns[column][event - 1] = Double.parseDouble(fields[column].trim());
			}
		}
		for(double[] values : columns)
		{
			parameters.add(new Parameter(values));
		}
	}

	public String getName()
	{
		return name;
	}

	public List<String> getParameterNames()
	{
		return parameterNames;
	}

	public Object getWorkspace()
	{
		return workspace;
	}

	// The parameter whose name, stain name stripped, is the given one's; null when there is none
	public Parameter getParameter(String parameterName)
	{
		for(int i = 0; i < parameterNames.size(); i++)
		{
			if(ParameterUtil.stripStainName(parameterNames.get(i)).equals(ParameterUtil.stripStainName(parameterName)))
			{
				return parameters.get(i);
			}
		}
		return null;
	}

	public SampleNode getSampleNode()
	{
		return sampleNode;
	}

	// One column of the sample; its transform is a linear scale over its range
	public static class Parameter
	{
		private final double[] values;
		private final double min;
		private final double max;
		private final String transform;

		Parameter(double[] values)
		{
			this.values = values;
			min = Arrays.stream(values).min().orElse(0);
			max = Arrays.stream(values).max().orElse(0);
			transform = createDefaultTransform();
		}

		public String getTransform()
		{
			return transform;
		}

		public String createDefaultTransform()
		{
			return "Linear[" + min + ", " + max + "]";
		}

		public double[] histogram(int bins)
		{
			double[] counts = new double[bins];
			double width = (max - min) / bins;
			for(double value : values)
			{
				int bin = (width > 0) ? (int) ((value - min) / width) : 0;
				counts[Math.min(bin, bins - 1)]++;
			}
			return counts;
		}

		public double channelToScale(double channel, int bins)
		{
			return min + channel * (max - min) / bins;
		}
	}

	// The sample's node in the workspace, holding its derived parameters
	public static class SampleNode
	{
		private final List<DerivedParameterNode> derivedParameterNodes = new ArrayList<DerivedParameterNode>();

		// A node of the same name is replaced
		public void addOrReplaceDerivedParameterNode(DerivedParameterNode node)
		{
			derivedParameterNodes.removeIf(old -> old.getParameter().getName().equals(node.getParameter().getName()));
			derivedParameterNodes.add(node);
		}

		public List<DerivedParameterNode> getDerivedParameterNodes()
		{
			return derivedParameterNodes;
		}
	}
}
