package valtaro.lib.jai_operator;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.PointOpImage;

/** 
 * This class extends a <code>PointOpImage</code> which takes two 
 * <code>RenderedImage</code> objects and merges them into one RGB image.
 * The fixed image is put into the red channel and the moving image into
 * the green and blue channels, so that both images are displayed
 * simultaneously.
 */
class ManualAlignmentDisplayOpImage extends PointOpImage {
	/**
	 * Fixed pixels are copied once into the red channel; moving pixels are re-read on every
	 * getTile.
	 */
	byte [] _staticPixels;
	byte [] _movingPixels;
	WritableRaster _destination;

	public ManualAlignmentDisplayOpImage(RenderedImage sourceStatic, RenderedImage sourceDynam, ImageLayout layout) {
		super(sourceStatic, sourceDynam, layout, null, true);

		long start = System.currentTimeMillis();

		ColorModel cModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
			new int [] {8, 8, 8},
			false,
			false,
			Transparency.OPAQUE,
			DataBuffer.TYPE_BYTE);	
		// Three interleaved bytes per pixel, with red, green and blue at offsets 0, 1 and 2; the
		// stride is width*3, so a width of 512 gives 1536.
		SampleModel sModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, 
			sourceStatic.getWidth(),
			sourceStatic.getHeight(),
			3,
			sourceStatic.getWidth()*3,
			new int [] {0,1,2});	
		Rectangle bounds = sourceStatic.getData().getBounds();
		_destination = Raster.createWritableRaster(sModel, new Point(0,0));
		// One tile covers the whole image, so the destination raster is the only tile.
		setImageLayout(new ImageLayout(bounds.x, bounds.y, bounds.width,
			bounds.height, 0, 0, bounds.width, bounds.height, 
			_destination.getSampleModel(), cModel));

		_staticPixels = 
			((DataBufferByte)sourceStatic.getData().getDataBuffer()).getData();
		_movingPixels = 
			((DataBufferByte)sourceDynam.getData().getDataBuffer()).getData();

		byte [] buffer = ((DataBufferByte)_destination.getDataBuffer()).getData(0);
		// j walks the fixed pixels one byte each and i walks the red byte of each pixel. The fixed
		// image must be single-band with width*height bytes.
		for (int i = 0, j = 0; i < buffer.length; i+=3, j++) {
			buffer[i] = _staticPixels[j];
		}

		long stop = System.currentTimeMillis();
		System.out.println("Time to call create: " + (stop - start));
	}

	public Raster getTile(int tileX, int tileY) {
		long start = System.currentTimeMillis();

		/* get the rectangle defining the current tile */
		int xOff = tileXToX(tileX);
		int yOff = tileYToY(tileY);
		Rectangle destRect = new Rectangle(xOff, yOff, tileWidth, tileHeight);

		/* get the rectangle for the moving image and find the intersection
		 * between it and the tile */
		Rectangle bndMoving =  getSourceImage(1).getBounds();
		Rectangle intersection = new Rectangle();
		// This is the overlap of the tile and the moving image. With no overlap the width or
		// height is zero or negative and the fill loops do nothing.
		intersection.x = destRect.x > bndMoving.x ? destRect.x : bndMoving.x;
		intersection.y = destRect.y > bndMoving.y ? destRect.y : bndMoving.y;
		intersection.width = destRect.x + destRect.width < bndMoving.x + bndMoving.width ?
			destRect.x + destRect.width : bndMoving.x + bndMoving.width;
		intersection.width -= intersection.x;
		intersection.height = destRect.y + destRect.height < bndMoving.y + bndMoving.height ?
			destRect.y + destRect.height : bndMoving.y + bndMoving.height;
		intersection.height -= intersection.y;

		/* get the current buffer and set blue values to zero for the entire
		 * tile */ 
		byte [] data = ((DataBufferByte)_destination.getDataBuffer()).
			getData(0);
		// Blue is every third byte starting at index 2.
		for (int i = 2; i < data.length; i+=3) {
			data[i] = 0;
		}

		/* now fill the intersection with the moving image, for green and blue */
		for (int y = intersection.y; y < intersection.height+intersection.y; y++) {
			for (int x = intersection.x; x < intersection.width+intersection.x; x++) {
				// For a tile at (0,0) of width 100, pixel (5,2) gives offset 205, so its bytes are
				// 615 to 617.
				int offsetDest = (y-destRect.y)*destRect.width + (x-destRect.x);
				// The moving image is indexed by its own bounds, one byte per pixel.
				int offsetSrc = (y-bndMoving.y)*bndMoving.width + (x-bndMoving.x);

				byte b = _movingPixels[offsetSrc];
				data[3*offsetDest+2] = b;
				data[3*offsetDest+1] = b;
			}
		}

		long stop = System.currentTimeMillis();
		System.out.println("Time to getTile: " + (stop - start));

		// The same raster is returned on every call and changed in place.
		return _destination;
	}
}
