// Stand-in for the host program's plug-in API: a small XML element with attributes, child elements and text.
package com.treestar.lib.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SElement
{
	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Object> content = new ArrayList<Object>(); // child elements and text, in order

	public SElement(String name)
	{
		this.name = name;
	}

	public void setString(String key, String value)
	{
		attributes.put(key, value);
	}

	// A missing attribute gives the empty string
	public String getString(String key)
	{
		String value = attributes.get(key);
		return (value == null) ? "" : value;
	}

	// A missing attribute gives null
	public String getAttribute(String key)
	{
		return attributes.get(key);
	}

	public void setBool(String key, boolean value)
	{
		setString(key, String.valueOf(value));
	}

	public boolean getBool(String key)
	{
		return Boolean.parseBoolean(attributes.get(key));
	}

	public void setInt(String key, int value)
	{
		setString(key, String.valueOf(value));
	}

	public int getInt(String key, int fallback)
	{
		try
		{
			return Integer.parseInt(attributes.get(key));
		}
		catch(NumberFormatException e)
		{
			return fallback;
		}
	}

	public void setDouble(String key, double value)
	{
		setString(key, String.valueOf(value));
	}

	public void addContent(SElement child)
	{
		content.add(child);
	}

	public void addContent(String text)
	{
		content.add(text);
	}

	// First child element of that name, or null
	public SElement getChild(String childName)
	{
		for(SElement child : getChildren())
		{
			if(child.name.equals(childName))
			{
				return child;
			}
		}
		return null;
	}

	public List<SElement> getChildren()
	{
		List<SElement> children = new ArrayList<SElement>();
		for(Object item : content)
		{
			if(item instanceof SElement)
			{
				children.add((SElement) item);
			}
		}
		return children;
	}

	// The text content, without the child elements
	public String getText()
	{
		StringBuilder text = new StringBuilder();
		for(Object item : content)
		{
			if(item instanceof String)
			{
				text.append(item);
			}
		}
		return text.toString();
	}

	// The element as XML text
	@Override
	public String toString()
	{
		StringBuilder xml = new StringBuilder("<").append(name);
		for(Map.Entry<String, String> attribute : attributes.entrySet())
		{
			xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		}
		if(content.isEmpty())
		{
			return xml.append("/>").toString();
		}
		xml.append('>');
		for(Object item : content)
		{
			xml.append((item instanceof String) ? escape((String) item) : item.toString());
		}
		return xml.append("</").append(name).append('>').toString();
	}

	private static String escape(String text)
	{
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
