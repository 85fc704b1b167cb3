/*
 * Stand-in for JADE (jpl.mipl.jade), the image display component, made for this project: only the
 * members its callers use, written from those callers.
 */
package jpl.mipl.jade;

import java.awt.Graphics;

/**
 * Paints over a JadeDisplay after the image, in image coordinates.
 */
public interface OverlayPainter {

	void paintOverlay(Graphics g);
}
