// Stand-in for the host program's plug-in API: what one run of a plug-in hands back to the host.
package com.treestar.lib.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExternalAlgorithmResults
{
	private String workspaceString = null; // text shown on the node
	private String gatingML = null; // gates to create under the node
	private final Map<String, String> derivedParameterFormulas = new LinkedHashMap<String, String>();

	public void setWorkspaceString(String text)
	{
		workspaceString = text;
	}

	public String getWorkspaceString()
	{
		return workspaceString;
	}

	public void addDerivedParameterFormula(String name, String formula)
	{
		derivedParameterFormulas.put(name, formula);
	}

	public Map<String, String> getDerivedParameterFormulas()
	{
		return derivedParameterFormulas;
	}

	public void setGatingML(String xml)
	{
		gatingML = xml;
	}

	public String getGatingML()
	{
		return gatingML;
	}
}
