// Stands in for GeoTools' org.geotools.parameter.Parameter: a named parameter value of any type,
// here Apache SIS' parameter value.
package org.geotools.parameter;

import org.apache.sis.parameter.DefaultParameterValue;
import org.opengis.parameter.ParameterDescriptor;

public class Parameter<T> extends DefaultParameterValue<T> {
	private static final long serialVersionUID = 1L;

	public Parameter(ParameterDescriptor<T> descriptor) {
		super(descriptor);
	}
}
