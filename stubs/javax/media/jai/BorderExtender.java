/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Says how the border operation fills the pixels outside its source: with 0, or with a copy of
 * the nearest edge pixel.
 */
public class BorderExtender {

	public static final int BORDER_ZERO = 0;
	public static final int BORDER_COPY = 1;

	private final boolean _copy;

	private BorderExtender(boolean copy) {
		_copy = copy;
	}

	public static BorderExtender createInstance(int extenderType) {
		// Types other than BORDER_COPY all give zeros here; JAI also reflects and wraps.
		return new BorderExtender(extenderType == BORDER_COPY);
	}

	/** Fills a fresh (zero) raster from the image, and outside the image as this extender says. */
	void extend(WritableRaster raster, RenderedImage image) {
		Rectangle b = Operations.bounds(image), r = raster.getBounds();
		int x0 = clamp(r.x, b.x, b.width), x1 = clamp(r.x + r.width - 1, b.x, b.width);
		int y0 = clamp(r.y, b.y, b.height), y1 = clamp(r.y + r.height - 1, b.y, b.height);
		Raster source = image.getData(new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1));
		double[] pixel = null;
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				if (_copy || b.contains(x, y))
					raster.setPixel(x, y, pixel = source.getPixel(clamp(x, b.x, b.width), clamp(y, b.y, b.height), pixel));
	}

	private static int clamp(int v, int min, int size) {
		return Math.max(min, Math.min(min + size - 1, v));
	}
}
