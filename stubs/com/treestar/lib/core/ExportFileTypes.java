// Stand-in for the host program's plug-in API: the file types the host can export for a plug-in.
// Calibration asks for none, so none is listed.
package com.treestar.lib.core;

public enum ExportFileTypes
{
}
