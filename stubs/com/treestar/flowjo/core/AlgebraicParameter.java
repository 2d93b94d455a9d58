// Stand-in for the host program's derived parameter defined by an algebraic formula.
package com.treestar.flowjo.core;

import com.treestar.lib.xml.SElement;

public class AlgebraicParameter extends DerivedParameter
{
	public AlgebraicParameter(String name, SElement element)
	{
		this.name = name;
		formula = element.getAttribute("formula");
	}
}
