/*
 * Stand-in for JADE (jpl.mipl.jade), the image display component, made for this project: only the
 * members its callers use, written from those callers.
 */
package jpl.mipl.jade;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.PlanarImage;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Shows an image in image coordinates, then its overlays. When the image is an operation node that
 * gets edited (a new zoom or channel mix), the display takes its new size and pixels.
 */
public class JadeDisplay extends JComponent {

	private final RenderedImage _image;
	private final List<OverlayPainter> _overlays = new ArrayList<>();

	private JadeDisplay(RenderedImage image) {
		_image = image;
		if (image instanceof PlanarImage)
			((PlanarImage)image).addPropertyChangeListener(e -> {
				revalidate();
				repaint();
			});
	}

	/**
	 * A scroll pane of the given preferred size whose view is the display of the image. Panning is
	 * left to the scroll bars, whatever mouseScroller says.
	 */
	public static JScrollPane createDisplay(RenderedImage image, int width, int height, boolean mouseScroller) {
		JScrollPane pane = new JScrollPane(new JadeDisplay(image));
		pane.setPreferredSize(new Dimension(width, height));
		return pane;
	}

	public Dimension getPreferredSize() {
		return new Dimension(_image.getWidth(), _image.getHeight());
	}

	public void addOverlayPainter(OverlayPainter painter) {
		_overlays.add(painter);
		repaint();
	}

	/** Accepted; the display always paints straight from the image. */
	public void setRepaintPolicy(int policy) {
	}

	protected void paintComponent(Graphics g) {
		((Graphics2D)g).drawRenderedImage(_image, new AffineTransform());
		for (OverlayPainter overlay : _overlays)
			overlay.paintOverlay(g);
	}
}
