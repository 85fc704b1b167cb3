/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * Pixels of a raster area as PixelAccessor hands them out: data[b] is the array holding band b,
 * whose sample (x, y) of the area is at bandOffsets[b] + x * pixelStride + y * lineStride.
 */
public final class UnpackedImageData {

	public final Object data;
	public final int[] bandOffsets;
	public final int pixelStride;
	public final int lineStride;

	UnpackedImageData(Object data, int[] bandOffsets, int pixelStride, int lineStride) {
		this.data = data;
		this.bandOffsets = bandOffsets;
		this.pixelStride = pixelStride;
		this.lineStride = lineStride;
	}
}
