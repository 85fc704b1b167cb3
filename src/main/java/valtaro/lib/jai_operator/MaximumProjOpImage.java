package valtaro.lib.jai_operator;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.media.jai.CollectionImage;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

/**
 * This class implements the functionality to operate as
 * a maximum projection through a stack of images. The 
 * Collection contains an undertermined number of slices
 * of no particular dimension. This operator works by applying
 * the max operator to the running result and each following image,
 * leaving a single image in the collection.
 */
public class MaximumProjOpImage extends CollectionImage {

	public MaximumProjOpImage(Collection collection, RenderingHints hints) {
		// An empty collection leaves no image, and a single image is used as is.
		if (collection.size() == 0) imageCollection = new Vector();
		else if (collection.size() == 1) imageCollection = collection;
		else {
			imageCollection = new Vector();
			Iterator<RenderedOp> it = collection.iterator();
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(it.next());
			pb.addSource(it.next());
			// Builds a chain of Max operations, so slices a, b, c and d give
			// Max(Max(Max(a,b),c),d).
			RenderedOp buffer = JAI.create("Max", pb);
			while (it.hasNext()) {
				pb = new ParameterBlock();
				pb.addSource(buffer);
				pb.addSource(it.next());
				buffer = JAI.create("Max", pb);
			} 
			// The collection ends up holding only the final Max result.
			imageCollection.add(buffer);
		}
	}
}
