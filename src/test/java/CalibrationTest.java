// The plug-in's jobs, run as the host runner runs them, with the real dialogs answered by Dialogs
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.treestar.flowjo.application.derivedparameters.DerivedParameterNode;
import com.treestar.flowjo.core.DerivedParameter;
import com.treestar.flowjo.core.Sample;
import com.treestar.lib.FJPluginHelper;
import com.treestar.lib.core.ExternalAlgorithmResults;
import com.treestar.lib.xml.SElement;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test drives a Calibration node as the host would: promptForOptions, then invokeAlgorithm.
 * Dialogs answers each option dialog with its next step, in order, and records message dialogs.
 * CalibrationHost.copy carries a node to another sample through its saved element.
 */
public class CalibrationTest
{
	private static final String beads = "FL1-A :: Beads";
	/**
	 * Typed as measured, absolute pairs (100, 150), (200, 350), (300, 550): each absolute is twice
	 * the measured value less 50, so the fit is exact.
	 */
	private static final String[] line = {"100", "150", "200", "350", "300", "550"}; // mean, absolute: y = 2x - 50
	/**
	 * A locked node's formula carries ten decimals instead of four.
	 */
	private static final String fitted = "FL1-A*2.0000-50.0000";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A CSV sample of one parameter
	private File sample(String parameter, double... values) throws Exception
	{
		StringBuilder csv = new StringBuilder(parameter).append('\n');
		for(double value : values)
		{
			// append(double) writes Double.toString, which ignores the default locale, so the file
			// keeps decimal points even while the German locale is set.
			csv.append(value).append('\n');
		}
		File file = File.createTempFile("sample", ".csv", folder.getRoot());
		Files.writeString(file.toPath(), csv);
		return file;
	}

	// Events around each center, a fiftieth of it wide, and a few spread from 0 to twice the last center
	private File peaks(double... centers) throws Exception
	{
		// A fixed seed makes the events, and so the peaks and gates, the same on every run.
		Random random = new Random(3);
		double[] values = new double[150 * centers.length + 10];
		for(int i = 0; i < values.length; i++)
		{
			// Centers are cycled, so each gets 150 events; each of the last 10 events is uniform
			// between 0 and twice the center that i % centers.length picks.
			double center = centers[i % centers.length];
			// The spread is center / 50 + 5, for example 9 for a center of 200 and 105 for 5000.
			values[i] = (i < 150 * centers.length) ? center + random.nextGaussian() * (center / 50 + 5) : random.nextDouble() * 2 * center;
		}
		return sample("FL2-A", values);
	}

	private boolean prompt(Calibration node, File file, Dialogs dialogs) throws Exception
	{
		SElement query = CalibrationHost.query(file);
		return dialogs.run(() -> node.promptForOptions(query, FJPluginHelper.getParameterNames(query)));
	}

	private ExternalAlgorithmResults invoke(Calibration node, File file, Dialogs dialogs) throws Exception
	{
		// With no steps given, any option dialog during the run fails the test, while message
		// dialogs are only recorded.
		return dialogs.run(() -> node.invokeAlgorithm(CalibrationHost.query(file), file, folder.getRoot()));
	}

	private static List<DerivedParameter> derived(File file)
	{
		List<DerivedParameter> parameters = new ArrayList<DerivedParameter>();
		for(DerivedParameterNode node : FJPluginHelper.getSample(CalibrationHost.query(file)).getSampleNode().getDerivedParameterNodes())
		{
			parameters.add(node.getParameter());
		}
		return parameters;
	}

	private static Dialogs.Step choose(String parameter, String button)
	{
		// Selects the parameter in the box named ParameterComboBox, then presses a button such as
		// Reference Points or Cancel.
		return dialog -> dialog.pick(parameter).press(button);
	}

	private static Dialogs.Step rows(int count)
	{
		return dialog -> dialog.type(String.valueOf(count)).press("Set Number of Rows");
	}

	private static Dialogs.Step pairs(String... values)
	{
		// Values fill the text fields in order; with none, every field is left as shown.
		return dialog -> dialog.type(values).press("Calibrate");
	}

	private interface Job
	{
		void run() throws Exception;
	}

	// Runs the job in the default locale, then in one with a decimal comma
	private static void inEachLocale(Job job) throws Exception
	{
		// Restored in finally, so a failing run never leaves Locale.GERMANY as the default for
		// later tests.
		Locale before = Locale.getDefault();
		try
		{
			job.run();
			// Germany writes decimals with a comma, so the values absolutes types then read like
			// 412,74.
			Locale.setDefault(Locale.GERMANY);
			job.run();
		}
		finally
		{
			Locale.setDefault(before);
		}
	}

	// Types twice each shown peak mean plus the offset
	private static Dialogs.Dialog absolutes(Dialogs.Dialog dialog, double offset)
	{
		List<String> typed = new ArrayList<String>();
		// A mean may hold a dot or a comma; the comma becomes a dot below because
		// Double.parseDouble accepts only a dot.
		Matcher mean = Pattern.compile("Mean: ([\\d.,]+)").matcher(dialog.text());
		while(mean.find())
		{
			// Example: "Mean: 201,37" with offset 10 gives 2 * 201.37 + 10 = 412.74, written with
			// the default locale's separator.
			typed.add(String.format("%.2f", 2 * Double.parseDouble(mean.group(1).replace(',', '.')) + offset));
		}
		return dialog.type(typed.toArray(new String[0]));
	}

	private static String icon(Calibration node)
	{
		return ((ImageIcon) node.getIcon()).getDescription();
	}

	// A node whose Reference Points on the line were accepted
	private Calibration accepted(File file) throws Exception
	{
		Calibration node = new Calibration();
		// Three rows filled from line, so the node fits y = 2x - 50.
		assertTrue(prompt(node, file, new Dialogs(choose(beads, "Reference Points"), rows(3), pairs(line))));
		return node;
	}

	// A node calibrated on the file with Reference Points on the line
	private Calibration calibrated(File file) throws Exception
	{
		Calibration node = accepted(file);
		invoke(node, file, new Dialogs());
		return node;
	}

	@Test
	public void referencePointsMakeTheCalibratedParameter() throws Exception
	{
		inEachLocale(() ->
		{
			File file = sample(beads, 120, 240, 360);
			Calibration node = accepted(file);
			Dialogs run = new Dialogs();
			assertEquals(fitted, invoke(node, file, run).getWorkspaceString());
			assertTrue(run.messages.get(0).startsWith("Linear regression applied. Formula " + fitted));

			Sample sample = FJPluginHelper.getSample(CalibrationHost.query(file));
			DerivedParameter parameter = derived(file).get(0);
			assertEquals("Calibrated_FL1-A", parameter.getName());
			// On the sample, the formula refers to the parameter as a Param element rather than by
			// its bare name.
			assertEquals("<Param name=\"FL1-A\" />*2.0000-50.0000", parameter.getFormula());
			// The derived parameter takes the source parameter's transform, Linear[min, max] of
			// its events.
			assertEquals(sample.getParameter("FL1-A").getTransform(), parameter.getTransform());
		});

		// a line through the origin
		File file = sample(beads, 1, 2);
		Calibration node = new Calibration();
		// Pairs (1, 2) and (2, 4) give slope 2 and intercept 0, which is still written with a sign
		// as +0.0000.
		assertTrue(prompt(node, file, new Dialogs(choose(beads, "Reference Points"), rows(2), pairs("1", "2", "2", "4"))));
		assertEquals("FL1-A*2.0000+0.0000", invoke(node, file, new Dialogs()).getWorkspaceString());
	}

	@Test
	public void goBackFromTheRowsThenCalibrate() throws Exception
	{
		File file = sample(beads, 1, 2);
		Calibration node = new Calibration();
		// cancelled at the rows, the node asks again
		assertFalse(prompt(node, file, new Dialogs(choose(beads, "Reference Points"), dialog -> dialog.press("Cancel"))));
		// Go Back from the rows returns to the parameter choice, and Go Back from the pairs
		// returns to the rows; only the last answers, three rows of line, make the fit.
		assertTrue(prompt(node, file, new Dialogs(choose(beads, "Reference Points"), dialog -> dialog.press("Go Back"), choose(beads, "Reference Points"),
			rows(2), dialog -> dialog.press("Go Back"), rows(3), pairs(line))));
		assertEquals(fitted, invoke(node, file, new Dialogs()).getWorkspaceString());
	}

	@Test
	public void autoPeakGatesEachPeakAndFitsTheShownMeans() throws Exception
	{
		inEachLocale(() ->
		{
			double[] centers = {200, 800, 2000, 5000};
			File file = peaks(centers);
			Calibration node = new Calibration();
			Dialogs.Step absolutes = dialog ->
			{
				// One text field per peak found, so each of the four centers must make a peak.
				assertEquals(centers.length, dialog.fields());
				absolutes(dialog, 10).press("Calibrate");
			};
			// Auto-Peak goes from the parameter choice straight to the absolutes, with no rows
			// dialog.
			assertTrue(prompt(node, file, new Dialogs(choose("FL2-A", "Auto-Peak"), absolutes)));
			ExternalAlgorithmResults result = invoke(node, file, new Dialogs());

			// Means doubled plus 10 must give slope 2 and intercept 10 to the four decimals shown,
			// despite the two-decimal rounding of the typed values.
			assertEquals("<Param name=\"FL2-A\" />*2.0000+10.0000", derived(file).get(0).getFormula());
			// Reads each gate's id number, min and max from the Gating-ML in document order.
			Matcher gate = Pattern.compile("gating:id=\"Peak_(\\d+)\"><gating:dimension gating:min=\"([^\"]+)\" gating:max=\"([^\"]+)\"").matcher(result.getGatingML());
			for(int i = 0; i < centers.length; i++)
			{
				assertTrue(gate.find());
				assertEquals(String.valueOf(i), gate.group(1));
				// Gate Peak_i must bracket center i, so the gates come in rising center order.
				assertTrue(Double.parseDouble(gate.group(2)) < centers[i] && centers[i] < Double.parseDouble(gate.group(3)));
			}
			// No fifth gate: the scattered events make no peak of their own.
			assertFalse(gate.find());
		});
	}

	@Test
	public void applyFormulaToAnotherSample() throws Exception
	{
		// Calibrated on one sample, then copied onto another as the host does when a node is
		// dragged.
		Calibration copy = CalibrationHost.copy(calibrated(sample(beads, 1, 2)));
		File other = sample("FL1-A :: CD19", 3, 4);
		assertTrue(prompt(copy, other, new Dialogs(dialog -> dialog.press("Apply Formula"))));
		// Applying a saved formula reports the derived parameter's name, not the formula.
		assertEquals("Calibrated FL1-A", invoke(copy, other, new Dialogs()).getWorkspaceString());
		// The CD19-stained sample still matches FL1-A and gets the first sample's fit unchanged.
		assertEquals("<Param name=\"FL1-A\" />*2.0000-50.0000", derived(other).get(0).getFormula());
	}

	@Test
	public void lockedNodeRecordsTheUserAndHandsBackItsFormula() throws Exception
	{
		File file = sample(beads, 1, 2);
		Calibration node = new Calibration();
		Dialogs.Step userName = dialog ->
		{
			assertTrue(dialog.text().contains("Calibration Lock"));
			dialog.type("Ada").press("Save");
		};
		assertTrue(prompt(node, file, new Dialogs(choose(beads, "Reference Points"), rows(3),
			dialog -> dialog.type(line).tick("Lock Calibration Formula").press("Calibrate"), userName)));
		String formula = "FL1-A*2.0000000000-50.0000000000";
		// A locked node hands its formula back to the host, keyed by the derived name and at ten
		// decimals, and adds no derived parameter to the sample itself.
		assertEquals(formula, invoke(node, file, new Dialogs()).getDerivedParameterFormulas().get("Calibrated_FL1-A"));
		assertEquals("Ada", node.getElement().getAttribute("userName"));
		assertTrue(derived(file).isEmpty());

		File other = sample("FL1-A :: CD19", 3, 4);
		Calibration copy = CalibrationHost.copy(node);
		assertTrue(prompt(copy, other, new Dialogs(dialog -> dialog.press("Apply Formula"))));
		assertEquals(formula, invoke(copy, other, new Dialogs()).getDerivedParameterFormulas().get("Calibrated_FL1-A"));
		assertFalse(prompt(CalibrationHost.copy(node), other, new Dialogs(dialog -> dialog.press("Do Not Apply"))));
	}

	@Test
	public void lockedAutoPeakWithoutUserName() throws Exception
	{
		File file = peaks(500, 3000);
		Calibration node = new Calibration();
		// Save is pressed with the user name left empty.
		Dialogs prompt = new Dialogs(choose("FL2-A", "Auto-Peak"), dialog -> absolutes(dialog, 0).tick("Lock Calibration Formula").press("Calibrate"),
			dialog -> dialog.press("Save"));
		assertTrue(prompt(node, file, prompt));
		// An empty name is reported in a message dialog and recorded as DoNotApply.
		assertTrue(prompt.messages.get(0).startsWith("No user name entered"));
		assertEquals("DoNotApply", node.getElement().getAttribute("userName"));
		// a line through the origin
		assertEquals("FL2-A*2.0000000000+0.0000000000", invoke(node, file, new Dialogs()).getDerivedParameterFormulas().get("Calibrated_FL2-A"));
	}

	@Test
	public void missingParameterStopsTheNode() throws Exception
	{
		Calibration copy = CalibrationHost.copy(calibrated(sample(beads, 1, 2)));
		File other = sample("FL3-A", 3, 4);
		Dialogs missing = new Dialogs();
		// With no steps, the missing parameter must be reported by a message dialog alone, and the
		// prompt must return false.
		assertFalse(prompt(copy, other, missing));
		assertEquals(List.of("FL1-A is not in this sample's parameters."), missing.messages);
		assertTrue(icon(copy).endsWith("images/noParam.png"));

		Dialogs again = new Dialogs();
		// Prompting the same copy again gives a different message, saying the node is not
		// available.
		assertFalse(prompt(copy, other, again));
		assertTrue(again.messages.get(0).contains("not available"));
	}

	@Test
	public void savedNodeRestores() throws Exception
	{
		File file = sample(beads, 1, 2);
		Calibration node = accepted(file);
		// saved with its pairs before invokeAlgorithm
		Calibration restored = CalibrationHost.copy(node);
		// The restored copy fits the same line, so the typed pairs came through the element.
		assertEquals(fitted, invoke(restored, file, new Dialogs()).getWorkspaceString());
		// saved calibrated
		assertEquals(restored.getElement().toString(), CalibrationHost.copy(restored).getElement().toString());
		// saved before any setup, it asks for the parameter
		assertFalse(prompt(CalibrationHost.copy(new Calibration()), file, new Dialogs(choose(beads, "Cancel"))));
	}

	@Test
	public void iconFollowsTheState() throws Exception
	{
		File file = sample(beads, 1, 2);
		Calibration node = accepted(file);
		// An accepted node not yet run shows peaks.png; after its run it shows Regression.png.
		assertTrue(icon(node).endsWith("images/peaks.png"));
		invoke(node, file, new Dialogs());
		assertTrue(icon(node).endsWith("images/Regression.png"));
	}

	@Test
	public void noRowsOrRowsLeftAtZeroApplyNothing() throws Exception
	{
		// Zero rows gives no pairs; two rows that pairs() leaves untyped give rows with no values.
		for(int count : new int[] {0, 2})
		{
			File file = sample(beads, 1, 2);
			Calibration node = new Calibration();
			assertTrue(prompt(node, file, new Dialogs(choose(beads, "Reference Points"), rows(count), pairs())));
			Dialogs run = new Dialogs();
			invoke(node, file, run);
			// Either way, the run only reports that no regression was applied and adds no derived
			// parameter.
			assertEquals(List.of("Linear regression not applied"), run.messages);
			assertTrue(derived(file).isEmpty());
		}
	}

	@Test
	public void autoPeakWithOnePeakGoesBack() throws Exception
	{
		// After one peak is found, the dialogs return to the parameter choice, which is cancelled.
		Dialogs dialogs = new Dialogs(choose("FL2-A", "Auto-Peak"), choose("FL2-A", "Cancel"));
		assertFalse(prompt(new Calibration(), peaks(1000), dialogs));
		assertTrue(dialogs.messages.get(0).startsWith("Found 1 Peaks"));
	}

	@Test
	public void calibratedSampleRunsAgainWithoutDialog() throws Exception
	{
		File file = sample(beads, 1, 2);
		// Running an already calibrated node on the same sample again returns nothing and shows no
		// dialog at all.
		Calibration node = calibrated(file);
		Dialogs run = new Dialogs();
		ExternalAlgorithmResults result = invoke(node, file, run);
		assertNull(result.getWorkspaceString());
		assertTrue(result.getDerivedParameterFormulas().isEmpty());
		assertTrue(run.messages.isEmpty());
	}

	@Test
	public void reCalculateOnAnotherSample() throws Exception
	{
		Calibration node = calibrated(sample(beads, 1, 2));
		// Pairs (10, 40) and (20, 70) fit slope 3 and intercept 10, since 3 * 10 + 10 = 40 and 3 *
		// 20 + 10 = 70.
		Dialogs.Step[] reCalculate = {dialog -> dialog.press("Re-Calculate"), choose("FL1-A", "Reference Points"), rows(2), pairs("10", "40", "20", "70")};
		File other = sample("FL1-A :: CD19", 3, 4);
		Calibration copy = CalibrationHost.copy(node);
		assertTrue(prompt(copy, other, new Dialogs(reCalculate)));
		copy = CalibrationHost.copy(copy); // saved between the prompt and the run
		assertEquals("FL1-A*3.0000+10.0000", invoke(copy, other, new Dialogs()).getWorkspaceString());
		assertEquals("<Param name=\"FL1-A\" />*3.0000+10.0000", derived(other).get(0).getFormula());
		assertEquals("propagateDrp", copy.getElement().getString("pluginState"));

		// re-evaluated on a new sample without a prompt, the new fit is made on that run
		File third = sample("FL1-A :: CD19", 5, 6);
		// No prompt here, so Dialogs.run fails unless all four reCalculate dialogs show during
		// invokeAlgorithm itself.
		assertEquals("FL1-A*3.0000+10.0000", invoke(CalibrationHost.copy(node), third, new Dialogs(reCalculate)).getWorkspaceString());

		// cancelled at another parameter, the calibrated one stays
		File two = folder.newFile("two.csv");
		Files.writeString(two.toPath(), "FL1-A :: CD19,FL2-A\n3,5\n4,6\n");
		Calibration cancelled = CalibrationHost.copy(node);
		// Cancelling at the new parameter makes the prompt return false.
		assertFalse(prompt(cancelled, two, new Dialogs(dialog -> dialog.press("Re-Calculate"), choose("FL2-A", "Cancel"))));
		assertTrue(prompt(cancelled, two, new Dialogs(dialog -> dialog.press("Apply Formula"))));
		invoke(cancelled, two, new Dialogs());
		assertEquals("Calibrated_FL1-A", derived(two).get(0).getName());
	}
}
