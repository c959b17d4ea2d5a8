/*
 * Builds the column list for a table of shapefile features. The column names come from a supplier
 * that is read again on every getColumnData call. The exact name "Feature ID" becomes a feature-ID
 * column. Every other name becomes a per-attribute column, and columns keep the order the supplier
 * gives.
 */
package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.internal.view.classes.tables.AbstractTableViewerData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;

import java.util.Collection;
import java.util.function.Supplier;

import org.opengis.feature.simple.SimpleFeature;

class ShapefileUtilClosure2 extends AbstractTableViewerData<SimpleFeature> {

	private final Supplier _attributeNameProvider;

	ShapefileUtilClosure2(Supplier fFunction) {
		_attributeNameProvider = fFunction;
	}

	private ITableViewerColumnData<SimpleFeature> createAttributeColumn(
			String p_AttributeName) {
		return new ShapefileUtilClosure2x1(this, p_AttributeName);
	}

	private ITableViewerColumnData<SimpleFeature> createFIDColumn() {
		return new FidTableViewerColumnData(this);
	}
	
	private Collection<String> getAttributeNames() {
		// The raw supplier must yield a Collection of Strings; a non-collection fails this cast,
		// and a non-String element fails in the loop of getColumnData.
		return (Collection<String>) _attributeNameProvider.get();
	}

	@Override
	public ImmutableList<ITableViewerColumnData<SimpleFeature>> getColumnData() {
		ImmutableList.Builder<ITableViewerColumnData<SimpleFeature>> builder = ImmutableList
				.<ITableViewerColumnData<SimpleFeature>> builder();

		for (String attributeName : getAttributeNames()) {
			// The match is exact and case-sensitive; duplicate names in the supplier produce
			// duplicate columns.
			if ("Feature ID".equals(attributeName)) {
					builder.add(createFIDColumn());
			} else {
				builder.add(createAttributeColumn(attributeName));
			}
		}

		return builder.build();
	}

}
