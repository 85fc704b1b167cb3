/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.lang.ref.SoftReference;

/**
 * The rendering of an operation: pixel-interleaved tiles, each computed when first asked for and
 * then kept. The tile of a one-tile image is kept for good, since callers edit it in place and
 * expect the next operation to see the edit; the tiles of larger images only softly.
 */
final class OpImage extends PlanarImage {

	/** Fills a raster lying inside the image, in image coordinates, with the operation's result. */
	interface Compute {
		void compute(WritableRaster dst);
	}

	private final Compute _compute;
	private final Object[] _tiles;

	/**
	 * A tiled source lends its tile grid. Otherwise the image is one tile, unless a side reaches
	 * 1024: then it is cut into 512 x 512 tiles.
	 */
	OpImage(Rectangle bounds, RenderedImage source, int dataType, int numBands, Compute compute) {
		minX = bounds.x;
		minY = bounds.y;
		width = bounds.width;
		height = bounds.height;
		boolean tiled = source != null && (source.getNumXTiles() > 1 || source.getNumYTiles() > 1);
		boolean big = width >= 1024 || height >= 1024;
		tileWidth = tiled ? source.getTileWidth() : big ? 512 : width;
		tileHeight = tiled ? source.getTileHeight() : big ? 512 : height;
		tileGridXOffset = tiled ? source.getTileGridXOffset() : minX;
		tileGridYOffset = tiled ? source.getTileGridYOffset() : minY;
		int[] offsets = new int[numBands];
		for (int b = 0; b < numBands; b++)
			offsets[b] = b;
		sampleModel = new PixelInterleavedSampleModel(dataType, tileWidth, tileHeight, numBands,
				tileWidth * numBands, offsets);
		colorModel = colorModel(dataType, numBands);
		_compute = compute;
		_tiles = new Object[getNumXTiles() * getNumYTiles()];
	}

	/** Gray for 1 band, RGB for 3, each with alpha for one more band; none above 4. */
	static ColorModel colorModel(int dataType, int numBands) {
		if (numBands > 4)
			return null;
		boolean alpha = numBands % 2 == 0;
		return new ComponentColorModel(ColorSpace.getInstance(numBands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
				alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, dataType);
	}

	public synchronized Raster getTile(int tileX, int tileY) {
		int i = (tileY - getMinTileY()) * getNumXTiles() + tileX - getMinTileX();
		Object tile = _tiles[i] instanceof SoftReference ? ((SoftReference<?>)_tiles[i]).get() : _tiles[i];
		if (tile == null) {
			WritableRaster raster = Raster.createWritableRaster(sampleModel, new Point(tileXToX(tileX), tileYToY(tileY)));
			Rectangle inside = raster.getBounds().intersection(getBounds());
			_compute.compute(raster.createWritableChild(inside.x, inside.y, inside.width, inside.height,
					inside.x, inside.y, null));
			tile = raster;
			_tiles[i] = _tiles.length == 1 ? raster : new SoftReference<>(raster);
		}
		return (Raster)tile;
	}
}
