/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * Bounds, tile grid, sample model and colour model of an image. Of a layout given as the
 * KEY_IMAGE_LAYOUT hint, only the sample model's data type is used.
 */
public class ImageLayout {

	int minX, minY, width, height, tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
	SampleModel sampleModel;
	ColorModel colorModel;

	public ImageLayout() {
	}

	public ImageLayout(int minX, int minY, int width, int height, int tileGridXOffset, int tileGridYOffset,
			int tileWidth, int tileHeight, SampleModel sampleModel, ColorModel colorModel) {
		this.minX = minX;
		this.minY = minY;
		this.width = width;
		this.height = height;
		this.tileGridXOffset = tileGridXOffset;
		this.tileGridYOffset = tileGridYOffset;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.sampleModel = sampleModel;
		this.colorModel = colorModel;
	}

	public ImageLayout setSampleModel(SampleModel sampleModel) {
		this.sampleModel = sampleModel;
		return this;
	}
}
