// Stand-in for the host program's GUI library: a number format with a fixed number of decimals.
package com.treestar.lib.gui.numberfields;

import java.text.DecimalFormat;

public class IntlFormatter extends DecimalFormat
{
	public IntlFormatter(int decimals)
	{
		super((decimals > 0) ? "0." + "0".repeat(decimals) : "0");
	}
}
