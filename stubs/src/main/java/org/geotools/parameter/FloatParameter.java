// Stands in for GeoTools' org.geotools.parameter.FloatParameter: a named floating-point parameter
// value, here Apache SIS' parameter value.
package org.geotools.parameter;

import org.apache.sis.parameter.DefaultParameterValue;
import org.opengis.parameter.ParameterDescriptor;

public class FloatParameter extends DefaultParameterValue<Double> {
	private static final long serialVersionUID = 1L;

	public FloatParameter(ParameterDescriptor<Double> descriptor) {
		super(descriptor);
	}
}
