/*
 * Supplies the "Feature ID" column of a read-only feature table, showing each feature's ID as
 * given by ShapeModel.getFID.
 */
package gov.pelvovio.jem.spatial.model.shp;

import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;

import org.opengis.feature.simple.SimpleFeature;

class FidTableViewerColumnData extends ReadOnlyTableViewerColumnData<SimpleFeature> {

	final ShapefileUtilClosure2 m_TableData;

	FidTableViewerColumnData(ShapefileUtilClosure2 p_TableData) {
		m_TableData = p_TableData;
	}

	public String getText() {
		return "Feature ID";
	}

	@Override
	public Object getValue(SimpleFeature p_Element) {
		return ShapeModel.getFID(p_Element);
	}

}
