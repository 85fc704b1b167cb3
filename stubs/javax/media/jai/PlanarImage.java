/*
 * Stand-in for Java Advanced Imaging (JAI) made for this project: only the members its callers
 * use, written from those callers.
 */
package javax.media.jai;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A tiled image whose layout is held in protected fields; a subclass supplies the tiles.
 * getData of an area inside one tile hands out that tile (or a child sharing its data), so edits
 * made through it stay in the image.
 */
public abstract class PlanarImage implements RenderedImage {

	protected int minX, minY, width, height;
	protected int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
	protected SampleModel sampleModel;
	protected ColorModel colorModel;
	/** The sources, for images made from other images. */
	Vector<RenderedImage> sources;
	/** Properties an operation attaches, such as "mean". */
	final Map<String, Object> properties = new HashMap<>();
	private final PropertyChangeSupport _listeners = new PropertyChangeSupport(this);

	public PlanarImage() {
	}

	/** Makes the layout fields current; a RenderedOp renders itself here. */
	void init() {
	}

	public abstract Raster getTile(int tileX, int tileY);

	protected void setImageLayout(ImageLayout layout) {
		minX = layout.minX;
		minY = layout.minY;
		width = layout.width;
		height = layout.height;
		tileGridXOffset = layout.tileGridXOffset;
		tileGridYOffset = layout.tileGridYOffset;
		tileWidth = layout.tileWidth;
		tileHeight = layout.tileHeight;
		sampleModel = layout.sampleModel;
		colorModel = layout.colorModel;
	}

	/** Takes the layout of another image. */
	void setLayout(RenderedImage image) {
		setImageLayout(new ImageLayout(image.getMinX(), image.getMinY(), image.getWidth(), image.getHeight(),
				image.getTileGridXOffset(), image.getTileGridYOffset(), image.getTileWidth(), image.getTileHeight(),
				image.getSampleModel(), image.getColorModel()));
	}

	public int getMinX() {
		init();
		return minX;
	}

	public int getMinY() {
		init();
		return minY;
	}

	public int getWidth() {
		init();
		return width;
	}

	public int getHeight() {
		init();
		return height;
	}

	public int getTileGridXOffset() {
		init();
		return tileGridXOffset;
	}

	public int getTileGridYOffset() {
		init();
		return tileGridYOffset;
	}

	public int getTileWidth() {
		init();
		return tileWidth;
	}

	public int getTileHeight() {
		init();
		return tileHeight;
	}

	public SampleModel getSampleModel() {
		init();
		return sampleModel;
	}

	public ColorModel getColorModel() {
		init();
		return colorModel;
	}

	public int getNumBands() {
		return getSampleModel().getNumBands();
	}

	public Rectangle getBounds() {
		return new Rectangle(getMinX(), getMinY(), getWidth(), getHeight());
	}

	public int tileXToX(int tileX) {
		return tileX * getTileWidth() + getTileGridXOffset();
	}

	public int tileYToY(int tileY) {
		return tileY * getTileHeight() + getTileGridYOffset();
	}

	private int xToTileX(int x) {
		return Math.floorDiv(x - getTileGridXOffset(), getTileWidth());
	}

	private int yToTileY(int y) {
		return Math.floorDiv(y - getTileGridYOffset(), getTileHeight());
	}

	public int getMinTileX() {
		return xToTileX(getMinX());
	}

	public int getMinTileY() {
		return yToTileY(getMinY());
	}

	public int getNumXTiles() {
		return xToTileX(getMinX() + getWidth() - 1) - getMinTileX() + 1;
	}

	public int getNumYTiles() {
		return yToTileY(getMinY() + getHeight() - 1) - getMinTileY() + 1;
	}

	public Raster getData() {
		return getData(getBounds());
	}

	public Raster getData(Rectangle rect) {
		int tx0 = xToTileX(rect.x), tx1 = xToTileX(rect.x + rect.width - 1);
		int ty0 = yToTileY(rect.y), ty1 = yToTileY(rect.y + rect.height - 1);
		if (tx0 == tx1 && ty0 == ty1) {
			Raster tile = getTile(tx0, ty0);
			return tile.getBounds().equals(rect) ? tile
					: tile.createChild(rect.x, rect.y, rect.width, rect.height, rect.x, rect.y, null);
		}
		WritableRaster data = Raster.createWritableRaster(
				getSampleModel().createCompatibleSampleModel(rect.width, rect.height), rect.getLocation());
		for (int ty = ty0; ty <= ty1; ty++)
			for (int tx = tx0; tx <= tx1; tx++)
				data.setRect(getTile(tx, ty));
		return data;
	}

	public WritableRaster copyData(WritableRaster raster) {
		if (raster == null)
			raster = Raster.createWritableRaster(
					getSampleModel().createCompatibleSampleModel(getWidth(), getHeight()), getBounds().getLocation());
		raster.setRect(getData(raster.getBounds().intersection(getBounds())));
		return raster;
	}

	/** A copy of the image, at (0, 0). */
	public BufferedImage getAsBufferedImage() {
		WritableRaster raster = Raster.createWritableRaster(
				getSampleModel().createCompatibleSampleModel(getWidth(), getHeight()), null);
		raster.setRect(-getMinX(), -getMinY(), getData());
		return new BufferedImage(getColorModel(), raster, getColorModel().isAlphaPremultiplied(), null);
	}

	/**
	 * A null image has no check here: it reaches RenderedImageAdapter, whose constructor reads the
	 * layout through it and fails with a NullPointerException, whereas JAI rejects a null image
	 * with an IllegalArgumentException.
	 */
	public static PlanarImage wrapRenderedImage(RenderedImage image) {
		return image instanceof PlanarImage ? (PlanarImage)image : new RenderedImageAdapter(image);
	}

	public PlanarImage getSourceImage(int index) {
		return (PlanarImage)sources.get(index);
	}

	public Vector<RenderedImage> getSources() {
		return sources;
	}

	public Object getProperty(String name) {
		return properties.getOrDefault(name, Image.UndefinedProperty);
	}

	public String[] getPropertyNames() {
		return properties.keySet().toArray(new String[0]);
	}

	/** Listeners hear "Rendering" when an edited RenderedOp drops its rendering. */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		_listeners.addPropertyChangeListener(listener);
	}

	void firePropertyChange(String name, Object oldValue, Object newValue) {
		_listeners.firePropertyChange(name, oldValue, newValue);
	}
}
