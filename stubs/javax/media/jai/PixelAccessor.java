/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * Hands out the pixels of a raster with a component sample model and byte data (the only kind the
 * callers read) as the raster's own arrays, not a copy: writing into them changes the raster.
 */
public final class PixelAccessor {

	public PixelAccessor(RenderedImage image) {
	}

	/**
	 * type and isDest are ignored, and only byte data in a component sample model works; JAI
	 * converts the pixels to the requested type.
	 */
	public UnpackedImageData getPixels(Raster raster, Rectangle rect, int type, boolean isDest) {
		ComponentSampleModel sm = (ComponentSampleModel)raster.getSampleModel();
		DataBufferByte buffer = (DataBufferByte)raster.getDataBuffer();
		int x = rect.x - raster.getSampleModelTranslateX();
		int y = rect.y - raster.getSampleModelTranslateY();
		byte[][] data = new byte[sm.getNumBands()][];
		int[] offsets = new int[data.length];
		for (int b = 0; b < data.length; b++) {
			int bank = sm.getBankIndices()[b];
			data[b] = buffer.getData(bank);
			offsets[b] = buffer.getOffsets()[bank] + sm.getOffset(x, y, b);
		}
		return new UnpackedImageData(data, offsets, sm.getPixelStride(), sm.getScanlineStride());
	}

	/** The data handed out is the raster's own, so there is nothing to copy back. */
	public void setPixels(UnpackedImageData uid) {
	}
}
