// Stands in for GeoTools' org.geotools.coverage.GridSampleDimension: the number type and the value
// categories (such as no data) of one band of a coverage.
package org.geotools.coverage;

import java.util.List;

import org.opengis.coverage.SampleDimensionType;

public class GridSampleDimension {
	private final SampleDimensionType type;
	private final List<Category> categories;

	public GridSampleDimension(SampleDimensionType type, List<Category> categories) {
		this.type = type;
		this.categories = List.copyOf(categories);
	}

	public SampleDimensionType getSampleDimensionType() {
		return type;
	}

	public List<Category> getCategories() {
		return categories;
	}
}
