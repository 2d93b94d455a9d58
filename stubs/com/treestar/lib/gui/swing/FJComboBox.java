// Stand-in for the host program's GUI library: a Swing combo box.
package com.treestar.lib.gui.swing;

import javax.swing.JComboBox;

public class FJComboBox extends JComboBox<Object>
{
	public FJComboBox(Object[] items)
	{
		super(items);
	}
}
