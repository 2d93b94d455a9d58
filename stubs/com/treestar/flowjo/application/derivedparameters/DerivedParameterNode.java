// Stand-in for the host program's derived parameter node: the element's name and formula, and the transform
// of a parameter definition added to the element as text.
package com.treestar.flowjo.application.derivedparameters;

import com.treestar.flowjo.core.AlgebraicParameter;
import com.treestar.flowjo.core.DerivedParameter;
import com.treestar.lib.xml.SElement;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DerivedParameterNode
{
	private static final Pattern transformAttribute = Pattern.compile("transform=\"([^\"]*)\"");
	private final DerivedParameter parameter;

	public DerivedParameterNode(Object workspace, SElement element)
	{
		parameter = new AlgebraicParameter(element.getAttribute("name"), element);
		Matcher transform = transformAttribute.matcher(element.getText());
		if(transform.find())
		{
			parameter.setTransform(transform.group(1));
		}
	}

	public DerivedParameter getParameter()
	{
		return parameter;
	}
}
