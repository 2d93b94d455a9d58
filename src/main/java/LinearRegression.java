/*
 * Ordinary least-squares line y = slope * x + intercept through parallel arrays of x and y.
 * No pairs, or x all equal, give NaN coefficients instead of an exception.
 */
public class LinearRegression
{
	private final double slope;
	private final double intercept;
	private final double r2;

	public LinearRegression(double[] x, double[] y)
	{
		int n = x.length;
		// x is taken relative to its first value, so equal x give exactly 0/0 (NaN) below
		double shift = (n > 0) ? x[0] : 0;
		double sumX = 0;
		double sumY = 0;
		for(int i = 0; i < n; i++)
		{
			sumX += x[i] - shift;
			sumY += y[i];
		}
		double meanX = sumX / n;
		double meanY = sumY / n;

		double sxx = 0;
		double sxy = 0;
		double syy = 0;
		for(int i = 0; i < n; i++)
		{
			double dx = x[i] - shift - meanX;
			double dy = y[i] - meanY;
			sxx += dx * dx;
			sxy += dx * dy;
			syy += dy * dy;
		}
		slope = sxy / sxx;
		intercept = meanY - slope * (meanX + shift);
		r2 = (sxy * sxy) / (sxx * syy);
	}

	public double slope()
	{
		return slope;
	}

	public double intercept()
	{
		return intercept;
	}

	// Coefficient of determination of the fit
	public double R2()
	{
		return r2;
	}
}
