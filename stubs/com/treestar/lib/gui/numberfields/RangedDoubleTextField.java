// Stand-in for the host program's GUI library: a text field for a number within a range.
package com.treestar.lib.gui.numberfields;

import java.text.ParsePosition;

import javax.swing.JTextField;

public class RangedDoubleTextField extends JTextField
{
	private final double min;
	private final double max;
	private final IntlFormatter format;
	private double value = 0;

	public RangedDoubleTextField(double min, double max, IntlFormatter format)
	{
		this.min = min;
		this.max = max;
		this.format = format;
		setDouble(0);
	}

	// The value is brought within the range and to the format's decimals
	public void setDouble(double number)
	{
		setText(format.format(Math.max(min, Math.min(max, number))));
		value = format.parse(getText(), new ParsePosition(0)).doubleValue();
	}

	// The typed value; text that is no number gives the last value
	public double getDouble()
	{
		Number typed = format.parse(getText().trim(), new ParsePosition(0));
		setDouble((typed == null) ? value : typed.doubleValue());
		return value;
	}
}
