package valtaro.lib.algorithms.kernels;

/**
 * Gaussian convolution kernels, centred and normalised to sum to 1. The sigma is n/6 for a kernel
 * of n taps, so the kernel spans three sigmas on each side of its centre.
 */
public class UsefulKernels {

	/**
	 * Returns an n x n Gaussian kernel in row-major order.
	 */
	public static float[] genGaussian(int n) {
		float[] k1 = genGaussian1D(n);
		float[] kern = new float[n * n];
		for (int y = 0; y < n; y++) {
			for (int x = 0; x < n; x++) {
				// Outer product of the 1D kernel with itself, so it also sums to 1 and has the
				// same sigma along both axes.
				kern[y * n + x] = k1[y] * k1[x];
			}
		}
		return kern;
	}

	/**
	 * Returns a Gaussian kernel of n taps.
	 */
	public static float[] genGaussian1D(int n) {
		double sigma = n / 6.0;
		// With n=6 the sigma is 1 and the centre is 2.5, so an even n puts the peak between two
		// taps.
		double c = (n - 1) / 2.0;
		double sum = 0;
		double[] vals = new double[n];
		for (int i = 0; i < n; i++) {
			vals[i] = Math.exp(-(i - c) * (i - c) / (2 * sigma * sigma));
			sum += vals[i];
		}
		float[] kern = new float[n];
		for (int i = 0; i < n; i++) {
			// The taps are divided by their own sum, so they add up to 1 apart from float
			// rounding.
			kern[i] = (float)(vals[i] / sum);
		}
		return kern;
	}
}
