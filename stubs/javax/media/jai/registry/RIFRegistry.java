/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai.registry;

import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.OperationRegistry;

/**
 * Registers the factory of a rendered-mode operation; JAI.create then hands that operation to it.
 */
public final class RIFRegistry {

	private RIFRegistry() {
	}

	public static void register(OperationRegistry registry, String operationName, String productName,
			RenderedImageFactory factory) {
		registry.registerFactory("rendered", operationName, productName, factory);
	}
}
