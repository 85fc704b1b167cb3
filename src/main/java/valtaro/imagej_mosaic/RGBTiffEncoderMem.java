package valtaro.imagej_mosaic;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ColorProcessor;

/**
 * Holds one RGB image in memory, built from three 8-bit channels, and writes it as a 24-bit RGB
 * TIFF.
 */
public class RGBTiffEncoderMem {

	private ColorProcessor cp;

	public RGBTiffEncoderMem(int width, int height) {
		cp = new ColorProcessor(width, height);
	}

	/**
	 * Each array holds width*height samples; a null channel is written as 0.
	 */
	public void setRGB(byte[] r, byte[] g, byte[] b) {
		// One zero-filled array of getPixelCount() samples is passed for every missing channel, so
		// those channels come out black.
		byte[] blank = new byte[cp.getPixelCount()];
		cp.setRGB(r != null ? r : blank, g != null ? g : blank, b != null ? b : blank);
	}

	public void write(String path) {
		new FileSaver(new ImagePlus("RGB", cp)).saveAsTiff(path);
	}
}
