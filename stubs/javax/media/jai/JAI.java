/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Collection;

/**
 * Makes operation nodes by name (case-insensitive), and holds the registry of the operations the
 * project adds.
 */
public final class JAI {

	/** Hint with an ImageLayout; rescale takes the data type of its sample model. */
	public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new Key(0);
	public static final RenderingHints.Key KEY_CACHED_TILE_RECYCLING_ENABLED = new Key(1);

	private static final JAI _default = new JAI();

	private final OperationRegistry _registry = new OperationRegistry();
	/**
	 * Capacity and parallelism set here are dropped; JAI's cache and scheduler use them.
	 */
	private final TileCache _tileCache = capacity -> {};
	private final TileScheduler _tileScheduler = parallelism -> {};

	private JAI() {
	}

	public static JAI getDefaultInstance() {
		return _default;
	}

	/** Tiles are always kept by the images themselves. */
	public static void enableDefaultTileCache() {
	}

	public TileCache getTileCache() {
		return _tileCache;
	}

	public TileScheduler getTileScheduler() {
		return _tileScheduler;
	}

	public OperationRegistry getOperationRegistry() {
		return _registry;
	}

	/** The hints callers set here (tile recycling) only tune speed in JAI; they are accepted. */
	public void setRenderingHint(RenderingHints.Key key, Object value) {
	}

	public static RenderedOp create(String opName, ParameterBlock args) {
		return create(opName, args, null);
	}

	/**
	 * filestore and ImageWrite write their file here; every other operation renders when it is
	 * first read.
	 */
	public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
		RenderedOp op = new RenderedOp(opName, args, hints);
		if (opName.equalsIgnoreCase("filestore") || opName.equalsIgnoreCase("ImageWrite"))
			op.init();
		return op;
	}

	/** The argument is parameter 0; there is no source. */
	public static RenderedOp create(String opName, Object param) {
		return create(opName, new ParameterBlock().add(param));
	}

	public static RenderedOp create(String opName, RenderedImage source) {
		return create(opName, new ParameterBlock().addSource(source));
	}

	public static RenderedOp create(String opName, RenderedImage source, Object param) {
		return create(opName, new ParameterBlock().addSource(source).add(param));
	}

	/** Hands a collection-mode operation to the factory registered for it. */
	public static Collection createCollection(String opName, ParameterBlock args, RenderingHints hints) {
		CollectionImageFactory factory = (CollectionImageFactory)_default._registry.factory("collection", opName);
		return factory.create((ParameterBlock)args.clone(), hints);
	}

	private static final class Key extends RenderingHints.Key {

		Key(int key) {
			super(key);
		}

		/**
		 * Any value passes here; JAI's keys accept only values of their own class.
		 */
		public boolean isCompatibleValue(Object value) {
			return true;
		}
	}
}
