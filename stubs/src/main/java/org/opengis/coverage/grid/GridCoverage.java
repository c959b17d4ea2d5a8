// Stands in for GeoAPI's org.opengis.coverage.grid.GridCoverage (GeoTools' fork; absent from geoapi
// 3.0.2). The callers only use its simple name, "GridCoverage".
package org.opengis.coverage.grid;

public interface GridCoverage {
}
