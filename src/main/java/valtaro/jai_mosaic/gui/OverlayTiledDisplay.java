/*
 * Builds a red grid overlay marking each tile of a mosaic. The constructor rewrites each tile's
 * x/y origin in place so the smallest coordinates become zero and y is flipped. setScale turns
 * each origin into five scaled corner points, and paintOverlay draws from them only while the
 * overlay is switched on. The constructor calls setScale(1.0), so points exist before any paint.
 */
package valtaro.jai_mosaic.gui;

import java.awt.Color;
import java.awt.Graphics;

import jpl.mipl.jade.OverlayPainter;

public class OverlayTiledDisplay implements OverlayPainter {

	/**
	 * Indexed [x][y][0 or 1] for a tile's x and y origin. This is the caller's own array, so the
	 * constructor's shifts change it for the caller too. It must be rectangular and non-empty,
	 * since sizes are read from index 0.
	 */
	double[][][] _locations;
	/**
	 * Holds five points per tile in order: top-left, top-right, bottom-right, bottom-left, then
	 * top-left again.
	 */
	double[][] _overlay_grids;
	
	int _height, _width;
	
	double _scale;
	
	boolean _onOff;
	
	public OverlayTiledDisplay(double[][][] newLocations, int width, int height) {
		_locations = newLocations;
		_height = height;
		_width = width;
		_onOff = false;
		
		_overlay_grids = new double[5*newLocations.length*newLocations[0].length][2];
		
		double dMinY = Double.MAX_VALUE, dMinX = Double.MAX_VALUE, dMaxY = -Double.MAX_VALUE, dMaxX = -Double.MAX_VALUE;
		
		for (int x = 0; x < _locations.length; x++) {
			for (int y = 0; y < _locations[0].length; y++) {
				if (_locations[x][y][0] < dMinX) dMinX = _locations[x][y][0];
				if (_locations[x][y][1] < dMinY) dMinY = _locations[x][y][1];
				
				if (_locations[x][y][0] > dMaxX) dMaxX = _locations[x][y][0];
				if (_locations[x][y][1] > dMaxY) dMaxY = _locations[x][y][1];
			}
		}
		
		for (int x = 0; x < _locations.length; x++) {
			for (int y = 0; y < _locations[0].length; y++) {
				_locations[x][y][0] -= dMinX;
				_locations[x][y][1] -= dMinY;
			}
		}
		
		// After the shift the minima are zero and the maxima hold the spans.
		dMaxX -= dMinX; dMinX -= dMinX;
		dMaxY -= dMinY; dMinY -= dMinY;
		
		// flip the y axis
		for (int x = 0; x < _locations.length; x++) {
			for (int y = 0; y < _locations[0].length; y++) {
				// Together with the negation this maps y to dMaxY - y; with a span of 100, y = 30
				// becomes 70.
				_locations[x][y][1] -= dMaxY;
				_locations[x][y][1] = -_locations[x][y][1];
			}
		}
		
		setScale(1.0);
	}
	
	public void paintOverlay(Graphics g) {
		if (_onOff) {
			g.setColor(Color.RED);
		
			// Draws two edges per tile, the right edge (points 1 to 2) and the bottom edge (points
			// 2 to 3), truncated to int pixels.
			for (int i = 0; i < _overlay_grids.length-1; i+=5) {
				g.drawLine((int)_overlay_grids[i+2][0], (int)_overlay_grids[i+2][1], (int)_overlay_grids[(i+2)+1][0], (int)_overlay_grids[(i+2)+1][1]);
				g.drawLine((int)_overlay_grids[i+1][0], (int)_overlay_grids[i+1][1], (int)_overlay_grids[(i+1)+1][0], (int)_overlay_grids[(i+1)+1][1]);
			}
		}
	}

	public void setScale(double scale) {
		int jsize = _locations[0].length;
		
		for (int i = 0; i < _locations.length; i++) 
			for (int j = 0; j < _locations[0].length; j++) {
				// Each tile's block starts at (j + i*jsize)*5; with jsize 3, tile i=1, j=2 fills
				// slots 25 to 29.
				_overlay_grids[(j+i*jsize)*5+0][0] = _locations[i][j][0]*scale;
				_overlay_grids[(j+i*jsize)*5+0][1] = _locations[i][j][1]*scale;
			
				_overlay_grids[(j+i*jsize)*5+1][0] = (_locations[i][j][0]+_width)*scale;
				_overlay_grids[(j+i*jsize)*5+1][1] = _locations[i][j][1]*scale;
				
				_overlay_grids[(j+i*jsize)*5+2][0] = (_locations[i][j][0]+_width)*scale;
				_overlay_grids[(j+i*jsize)*5+2][1] = (_locations[i][j][1]+_height)*scale;
				
				_overlay_grids[(j+i*jsize)*5+3][0] = _locations[i][j][0]*scale;
				_overlay_grids[(j+i*jsize)*5+3][1] = (_locations[i][j][1]+_height)*scale;
				
				_overlay_grids[(j+i*jsize)*5+4][0] = _locations[i][j][0]*scale;
				_overlay_grids[(j+i*jsize)*5+4][1] = _locations[i][j][1]*scale;
			}	
		_scale = scale;
	}
	
	public void setOnOff(boolean onOff) {
		_onOff = onOff;
	}
}
