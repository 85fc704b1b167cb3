/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

/**
 * Describes an operation the project adds to JAI; only its name is read.
 */
public abstract class OperationDescriptorImpl {

	private final String[][] _resources;

	public OperationDescriptorImpl(String[][] resources, String[] supportedModes, int numSources,
			String[] paramNames, Class[] paramClasses, Object[] paramDefaults, Object[] validParamValues) {
		// Modes, sources and parameters go unchecked and unused, unlike JAI.
		_resources = resources;
	}

	public OperationDescriptorImpl(String[][] resources, String[] supportedModes, String[] sourceNames,
			Class[][] sourceClasses, ParameterListDescriptor parameters) {
		_resources = resources;
	}

	/** The GlobalName resource. */
	public String getName() {
		for (String[] resource : _resources)
			if (resource[0].equals("GlobalName"))
				return resource[1];
		return null;
	}
}
