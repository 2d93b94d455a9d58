/*
 * Checks LinearRegression on a hand-computed fit, and on the NaN results for no pairs or equal x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinearRegressionTest
{
	@Test
	public void fitsTheLeastSquaresLine()
	{
		// Means 2.5 and 6.25 give sxx 5, sxy 10.5, syy 22.75: slope 10.5 / 5 = 2.1, intercept 6.25
		// - 5.25 = 1.
		LinearRegression fit = new LinearRegression(new double[] {1, 2, 3, 4}, new double[] {3, 5, 8, 9});
		assertEquals(2.1, fit.slope(), 1e-12);
		assertEquals(1.0, fit.intercept(), 1e-12);
		assertEquals(110.25 / 113.75, fit.R2(), 1e-12);
	}

	@Test
	public void noPairsOrEqualMeansGiveNaN()
	{
		assertTrue(Double.isNaN(new LinearRegression(new double[0], new double[0]).intercept()));
		LinearRegression flat = new LinearRegression(new double[] {0.1, 0.1, 0.1}, new double[] {1, 2, 3});
		assertTrue(Double.isNaN(flat.slope()));
		assertTrue(Double.isNaN(flat.intercept()));
	}
}
