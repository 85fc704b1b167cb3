/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * A convolution kernel: width x height weights, row by row, with the origin at (xOrigin, yOrigin).
 */
public class KernelJAI {

	public static final KernelJAI GRADIENT_MASK_SOBEL_VERTICAL = new KernelJAI(3, 3,
			new float[] {-1, -2, -1, 0, 0, 0, 1, 2, 1});
	public static final KernelJAI GRADIENT_MASK_SOBEL_HORIZONTAL = new KernelJAI(3, 3,
			new float[] {-1, 0, 1, -2, 0, 2, -1, 0, 1});

	final int width, height, xOrigin, yOrigin;
	final float[] data;

	/** A kernel with its origin at its centre (width/2, height/2). */
	public KernelJAI(int width, int height, float[] data) {
		this.width = width;
		this.height = height;
		this.xOrigin = width / 2;
		this.yOrigin = height / 2;
		// Unlike JAI, a data length other than width * height is not rejected.
		this.data = data.clone();
	}

	/** A separable kernel: weight (x, y) is dataH[x] * dataV[y]. */
	public KernelJAI(int width, int height, int xOrigin, int yOrigin, float[] dataH, float[] dataV) {
		this.width = width;
		this.height = height;
		this.xOrigin = xOrigin;
		this.yOrigin = yOrigin;
		data = new float[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				data[y * width + x] = dataH[x] * dataV[y];
	}
}
