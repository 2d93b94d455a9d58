// Stand-in for the host program's GUI library: a Swing text field.
package com.treestar.lib.gui.text;

import javax.swing.JTextField;

public class FJTextField extends JTextField
{
}
