/*
 * Supplies one read-only table column for simple features, where the header text is the attribute
 * name and each cell's value is read from the feature under that same name.
 */
package gov.pelvovio.jem.spatial.model.shp;

import gov.pelvovio.jem.internal.view.classes.tables.ReadOnlyTableViewerColumnData;

import org.opengis.feature.simple.SimpleFeature;

class ShapefileUtilClosure2x1 extends ReadOnlyTableViewerColumnData<SimpleFeature> {
  private final ShapefileUtilClosure2 parent;
  private final String attributeName;

  ShapefileUtilClosure2x1(ShapefileUtilClosure2 p_Parent, String p_AttributeName) {
    parent = p_Parent;
    attributeName = p_AttributeName;
  }

  public String getText() {
    return attributeName;
  }

  @Override
  public Object getValue(SimpleFeature p_Element) {
    // Looks up by name, so the header and each cell refer to the same attribute.
    return p_Element.getAttribute(attributeName);
  }
}
