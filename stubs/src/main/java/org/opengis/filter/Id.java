// Stands in for GeoTools' org.opengis.filter.Id (not served): a filter that passes the features
// with the given identifiers.
package org.opengis.filter;

public interface Id extends Filter {
}
