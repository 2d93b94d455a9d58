/*
 * Calibrates one chosen parameter by fitting a straight line through reference pairs of measured
 * means and known absolute values. The pairs are typed in by hand or taken from peaks found in the
 * parameter's histogram, and the fit is written as a derived parameter named Calibrated_ plus the
 * parameter name. promptForOptions picks a dialog chain from the stored pluginState; the chain
 * fills the regression arrays, picks the next state and sets runAgain. invokeAlgorithm reads those
 * fields to fit, optionally writes peak gates, applies the formula, and moves to propagateDrp,
 * after which other samples are offered the same formula. getElement and setElement carry all of
 * this shared state through the node's saved XML.
 */
import com.treestar.flowjo.application.derivedparameters.DerivedParameterNode;
import com.treestar.flowjo.core.AlgebraicParameter;
import com.treestar.flowjo.core.DerivedParameter;
import com.treestar.flowjo.core.Sample;
import com.treestar.flowjo.core.histogram.DiscreteFunction;
import com.treestar.flowjo.core.histogram.PeakFinder;
import com.treestar.flowjo.core.histogram.PeakInfo;
import com.treestar.flowjo.core.histogram.PeakList;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.PluginHelper;
import com.treestar.lib.core.ExportFileTypes;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.core.ExternalPopulationAlgorithmInterface;
import com.treestar.lib.fcs.ParameterUtil;
import com.treestar.lib.gui.GuiFactory;
import com.treestar.lib.gui.HBox;
import com.treestar.lib.gui.numberfields.IntlFormatter;
import com.treestar.lib.gui.numberfields.RangedDoubleTextField;
import com.treestar.lib.gui.numberfields.RangedIntegerTextField;
import com.treestar.lib.gui.panels.FJLabel;
import com.treestar.lib.gui.panels.FJPanel;
import com.treestar.lib.gui.swing.FJComboBox;
import com.treestar.lib.gui.text.FJTextField;
import com.treestar.lib.xml.SElement;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * All progress is kept in instance fields rather than passed between calls, so the dialogs,
 * invokeAlgorithm, getIcon and the XML methods all read and write the same state.
 */
public class Calibration implements ExternalPopulationAlgorithmInterface
{
	// Define potential states the plugin can be in
	public enum calibrationState {
		/**
		 * Set while the reference-point dialogs are open, and left there if the user stops partway
		 * through them.
		 */
		peaksOrManual,
		/**
		 * Set when the reference-point table ends in Calibrate; invokeAlgorithm then fits the
		 * typed means against the typed absolute values.
		 */
		manualEntry,
		autoPeak,
		/**
		 * Given by invokeAlgorithm or askUserName when no state exists yet; it selects the peaks
		 * icon but has no computing branch of its own in invokeAlgorithm.
		 */
		findingPeaks,
		/**
		 * Set when the auto-peak dialog ends in Calibrate; invokeAlgorithm then fits the peak
		 * means and may write one gate per peak.
		 */
		addingMESF,
		finalized,
		/**
		 * Reached once a formula has been applied; later prompts offer that formula to other
		 * samples instead of starting a new setup.
		 */
		propagateDrp,
		/**
		 * Set when the calibrated parameter is missing from a sample; promptForOptions then only
		 * shows a message and returns false.
		 */
		noParam
	};

	private int minimumGates = 0; // Minimum amount of gates user can enter for peak finding
	/**
	 * Bin count for both the histogram and every channelToScale call; peak min, mean and max are
	 * channel positions on this scale, so the same value must be passed everywhere.
	 */
	private int histoSize = 4096; // Size of histogram vector
	private int numPeaksFound = 0; // Amount of peaks found by algorithm
	/**
	 * Paired with linRegAbs by index: entry i of each array is one reference point. Both arrays
	 * are replaced whole by the dialogs and are read together when the fit runs.
	 */
	private double[] linRegMean = null; // Single array of mean values to apply linear regression to
	private double[] linRegAbs = null; // Single array of absolute values to apply linear regression to
	/**
	 * Also decides whether invokeAlgorithm runs the peak finder again and writes one rectangle
	 * gate per peak.
	 */
	private boolean checkAuto = false; // Check Auto-Gate in peakfinder method checkbox
	/**
	 * Set true when a dialog ends in Calibrate or Apply; invokeAlgorithm does its computing work
	 * only while it is true and clears it once a formula has been applied.
	 */
	private boolean runAgain = false; // Determine if JModule is continuously running
	/**
	 * When set, the formula goes back through the results as a derived parameter formula instead
	 * of being added to the sample directly, and the propagate dialog offers only Apply or Do Not
	 * Apply.
	 */
	private boolean lockFormula = false; // Plugin Node in workspace can not be altered by user
	/**
	 * Set when promptForOptions accepts a stored formula for another sample; the invokeAlgorithm
	 * branch that applies the stored formula clears it.
	 */
	private boolean forceCalculation = false; // Forces the calibration to be applied on the next run
	List<String> parameterNamesList = null; // List filled by available parameters in sample
	/**
	 * Keeps the last icon loaded, so a state without an image of its own still shows the earlier
	 * icon.
	 */
	private Icon gIcon = null; // Workspace node state visible to user
	private calibrationState pluginState = null; // Used to initially set plugin state to null
	/**
	 * Only a successful fit replaces the placeholder. A locked fit stores plain text
	 * parameter*slope±intercept with ten decimals; an unlocked fit stores the Param-tag form with
	 * four decimals, which the propagation branches put straight into a DerivedParameter element.
	 */
	private String calibrationFormula = "t-Rex"; // Formula only saved into xml
	/**
	 * The same fit rounded to four decimals; it is shown in dialogs and used as the workspace
	 * string.
	 */
	private String printFormula = ""; // Formula to print to user in final dialog
	private String selectedParameter = ""; // Parameter that needs to be calibrated in sample
	/**
	 * Compared with the current sample name, ignoring case, in invokeAlgorithm to tell a repeat
	 * run on the same sample from a run on a new one.
	 */
	private String previousSampleName = ""; // Sample name initial node was invoked in
	private String hardSample = ""; // Sample name that has been calibrated and is hardcoded to the node
	/**
	 * Uses the pattern yyyy/MM/dd HH:mm:ss and is overwritten each time a formula is applied, on
	 * propagation as well as when it is first created.
	 */
	private String formulaCreatedDate = ""; // When the calibration formula was created
	/**
	 * Holds DoNotApply when the user-name field was saved with its default text still in it.
	 */
	private String userName = ""; // User inputted ID

	
		/**
		 * Also used as the root element name written by getElement.
		 */
		public String getName()
		{
			return "Calibration";
		}
		
		public String getVersion()
		{
			return "1.0";
		}
		
		@Override
		public	ExportFileTypes useExportFileType(){return null;}
		
		@Override
		public 	List<String> getParameters(){return null;}


	// Changes the Node Gui visually to the user
	public Icon getIcon()
	{
		// peaks.png serves both auto-peak states and manualEntry; propagateDrp and finalized get
		// Regression.png, and noParam gets noParam.png. Any other state, null included, keeps the
		// icon loaded before.
		if((calibrationState.findingPeaks == pluginState) || (calibrationState.addingMESF == pluginState))
		{
			URL url = getClass().getClassLoader().getResource("images/peaks.png");
			
			// A missing image resource leaves the earlier icon in place instead of clearing it.
			if(null != url){
				gIcon = new ImageIcon(url);
			}
		}
		
		else if(calibrationState.manualEntry == pluginState)
		{
			URL url = getClass().getClassLoader().getResource("images/peaks.png");
			
			if(null != url){
				gIcon = new ImageIcon(url);
			}
		}
		
		else if((calibrationState.finalized == pluginState) || (pluginState==calibrationState.propagateDrp)) 
		{
			URL url = getClass().getClassLoader().getResource("images/Regression.png");
			
			if(null != url){
				gIcon = new ImageIcon(url);
			}
		}
		
		else if(calibrationState.noParam == pluginState)
		{
			URL url = getClass().getClassLoader().getResource("images/noParam.png");
			
			if(null != url){
				gIcon = new ImageIcon(url);
			}
		}
		
		return gIcon;
	}
		/**
		 * Writes each field under the attribute name that setElement reads back, so a name changed
		 * here must change there too. The pluginState attribute is written only when a state
		 * exists.
		 */
		public SElement getElement()
		{
			System.out.println("getElement");
			
			// Saves data from node into xml
			SElement result = new SElement(getName());

			result.setString("Parameters",selectedParameter);
			result.setString("calibrationFormula", calibrationFormula);
			result.setString("printFormula", printFormula);
			result.setString("previousSampleName", previousSampleName);
			result.setString("hardSample", hardSample);
			result.setString("userName", userName);
			result.setString("formulaCreatedDate", formulaCreatedDate);
			result.setBool("runAgain", runAgain);
			result.setBool("forceCalculation", forceCalculation);
			result.setBool("checkAuto",checkAuto);
			result.setBool("lockFormula", lockFormula);
			result.setInt("minimumGates",minimumGates);
			result.setInt("peaksFound",numPeaksFound);

			
			if (null != pluginState)
			{		
				System.out.println("PluginState: " + pluginState);
				result.setString("pluginState",pluginState.toString());	
				System.out.println("Added: " + result.getString("pluginState"));
			}
			
			// The point lists are saved only for the states whose fit may still be pending, so the
			// fit can run after the workspace is reopened with runAgain still set. For example,
			// three manual rows give AbsoluteValues with three absValuesElems children, meanValues
			// with three meanVals children, and one Pars element per stored parameter name.
			if(pluginState == calibrationState.manualEntry || (pluginState == calibrationState.addingMESF && linRegAbs != null && linRegMean != null))
			{
				// Saving all linear regression arrays
				
				SElement elementParentAbsolute = new SElement("AbsoluteValues");	
				result.addContent(elementParentAbsolute);
				// Children are written in array order, and setElement rebuilds the arrays by
				// position, so pair i stays matched only if both lists keep the same order.
				for(int i = 0; i < (linRegAbs.length); i++)
				{
					SElement elementChildAbsolute = new SElement("absValuesElems");
					elementChildAbsolute.setDouble("Abs",(linRegAbs[i]));
					elementParentAbsolute.addContent(elementChildAbsolute);
				}
				
				SElement elementParentMean = new SElement("meanValues");	
				result.addContent(elementParentMean);
				for(int i = 0; i < (linRegMean.length); i++)
				{
					SElement elementChildMeans = new SElement("meanVals");
					elementChildMeans.setDouble("means",(linRegMean[i]));
					elementParentMean.addContent(elementChildMeans);
				}
				
				SElement elementParameters = new SElement("parameterLister");
				result.addContent(elementParameters);
				// The stored names are saved so that the zero-fit retry and the propagate path can
				// still list parameters after the workspace is reopened.
				for(String param : parameterNamesList)
				{
					SElement elementChildParams = new SElement("Pars");
					elementChildParams.setString("nam",param);
					elementParameters.addContent(elementChildParams);
				}
				
				return result;
			}
			else
			{
				return result;
				}	
		}
		
		/**
		 * Restores the fields from the attribute and child names that getElement writes; loading
		 * and saving must agree on every name.
		 */
		public void setElement(SElement element)
		{
			// Loads data and persists in node after it is moved around
			calibrationFormula = element.getAttribute("calibrationFormula");
			printFormula = element.getAttribute("printFormula");
			// The state is stored by enum constant name, so renaming a constant stops saved nodes
			// in that state from loading. getElement writes this attribute only when the state was
			// non-null, and a node saved without it loads with no state.
			pluginState = element.getString("pluginState").isEmpty() ? null : calibrationState.valueOf(element.getString("pluginState"));
			selectedParameter = element.getAttribute("Parameters");
			previousSampleName = element.getAttribute("previousSampleName");
			hardSample = element.getAttribute("hardSample");
			userName = element.getAttribute("userName");
			formulaCreatedDate = element.getAttribute("formulaCreatedDate");
			minimumGates = element.getInt("minimumGates",minimumGates);
			numPeaksFound = element.getInt("peaksFound",numPeaksFound);
			checkAuto = element.getBool("checkAuto");
			forceCalculation = element.getBool("forceCalculation"); // needed to persist in node
			runAgain = element.getBool("runAgain"); // Needed to confirm run again when workspace is reopened
			lockFormula = element.getBool("lockFormula"); // Lock formula needed to be persisted in node
		    
			// Uses the same state test as getElement, except that for addingMESF it checks for the
			// AbsoluteValues child. In other states the arrays and parameter list keep whatever
			// they held before loading.
			if(pluginState == calibrationState.manualEntry || (pluginState == calibrationState.addingMESF && element.getChild("AbsoluteValues") != null))
			{				
				// Children are read in document order, so index i here is the same reference pair
				// that getElement wrote at index i.
				List<SElement> absoluteElems = element.getChild("AbsoluteValues").getChildren();
				linRegAbs = new double[absoluteElems.size()];
				for(int i=0; i < absoluteElems.size(); i++){
					linRegAbs[i] = Double.parseDouble(absoluteElems.get(i).getAttribute("Abs"));
				} // end i
				
				List<SElement> meanElems = element.getChild("meanValues").getChildren();
				linRegMean = new double[absoluteElems.size()];
				for(int i=0; i < meanElems.size(); i++){
					linRegMean[i] = Double.parseDouble(meanElems.get(i).getAttribute("means"));
				} // end i

				// The names come back already stripped of stain names, as they were when stored.
				List<SElement> parameterElems = element.getChild("parameterLister").getChildren();
				parameterNamesList = new ArrayList<String>();
				for (int i=0; i < parameterElems.size(); i++)
				{		
					parameterNamesList.add(parameterElems.get(i).getAttribute("nam"));
					System.out.println(parameterNamesList.get(i));
				} // end i				
			} // end if
				
			else
				return;
		}
		
		/*
		 * PromptForOptions routes the plugin to different scenarios
		 */
		public boolean promptForOptions(SElement fcmlQueryElement,List<String> parameterNames)
		{
			
			// initialPrompt() executes when no state has been set yet, or when a setup was
			// cancelled at the reference points and left the state at peaksOrManual
			if(pluginState == null || pluginState == calibrationState.peaksOrManual)
			{
				// The stripped list is kept for later dialogs and for saving, while initialPrompt
				// gets the host's full names for its combo box and strips the chosen name itself.
				parameterNamesList = new ArrayList<String>();
				// Need to strip stain names
				for(int i = 0; i < parameterNames.size(); i++)
				{
					parameterNamesList.add(ParameterUtil.stripStainName(parameterNames.get(i)));
				}// end i
				
				return initialPrompt(fcmlQueryElement, parameterNames);
			}
			
			// applyToNewSamplePrompt() necessary for pluginState to propagate among samples and new node creation
			else if(pluginState == calibrationState.propagateDrp && calibrationFormula != "t-Rex" )
			{  
				System.out.println("Entered promptForOptions in propagate mode");
				boolean retVal = applyToNewSamplePrompt(fcmlQueryElement,parameterNames);							
				if(retVal)
				{
					System.out.println("Apply to sample: " + retVal);
					// With state propagateDrp and runAgain set by the Apply choice, this flag
					// sends the next invokeAlgorithm to the branch that writes the stored formula
					// onto the sample.
					forceCalculation = true;
				}
				return retVal;
			}
			
			// Prevent from parameter not available or written verbatim
			else if(pluginState == calibrationState.noParam)
			{
				JOptionPane.showMessageDialog(null,"Parameter to calibrate is not available or written verbatim in current sample.");
				return false;
			}
			
			// Other states show no dialog and return false.
			return false; } // end promptForOptions
		
		/*
		 *  Called when an existing calibration is to be applied to a sample.
		 *  If the parameter we are calibrating does not exist the state becomes noParam.
		 */
		public boolean applyToNewSamplePrompt(SElement fcmlQueryElement, List<String> parameterNames)
		{
			// The names are read from the query element and stripped of stain names, because
			// selectedParameter is stored stripped and must match one of them exactly.
			List<String> lst = FJPluginHelper.getParameterNames(fcmlQueryElement);
			List<String> params = new ArrayList<>();

			// Need to strip the stain names
			for(String param : lst)
			{
				params.add(ParameterUtil.stripStainName(param));
			}

			// The match is exact and case-sensitive. A miss sets noParam, which switches the icon
			// and makes promptForOptions show only a message.
			if(!params.contains(selectedParameter)) 
			{
				// Terminate method, parameter does not exists
				System.out.println("Samples: Parameter" + params);
				System.out.println("Target Parameter: " + selectedParameter);
				JOptionPane.showMessageDialog(null,selectedParameter + " is not in this sample's parameters.");
				pluginState = calibrationState.noParam;
				return false;
			}
			
			else if(params.contains(selectedParameter))
			{
				pluginState = calibrationState.propagateDrp;
			}

			List<Object> guiObjects = new ArrayList <Object>();

			FJLabel explainTextFJLabel = new FJLabel(null, SwingConstants.CENTER);
			guiObjects.add(explainTextFJLabel);                                             // add label to array of objects
			String textToDisplay = "";
			textToDisplay = "<html><body>";
			textToDisplay = textToDisplay + "<h2><center>\t\t\t\tCalibrated Parameter: " + selectedParameter + "</center></h4>";
			textToDisplay = textToDisplay + "<h5><center>\t\t\t\tCreated on " + formulaCreatedDate + "\t</center></h4>";
			if(!userName.equalsIgnoreCase("DoNotApply")) { System.out.println("User name found: " + userName.equalsIgnoreCase("DoNotApply") ); }

			textToDisplay = textToDisplay + "<h5><center>\t\t\t\tFormula:  " + printFormula + "\t</center></h4>";
			// Known file extensions are removed wherever they occur in the name, so Tube1.fcs is
			// shown as Tube1.
			textToDisplay = textToDisplay + "<h5><center>\t\t\t\tSample: " + hardSample.replace(".csv", "").replace(".fcs", "").replace(".lmd", "").replace(".txt", "").trim() + "\t</center></h4>";


			// A locked node has no Re-Calculate choice, so its formula can only be applied or
			// skipped.
			if(lockFormula)
			{
				textToDisplay = textToDisplay + "<ol type=\"i\">";
				textToDisplay = textToDisplay + "<li><b>\t\t\tApply Formula.\t\t  </b> \t\t\t\t   ";
				textToDisplay = textToDisplay + "<ol type=\"i\">";
				textToDisplay = textToDisplay + "<li>Calibrated Parameter will be applied to current sample \t   </li>  ";
				textToDisplay = textToDisplay + "<li>Node will remain locked \t   </li>  ";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "</ol>";

				textToDisplay = textToDisplay + "</body></html>";

				explainTextFJLabel.setText(textToDisplay);  // set html text
				Object[] optionsList = new Object[] {"Do Not Apply", "Apply Formula"};

				// The options are Do Not Apply at index 0 and Apply Formula at index 1, which is
				// the default. showOptionDialog returns the chosen index, or CLOSED_OPTION (-1)
				// when the window is closed. This list has no Cancel, so indexOf("Cancel") is also
				// -1, and closing the window matches the test that follows.
				int optionWindow = JOptionPane.showOptionDialog(null, guiObjects.toArray(), "Calibration Plugin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, optionsList, optionsList[1]);			

				if(optionWindow == Arrays.asList(optionsList).indexOf("Apply Formula")) 
				{
					System.out.println("User chose to apply formula, runAgain set to true");
					// Both flags are needed so that an invokeAlgorithm run after this prompt takes
					// the branch that applies the stored formula rather than doing nothing.
					forceCalculation = true;
					runAgain = true;
					return true;
				}
				// dialog closed or cancelled
				else if (optionWindow == Arrays.asList(optionsList).indexOf("Cancel") || optionWindow == JOptionPane.CANCEL_OPTION || optionWindow == JOptionPane.CLOSED_OPTION) 
				{
					return false;
				}
				else if (optionWindow == Arrays.asList(optionsList).indexOf("Do Not Apply"))
				{
					return false;
				}
			}
			else if(!lockFormula) // formula is not locked
			{
				textToDisplay = textToDisplay + "<ol type=\"i\">";
				
				textToDisplay = textToDisplay + "<li>\t\t\tApply Formula.\t\t    \t \t\t\t\t   ";
				textToDisplay = textToDisplay + "<ol type=\"i\">";
				textToDisplay = textToDisplay + "<li>  Calibrated Parameter will be applied to current sample \t   </li>  ";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li>\t \t\t\t\t\tRe-Calculate \t\t\t\t\t\t\t\t    ";
				textToDisplay = textToDisplay + "<ol type=\"i\">";
				textToDisplay = textToDisplay + "<li>\t\t\tRe-Calculate Calibration \t\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tChoose to Auto-peak or Reference Points\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li><b>\t\t\tDerived parameter can be applied to other samples. \t \t\t</b>\t</li>";
				textToDisplay = textToDisplay + "</ol>";

				textToDisplay = textToDisplay + "</body></html>";


				explainTextFJLabel.setText(textToDisplay);  // set html text
				Object[] optionsList = new Object[] {"Apply Formula", "Re-Calculate", "Cancel"};

				// This list has three entries, so Cancel is index 2, which equals
				// JOptionPane.CANCEL_OPTION, and closing the window gives -1.
				int optionWindow = JOptionPane.showOptionDialog(null, guiObjects.toArray(), "Calibration Plugin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, optionsList, optionsList[0]);

				if(optionWindow == Arrays.asList(optionsList).indexOf("Apply Formula")) 
				{
					// An unlocked Apply sets only runAgain. The caller decides how the formula is
					// applied: promptForOptions also sets forceCalculation, while invokeAlgorithm
					// writes the formula itself.
					runAgain = true;
					return true; // user pressed yes
				}
				else if(optionWindow == Arrays.asList(optionsList).indexOf("Re-Calculate"))
				{
					String calibratedParameter = selectedParameter; // kept when the re-calculation is cancelled before Calibrate
					parameterNamesList = params; // the setup's later steps save and re-prompt with these names
					// Runs the whole setup again on this sample. An accepted setup leaves state
					// manualEntry or addingMESF with runAgain set, and that is how invokeAlgorithm
					// tells a new fit from a plain apply.
					boolean retVal = initialPrompt(fcmlQueryElement, params);
					System.out.println("Initial prompt called, accepted? ->"  + retVal);
					if(retVal) { return true; }
					// If runAgain is already true, Calibrate was reached and only the later
					// user-name step was left, so the newly chosen parameter is kept together with
					// its new reference points.
					if(!retVal) { if(!runAgain) { selectedParameter = calibratedParameter; } return false; }
				} // end if no

				// dialog closed or cancelled
				else if (optionWindow == Arrays.asList(optionsList).indexOf("Cancel") || optionWindow == JOptionPane.CANCEL_OPTION || optionWindow == JOptionPane.CLOSED_OPTION) 
				{
					return false;
				}
			} // end if NOT lock formula


			return false; } // applyToNewSamplePrompt
		
		/*
		 *  Prompts first and grabs parameter user wants to calibrate
		 *  initialPrompt will be called when the node is first created or when the user chooses re-calculate
		 */
		public boolean initialPrompt(SElement fcmlQueryElement,List<String> parameterNames)
		{
			
			List<Object> guiObjects = new ArrayList <Object>();
			
			FJLabel explainTextFJLabel = new FJLabel(null, SwingConstants.CENTER);
			guiObjects.add(explainTextFJLabel);                                             // add label to array of objects
			String textToDisplay = "";
			
				textToDisplay = "<html><body>";				
				textToDisplay = textToDisplay + "<h2><center>\t\t\t\tCalibration Steps\t\t\t\t\t</center></h2>";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li><b>\t\t\tSelect parameter to be calibrated\t\t\t    \t \t   \t</b>\t</li>  ";
				textToDisplay = textToDisplay + "<li><b>\t\t\tChoose Manual Entry or Auto-Peak finder.\t\t    \t \t\t</b>\t\t   ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tAuto-Peak: Automagically find peaks in parameter. \t</li>  ";
				textToDisplay = textToDisplay + "<li>\t\t\tReference Points: Manually enter reference points.\t</li>  ";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li>\t \t\tEnter data points. \t\t\t\t\t\t\t\t    ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tLinear regression will be perfomed. \t\t\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter will be calculated.\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter can be applied to other samples. \t \t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				
				textToDisplay = textToDisplay + "</body></html>";
				
				textToDisplay = textToDisplay + "</body></html>";
				
				explainTextFJLabel.setText(textToDisplay);  // set html text
			
			// prompt user to choose parameter to be calibrated
			ArrayList<String> parameters = new ArrayList<String>();
			// The combo box lists the names exactly as passed in, so it shows stain names when
			// called from promptForOptions and stripped names on Re-Calculate.
			for(String item : parameterNames)
			{
				parameters.add(item);
			}

			FJComboBox parameterComboBox = new FJComboBox(parameters.toArray());
			
			FJPanel parameterPanel = new FJPanel();

			parameterComboBox.setName("ParameterComboBox");
			HBox hboxParameterComboBox = new HBox(Box.createHorizontalGlue(),parameterComboBox,Box.createHorizontalGlue());
			parameterPanel.add(hboxParameterComboBox);

			HBox hboxPanels = new HBox(Box.createHorizontalGlue(),parameterPanel,Box.createHorizontalGlue());
			guiObjects.add(hboxPanels);
			
			// The indices are Auto-Peak 0, Reference Points 1 and Cancel 2; closing the window
			// returns -1.
			Object[] options = { "Auto-Peak", "Reference Points","Cancel"};

			int jOptionWindow = JOptionPane.showOptionDialog(null, guiObjects.toArray(), "Calibration Plugin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
			
			// The selection is read before the button is checked, so Cancel or closing the window
			// still overwrites selectedParameter.
			selectedParameter = ParameterUtil.stripStainName(parameterComboBox.getSelectedItem().toString());
			if (jOptionWindow == Arrays.asList(options).indexOf("Auto-Peak"))
			{
				// Each branch returns the result of the rest of the chain, which is true only when
				// a later dialog ends in Calibrate or Save.
				return promptAutoPeaks(fcmlQueryElement,parameterNames);
			}
			
			else if (jOptionWindow == Arrays.asList(options).indexOf("Reference Points"))
			{
				return peakNumSelector(fcmlQueryElement,parameterNames);
			}
			
			// closes JModule
			else if(jOptionWindow == Arrays.asList(options).indexOf("Cancel") || jOptionWindow == JOptionPane.CLOSED_OPTION || jOptionWindow == JOptionPane.CANCEL_OPTION){
				return false; }
			
			return false; } // initialPrompt()

		/* 
		* Called by: initialPrompt() and askUserName()
		* promptAutoPeaks() shows user peaks found by findPeaks module and collects values into two arrays.
		* If there are less than two peaks the module will return to initialPrompt().
		*/
		public boolean promptAutoPeaks(SElement fcmlQueryElement, List<String> parameterNames)
		{

			List<Object> guiObjects = new ArrayList <Object>();
			
	     	FJLabel explainTextFJLabel = new FJLabel();
	     	String textToDisplay = "";
	     	guiObjects.add(explainTextFJLabel);                                             // add label to array of objects
	     	textToDisplay = "<html><body>";			
				textToDisplay = textToDisplay + "<h2><center>\t\t\t\tCalibration Steps\t\t\t\t\t</center></h2>";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tSelect parameter to be calibrated\t\t\t    \t \t   \t\t</li>  ";
				textToDisplay = textToDisplay + "<li>\t\t\tChoose Manual Entry or Auto-Peak finder.\t\t    \t \t\t\t\t   ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tAuto-Peak: Automagically find peaks in parameter. \t</li>  ";
				textToDisplay = textToDisplay + "<li>\t\t\tReference Points: Manually enter reference points.\t</li>  ";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li><b>\t \t\tEnter data points. \t\t</b>\t\t\t\t\t\t    ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tLinear regression performed. \t\t\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter will be calculated.\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter can be applied to other samples. \t \t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				
				textToDisplay = textToDisplay + "</body></html>";
				explainTextFJLabel.setText(textToDisplay);  // set html text
			//end explain text

			// create peak list from the peak finder.
			
			PeakList pks = peakfinder(fcmlQueryElement,selectedParameter); // Call method

			// The peaks come from the histogram of selectedParameter, which initialPrompt has just
			// set.
			System.out.println("Amount of Peaks Finder: " + pks.size());

			int num = pks.size();
			
			// The field array and both regression arrays are sized to the peak count, so peak i,
			// its label Peak_i and reference pair i share one index.
			RangedDoubleTextField[] peakFieldArray = new RangedDoubleTextField[num];
			HBox peakHBox = null;
			linRegMean = new double[num];
			linRegAbs = new double[num];
			int i = 0;

			
			// A line fit needs at least two points; with 0 or 1 peak the user is sent back to
			// choose again, and the result of that new chain is returned.
			if(num<2){
				JOptionPane.showMessageDialog(null,"Found " + num + " Peaks, retry with manual or different parameter.");
				return initialPrompt(fcmlQueryElement,parameterNames);
			} // end  num
			
			for(PeakInfo peakInf : pks)
			{
				// getMean is a channel position on the histoSize-bin scale; channelToScale
				// converts it using the same bin count that built the histogram.
				double mean = FJPluginHelper.channelToScale(PluginHelper.getSampleURI(fcmlQueryElement), selectedParameter, peakInf.getMean(), histoSize);
				// "##.00" rounds to two decimals, and the stored mean is parsed back from that
				// text by the same format, so the regression uses exactly the value shown in any
				// locale. Example: 1234.567 gives "1234.57", and 0.456 gives ".46", which still
				// parses as 0.46.
				DecimalFormat f = new DecimalFormat("##.00");

				// add decimal place
				String mean2Dec = f.format(mean);
													
				// displays peak mean to user
				FJLabel peakMeanLabel = new FJLabel("Peak_" + i + " Mean: " + mean2Dec);
	          	String absoluteTip = "Add absolute value for Peak_" + i + ". Must be less than 100M";
	           	peakMeanLabel.setToolTipText(absoluteTip);
	            // Entries are limited to ±1E8 with two decimals, matching the 100M in the tooltip.
	            // Every field starts at 0, so a peak left untouched enters the fit with absolute
	            // value 0.
	            peakFieldArray[i] = new RangedDoubleTextField(-1E8,1E8, new IntlFormatter(2));
	            peakFieldArray[i].setDouble(0);
	            peakFieldArray[i].setToolTipText(absoluteTip);
	            GuiFactory.setSizes(peakFieldArray[i], new Dimension(70,25));
				peakHBox = new HBox(Box.createHorizontalGlue(), peakMeanLabel,peakFieldArray[i],Box.createHorizontalGlue());
				guiObjects.add(peakHBox);
				
				linRegMean[i] = f.parse(mean2Dec, new ParsePosition(0)).doubleValue();
				i+=1;
		
			} // end for each peak <-- create panels to add to guiObjects

	            // Checked by default; its value becomes checkAuto, which makes invokeAlgorithm
	            // find the peaks again and write one gate per peak.
	            JCheckBox createGateCheck = new JCheckBox("Create-Gates in Workspace");
	            createGateCheck.setSelected(true);
				createGateCheck.setToolTipText("Checking true will create child populations for each gate found.");
				
				HBox createGatesBox = new HBox(Box.createHorizontalGlue(),createGateCheck, Box.createHorizontalGlue());
				guiObjects.add(createGatesBox);
				
				JCheckBox lockFormulaCheck = new JCheckBox("Lock Calibration Formula");
				lockFormulaCheck.setToolTipText("Calibration formula cannot be altered after creation. Only making a new node will override it.");
				lockFormulaCheck.setSelected(false);
				
				HBox lockFormulaCheckBox = new HBox(Box.createHorizontalGlue(),lockFormulaCheck, Box.createHorizontalGlue());
				guiObjects.add(lockFormulaCheckBox);
				
				Object[] options = { "Calibrate", "Go Back", "Cancel"};
				int jOptionWindow = JOptionPane.showOptionDialog(null, guiObjects.toArray(), "Calibration Plugin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		
				// Calibrate is 0, Go Back 1 and Cancel 2; closing the window returns -1.
				if(jOptionWindow == Arrays.asList(options).indexOf("Calibrate"))
				{
					// The state and flags are set before the optional user-name step, so they stay
					// set even if that step is cancelled.
					pluginState = calibrationState.addingMESF;
					checkAuto = createGateCheck.isSelected();
					lockFormula = lockFormulaCheck.isSelected();
					
	        		
	        		// collect the absolute value entered for each peak
					for(int index = 0; index < peakFieldArray.length; index++)
					{
						// Pairs are read by index: linRegAbs[i] is the value typed beside Peak_i,
						// and linRegMean[i] was stored when that row was built.
						linRegAbs[index] = peakFieldArray[index].getDouble();
						System.out.println("Peak_" + index + " absolute values collected: " + linRegAbs[index] 
								+ " to Mean: " + linRegMean[index]);

					} // end for
				    
					// This sample name is what the propagate dialog later shows as the calibrated
					// sample.
					hardSample = FJPluginHelper.getSampleName(fcmlQueryElement);
					
					runAgain = true; // Module starts running, promptForOptions needs to be triggered again
														            		
					if(lockFormula)
					{
						return askUserName(fcmlQueryElement,parameterNames,false);
					}
					if(!lockFormula)
					{
						return true;
					}
				} // end jOptionWindow Calibrate ==yes
				
				else if(jOptionWindow == Arrays.asList(options).indexOf("Go Back"))
				{
					// Going back starts a fresh chain; if Auto-Peak is chosen again, the peak
					// finder runs again and both arrays are rebuilt.
					return initialPrompt(fcmlQueryElement,parameterNames);
				}				
				else if(jOptionWindow == Arrays.asList(options).indexOf("Cancel") || jOptionWindow == JOptionPane.CLOSED_OPTION || jOptionWindow == JOptionPane.CANCEL_OPTION)
				{
	        		// If user selected "Cancel", close JModule panel.
					return false;
				}

			// Default catch if all else fails	
			return false;} // promptAutoPeaks()
		
		// Asks user how many reference point rows to enter manually.
		public boolean peakNumSelector(SElement fcmlQueryElement, List<String> parameterNames)
		{
			List<Object> guiObjects = new ArrayList <Object>();
			String textToDisplay = "";
			// This runs before any button is pressed, so a Re-Calculate that reaches this dialog
			// and is then cancelled leaves the state at peaksOrManual instead of propagateDrp.
			pluginState = calibrationState.peaksOrManual;

	     	FJLabel explainTextFJLabel = new FJLabel();
	     	guiObjects.add(explainTextFJLabel);                                             // add label to array of objects
	     	textToDisplay = "<html><body>";			
				textToDisplay = textToDisplay + "<h2><center>\t\t\t\tCalibration Steps\t\t\t\t\t</center></h2>";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tSelect parameter to be calibrated\t\t\t    \t \t   \t\t</li>  ";
				textToDisplay = textToDisplay + "<li>\t\t\tChoose Manual Entry or Auto-Peak finder.\t\t    \t \t\t\t\t   ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tAuto-Peak: Automagically find peaks in parameter. \t</li>  ";
				textToDisplay = textToDisplay + "<li>\t\t\tReference Points: Manually enter reference points.\t</li>  ";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li><b>\t \t\tEnter data points. \t\t</b>\t\t\t\t\t\t    ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tLinear regression performed. \t\t\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter will be calculated.\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter can be applied to other samples. \t \t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				
				textToDisplay = textToDisplay + "</body></html>";
			
			explainTextFJLabel.setText(textToDisplay);  // set html text
			//end explain text
			
			FJLabel rowCountLabel = new FJLabel("# of Fields: ");
			String rowCountTip = "Peaks in sample to detect";
			rowCountLabel.setToolTipText(rowCountTip);

			// The row count ranges from 0 to 50, with 8 as the default; the chosen number sets the
			// size of both regression arrays in the next dialog.
			RangedIntegerTextField rowCountField = new RangedIntegerTextField(0,50);
			rowCountField.setInt(8);
			rowCountField.setToolTipText(rowCountTip);
			GuiFactory.setSizes(rowCountField, new Dimension(50,25));
				
			
			HBox fieldCountBox = new HBox(Box.createHorizontalGlue(),rowCountLabel,rowCountField, Box.createHorizontalGlue());
			
			guiObjects.add(fieldCountBox); // add box to arraylist of FCML elements
			
			Object[] options = { "Set Number of Rows", "Go Back","Cancel"};
			
			int jOptionWindow = JOptionPane.showOptionDialog(null, guiObjects.toArray(), "Calibration Plugin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
			
			// Moves on to promptManualPeakFields()
			if (jOptionWindow == Arrays.asList(options).indexOf("Set Number of Rows"))
			{
				// A false result from the table falls through to the final return false rather
				// than reopening this dialog.
				boolean retVal = promptManualPeakFields(fcmlQueryElement,parameterNames,rowCountField.getInt());
				if(retVal) { return true; }
				
			}
			
			// going back to initialPrompt()
			else if(jOptionWindow == Arrays.asList(options).indexOf("Go Back"))
			{
				return initialPrompt(fcmlQueryElement,parameterNames);
			}
			
			else if(jOptionWindow == Arrays.asList(options).indexOf("Cancel") || jOptionWindow == JOptionPane.CLOSED_OPTION)
			{
	        		// If user selected "Cancel", close JModule panel.	
						return false;
			}
			return false;} // peakNumSelector
		
		// Asks user for their user name to record on a locked calibration node
		public boolean askUserName(SElement fcmlQueryElement, List<String> parameterNames, boolean manual)
		{
			if (pluginState == null)
			{
				pluginState = calibrationState.findingPeaks;
			}
			
			List<Object> guiObjects = new ArrayList <Object>(); // array of FCML Elements to be displayed to the user
			FJLabel explainTextFJLabel = new FJLabel(null, SwingConstants.CENTER);
			guiObjects.add(explainTextFJLabel);                                             // add label to array of objects
			String textToDisplay = "";
			
			textToDisplay = "<html><body>";
			
				textToDisplay = textToDisplay + "<h2><center>\t\t\t\tCalibration Lock\t\t\t\t\t</center></h2>";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li><b>\t\t\tAdd User Name\t\t\t    \t \t   \t</b>\t</li>  ";
				textToDisplay = textToDisplay + "<li><b>\t\t\tDate and Sample name will be hardcoded to calibration node.\t\t    \t \t\t</b>\t\t   ";
				textToDisplay = textToDisplay + "<li><b>\t\t\tCalibration node can be applied to other samples.\t\t    \t \t\t</b>\t\t   ";
				
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</body></html>";
				
				textToDisplay = textToDisplay + "</body></html>";
				
				explainTextFJLabel.setText(textToDisplay);  // set html text
		// end text		
				
			// add user ID
			String tooltip = "User name to save to locked Calibration node";
			FJLabel userNameLabel = new FJLabel("Username: ");
			FJTextField userNameField = new FJTextField();
			// The prompt text also serves as the empty marker: Save with this text unchanged, in
			// any letter case, records DoNotApply instead.
			userNameField.setText("Add User Name");
			userNameField.setToolTipText(tooltip);
			GuiFactory.setSizes(userNameField,new Dimension(200,25));
			HBox userNameBox = new HBox(Box.createHorizontalGlue(),userNameLabel,userNameField,Box.createHorizontalGlue());
			guiObjects.add(userNameBox); // add box to arraylist of FCML elements
			
			Object[] options = { "Save", "Go Back","Cancel"};
			
			int jOptionWindow = JOptionPane.showOptionDialog(null, guiObjects.toArray(), "Calibration Plugin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
			
			// Save returns true whatever was typed; any text other than the prompt is stored as it
			// is, an empty string included.
			if (jOptionWindow == Arrays.asList(options).indexOf("Save"))
			{
				userName = userNameField.getText();
					
						if(userName.equalsIgnoreCase("Add User Name")) 
						{
							JOptionPane.showMessageDialog(null,"No user name entered, a username will not be recorded"); 
							userName = "DoNotApply";
						}
						
					return true;
				}
			else if(jOptionWindow == Arrays.asList(options).indexOf("Go Back"))
			{
				// Go Back reopens the step this one came from: the row-count dialog for manual
				// entry, or else the auto-peak dialog, which runs the peak finder again and
				// rebuilds both arrays.
				if(manual) { return peakNumSelector(fcmlQueryElement,parameterNames); }
				if(!manual) { return promptAutoPeaks(fcmlQueryElement,parameterNames); }
			}
			else if(jOptionWindow == Arrays.asList(options).indexOf("Cancel") || jOptionWindow == JOptionPane.CLOSED_OPTION)
			{
					// If user selected "Cancel", close JModule panel.	
					return false;						
			}
			return false;} // askUserName
		
		// If manual mode is selected then promptManualFields will show fields user can enter peak values into
		public boolean promptManualPeakFields(SElement fcmlQueryElement, List<String> parameterNames, int rowCount)
		{
			List<Object> guiObjects = new ArrayList <Object>();
			// The state stays peaksOrManual while the table is open; only Calibrate moves it on to
			// manualEntry.
			pluginState = calibrationState.peaksOrManual;

	     	FJLabel explainTextFJLabel = new FJLabel();
	     	String textToDisplay = "";
	     	guiObjects.add(explainTextFJLabel);                                             // add label to array of objects
	     	textToDisplay = "<html><body>";			
				textToDisplay = textToDisplay + "<h2><center>\t\t\t\tCalibration Steps\t\t\t\t\t</center></h2>";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tSelect parameter to be calibrated\t\t\t    \t \t   \t\t</li>  ";
				textToDisplay = textToDisplay + "<li>\t\t\tChoose Manual Entry or Auto-Peak finder.\t\t    \t \t\t\t\t   ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tAuto-Peak: Automagically find peaks in parameter. \t</li>  ";
				textToDisplay = textToDisplay + "<li>\t\t\tReference Points: Manually enter reference points.\t</li>  ";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li><b>\t \t\tEnter data points. \t\t</b>\t\t\t\t\t\t    ";
				textToDisplay = textToDisplay + "<ol>";
				textToDisplay = textToDisplay + "<li>\t\t\tLinear regression performed. \t\t\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter will be calculated.\t\t\t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				textToDisplay = textToDisplay + "</li>";
				textToDisplay = textToDisplay + "<li>\t\t\tDerived parameter can be applied to other samples. \t \t\t\t</li>";
				textToDisplay = textToDisplay + "</ol>";
				
				textToDisplay = textToDisplay + "</body></html>";
				explainTextFJLabel.setText(textToDisplay);  // set html text
			//end explain text
	        
			HBox rowBox = null;
			HBox headerBox = null;
			// All four arrays take rowCount, so the two fields on row i feed reference pair i.
			RangedDoubleTextField[] absFieldArray = new RangedDoubleTextField[rowCount];
			RangedDoubleTextField[] meanFieldArray = new RangedDoubleTextField[rowCount];
			linRegMean = new double[rowCount];
			linRegAbs = new double[rowCount];
			
			FJLabel peakNumberLabel = new FJLabel("Peak # ");
			FJLabel meanValuesLabel = new FJLabel("Mean Values");
			FJLabel absoluteValuesLabel = new FJLabel("Absolute Values");
			headerBox = new HBox(Box.createHorizontalGlue(), peakNumberLabel, meanValuesLabel, absoluteValuesLabel, Box.createHorizontalGlue());
			guiObjects.add(headerBox);

			// one row per peak: label, mean value field and absolute value field
			for (int i = 0; i < rowCount;i++)
			{
				FJLabel peakLabel = new FJLabel("Peak " + i);
	          	String meanTip = "Add mean value for Peak " + i + ". Must be less than 100M";
	          	
	           	meanFieldArray[i] = new RangedDoubleTextField(-1E8,1E8, new IntlFormatter(2));	// meanFieldArray is filled with the user's input mean values
	           	meanFieldArray[i].setDouble(0);
	           	meanFieldArray[i].setToolTipText(meanTip);
	           	GuiFactory.setSizes(meanFieldArray[i], new Dimension(70,25));
	            
	            String absoluteTip = "Add absolute value for Peak_" + i + ". Must be less than 100M";
	           	meanValuesLabel.setToolTipText(absoluteTip);
	            absFieldArray[i] = new RangedDoubleTextField(-1E8,1E8, new IntlFormatter(2));	// absFieldArray is filled with the user's input absolute values
	            absFieldArray[i].setDouble(0);
	            absFieldArray[i].setToolTipText(absoluteTip);
	            GuiFactory.setSizes(absFieldArray[i], new Dimension(70,25));
	            rowBox = new HBox(Box.createHorizontalGlue(), peakLabel,meanFieldArray[i], absFieldArray[i], Box.createHorizontalGlue());
				guiObjects.add(rowBox);
	
			} // end i          
			
			JCheckBox lockFormulaCheck = new JCheckBox("Lock Calibration Formula");
			lockFormulaCheck.setToolTipText("Calibration formula cannot be altered after creation. Only making a new node will override it.");
			lockFormulaCheck.setSelected(false);
			HBox lockFormulaCheckBox = new HBox(Box.createHorizontalGlue(),lockFormulaCheck, Box.createHorizontalGlue());
			guiObjects.add(lockFormulaCheckBox);
			
			Object[] options = {"Calibrate", "Go Back", "Cancel"};
			
			int jOptionWindow = JOptionPane.showOptionDialog(null, guiObjects.toArray(), "Calibration Plugin", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
			// Calibrate is 0, Go Back 1 and Cancel 2; closing returns -1. Values are copied only
			// on Calibrate, so Go Back or Cancel leaves both regression arrays zero-filled at
			// rowCount length.
			if (jOptionWindow == Arrays.asList(options).indexOf("Calibrate")) 
			      {
						pluginState = calibrationState.manualEntry;
		        		// The two fields of each row are read together. For example, rows (100, 5)
		        		// and (200, 10) give linRegMean [100, 200] and linRegAbs [5, 10].
		        		for (int i = 0; i < rowCount; i++) 
		        		{
		        			linRegMean[i] = meanFieldArray[i].getDouble();
		        			linRegAbs[i] = absFieldArray[i].getDouble();
		        			System.out.println(linRegMean[i]);
		        			System.out.println(linRegAbs[i]);
		        			
		        		} // end i loop through all rows to get linear regression values
		        		
		        		// record the calibrated sample's name
		        		hardSample = FJPluginHelper.getSampleName(fcmlQueryElement);
		        		
		        		lockFormula = lockFormulaCheck.isSelected();
		        		// As in the auto-peak path, runAgain is set before the possible user-name
		        		// step.
		        		runAgain = true;

		        		if(lockFormula)
						{
							return askUserName(fcmlQueryElement,parameterNames,true);
						}

						if(!lockFormula)
						{
							return true;
						}
			      } // end if jOptionWindow==yes
		    
					else if(jOptionWindow == Arrays.asList(options).indexOf("Go Back")){
						return peakNumSelector(fcmlQueryElement,parameterNames); // go back to peakNumSelector()
							}
							
			// Closes module if user select cancel
					else if(jOptionWindow == Arrays.asList(options).indexOf("Cancel") || jOptionWindow == JOptionPane.CLOSED_OPTION)
					{
			        		return false;
					} // close 
			
			return false; } // promptManualPeakFields() 
		
		// Finds the peaks in the histogram of the selected parameter
		private PeakList peakfinder(SElement fcmlQueryElement,String mParameter)
		{
			// The histogram is built for selectedParameter with histoSize bins and is indexed up
			// to histoSize-1 below, so it must be at least that long.
			double[] histogramData = FJPluginHelper.getHistogram(fcmlQueryElement, selectedParameter, true, histoSize);
			histogramData[0]= 0; // zero the first and last two bins
			histogramData[1]= 0;
			// With 4096 bins these are indices 4095 and 4094. With the four edge bins at zero,
			// counts piled at either end of the range cannot form a peak.
			histogramData[histoSize-1] = 0;
			histogramData[histoSize-2] = 0;
			
			DiscreteFunction DF = new DiscreteFunction(histogramData); // discrete function
			
		    PeakFinder PF = new PeakFinder(DF); // find peaks given discrete function
		    
			// Each PeakInfo carries min, mean and max channel positions, which promptAutoPeaks and
			// addGatingML convert to scale values.
			return PF.findPeaks();	
		} // end peakFinder
		
		// Adds a rectangle gate for every peak to the results as Gating-ML
		private void addGatingML(ExternalAlgorithmResults result,SElement fcmlQueryElement,PeakList peakList, String parameterToCalibrate,String formula){
			
			// Builds one Gating-ML document with a RectangleGate for each peak. The ids run
			// Peak_0, Peak_1 and so on in list order, the same numbering the auto-peak dialog
			// shows.
			SElement gate = new SElement("gating:Gating-ML");
			
			int count = 0;
			for(PeakInfo pk : peakList) // step number as index
			{								
				// minX and maxX are the start and finish of the peak converted from channel to scale.
				double minX = FJPluginHelper.channelToScale(PluginHelper.getSampleURI(fcmlQueryElement), selectedParameter, pk.getMin(),histoSize);
				double maxX = FJPluginHelper.channelToScale(PluginHelper.getSampleURI(fcmlQueryElement), selectedParameter,pk.getMax(),histoSize);
				
				SElement rangeGateElem = new SElement("gating:RectangleGate");
				rangeGateElem.setString("isTinted", "1");
				rangeGateElem.setString("gating:id", "Peak_" + count);
				gate.addContent(rangeGateElem);
				
				// Each gate spans one dimension on selectedParameter, from the scale value of the
				// peak's start channel to that of its end channel.
				SElement dimElem = new SElement("gating:dimension");
				dimElem.setDouble("gating:min", minX);
				dimElem.setDouble("gating:max", maxX);
				rangeGateElem.addContent(dimElem);
				
				SElement fcsDimElem = new SElement("data-type:fcs-dimension");
				fcsDimElem.setString("data-type:name", selectedParameter);
				dimElem.addContent(fcsDimElem);
				
				count++;
			}
			// The gates reach the results only through this text set on the result.
			result.setGatingML(gate.toString());
		}
		
		/**
		 * Works in one of four ways, chosen by runAgain, pluginState and forceCalculation: it fits
		 * typed reference points (manualEntry), fits peak means (addingMESF), applies the stored
		 * formula (forceCalculation), or, with runAgain false, does nothing on the sample already
		 * handled and offers the formula to any other sample. Each path that applies a formula
		 * ends in propagateDrp with runAgain false and records the sample's name.
		 */
		public ExternalAlgorithmResults invokeAlgorithm(SElement fcmlQueryElement,File firstFile,File secondFile)
	      {
				ExternalAlgorithmResults xmlResult = new ExternalAlgorithmResults();
				
				String currentSample = FJPluginHelper.getSampleName(fcmlQueryElement);
					
				// A node run without any dialog gets findingPeaks, which none of the computing
				// branches below handles.
				if (pluginState == null)
				{
					pluginState = calibrationState.findingPeaks;
					}

				/*
				 * Execute different portions of the code depending on pluginState
				 */
				
				if(runAgain)
				{
					// Manual reference point mode
					if(pluginState == calibrationState.manualEntry)
					{
						System.out.println("Entered Manual Entry");
						// Nothing can be fitted until a dialog has filled both arrays, so the
						// empty result is returned unchanged.
						if ((linRegAbs == null) || (linRegMean == null))
						{
							System.out.println("linRegAbs null");
							return xmlResult;
						}
												
					 // The means go in first and the absolute values second; the fitted intercept
					 // and slope become the coefficients on selectedParameter.
					 LinearRegression simpleRegression = new LinearRegression(linRegMean,linRegAbs);
					 
					 for(int i = 0; i < linRegAbs.length; i++)
						{
							System.out.println(linRegMean[i] + " " + linRegAbs[i]);

						} // end i
					
					 String formula = "t-rex";
					 String printingFormula = "";
					 
					 double simpIntercept = 0;
					 double simpSlope = 0;
					 String formattedIntercept = "";
					 String formattedSlope = "";
					 
				  // The sign of the intercept picks + or - in the text, and the intercept is
				  // written as its magnitude; both branches also end with the slope's magnitude.
				  // Locale.ROOT keeps a period as the decimal mark. For example, slope 2.5 and
				  // intercept -3 give P*2.5000000000-3.0000000000 and the printed P*2.5000-3.0000.
				  if (simpleRegression.intercept() >= 0)
					 {
						 System.out.println("Entered linearRegression analysis");

						 simpIntercept = simpleRegression.intercept();
						 formattedIntercept = String.format(Locale.ROOT, "%.10f", simpIntercept);

						 simpSlope = simpleRegression.slope();
						 
						// check for negative slope
							if(simpSlope < 0)
								simpSlope *= -1;
	
						 formattedSlope = String.format(Locale.ROOT, "%.10f", simpSlope);
						formula = selectedParameter + "*" + formattedSlope + "+" + formattedIntercept;
							System.out.println("Calibration Formula: " + formula);

						 
						 // formattedSlope and formattedIntercept are reused at four decimals, and
						 // the unlocked path below builds its Param formula from these shorter
						 // strings.
						 formattedSlope = String.format(Locale.ROOT, "%.4f", simpSlope);
						 formattedIntercept = String.format(Locale.ROOT, "%.4f", simpIntercept);
						 printingFormula = selectedParameter + "*" + formattedSlope + "+" + formattedIntercept;

					 }
					 
					 else if (simpleRegression.intercept() < 0)
					 {
						 simpIntercept = (simpleRegression.intercept())*(-1);
						 formattedIntercept = String.format(Locale.ROOT, "%.10f", simpIntercept);
							
						 simpSlope = (simpleRegression.slope())*(-1);

						// check for negative slope
							if(simpSlope < 0)
								simpSlope *= -1;
							
						 formattedSlope = String.format(Locale.ROOT, "%.10f", simpSlope);
						 
						 formula = selectedParameter + "*" +  formattedSlope + "-" + formattedIntercept; 
						 
						 formattedSlope = String.format(Locale.ROOT, "%.4f", simpSlope);
						 formattedIntercept = String.format(Locale.ROOT, "%.4f", simpIntercept);					 
						 printingFormula = selectedParameter + "*" + formattedSlope + "-" + formattedIntercept;
						 
					 } // end if else statement
				  
					 // formula keeps its placeholder only when neither intercept test held, as
					 // with a NaN intercept. Equal string literals are the same object in Java, so
					 // this test matches that placeholder.
					 if(formula == "t-rex")
					 {
						 JOptionPane.showMessageDialog(null, "Linear regression not applied");
					 }
					 
					 else if(formula != "t-rex")
					 {
						 // A fit is stored unless both coefficients are zero, which the check
						 // below reports.
						 if(simpIntercept != 0 || simpSlope != 0)
						 {
							 calibrationFormula = formula;
							 
							 // A locked fit is returned in the results as a formula named
							 // Calibrated_ plus the parameter, using the ten-decimal text.
							 if(lockFormula)
							 {
				        			System.out.println("Lock formula selected in manual entry");
				        			xmlResult.addDerivedParameterFormula("Calibrated_" + selectedParameter, calibrationFormula);
			        			
				        			JOptionPane.showMessageDialog(null,"Lock Formula selected, drag-n-drop plugin node to calibrate other samples. R^2 " + simpleRegression.R2()); 

				        			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
							        LocalDateTime now = LocalDateTime.now();  
							        System.out.println(dtf.format(now)); 
							        formulaCreatedDate = dtf.format(now);

				        		runAgain = false;
							 }
							 
							 else if(!lockFormula)
							 {
								System.out.println("Non-locked entered in manual entry mode.");
				        			// An unlocked fit is added to the sample directly as an
				        			// algebraic DerivedParameter instead of going through the
				        			// results.
				        			Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
				        			SElement elem = new SElement("DerivedParameter");
				        			
				        			elem.setString("name", "Calibrated_" + selectedParameter);
				        			elem.setString("type", "algebraic");
				        			String formattedFormula = "";
									if(simpleRegression.intercept() < 0)
									{
										// The Param tag names the source parameter inside the
										// formula, for example <Param name="P" />*2.5000-3.0000.
										// This form replaces calibrationFormula, so propagation
										// reuses it as it is.
										formattedFormula = "<Param name=\"" + selectedParameter + "\" />*" + formattedSlope + "-" + formattedIntercept;										
									}
									if(simpleRegression.intercept() >= 0)
									{
										formattedFormula = "<Param name=\"" + selectedParameter + "\" />*" + formattedSlope + "+" + formattedIntercept;										
									}
									calibrationFormula = formattedFormula;
				        			elem.setString("formula", formattedFormula);
				        			
				        			DerivedParameter param = new AlgebraicParameter("EventNumberDP", elem);
				        		    param.setAttributes(elem, true);
				        		    System.out.println("Transform: " + sample.getParameter(selectedParameter).getTransform().toString());
				        		    elem.addContent(param.toString());
				        		    System.out.println(elem.toString());
				        		    
					        		DerivedParameterNode node = new DerivedParameterNode(sample.getWorkspace(), elem);
					        		// The new parameter takes the transform object of the source
					        		// parameter.
					        		node.getParameter().setTransform(sample.getParameter(selectedParameter).getTransform());
					        		sample.getSampleNode().addOrReplaceDerivedParameterNode(node);
				        		  	
				        		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
						        LocalDateTime now = LocalDateTime.now();  
						        formulaCreatedDate = dtf.format(now);
								JOptionPane.showMessageDialog(null,"Linear regression applied. Formula " + printingFormula + ". R^2" + simpleRegression.R2()); 								 
							 }
	
			        		// These updates run for both lock choices: they store the printed
			        		// formula, label the node with it, and end in propagateDrp.
			        		printFormula = printingFormula;
			        		xmlResult.setWorkspaceString(printingFormula);
			        		pluginState = calibrationState.propagateDrp;
			        		runAgain = false;
			        		previousSampleName = FJPluginHelper.getSampleName(fcmlQueryElement); // a later run on this sample does nothing
			        		
							return xmlResult;
						 }

						 if(simpIntercept == 0 && simpSlope == 0)
						 {
							checkAuto = false;
							JOptionPane.showMessageDialog(null, "Intercept and Slope were zeros, retry or change parameter.");
							return xmlResult; 
						 }
					 } // formula not equal to t-rex
				}// end manual entry
					
					
	        	/*
	        	 *  Auto-peak mode: regression of the peak means found by
	        	 *  the peak finder against the entered absolute values.
	        	 */
				if(pluginState == calibrationState.addingMESF)
				{
					// Replaced by the printed formula on success; the early returns keep this
					// label.
					xmlResult.setWorkspaceString("FindingPeaks");
					System.out.println("Checkbox " + checkAuto);
									
					PeakList pks = null;
					// The peaks are found again from the histogram here rather than carried over
					// from the dialog, and are used only for gates; the fit uses the stored means.
					if(checkAuto)
					{
						pks = peakfinder(fcmlQueryElement,selectedParameter);
						numPeaksFound = pks.size();
					}

					// Unlike manual entry, an empty point list is also refused here.
					if ((linRegAbs == null ) || (linRegMean== null) || linRegAbs.length < 1)
					{
						JOptionPane.showMessageDialog(null,"Internally could not collect absolute values and means");
						return xmlResult;
					}
					
					LinearRegression regressionAnalysis = new LinearRegression(linRegMean,linRegAbs);
					
					 String formula = "t-rex";
					 String printingFormula = "";
					 String formattedIntercept = "";
					 String formattedSlope = "";
					 double simpIntercept = 0;
					 double simpSlope = 0;
					 
					 // Formatted as in manual entry; for example, intercept 4 and slope -2 give
					 // P*2.0000000000+4.0000000000.
					 if (regressionAnalysis.intercept() >= 0)
					 {
						 simpIntercept = regressionAnalysis.intercept();
						 formattedIntercept = String.format(Locale.ROOT, "%.10f", simpIntercept);
						 
						 simpSlope = regressionAnalysis.slope();
						// check for negative slope
							if(simpSlope <0)
								simpSlope *= -1;
	
						 formattedSlope = String.format(Locale.ROOT, "%.10f", simpSlope);
						 formula = selectedParameter + "*" + formattedSlope + "+" + formattedIntercept;
						 
						 formattedSlope = String.format(Locale.ROOT, "%.4f", simpSlope);
						 formattedIntercept = String.format(Locale.ROOT, "%.4f", simpIntercept);
						 printingFormula = selectedParameter + "*" + formattedSlope + "+" + formattedIntercept;
					 }
					 
					 else if(regressionAnalysis.intercept() < 0)
					 {
						 simpIntercept = regressionAnalysis.intercept()*(-1);
						 formattedIntercept = String.format(Locale.ROOT, "%.10f", simpIntercept);
						 
						 simpSlope = regressionAnalysis.slope();
						// check for negative slope
							if(simpSlope < 0)
								simpSlope *= -1;
						 formattedSlope = String.format(Locale.ROOT, "%.10f", simpSlope);
						 formula = selectedParameter + "*" +  formattedSlope + "-" + formattedIntercept; 
						 formattedSlope = String.format(Locale.ROOT, "%.4f", simpSlope);
						 formattedIntercept = String.format(Locale.ROOT, "%.4f", simpIntercept);
						 printingFormula = selectedParameter + "*" + formattedSlope + "-" + formattedIntercept;
					 }
					
					 if(formula == "t-rex")
					 {
						 JOptionPane.showMessageDialog(null, "Could not compute linear regression.");
						 return xmlResult;						 
					 }
					 
					 // A zero fit reopens the setup. Whatever the user chooses, this run returns
					 // without a formula, and an accepted new setup waits for the next run with
					 // runAgain set.
					 if (simpIntercept == 0 && simpSlope == 0)
					 {
						JOptionPane.showMessageDialog(null, "Intercept and Slope were zeros, retry or change parameter."); 
						// return user to Retry 
						boolean retVal = initialPrompt(fcmlQueryElement,parameterNamesList);
					
						if(retVal)
						{
							return xmlResult;
						}
						
						else if (!retVal)
						{
							return xmlResult;
						}
					 }

					 else if (simpIntercept != 0 || simpSlope != 0)
					 {
						// add a gate for each peak in gating ML
						 if(checkAuto || pks != null)
						 {
							 addGatingML(xmlResult,fcmlQueryElement,pks,selectedParameter,calibrationFormula);
						 } // end if checkAuto
						 
						 // The unlocked branch below replaces this value again with the Param-tag
						 // form.
						 calibrationFormula = formula;
						 System.out.println("Lock Formula: " + lockFormula);
						 if(lockFormula)
						 {
							System.out.println("Lock Formula true, added derived parameter to plugin node.");
							JOptionPane.showMessageDialog(null,"Lock Formula selected, drag-n-drop plugin node to calibrate other samples. R^2 " + regressionAnalysis.R2()); 
							
			        		// Locked nodes return the ten-decimal plain formula, which is the form
			        		// the propagation branches later return again for locked nodes.
			        		xmlResult.addDerivedParameterFormula("Calibrated_" + selectedParameter, calibrationFormula);
			        		
			        		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
					        LocalDateTime now = LocalDateTime.now();  
					        System.out.println(dtf.format(now)); 
					        formulaCreatedDate = dtf.format(now);
							
			        		runAgain = false;

						 } // end if lockformla
						 
						 else if(!lockFormula)
						 {
			        			SElement elem = new SElement("DerivedParameter");
			        			elem.setString("name", "Calibrated_" + selectedParameter);
			        			elem.setString("type", "algebraic");
			        			String formattedFormula = "";
			        			
								if(regressionAnalysis.intercept() < 0)
								{
									formattedFormula = "<Param name=\"" + selectedParameter + "\" />*" + formattedSlope + "-" + formattedIntercept;										
								}
								
								if(regressionAnalysis.intercept() >= 0)
								{
									formattedFormula = "<Param name=\"" + selectedParameter + "\" />*" + formattedSlope + "+" + formattedIntercept;										
								}
								
								calibrationFormula = formattedFormula;
								
								elem.setString("formula", formattedFormula);
			        			
			        			DerivedParameter param = new AlgebraicParameter("EventNumberDP", elem);
			        		    param.setAttributes(elem, true);
			        		    elem.addContent(param.toString());
			        		    System.out.println(elem.toString());
		
			        		    Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
				        		DerivedParameterNode node = new DerivedParameterNode(sample.getWorkspace(), elem);
				        		
				        		// use the transform of the calibrated parameter
				        		node.getParameter().setTransform(sample.getParameter(selectedParameter).getTransform());
				        		
				        		sample.getSampleNode().addOrReplaceDerivedParameterNode(node);

				        		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
						        LocalDateTime now = LocalDateTime.now();  
						        System.out.println(dtf.format(now)); 
						        formulaCreatedDate = dtf.format(now);
								JOptionPane.showMessageDialog(null,"Derived parameter created: " + printingFormula + ". R^2 " + regressionAnalysis.R2());
						 } // end else 
						 
						 xmlResult.setWorkspaceString(printingFormula);
			        	 pluginState = calibrationState.propagateDrp;
						 runAgain = false;
						 printFormula = printingFormula;

						 previousSampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
						System.out.println("Return result: " + pluginState);
		        		return xmlResult;
												 
				       } // intercept or slope != 0
				} // if pluginState == addingMESF
				
				else if(forceCalculation)
				{
					// Reached with runAgain and forceCalculation both set, in any state except
					// addingMESF, when no branch above has returned. calibrationFormula is written
					// unchanged, so its form must match the lock setting it was made with.
					System.out.println("Match: " + currentSample.equalsIgnoreCase(previousSampleName));
					if(lockFormula)
					 {
						xmlResult.addDerivedParameterFormula("Calibrated_" + selectedParameter, calibrationFormula);
		        		
		        		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
				        LocalDateTime now = LocalDateTime.now();  
				        System.out.println(dtf.format(now)); 
				        formulaCreatedDate = dtf.format(now);
						
		        		runAgain = false;
						}
					
					else if(!lockFormula)
					{
	        			Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
	        			SElement elem = new SElement("DerivedParameter");
	        			elem.setString("name", "Calibrated_" + selectedParameter);
	        			elem.setString("type", "algebraic");        			
	        			// From an unlocked fit, calibrationFormula is already in Param-tag form,
	        			// so it goes straight into the element.
	        			elem.setString("formula", calibrationFormula);
	        			
	        			DerivedParameter param = new AlgebraicParameter("EventNumberDP", elem);
	        		    param.setAttributes(elem, true);
	        		    
	        		    // Unlike a new fit, the propagated parameter gets a new default transform
	        		    // from the source parameter, set on the parameter before the node is
	        		    // built.
	        		    param.setTransform(sample.getParameter(selectedParameter).createDefaultTransform());
	        		    elem.addContent(param.toString());
	        		    System.out.println(elem.toString());
	        		    DerivedParameterNode node = new DerivedParameterNode(sample.getWorkspace(), elem);
	        		    sample.getSampleNode().addOrReplaceDerivedParameterNode(node);
	        			
	        			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
				        LocalDateTime now = LocalDateTime.now();  
				        System.out.println(dtf.format(now)); 
				        formulaCreatedDate = dtf.format(now);
		        	}
					
					JOptionPane.showMessageDialog(null,"Linear regression applied to " + selectedParameter);

	        		xmlResult.setWorkspaceString("Calibrated " + selectedParameter);
	        		pluginState = calibrationState.propagateDrp;
					runAgain = false;
					// Only this branch clears forceCalculation; the fitting branches leave it as
					// it is.
					forceCalculation = false;
					previousSampleName = FJPluginHelper.getSampleName(fcmlQueryElement);
					currentSample = previousSampleName;
					return xmlResult;
				}
			
			}
				
			else 
			{
				// With runAgain false, a run on the sample last calibrated or applied, matched
				// ignoring case, returns an empty result without showing any dialog.
				if((!runAgain) && (currentSample.equalsIgnoreCase(previousSampleName)))
				{
					
					System.out.println("Same sample, return false.");
					System.out.println("Run Again: " + runAgain);
					System.out.println("Same sample: " + currentSample.equalsIgnoreCase(previousSampleName));

	                return xmlResult;									
				}
				
				else if((!runAgain) && (!currentSample.equalsIgnoreCase(previousSampleName)))
				{
					// Any other sample gets the apply or re-calculate dialog, with the saved
					// stripped names passed along.
					boolean retVal = applyToNewSamplePrompt(fcmlQueryElement,parameterNamesList);
					// An accepted Re-Calculate leaves its new fit pending: run it now
					if(retVal && pluginState != calibrationState.propagateDrp) { return invokeAlgorithm(fcmlQueryElement,firstFile,secondFile); }

					// On Apply the state is still propagateDrp, and the stored formula is written
					// here as in the forceCalculation branch.
					if(retVal)
					{
						if(lockFormula)
						 {
							xmlResult.addDerivedParameterFormula("Calibrated_" + selectedParameter, calibrationFormula);
			        		
			        		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
					        LocalDateTime now = LocalDateTime.now();  
					        System.out.println(dtf.format(now)); 
					        formulaCreatedDate = dtf.format(now);
							
			        		runAgain = false;
							}
						
						else if(!lockFormula)
						{
		        			Sample sample = FJPluginHelper.getSample(fcmlQueryElement);
		        			SElement elem = new SElement("DerivedParameter");
		        			elem.setString("name", "Calibrated_" + selectedParameter);
		        			elem.setString("type", "algebraic");        			
		        			elem.setString("formula", calibrationFormula);
		        			
		        			DerivedParameter param = new AlgebraicParameter("EventNumberDP", elem);
		        		    param.setAttributes(elem, true);
		        		    
		        		    param.setTransform(sample.getParameter(selectedParameter).createDefaultTransform());
		        		    elem.addContent(param.toString());
		        		    System.out.println(elem.toString());
		        		    DerivedParameterNode node = new DerivedParameterNode(sample.getWorkspace(), elem);
		        		    sample.getSampleNode().addOrReplaceDerivedParameterNode(node);
		        			
		        			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");  
					        LocalDateTime now = LocalDateTime.now();  
					        System.out.println(dtf.format(now)); 
					        formulaCreatedDate = dtf.format(now);
			        	}
						
						JOptionPane.showMessageDialog(null,"Linear regression applied to " + selectedParameter);

			        	xmlResult.setWorkspaceString("Calibrated " + selectedParameter);
			        	pluginState = calibrationState.propagateDrp;
						previousSampleName = FJPluginHelper.getSampleName(fcmlQueryElement);				
						runAgain = false;
						
						return xmlResult;
										
					}
					
					else if(!retVal) {
						// Declining, cancelling or a missing parameter returns an empty result; a
						// missing parameter also leaves the state at noParam.
						return xmlResult;
					}
				} // end if run again
			} // end else
			// Reached when runAgain is set but no branch above applied anything, for example with
			// state propagateDrp and forceCalculation off.
			return xmlResult;
		} // end invoke algorithm
} // end Calibration
