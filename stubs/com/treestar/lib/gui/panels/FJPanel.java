// Stand-in for the host program's GUI library: a Swing panel.
package com.treestar.lib.gui.panels;

import javax.swing.JPanel;

public class FJPanel extends JPanel
{
}
