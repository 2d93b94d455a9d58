// Stand-in for the host program's derived parameter: a name, a formula and a transform.
// The host's formula engine is not rebuilt: the formula is kept as text.
package com.treestar.flowjo.core;

import com.treestar.lib.xml.SElement;

public class DerivedParameter
{
	protected String name = null;
	protected String formula = null;
	private String transform = null;

	// Takes the name and formula of a DerivedParameter element; without overwrite only those still unset
	public void setAttributes(SElement element, boolean overwrite)
	{
		if(overwrite || name == null)
		{
			name = element.getAttribute("name");
		}
		if(overwrite || formula == null)
		{
			formula = element.getAttribute("formula");
		}
	}

	public void setTransform(String transform)
	{
		this.transform = transform;
	}

	public String getName()
	{
		return name;
	}

	public String getFormula()
	{
		return formula;
	}

	public String getTransform()
	{
		return transform;
	}

	// The parameter's definition as XML
	@Override
	public String toString()
	{
		SElement definition = new SElement(getClass().getSimpleName());
		definition.setString("name", name);
		definition.setString("formula", formula);
		if(transform != null)
		{
			definition.setString("transform", transform);
		}
		return definition.toString();
	}
}
