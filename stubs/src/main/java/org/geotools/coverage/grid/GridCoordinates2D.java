// Stands in for GeoTools' org.geotools.coverage.grid.GridCoordinates2D: the column and row of one grid cell.
package org.geotools.coverage.grid;

import java.awt.Point;

public class GridCoordinates2D extends Point {
	private static final long serialVersionUID = 1L;

	public GridCoordinates2D(int x, int y) {
		super(x, y);
	}
}
