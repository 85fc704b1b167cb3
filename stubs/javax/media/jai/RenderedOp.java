/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * A node of an operation chain: it keeps a copy of its ParameterBlock and renders itself the first
 * time it is read. Editing the node drops its rendering and those of the nodes built on it, and
 * tells its listeners ("Rendering"), so each renders again with the change when next read.
 */
public class RenderedOp extends PlanarImage {

	private final String _name;
	private final RenderingHints _hints;
	private ParameterBlock _args;
	private RenderedImage _rendering;
	/** The nodes that have this node as a source. */
	private final Set<RenderedOp> _sinks = Collections.newSetFromMap(new WeakHashMap<>());

	RenderedOp(String name, ParameterBlock args, RenderingHints hints) {
		_name = name;
		_hints = hints;
		use(args);
	}

	/** Takes a copy of the block with its missing parameters at their defaults. */
	private void use(ParameterBlock args) {
		_args = Operations.complete(_name, (ParameterBlock)args.clone());
		for (Object source : _args.getSources())
			if (source instanceof RenderedOp)
				((RenderedOp)source)._sinks.add(this);
	}

	synchronized void init() {
		if (_rendering == null) {
			_rendering = Operations.render(_name, _args, _hints);
			setLayout(_rendering);
		}
	}

	public Raster getTile(int tileX, int tileY) {
		init();
		return _rendering.getTile(tileX, tileY);
	}

	public Object getProperty(String name) {
		init();
		return _rendering.getProperty(name);
	}

	public void setParameterBlock(ParameterBlock args) {
		use(args);
		changed();
	}

	public void setSource(Object source, int index) {
		use(((ParameterBlock)_args.clone()).setSource(source, index));
		changed();
	}

	public void setParameter(Object param, int index) {
		use(((ParameterBlock)_args.clone()).set(param, index));
		changed();
	}

	public void setParameters(Vector<Object> params) {
		ParameterBlock args = (ParameterBlock)_args.clone();
		args.setParameters(params);
		use(args);
		changed();
	}

	private void changed() {
		RenderedImage old = _rendering;
		_rendering = null;
		firePropertyChange("Rendering", old, null);
		for (RenderedOp sink : new ArrayList<>(_sinks))
			sink.changed();
	}
}
