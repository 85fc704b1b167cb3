/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The operations the callers use: their parameters with JAI 1.1.3 names and defaults, and their
 * renderings. Integral results are rounded and clamped to the range of their data type.
 */
final class Operations {

	/** Per operation: parameter name, default, name, default... */
	private static final Map<String, Object[]> PARAMETERS = new HashMap<>();

	static {
		InterpolationNearest nearest = new InterpolationNearest();
		// The roi parameter only has a default here: extrema and mean scan the whole source and
		// never read it, unlike JAI, which counts only the pixels inside a given ROI.
		define("extrema", "roi", null, "xPeriod", 1, "yPeriod", 1, "saveLocations", false, "maxRuns", 1);
		define("mean", "roi", null, "xPeriod", 1, "yPeriod", 1);
		define("rescale", "constants", new double[] {1}, "offsets", new double[] {0});
		define("multiplyconst", "constants", new double[] {1});
		define("bandselect", "bandIndices", null);
		define("lookup", "table", null);
		define("convolve", "kernel", null);
		define("gradientmagnitude", "mask1", KernelJAI.GRADIENT_MASK_SOBEL_HORIZONTAL,
				"mask2", KernelJAI.GRADIENT_MASK_SOBEL_VERTICAL);
		define("border", "leftPad", 0, "rightPad", 0, "topPad", 0, "bottomPad", 0,
				"type", BorderExtender.createInstance(BorderExtender.BORDER_ZERO));
		define("crop", "x", null, "y", null, "width", null, "height", null);
		// The interpolation parameter of translate, scale and affine is never read, so this stub
		// always resamples by nearest neighbour, unlike JAI, which uses the interpolation passed.
		define("translate", "xTrans", 0f, "yTrans", 0f, "interpolation", nearest);
		define("scale", "xScale", 1f, "yScale", 1f, "xTrans", 0f, "yTrans", 0f, "interpolation", nearest);
		// backgroundValues is never read: affine leaves every pixel with no source pixel at 0,
		// unlike JAI, which fills those pixels with the given background values.
		define("affine", "transform", new AffineTransform(), "interpolation", nearest, "backgroundValues", new double[] {0});
		define("awtimage", "image", null);
		define("fileload", "filename", null, "param", null, "checkFileLocally", true);
		define("filestore", "filename", null, "format", "tiff", "param", null, "checkFileLocally", true);
		define("tiff", "stream", null, "param", null, "page", 0);
		// Only the parameters of this JAI Image I/O operation that callers name.
		define("imagewrite", "Output", null, "Format", null, "WriteParam", null);
	}

	private Operations() {
	}

	private static void define(String op, Object... params) {
		PARAMETERS.put(op, params);
	}

	/** Names and defaults of an operation's parameters, in order. */
	static Object[] parameters(String op) {
		return PARAMETERS.getOrDefault(op.toLowerCase(Locale.ROOT), new Object[0]);
	}

	/** Appends the missing trailing parameters and replaces null ones, with their defaults. */
	static ParameterBlock complete(String op, ParameterBlock args) {
		Object[] params = parameters(op);
		for (int i = 0; i < params.length / 2; i++)
			if (i >= args.getNumParameters())
				args.add(params[2 * i + 1]);
			else if (args.getObjectParameter(i) == null)
				args.set(params[2 * i + 1], i);
		return args;
	}

	static RenderedImage render(String op, ParameterBlock args, RenderingHints hints) {
		Object factory = JAI.getDefaultInstance().getOperationRegistry().factory("rendered", op);
		if (factory != null)
			return ((RenderedImageFactory)factory).create(args, hints);
		RenderedImage[] s = new RenderedImage[args.getNumSources()];
		for (int i = 0; i < s.length; i++)
			s[i] = (RenderedImage)args.getSource(i);
		RenderedImage s0 = s.length > 0 ? s[0] : null;
		Object p0 = args.getNumParameters() > 0 ? args.getObjectParameter(0) : null;
		try {
			switch (op.toLowerCase(Locale.ROOT)) {
			case "null":
				return s0;
			case "extrema":
				return extrema(s0, integer(args, 1), integer(args, 2), (Boolean)args.getObjectParameter(3), integer(args, 4));
			case "mean":
				return mean(s0, integer(args, 1), integer(args, 2));
			case "rescale":
			case "multiplyconst": {
				double[] c = (double[])p0;
				double[] o = op.equalsIgnoreCase("rescale") ? (double[])args.getObjectParameter(1) : new double[] {0};
				ImageLayout layout = hints == null ? null : (ImageLayout)hints.get(JAI.KEY_IMAGE_LAYOUT);
				int type = layout != null && layout.sampleModel != null ? layout.sampleModel.getDataType() : type(s0);
				return point(s, type, bands(s0), (v, n, i, b) ->
						v[0][i * n[0] + b] * c[Math.min(b, c.length - 1)] + o[Math.min(b, o.length - 1)]);
			}
			case "subtract":
				return point(s, type(s0), bands(s0), (v, n, i, b) -> v[0][i * n[0] + b] - v[1][i * n[1] + b]);
			case "max":
				return point(s, type(s0), bands(s0), (v, n, i, b) -> Math.max(v[0][i * n[0] + b], v[1][i * n[1] + b]));
			case "bandselect": {
				int[] bands = (int[])p0;
				return point(s, type(s0), bands.length, (v, n, i, b) -> v[0][i * n[0] + bands[b]]);
			}
			case "bandmerge":
				return point(s, type(s0), bands(s0) + bands(s[1]), (v, n, i, b) ->
						b < n[0] ? v[0][i * n[0] + b] : v[1][i * n[1] + b - n[0]]);
			case "lookup": {
				byte[][] table = ((LookupTableJAI)p0).data;
				return point(s, DataBuffer.TYPE_BYTE, Math.max(bands(s0), table.length), (v, n, i, b) ->
						table[Math.min(b, table.length - 1)][(int)v[0][i * n[0] + Math.min(b, n[0] - 1)]] & 0xff);
			}
			case "translate": {
				int dx = Math.round(number(args, 0).floatValue()), dy = Math.round(number(args, 1).floatValue());
				Rectangle bounds = bounds(s0);
				bounds.translate(dx, dy);
				return new OpImage(bounds, s0, type(s0), bands(s0), d -> {
					Rectangle r = d.getBounds();
					r.translate(-dx, -dy);
					d.setRect(dx, dy, s0.getData(r));
				});
			}
			case "crop": {
				Rectangle bounds = new Rectangle(Math.round(number(args, 0).floatValue()), Math.round(number(args, 1).floatValue()),
						Math.round(number(args, 2).floatValue()), Math.round(number(args, 3).floatValue()));
				return new OpImage(bounds, s0, type(s0), bands(s0), d -> d.setRect(s0.getData(d.getBounds())));
			}
			case "border": {
				Rectangle b = bounds(s0);
				int left = integer(args, 0), top = integer(args, 2);
				BorderExtender extender = (BorderExtender)args.getObjectParameter(4);
				return new OpImage(new Rectangle(b.x - left, b.y - top, b.width + left + integer(args, 1),
						b.height + top + integer(args, 3)), s0, type(s0), bands(s0), d -> extender.extend(d, s0));
			}
			case "convolve":
				return filter(s0, (KernelJAI)p0);
			case "gradientmagnitude":
				return filter(s0, (KernelJAI)p0, (KernelJAI)args.getObjectParameter(1));
			case "affine":
				return warp(s0, (AffineTransform)p0);
			case "scale":
				return warp(s0, new AffineTransform(number(args, 0).floatValue(), 0, 0, number(args, 1).floatValue(),
						number(args, 2).floatValue(), number(args, 3).floatValue()));
			case "awtimage":
				return awtImage((Image)p0);
			case "fileload":
				return FileOperations.load((String)p0);
			case "filestore":
				FileOperations.store(s0, (String)p0, (String)args.getObjectParameter(1), args.getObjectParameter(2));
				return s0;
			case "tiff":
				return FileOperations.tiffPage(p0, integer(args, 2));
			case "imagewrite":
				FileOperations.write(s0, p0, (String)args.getObjectParameter(1), args.getObjectParameter(2));
				return s0;
			default:
				throw new IllegalArgumentException("No operation " + op);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Rectangle bounds(RenderedImage image) {
		return new Rectangle(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight());
	}

	private static int type(RenderedImage image) {
		return image.getSampleModel().getDataType();
	}

	private static int bands(RenderedImage image) {
		return image.getSampleModel().getNumBands();
	}

	private static Number number(ParameterBlock args, int index) {
		return (Number)args.getObjectParameter(index);
	}

	private static int integer(ParameterBlock args, int index) {
		return number(args, index).intValue();
	}

	/** Rounds and clamps a value to the range of an integral data type. */
	private static double fit(double v, int type) {
		if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE)
			return v;
		double min = type == DataBuffer.TYPE_SHORT ? Short.MIN_VALUE : type == DataBuffer.TYPE_INT ? Integer.MIN_VALUE : 0;
		double max = type == DataBuffer.TYPE_BYTE ? 255 : type == DataBuffer.TYPE_USHORT ? 65535
				: type == DataBuffer.TYPE_SHORT ? Short.MAX_VALUE : Integer.MAX_VALUE;
		return Math.min(max, Math.max(min, Math.floor(v + 0.5)));
	}

	interface Pixel {
		/** Band b of pixel i of the result, from v[k], the samples of source k, which has n[k] bands. */
		double at(double[][] v, int[] n, int i, int b);
	}

	/** A result with the bounds of source 0 whose every pixel depends on the same pixel of the sources. */
	private static OpImage point(RenderedImage[] s, int type, int numBands, Pixel f) {
		return new OpImage(bounds(s[0]), s[0], type, numBands, d -> {
			Rectangle r = d.getBounds();
			double[][] v = new double[s.length][];
			int[] n = new int[s.length];
			for (int k = 0; k < s.length; k++) {
				n[k] = bands(s[k]);
				v[k] = s[k].getData(r).getPixels(r.x, r.y, r.width, r.height, (double[])null);
			}
			double[] out = new double[r.width * r.height * numBands];
			for (int i = 0; i < out.length; i++)
				out[i] = fit(f.at(v, n, i / numBands, i % numBands), type);
			d.setPixels(r.x, r.y, r.width, r.height, out);
		});
	}

	/**
	 * Convolution with one kernel, or the gradient magnitude sqrt(a*a + b*b) of two. Pixels whose
	 * kernel would reach outside the source stay 0, as in JAI without a border extender.
	 */
	private static OpImage filter(RenderedImage s, KernelJAI... k) {
		Rectangle b = bounds(s);
		int numBands = bands(s), type = type(s), kw = k[0].width, kh = k[0].height;
		return new OpImage(b, s, type, numBands, d -> {
			Rectangle in = new Rectangle(b.x + k[0].xOrigin, b.y + k[0].yOrigin, b.width - kw + 1, b.height - kh + 1)
					.intersection(d.getBounds());
			if (in.isEmpty())
				return;
			Rectangle need = new Rectangle(in.x - k[0].xOrigin, in.y - k[0].yOrigin, in.width + kw - 1, in.height + kh - 1);
			double[] p = s.getData(need).getPixels(need.x, need.y, need.width, need.height, (double[])null);
			double[] out = new double[in.width * in.height * numBands];
			for (int y = 0, o = 0; y < in.height; y++)
				for (int x = 0; x < in.width; x++)
					for (int c = 0; c < numBands; c++, o++) {
						double m = 0;
						for (KernelJAI kernel : k) {
							double sum = 0;
							for (int j = 0; j < kh; j++)
								for (int i = 0; i < kw; i++)
									sum += kernel.data[j * kw + i] * p[((y + j) * need.width + x + i) * numBands + c];
							m += k.length == 1 ? sum : sum * sum;
						}
						out[o] = fit(k.length == 1 ? m : Math.sqrt(m), type);
					}
			d.setPixels(in.x, in.y, in.width, in.height, out);
		});
	}

	/**
	 * The source mapped through a transform, nearest neighbour, 0 where no source pixel falls; the
	 * bounds hold the pixels whose centres map into the source.
	 */
	private static OpImage warp(RenderedImage s, AffineTransform transform) {
		AffineTransform inverse;
		try {
			inverse = transform.createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new IllegalArgumentException(e);
		}
		Rectangle b = bounds(s);
		Rectangle2D f = transform.createTransformedShape(b).getBounds2D();
		int x0 = (int)Math.ceil(f.getMinX() - 0.5), y0 = (int)Math.ceil(f.getMinY() - 0.5);
		Rectangle bounds = new Rectangle(x0, y0, (int)Math.ceil(f.getMaxX() - 0.5) - x0, (int)Math.ceil(f.getMaxY() - 0.5) - y0);
		return new OpImage(bounds, s, type(s), bands(s), d -> {
			Point2D.Double q = new Point2D.Double();
			Raster tile = null;
			double[] pixel = null;
			for (int y = d.getMinY(); y < d.getMinY() + d.getHeight(); y++)
				for (int x = d.getMinX(); x < d.getMinX() + d.getWidth(); x++) {
					q.setLocation(x + 0.5, y + 0.5);
					inverse.transform(q, q);
					int sx = (int)Math.floor(q.x), sy = (int)Math.floor(q.y);
					if (!b.contains(sx, sy))
						continue;
					if (tile == null || !tile.getBounds().contains(sx, sy))
						tile = s.getTile(Math.floorDiv(sx - s.getTileGridXOffset(), s.getTileWidth()),
								Math.floorDiv(sy - s.getTileGridYOffset(), s.getTileHeight()));
					d.setPixel(x, y, pixel = tile.getPixel(sx, sy, pixel));
				}
		});
	}

	/** The AWT image as a 3-band (R, G, B) byte image. */
	private static RenderedImage awtImage(Image image) {
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		int w = grabber.getWidth(), h = grabber.getHeight();
		int[] argb = (int[])grabber.getPixels();
		WritableRaster raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, w, h, 3, null);
		for (int i = 0; i < argb.length; i++)
			raster.setPixel(i % w, i / w, new int[] {argb[i] >> 16 & 0xff, argb[i] >> 8 & 0xff, argb[i] & 0xff});
		return new BufferedImage(OpImage.colorModel(DataBuffer.TYPE_BYTE, 3), raster, false, null);
	}

	interface Sample {
		/** The sample of pixel (x, y) for band b is p[o + b]. */
		void at(double[] p, int o, int x, int y);
	}

	/** Visits every xPeriod-th pixel of every yPeriod-th row, tile by tile. */
	private static void scan(RenderedImage s, int xPeriod, int yPeriod, Sample f) {
		Rectangle b = bounds(s);
		int numBands = bands(s);
		for (int ty = s.getMinTileY(); ty < s.getMinTileY() + s.getNumYTiles(); ty++)
			for (int tx = s.getMinTileX(); tx < s.getMinTileX() + s.getNumXTiles(); tx++) {
				Raster tile = s.getTile(tx, ty);
				Rectangle r = tile.getBounds().intersection(b);
				double[] p = null;
				for (int y = r.y; y < r.y + r.height; y++)
					if ((y - b.y) % yPeriod == 0) {
						p = tile.getPixels(r.x, y, r.width, 1, p);
						for (int i = 0; i < r.width; i++)
							if ((r.x + i - b.x) % xPeriod == 0)
								f.at(p, i * numBands, r.x + i, y);
					}
			}
	}

	/**
	 * The source with the properties "extrema" (double[2][bands], minima then maxima), "maximum"
	 * and, when asked to save them, "maxLocations": per band a list of at most maxRuns runs
	 * {x, y, length} of the maximum along a row, in scan order.
	 */
	@SuppressWarnings("unchecked")
	private static RenderedImage extrema(RenderedImage s, int xPeriod, int yPeriod, boolean save, int maxRuns) {
		int numBands = bands(s);
		double[] min = new double[numBands], max = new double[numBands];
		Arrays.fill(min, Double.POSITIVE_INFINITY);
		Arrays.fill(max, Double.NEGATIVE_INFINITY);
		List<int[]>[] runs = new List[numBands];
		for (int b = 0; b < numBands; b++)
			runs[b] = new ArrayList<>();
		scan(s, xPeriod, yPeriod, (p, o, x, y) -> {
			for (int b = 0; b < numBands; b++) {
				double v = p[o + b];
				min[b] = Math.min(min[b], v);
				if (v > max[b]) {
					max[b] = v;
					runs[b].clear();
				}
				if (save && v == max[b]) {
					int[] last = runs[b].isEmpty() ? null : runs[b].get(runs[b].size() - 1);
					if (last != null && last[1] == y && last[0] + last[2] * xPeriod == x)
						last[2]++;
					else if (runs[b].size() < maxRuns)
						runs[b].add(new int[] {x, y, 1});
				}
			}
		});
		RenderedImageAdapter result = new RenderedImageAdapter(s);
		// Only the maxima get properties of their own here: JAI's extrema also sets "minimum" and,
		// when saving locations, "minLocations", which this stub leaves absent.
		result.properties.put("extrema", new double[][] {min, max});
		result.properties.put("maximum", max);
		result.properties.put("maxLocations", runs);
		return result;
	}

	/** The source with the property "mean", double[bands]. */
	private static RenderedImage mean(RenderedImage s, int xPeriod, int yPeriod) {
		double[] mean = new double[bands(s)];
		long[] count = {0};
		scan(s, xPeriod, yPeriod, (p, o, x, y) -> {
			count[0]++;
			for (int b = 0; b < mean.length; b++)
				mean[b] += p[o + b];
		});
		for (int b = 0; b < mean.length; b++)
			mean[b] /= count[0];
		RenderedImageAdapter result = new RenderedImageAdapter(s);
		result.properties.put("mean", mean);
		return result;
	}
}
