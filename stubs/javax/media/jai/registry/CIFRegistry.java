/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai.registry;

import javax.media.jai.CollectionImageFactory;
import javax.media.jai.OperationRegistry;

/**
 * Registers the factory of a collection-mode operation; JAI.createCollection hands that operation
 * to it.
 */
public final class CIFRegistry {

	private CIFRegistry() {
	}

	public static void register(OperationRegistry registry, String operationName, String productName,
			CollectionImageFactory factory) {
		registry.registerFactory("collection", operationName, productName, factory);
	}
}
