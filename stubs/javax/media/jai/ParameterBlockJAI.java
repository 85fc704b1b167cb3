/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

/**
 * A ParameterBlock that starts with the operation's parameters at their defaults and sets them by
 * name, without regard to case.
 */
public class ParameterBlockJAI extends ParameterBlock {

	private final String[] _names;

	public ParameterBlockJAI(String operationName) {
		this(operationName, "rendered");
	}

	/**
	 * modeName is ignored in this stub; JAI reads the parameters of that mode's descriptor.
	 */
	public ParameterBlockJAI(String operationName, String modeName) {
		Object[] params = Operations.parameters(operationName);
		_names = new String[params.length / 2];
		for (int i = 0; i < _names.length; i++) {
			_names[i] = (String)params[2 * i];
			add(params[2 * i + 1]);
		}
	}

	public ParameterBlockJAI setParameter(String paramName, Object value) {
		for (int i = 0; i < _names.length; i++)
			if (_names[i].equalsIgnoreCase(paramName)) {
				set(value, i);
				return this;
			}
		throw new IllegalArgumentException("No parameter " + paramName);
	}

	public ParameterBlockJAI setParameter(String paramName, int value) {
		return setParameter(paramName, Integer.valueOf(value));
	}

	public ParameterBlockJAI setParameter(String paramName, float value) {
		return setParameter(paramName, Float.valueOf(value));
	}
}
