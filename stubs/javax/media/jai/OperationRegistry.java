/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the factories of the operations the project adds, by mode and case-insensitive name.
 */
public class OperationRegistry {

	private final Map<String, Object> _factories = new HashMap<>();

	/** The project's descriptors declare no parameters, so the factory alone makes the operation. */
	public void registerDescriptor(OperationDescriptorImpl descriptor) {
	}

	/**
	 * productName is ignored; a later factory replaces earlier ones, unlike JAI.
	 */
	public void registerFactory(String modeName, String operationName, String productName, Object factory) {
		_factories.put(modeName + ":" + operationName.toLowerCase(Locale.ROOT), factory);
	}

	/** The factory registered for the operation in that mode, or null. */
	Object factory(String modeName, String operationName) {
		return _factories.get(modeName + ":" + operationName.toLowerCase(Locale.ROOT));
	}
}
