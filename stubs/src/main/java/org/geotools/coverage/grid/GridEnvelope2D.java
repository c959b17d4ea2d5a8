// Stands in for GeoTools' org.geotools.coverage.grid.GridEnvelope2D: a range of grid cells (column,
// row, width, height).
package org.geotools.coverage.grid;

import java.awt.Rectangle;

public class GridEnvelope2D extends Rectangle {
	private static final long serialVersionUID = 1L;

	public GridEnvelope2D(int x, int y, int width, int height) {
		super(x, y, width, height);
	}

	/** Number of cells along dimension 0 (columns) or 1 (rows). */
	public int getSpan(int dimension) {
		switch (dimension) {
		case 0:
			return width;
		case 1:
			return height;
		default:
			throw new IndexOutOfBoundsException("Dimension " + dimension + " of a 2-D grid envelope");
		}
	}
}
