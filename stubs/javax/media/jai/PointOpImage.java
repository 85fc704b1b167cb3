/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * An image computed pixel by pixel from two sources. The subclass sets its own layout
 * (setImageLayout) and supplies the tiles.
 */
public abstract class PointOpImage extends PlanarImage {

	/**
	 * layout, configuration and cobbleSources are ignored here; JAI uses them to set the layout.
	 */
	public PointOpImage(RenderedImage source0, RenderedImage source1, ImageLayout layout, Map configuration,
			boolean cobbleSources) {
		sources = new Vector<RenderedImage>(List.of(wrapRenderedImage(source0), wrapRenderedImage(source1)));
	}
}
