// Stand-in for the host program: a small runner that does the host's part for the Calibration plug-in.
// Arguments: one or more CSV samples. The first sample gets a new node; each further sample gets a copy of
// the first sample's node, as the host makes one when a node is dragged onto a sample. After each sample it
// prints what came back.
import com.treestar.flowjo.application.derivedparameters.DerivedParameterNode;
import com.treestar.flowjo.core.DerivedParameter;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;

import javax.swing.ImageIcon;

public class CalibrationHost
{
	public static void main(String[] args)
	{
		File outputFolder = new File(System.getProperty("java.io.tmpdir"));
		Calibration first = null;
		for(String path : args)
		{
			File sampleFile = new File(path).getAbsoluteFile();
			SElement query = query(sampleFile);
			Calibration node = (first == null) ? new Calibration() : copy(first);
			System.out.println("== Sample " + sampleFile.getName());

			if(node.promptForOptions(query, FJPluginHelper.getParameterNames(query)))
			{
				ExternalAlgorithmResults result = node.invokeAlgorithm(query, sampleFile, outputFolder);
				System.out.println("Workspace string: " + result.getWorkspaceString());
				System.out.println("Derived parameter formulas: " + result.getDerivedParameterFormulas());
				System.out.println("Gating-ML: " + result.getGatingML());
			}
			else if(first == null)
			{
				System.out.println("Calibration cancelled: no node to apply to other samples.");
				break;
			}
			else
			{
				System.out.println("promptForOptions returned false: nothing run.");
			}

			for(DerivedParameterNode derived : FJPluginHelper.getSample(query).getSampleNode().getDerivedParameterNodes())
			{
				DerivedParameter parameter = derived.getParameter();
				System.out.println("Derived parameter on sample: " + parameter.getName() + " = " + parameter.getFormula() + ", transform " + parameter.getTransform());
			}
			ImageIcon icon = (ImageIcon) node.getIcon();
			System.out.println("Icon: " + ((icon == null) ? "none" : icon.getDescription()));
			System.out.println("Saved node: " + node.getElement());
			if(first == null)
			{
				first = node;
			}
		}
		System.exit(0); // Swing's threads would keep the runner alive
	}

	// The query element the host hands in: it names the sample
	public static SElement query(File sampleFile)
	{
		SElement query = new SElement("FcmlQuery");
		query.setString("uri", sampleFile.toURI().toString());
		return query;
	}

	// A new node restored from a saved one
	public static Calibration copy(Calibration node)
	{
		Calibration copy = new Calibration();
		copy.setElement(node.getElement());
		return copy;
	}
}
