// Stand-in for the host program's GUI library: a text field for a whole number within a range.
package com.treestar.lib.gui.numberfields;

import javax.swing.JTextField;

public class RangedIntegerTextField extends JTextField
{
	private final int min;
	private final int max;
	private int value = 0;

	public RangedIntegerTextField(int min, int max)
	{
		this.min = min;
		this.max = max;
		setInt(min);
	}

	// The value is brought within the range
	public void setInt(int number)
	{
		value = Math.max(min, Math.min(max, number));
		setText(Integer.toString(value));
	}

	// The typed value; text that is no whole number gives the last value
	public int getInt()
	{
		try
		{
			setInt(Integer.parseInt(getText().trim()));
		}
		catch(NumberFormatException e)
		{
			setInt(value);
		}
		return value;
	}
}
