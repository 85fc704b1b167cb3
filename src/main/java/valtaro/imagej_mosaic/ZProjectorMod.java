package valtaro.imagej_mosaic;

import ij.ImagePlus;
import ij.plugin.ZProjector;

/**
 * ImageJ's ZProjector set up in one call with the image and the projection method (1 is the
 * maximum). Nothing is displayed, and the same object can project several slice ranges in turn.
 */
public class ZProjectorMod extends ZProjector {

	public ZProjectorMod(ImagePlus imp, int method) {
		super(imp);
		// The method stays set for every later projection made with this object.
		setMethod(method);
	}
}
