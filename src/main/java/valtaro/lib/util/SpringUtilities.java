package valtaro.lib.util;

import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid layout on top of a SpringLayout.
 */
public class SpringUtilities {

	/**
	 * Lays out the rows x cols components of parent, added row by row, as a grid: each column is
	 * as wide as its widest component and each row as tall as its tallest. The first cell starts at
	 * (initialX, initialY), cells are xPad and yPad apart, and parent is sized to hold the grid with
	 * that padding after the last column and row. parent must already use a SpringLayout.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX,
			int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout)parent.getLayout();
		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			// Grows to the widest component of column c. Components are taken row by row, so cell
			// (r, c) is component r*cols + c, and parent needs at least rows*cols of them.
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, Spring.width(parent.getComponent(r * cols + c)));
			}
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(r * cols + c));
				cell.setX(x);
				cell.setWidth(width);
			}
			// Each column adds its width plus xPad, so x ends one pad past the last column.
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}
		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, Spring.height(parent.getComponent(r * cols + c)));
			}
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints cell = layout.getConstraints(parent.getComponent(r * cols + c));
				cell.setY(y);
				cell.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}
		SpringLayout.Constraints whole = layout.getConstraints(parent);
		// With initialX 5, widths 40 and 60 and xPad 3, the east edge is 5 + 43 + 63 = 111.
		whole.setConstraint(SpringLayout.EAST, x);
		whole.setConstraint(SpringLayout.SOUTH, y);
	}
}
