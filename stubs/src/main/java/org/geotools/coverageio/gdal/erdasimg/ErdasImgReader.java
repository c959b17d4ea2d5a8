// Stands in for GeoTools' org.geotools.coverageio.gdal.erdasimg.ErdasImgReader, the ERDAS Imagine reader
// through native GDAL: not available here, so none is ever made.
package org.geotools.coverageio.gdal.erdasimg;

import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;

public abstract class ErdasImgReader extends AbstractGridCoverage2DReader {
}
