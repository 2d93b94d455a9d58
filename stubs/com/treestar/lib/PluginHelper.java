// Stand-in for the host program's plug-in API: reads the query element the host hands in.
package com.treestar.lib;

import com.treestar.lib.xml.SElement;

public class PluginHelper
{
	// The URI of the sample that the query names
	public static String getSampleURI(SElement fcmlQueryElement)
	{
		return fcmlQueryElement.getAttribute("uri");
	}
}
