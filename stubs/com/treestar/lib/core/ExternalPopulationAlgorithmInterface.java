// Stand-in for the host program's plug-in API: what the host calls on a population plug-in.
package com.treestar.lib.core;

import com.treestar.lib.xml.SElement;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

public interface ExternalPopulationAlgorithmInterface
{
	String getName();

	String getVersion();

	// The file type the host exports for the plug-in, or null for none
	ExportFileTypes useExportFileType();

	// The parameters the plug-in needs exported, or null
	List<String> getParameters();

	Icon getIcon();

	// The node's settings, saved with the workspace
	SElement getElement();

	void setElement(SElement element);

	boolean promptForOptions(SElement fcmlQueryElement, List<String> parameterNames);

	ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement, File sampleFile, File outputFolder);
}
