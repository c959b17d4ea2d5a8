// Stands in for GeoTools' org.geotools.coverage.grid.io.AbstractGridFormat: a raster file format, which
// tells whether it reads a source and gives a reader for it.
package org.geotools.coverage.grid.io;

import java.util.Map;

import org.apache.sis.parameter.DefaultParameterDescriptorGroup;
import org.geotools.referencing.crs.DefaultEngineeringCRS;
import org.geotools.util.factory.Hints;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public abstract class AbstractGridFormat {
	public abstract boolean accepts(Object source, Hints hints);

	/** A reader for the source, or null when this format cannot read it. */
	public abstract AbstractGridCoverage2DReader getReader(Object source);

	/** The read parameters of this format: none, since the readers here read the whole raster as it is. */
	public ParameterValueGroup getReadParameters() {
		return new DefaultParameterDescriptorGroup(Map.of("name", getClass().getSimpleName()), 1, 1).createValue();
	}

	/** The CRS of a raster whose file says nothing about its coordinate reference system. */
	public static CoordinateReferenceSystem getDefaultCRS() {
		return DefaultEngineeringCRS.GENERIC_2D;
	}
}
