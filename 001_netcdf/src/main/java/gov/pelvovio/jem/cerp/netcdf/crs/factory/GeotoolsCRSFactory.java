/*
 * Builds GeoTools coordinate reference systems from netCDF projections or from Well Known Text.
 * For a Projection, createGeotoolsCRS reduces the ellipsoid parameters to a semi-major axis and
 * inverse flattening and makes a geographic CRS, whose datum comes from CerpDatumFactory. Unless
 * the projection is lat/lon, createProjectedCRS then wraps that CRS, choosing an operation method
 * from the grid mapping name, copying mapped parameters and building axes in units converted by
 * parseUnitJavax. The WKT path parses with GeoTools, then rebuilds the geographic part the same
 * way.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.cerp.netcdf.constants.CRSType;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.measure.format.UnitFormat;
import javax.measure.spi.ServiceProvider;

import org.apache.log4j.Logger;
import org.geotools.factory.BasicFactories;
import org.geotools.referencing.factory.ReferencingObjectFactory;
import org.opengis.parameter.ParameterNotFoundException;
import org.opengis.parameter.ParameterValueGroup;
import org.opengis.util.FactoryException;
import org.opengis.referencing.crs.CRSFactory;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.cs.AxisDirection;
import org.opengis.referencing.cs.CSFactory;
import org.opengis.referencing.cs.CartesianCS;
import org.opengis.referencing.cs.CoordinateSystemAxis;
import org.opengis.referencing.cs.EllipsoidalCS;
import org.opengis.referencing.datum.GeodeticDatum;
import org.opengis.referencing.operation.Conversion;
import org.opengis.referencing.operation.CoordinateOperationFactory;
import org.opengis.referencing.operation.OperationMethod;

import si.uom.NonSI;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.LambertConformal;
import ucar.unidata.util.Parameter;
import ucar.units.ScaledUnit;
import ucar.units.Unit;

/**
 * Factory to create a coordinate reference system based on a netCDF CRS. This is
 * used by Geotools, which is the coordinate transformation library.
 * 
 * 
 */
public final class GeotoolsCRSFactory {

	private static final Logger log = Logger.getLogger(GeotoolsCRSFactory.class);

	/**
	 * Axes are in degrees and the ellipsoidal CS lists the east axis before the north axis, so
	 * coordinates are ordered (lon, lat).
	 */
	public static GeographicCRS createGeographicCRS(final double p_SemiMajor, final double p_InvFlattening,
			final double p_PrimeMeridian) throws FactoryException {
		final ReferencingObjectFactory refObFactory = new ReferencingObjectFactory();
		final GeodeticDatum datum = CerpDatumFactory.getDatum(p_SemiMajor, p_InvFlattening, p_PrimeMeridian);
		final Map<String, Object> map = Maps.newHashMap();

		// Define the Geographic coordinate system axes.
		map.put("name", "Northing");
		final CoordinateSystemAxis northAxis = refObFactory.createCoordinateSystemAxis(map, "N", AxisDirection.NORTH,
				NonSI.DEGREE_ANGLE);
		map.clear();
		map.put("name", "Easting");
		final CoordinateSystemAxis eastAxis = refObFactory.createCoordinateSystemAxis(map, "E", AxisDirection.EAST,
				NonSI.DEGREE_ANGLE);
		map.clear();
		map.put("name", "EllipsoidalCS");

		final EllipsoidalCS tempEllipsoidalCS = refObFactory.createEllipsoidalCS(map, eastAxis, northAxis);
		map.clear();
		map.put("name", "Geographic CRS");

		final GeographicCRS geoCRS = refObFactory.createGeographicCRS(map, datum, tempEllipsoidalCS);

		return geoCRS;
	}

	public static SingleCRS createGeotoolsCRS(final Projection p_Projection, final Unit p_CoordUnits) throws Exception {
		Preconditions.checkNotNull(p_Projection, "Projection required.");
		Preconditions.checkNotNull(p_CoordUnits, "Coordinate units required.");

		Double semiMajor = null;
		Double semiMinor = null;
		Double invFlattening = null;
		Double primeMeridian = 0.0;

		// Collect the ellipsoid and prime meridian parameters of the projection
		final List<Parameter> projImplParams = p_Projection.getProjectionParameters();

		// Names are matched case-insensitively, a name seen twice keeps its last value, and the
		// prime meridian stays 0 when absent.
		for (final Parameter tempParam : projImplParams) {

			if (tempParam.getName().equalsIgnoreCase("longitude_of_prime_meridian")) {
				primeMeridian = tempParam.getNumericValue();

			}
			else if (tempParam.getName().equalsIgnoreCase("semi_major_axis")) {
				semiMajor = tempParam.getNumericValue();
			}
			else if (tempParam.getName().equalsIgnoreCase("semi_minor_axis")) {
				semiMinor = tempParam.getNumericValue();
			}
			else if (tempParam.getName().equalsIgnoreCase("inverse_flattening")) {
				invFlattening = tempParam.getNumericValue();
			}
		}

		if (semiMajor != null) {
			Boolean isKm = false;
			String semiMajorString = semiMajor.toString();
			// Four digits before the decimal point are read as kilometres: 6378.137 yields "6378"
			// and is scaled to 6378137.0, while 6378137.0 has seven digits and is left alone. A
			// given semi-minor axis is then scaled the same way.
			semiMajorString = semiMajorString.substring(0, semiMajorString.indexOf("."));
			if (semiMajorString.length() == 4) {
				isKm = true;
				semiMajor = semiMajor * 1000;
			}

			// If the minor is given, then assume the inverse flattening has to
			// be calculated.
			if (semiMinor != null) {
				if (isKm) {
					semiMinor = semiMinor * 1000;
				}
				// Inverse flattening is a / (a − b); e.g. a = 6378137 and b = 6356752.314245 give
				// 6378137 / 21384.685755 ≈ 298.2572. Equal axes give 0, which CerpDatumFactory
				// treats as a sphere.
				if (Double.compare(semiMajor, semiMinor) != 0) {
					invFlattening = semiMajor / (semiMajor - semiMinor);
				}
				else {
					invFlattening = 0.0;
				}
			}
			else if (invFlattening != null) {
				// Derives b = a(1 − 1/f), with 0 again meaning a sphere where b = a.
				if (Double.compare(invFlattening, 0) == 0) {
					semiMinor = semiMajor;
				}
				else {
					final double f = 1 / invFlattening;
					final double b = (1 - f) * semiMajor;
					semiMinor = b;
				}
			}
		}
		else {
			// No ellipsoid given: default to WGS84
			semiMajor = 6378137.0;
			semiMinor = 6356752.314245;
			invFlattening = 298.257223563;
		}

		// Only semi-major and inverse flattening reach the datum; if only a semi-major was found,
		// inverse flattening is still null and firstNonNull turns it into 0, so a sphere is built.
		GeographicCRS geoCRS;

		// Grab the datum, Define the reference frame, CoordinateReferenceSystem
		geoCRS = createGeographicCRS(semiMajor, MoreObjects.firstNonNull(invFlattening, 0.0), primeMeridian);

		// Projections.isLatLon decides which CRS is returned; the geographic CRS is the base of
		// the projected one either way.
		if (!Projections.isLatLon(p_Projection)) {
			// get a projected coordinate system
			final ProjectedCRS projCRS = createProjectedCRS(geoCRS, p_Projection, p_CoordUnits);

			return projCRS;
		}
		else {
			return geoCRS;
		}
	}

	public static SingleCRS createGeotoolsCRS(String p_WKT) throws Exception {
		Preconditions.checkNotNull(p_WKT, "Well Known Text cannot be null.");

		final BasicFactories basicFactories = new BasicFactories(null);
		final CRSFactory crsFactory = basicFactories.getCRSFactory();

		// Remove the axis information before parsing
		p_WKT = p_WKT.replaceAll("AXIS.*?],?", "");
		p_WKT = p_WKT.replaceAll(",\\s*?]", "]");
		final SingleCRS singleCRS = (SingleCRS) crsFactory.createFromWKT(p_WKT);
		final GeodeticDatum datum = (GeodeticDatum) singleCRS.getDatum();
		final double semiMajor = datum.getEllipsoid().getSemiMajorAxis();
		final double inverseFlattening = datum.getEllipsoid().getInverseFlattening();
		final double primeMeridian = datum.getPrimeMeridian().getGreenwichLongitude();
		// Rebuilds the geographic part from the parsed ellipsoid and meridian, so it gets this
		// class's axes and, for a known ellipsoid, the authority datum.
		final GeographicCRS geoCRS = createGeographicCRS(semiMajor, inverseFlattening, primeMeridian);
		if (singleCRS instanceof GeographicCRS) {
			return geoCRS;
		}
		else if (singleCRS instanceof ProjectedCRS) {

			// The projected result keeps the parsed conversion, Cartesian CS and name, but sits on
			// the rebuilt geographic base.
			final Conversion conversion = ((ProjectedCRS) singleCRS).getConversionFromBase();
			final CartesianCS cartesianCS = ((ProjectedCRS) singleCRS).getCoordinateSystem();

			// Name the projected CRS after the parsed CRS.
			final Map<String, Object> properties = new HashMap<String, Object>();

			properties.put("name", singleCRS.getName().toString());

			// Define the Projected coordinate system
			final ProjectedCRS projectedCRS = crsFactory.createProjectedCRS(properties, geoCRS, conversion, cartesianCS);
			return projectedCRS;
		}
		else {

			// Any parsed CRS that is neither geographic nor projected ends here.
			throw new Exception("Unable to parse WKT as either Geographic or Projected CRS");
		}
	}

	public static ProjectedCRS createProjectedCRS(final GeographicCRS p_GeoCRS, final Projection p_Projection,
			final Unit p_CoordUnits) throws Exception {
		Preconditions.checkNotNull(p_GeoCRS, "Geographic CRS required.");
		Preconditions.checkNotNull(p_Projection, "Projection required.");
		Preconditions.checkNotNull(p_CoordUnits, "Coordinate units required.");

		final BasicFactories basicFactories = new BasicFactories(null);
		final CRSFactory crsFactory = basicFactories.getCRSFactory();
		final CoordinateOperationFactory coordOpFactory = basicFactories.getCoordinateOperationFactory();

		// Find the projection type that corresponds to the projection

		OperationMethod opMethod = null;

		final String gridMappingName = getGridMappingName(p_Projection);

		// Lambert conformal uses 1SP when the first standard parallel equals the origin latitude
		// exactly, otherwise 2SP; e.g. parallel 25 with origin 25 gives 1SP, parallel 33 with
		// origin 23 gives 2SP. The casts require the projection to be a LambertConformal.
		if (gridMappingName.equals(CRSType.LAMBERT_CONFORMAL_CONIC1.getGridMappingName())
				|| gridMappingName.equals(CRSType.LAMBERT_CONFORMAL_CONIC2.getGridMappingName())) {

			// Lambert Conic Conformal (1SP vs. 2SP)

			// check parallel1 == origin_Lat.
			final double parallelOne = ((LambertConformal) p_Projection).getParallelOne();
			final double latOfOrigin = ((LambertConformal) p_Projection).getOriginLat();
			if (Double.compare(parallelOne, latOfOrigin) == 0) {
				opMethod = CRSType.LAMBERT_CONFORMAL_CONIC1.createOperationMethod();
			}
			else {
				opMethod = CRSType.LAMBERT_CONFORMAL_CONIC2.createOperationMethod();
			}
		}
		else if (gridMappingName.equals(CRSType.ALBERS_CONICAL_EQUAL_AREA.getGridMappingName())) {

			opMethod = CRSType.ALBERS_CONICAL_EQUAL_AREA.createOperationMethod();

		}
		else if (gridMappingName.equals(CRSType.LAMBERT_AZIMUTHAL_EQUAL_AREA.getGridMappingName())) {

			opMethod = CRSType.LAMBERT_AZIMUTHAL_EQUAL_AREA.createOperationMethod();

		}
		else if (gridMappingName.equals(CRSType.MERCATOR1.getGridMappingName())
				|| gridMappingName.equals(CRSType.MERCATOR2.getGridMappingName())) {
			// check for parallel...
			final List<Parameter> params = p_Projection.getProjectionParameters();

			// Any parameter named exactly standard_parallel selects Mercator 2SP; without one, 1SP
			// is used.
			for (final Parameter parameter : params) {

				if (parameter.getName().equals("standard_parallel")) {
					opMethod = CRSType.MERCATOR2.createOperationMethod();
					break;
				}
			}

			if (opMethod == null) {
				opMethod = CRSType.MERCATOR1.createOperationMethod();
			}
		}
		else if (gridMappingName.equals(CRSType.ORTHOGRAPHIC.getGridMappingName())) {

			opMethod = CRSType.ORTHOGRAPHIC.createOperationMethod();

		}
		else if (gridMappingName.equals(CRSType.POLAR_STEREOGRAPHIC.getGridMappingName())) {

			opMethod = CRSType.POLAR_STEREOGRAPHIC.createOperationMethod();

		}
		else if (gridMappingName.equals(CRSType.STEREOGRAPHIC.getGridMappingName())) {

			opMethod = CRSType.STEREOGRAPHIC.createOperationMethod();

		}
		else if (gridMappingName.equals(CRSType.TRANSVERSE_MERCATOR.getGridMappingName())) {

			opMethod = CRSType.TRANSVERSE_MERCATOR.createOperationMethod();

		}
		// Grid mapping names outside the branches above leave opMethod null.
		if (opMethod == null) {

			// couldn't find projection type.
			throw new Exception("Unable to find projection type for projection: " + p_Projection.getName());
		}

		// Starts from the method's default parameter values, and only netCDF parameters that have
		// a mapping overwrite them.
		final ParameterValueGroup pvg = opMethod.getParameters().createValue();

		final List<Parameter> projImplParams = p_Projection.getProjectionParameters();

		final ProjectionParameterMapping paramMap = ProjectionParamMappingFactory
				.createProjectionParamMapping(p_Projection);

		for (final Parameter netcdfParam : projImplParams) {
			final String netcdfParamName = netcdfParam.getName();
			final String[] geotoolsParam = paramMap.getGeotoolsParameter(netcdfParamName);

			// Parameters the mapping does not know are skipped.
			if (geotoolsParam == null) {
				continue;
			}

			// False easting and northing are divided by 1000 before being set, e.g. 500000 becomes
			// 500.
			if (netcdfParamName.equalsIgnoreCase("false_easting")
					|| netcdfParamName.equalsIgnoreCase("false_northing")) {
				pvg.parameter(geotoolsParam[0]).setValue(netcdfParam.getNumericValue() / 1000);

			}
			else if (netcdfParamName.equals("standard_parallel")) {

				// One or two standard parallels
				final double[] values = netcdfParam.getNumericValues();

				// standard_parallel may carry one or two values: the first goes to the first
				// mapped name, and a second, if present, to the second, so two values need a
				// two-name mapping.
				if (values.length > 0) {
					pvg.parameter(geotoolsParam[0]).setValue(values[0]);
				}

				if (values.length > 1) {
					pvg.parameter(geotoolsParam[1]).setValue(values[1]);
				}
			}
			else {

				try {
					pvg.parameter(geotoolsParam[0]).setValue(netcdfParam.getNumericValue());
				}
				catch (final ParameterNotFoundException ex) {
					// A missing target name is tolerated only for the three ellipsoid names; any
					// other missing name propagates out of the method.
					if (geotoolsParam[0].equalsIgnoreCase("inverse_flattening")
							|| geotoolsParam[0].equalsIgnoreCase("semi_minor")
							|| geotoolsParam[0].equalsIgnoreCase("semi_major")) {
						continue;
					}
					throw ex;
				}

			}
		}

		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("name", opMethod.getName());

		// Create the Conversion object, which defines transformation between
		// geographic CRS and Projected CRS.

		final Conversion conversion = coordOpFactory.createDefiningConversion(properties, opMethod, pvg);
		final Unit unit = p_CoordUnits;

		// Axis units come from the netCDF unit, and parseUnitJavax throws IllegalArgumentException
		// when no conversion works.
		final javax.measure.Unit javaxUnit = parseUnitJavax(unit);

		final CSFactory csFactory = basicFactories.getCSFactory();

		// Define the projected coordinate system axes.
		properties.clear();
		properties.put("name", "Easting");
		// Projected axes are x east then y north, both in the coordinate units.
		final CoordinateSystemAxis eastAxis = csFactory.createCoordinateSystemAxis(properties, "x", AxisDirection.EAST,
				javaxUnit);
		properties.clear();
		properties.put("name", "Northing");
		final CoordinateSystemAxis northAxis = csFactory.createCoordinateSystemAxis(properties, "y", AxisDirection.NORTH,
				javaxUnit);

		properties.clear();
		properties.put("name", "CartesianCS");
		final CartesianCS cartesianCS = csFactory.createCartesianCS(properties, eastAxis, northAxis);

		// Name the projected CRS after the operation method.
		properties.clear();

		// Both the conversion and the projected CRS are named after the operation method.
		properties.put("name", opMethod.getName());

		// Define the Projected coordinate system
		final ProjectedCRS projectedCRS = crsFactory.createProjectedCRS(properties, p_GeoCRS, conversion, cartesianCS);

		return projectedCRS;
	}

	/**
	 * Returns the string value of the first parameter named exactly grid_mapping_name, or null
	 * when there is none.
	 */
	private static String getGridMappingName(final Projection p_Projection) {
		final List<Parameter> paraList = p_Projection.getProjectionParameters();
		for (final Parameter par : paraList) {
			if (par.getName().equals("grid_mapping_name")) {
				return par.getStringValue();
			}
		}
		return null;
	}

	/**
	 * Parse ucar.units.Unit as javax.measure.unit.Unit
	 * 
	 * @param p_Unit
	 * @return parsed units
	 */
	protected static javax.measure.Unit parseUnitJavax(final Unit p_Unit) {
		final UnitFormat javaxFormat = ServiceProvider.current().getFormatService().getUnitFormat();
		try {
			// The unit's own symbol is parsed first, and any failure is logged before the
			// fallback.
			return javaxFormat.parse(p_Unit.getSymbol());
		}
		catch (final Exception e) {
			log.warn(String.format("Unable to parse unit: %s", p_Unit), e);
			// For a ScaledUnit, the derived unit's symbol is parsed and multiplied by the scale;
			// e.g. scale 1000 over a derived unit whose symbol is m gives m multiplied by 1000.
			// Any other unit, or a second failure, reaches the throw below.
			if (p_Unit instanceof ScaledUnit) {
				final ScaledUnit scaledUnit = (ScaledUnit) p_Unit;
				try {
					final javax.measure.Unit unit = javaxFormat.parse(scaledUnit.getDerivedUnit().getSymbol());
					return unit.multiply(scaledUnit.getScale());
				}
				catch (final Exception e1) {
					log.warn(String.format("Unable to parse unit: %s", p_Unit), e1);
				}
			}
		}

		throw new IllegalArgumentException("ucar.units.Unit could not be converted to javax.measure.unit.Unit: "
				+ p_Unit);
	}
}
