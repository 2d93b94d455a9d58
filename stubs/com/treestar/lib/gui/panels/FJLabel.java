// Stand-in for the host program's GUI library: a Swing label.
package com.treestar.lib.gui.panels;

import javax.swing.JLabel;

public class FJLabel extends JLabel
{
	public FJLabel()
	{
	}

	public FJLabel(String text)
	{
		super(text);
	}

	public FJLabel(String text, int horizontalAlignment)
	{
		super(text, horizontalAlignment);
	}
}
