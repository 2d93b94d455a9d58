// Stand-in for the host program's plug-in API: parameter name helpers.
package com.treestar.lib.fcs;

public class ParameterUtil
{
	// "FL1-A :: CD19" gives "FL1-A"; a name without a stain name is unchanged
	public static String stripStainName(String name)
	{
		int stain = name.indexOf("::");
		return (stain < 0) ? name : name.substring(0, stain).trim();
	}
}
