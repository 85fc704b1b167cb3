/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.renderable.ParameterBlock;

/**
 * Makes the result of a collection-mode operation; registered through CIFRegistry.
 */
public interface CollectionImageFactory {

	CollectionImage create(ParameterBlock args, RenderingHints hints);

	CollectionImage update(ParameterBlock oldArgs, RenderingHints oldHints, ParameterBlock newArgs,
			RenderingHints newHints, CollectionImage oldRendering, CollectionOp op);
}
