/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * A RenderedImage seen as a PlanarImage: same layout and tiles.
 */
public class RenderedImageAdapter extends PlanarImage {

	private final RenderedImage _image;

	public RenderedImageAdapter(RenderedImage image) {
		_image = image;
		setLayout(image);
	}

	public Raster getTile(int tileX, int tileY) {
		return _image.getTile(tileX, tileY);
	}

	/** Its own properties first, then the image's. */
	public Object getProperty(String name) {
		Object value = super.getProperty(name);
		return value != Image.UndefinedProperty ? value : _image.getProperty(name);
	}
}
