/*
 * Recomputes what the example grid should contain so reader output can be checked. Cell indices
 * are row-major over NUM_COLUMNS. getXIndex and getYIndex split an index into column and row,
 * getVertices builds the four corners around the cell's position, and getValue gives a fixed float
 * for each time, row and column.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.example;

import com.google.common.collect.ImmutableList;

import org.locationtech.jts.geom.Coordinate;

public final class ExampleUtilUG {
    public static float getValue(int timeIndex, int yIndex, int xIndex) {
        // Synthetic test value derived from the time, row and column indices
        int x = -xIndex + 150;
        int y = -yIndex + 200;
        int t = -timeIndex + 5;
        return (float) Math.log(x * x + y * y + Math.abs(t * t * x * y) + 1);
    }

    public static Iterable<Coordinate> getVertices(int cellIndex) {
        int xIndex = getXIndex(cellIndex);
        int yIndex = getYIndex(cellIndex);

        // Get cell center
        double x = ExampleConstantsUG.X_UPPER_LEFT_CORNER + (xIndex * ExampleConstantsUG.X_CELL_SIZE);
        double y = ExampleConstantsUG.Y_UPPER_LEFT_CORNER - (yIndex * ExampleConstantsUG.Y_CELL_SIZE);

        // Compute vertices from cell center
        double xHalfWidth = ExampleConstantsUG.X_CELL_SIZE / 2.;
        double yHalfWidth = ExampleConstantsUG.Y_CELL_SIZE / 2.;
        Coordinate upperLeft = new Coordinate(x - xHalfWidth, y + yHalfWidth);
        Coordinate upperRight = new Coordinate(x + xHalfWidth, y + yHalfWidth);
        Coordinate lowerRight = new Coordinate(x + xHalfWidth, y - yHalfWidth);
        Coordinate lowerLeft = new Coordinate(x - xHalfWidth, y - yHalfWidth);

        // Order is upper-left, upper-right, lower-right, lower-left. The reader compares vertices
        // by position, so this order must match what the file stores.
        return ImmutableList.of(upperLeft, upperRight, lowerRight, lowerLeft);
    }

    public static int getXIndex(int cellIndex) {
        // For example, 301 % 300 = 1, and 301 / 300 = 1 below.
        int xIndex = cellIndex % ExampleConstantsUG.NUM_COLUMNS;
        return xIndex;
    }

    public static int getYIndex(int cellIndex) {
        int yIndex = cellIndex / ExampleConstantsUG.NUM_COLUMNS;
        return yIndex;
    }

    private ExampleUtilUG() {
    }
}
