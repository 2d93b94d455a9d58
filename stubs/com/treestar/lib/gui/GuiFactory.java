// Stand-in for the host program's GUI library: sizing helpers.
package com.treestar.lib.gui;

import java.awt.Dimension;

import javax.swing.JComponent;

public class GuiFactory
{
	// Fixes the component at that size
	public static void setSizes(JComponent component, Dimension size)
	{
		component.setPreferredSize(size);
		component.setMinimumSize(size);
		component.setMaximumSize(size);
	}
}
