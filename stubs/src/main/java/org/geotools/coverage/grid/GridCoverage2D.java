// Stands in for GeoTools' org.geotools.coverage.grid.GridCoverage2D: a raster image, the world
// envelope of its full extent and the description of its bands.
package org.geotools.coverage.grid;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

import org.geotools.coverage.GridSampleDimension;
import org.geotools.geometry.Envelope2D;
import org.opengis.coverage.grid.GridCoverage;

public class GridCoverage2D implements GridCoverage {
	private final CharSequence name;
	private RenderedImage image;
	private final Envelope2D envelope;
	private final GridSampleDimension[] bands;

	public GridCoverage2D(CharSequence name, RenderedImage image, Envelope2D envelope, GridSampleDimension[] bands) {
		this.name = name;
		this.image = image;
		this.envelope = envelope;
		this.bands = bands.clone();
	}

	public Envelope2D getEnvelope2D() {
		return envelope;
	}

	public RenderedImage getRenderedImage() {
		return image;
	}

	public GridSampleDimension getSampleDimension(int band) {
		return bands[band];
	}

	/** Samples of the cell at the given column and row, band 0 first, into dest (or a new array when null). */
	public int[] evaluate(GridCoordinates2D cell, int[] dest) {
		final Raster tile = tileOf(cell);
		final int[] v = dest != null ? dest : new int[bands.length];
		for (int b = 0; b < Math.min(v.length, bands.length); b++) {
			v[b] = tile.getSample(cell.x, cell.y, b);
		}
		return v;
	}

	public float[] evaluate(GridCoordinates2D cell, float[] dest) {
		final Raster tile = tileOf(cell);
		final float[] v = dest != null ? dest : new float[bands.length];
		for (int b = 0; b < Math.min(v.length, bands.length); b++) {
			v[b] = tile.getSampleFloat(cell.x, cell.y, b);
		}
		return v;
	}

	public double[] evaluate(GridCoordinates2D cell, double[] dest) {
		final Raster tile = tileOf(cell);
		final double[] v = dest != null ? dest : new double[bands.length];
		for (int b = 0; b < Math.min(v.length, bands.length); b++) {
			v[b] = tile.getSampleDouble(cell.x, cell.y, b);
		}
		return v;
	}

	private Raster tileOf(GridCoordinates2D cell) {
		return image.getTile(tileX(cell.x), tileY(cell.y));
	}

	private int tileX(int column) {
		return Math.floorDiv(column - image.getTileGridXOffset(), image.getTileWidth());
	}

	private int tileY(int row) {
		return Math.floorDiv(row - image.getTileGridYOffset(), image.getTileHeight());
	}

	/** Makes the image compute the tiles that cover the given cells (column, row, width, height). */
	public void prefetch(Rectangle cells) {
		for (int ty = tileY(cells.y); ty <= tileY(cells.y + cells.height - 1); ty++) {
			for (int tx = tileX(cells.x); tx <= tileX(cells.x + cells.width - 1); tx++) {
				image.getTile(tx, ty);
			}
		}
	}

	public boolean dispose(boolean force) {
		if (image instanceof BufferedImage) {
			((BufferedImage) image).flush();
		}
		image = null;
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ", " + envelope + "]";
	}
}
