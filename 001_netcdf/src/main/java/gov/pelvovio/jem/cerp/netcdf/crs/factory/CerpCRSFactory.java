package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import static com.google.common.base.Preconditions.checkNotNull;
import static gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName;

import gov.pelvovio.jem.cerp.netcdf.constants.CRSType;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.geotools.referencing.ReferencingFactoryFinder;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.SingleCRS;

import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.units.SimpleUnit;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;
import ucar.units.ConversionException;
import ucar.units.NoSuchUnitException;
import ucar.units.PrefixDBException;
import ucar.units.SpecificationException;
import ucar.units.Unit;
import ucar.units.UnitDBException;
import ucar.units.UnitFormat;
import ucar.units.UnitFormatManager;
import ucar.units.UnitParseException;
import ucar.units.UnitSystemException;

/**
 * Factory methods for creating instances of {@link CerpCRS}.
 *
 */
public final class CerpCRSFactory {

	/**
	 * Logging object.
	 */
	private static final Logger log = Logger.getLogger(CerpCRSFactory.class);

	/**
	 * Unit symbol for kilometer.
	 */
	private static final String UNIT_KM = "km";

	/**
	 * If not already present, add the ellipsoid parameters
	 * <p>
	 * <ul>
	 * <li>semi_major_axis</li>
	 * <li>semi_minor_axis</li>
	 * <li>inverse_flattening</li>
	 * </ul>
	 * to the projection parameter list if the parameters
	 * are present in the netcdf variable.
	 * </p>
	 *
	 * @param p_GridMappingVariable
	 *          input netcdf {@link Variable}, must not be <code>null</code>.
	 * @param p_Projection
	 *          input {@link Projection}, must not be <code>null</code>.
	 * @param p_NewProjectionParameters
	 *          list of projection parameters to add to.
	 */
	public static void addEllipsoidParameters(final Variable p_GridMappingVariable,
			final Projection p_Projection,
			final List<Parameter> p_NewProjectionParameters) {

		// Only these three ellipsoid names are copied; an attribute missing from the variable is
		// skipped rather than added with a default.
		for (final String parameterName : Arrays.asList("semi_major_axis", "semi_minor_axis", "inverse_flattening")) {
			final Attribute attribute = p_GridMappingVariable.findAttribute(parameterName);

			// A parameter the projection already carries wins over the file's attribute, so each
			// name is added at most once from here.
			if (attribute != null && !getProjectionParameter(p_Projection, parameterName).isPresent()) {
				p_NewProjectionParameters.add(new Parameter(parameterName, attribute.getNumericValue().doubleValue()));
			}
		}

	}

	/**
	 * Add the false easting and northing projection parameters for
	 * projection types that expect them.
	 * <ul>
	 * <li>False easting</li>
	 * <li>False northing</li>
	 * </ul>
	 *
	 * @param p_GridMappingVariable
	 *          input grid mapping variable, must not be <code>null</code>.
	 * @param p_ProjectionName
	 *          name for the projection, must not be <code>null</code>.
	 * @param p_CoordinateUnits
	 *          units for the dimension variables, must not be <code>null</code>.
	 * @param p_UnitFormat
	 *          parser for converting a units string into a udunits2 unit, must not be <code>null</code>.
	 * @param p_NewProjectionParameters
	 *          list of parameters to add to.
	 * @throws NoSuchUnitException
	 *           Signals an unknown unit identifier.
	 * @throws UnitParseException
	 *           Signals a bad or invalid unit specification.
	 * @throws SpecificationException
	 *           Signals a unit specification exception.
	 * @throws UnitDBException
	 *           Signals a unit database exception.
	 * @throws PrefixDBException
	 *           Signals a prefix database exception.
	 * @throws UnitSystemException
	 *           Signals a units subsystem exception.
	 * @throws ConversionException
	 *           Thrown if conversion cannot be performed.
	 */
	public static void addFalseEastingAndNorthing(final Variable p_GridMappingVariable,
			final String p_ProjectionName,
			final Unit p_CoordinateUnits,
			final UnitFormat p_UnitFormat,
			final List<Parameter> p_NewProjectionParameters) throws NoSuchUnitException, UnitParseException, SpecificationException, UnitDBException, PrefixDBException, UnitSystemException, ConversionException {

		// Check projection type to see which parameters to add.
		if (p_ProjectionName.equals(CRSType.ALBERS_CONICAL_EQUAL_AREA.getGridMappingName()) ||
				p_ProjectionName.equals(CRSType.LAMBERT_AZIMUTHAL_EQUAL_AREA.getGridMappingName()) ||
				p_ProjectionName.equals(CRSType.LAMBERT_CONFORMAL_CONIC1.getGridMappingName()) ||
				p_ProjectionName.equals(CRSType.LAMBERT_CONFORMAL_CONIC2.getGridMappingName()) ||
				p_ProjectionName.equals(CRSType.MERCATOR1.getGridMappingName()) ||
				p_ProjectionName.equals(CRSType.MERCATOR2.getGridMappingName()) ||
				p_ProjectionName.equals(CRSType.STEREOGRAPHIC.getGridMappingName()) ||
				p_ProjectionName.equals(CRSType.TRANSVERSE_MERCATOR.getGridMappingName())) {

			// The file's false easting and northing are read as kilometres and converted into the
			// coordinate units, e.g. 500 km becomes 500000 when the coordinates are in metres.
			final Unit kmUnit = p_UnitFormat.parse(UNIT_KM);

			for (final String parameterName : Arrays.asList("false_easting", "false_northing")) {
				final Attribute attribute = p_GridMappingVariable.findAttribute(parameterName);

				if (attribute != null) {
					// Throws ConversionException when the coordinate units are not a length, and
					// fails when they are null, which happens when no non-time coordinate variable
					// was found.
					Double valueInCoordUnits = kmUnit.convertTo(attribute.getNumericValue().doubleValue(), p_CoordinateUnits);
					p_NewProjectionParameters.add(new Parameter(parameterName, valueInCoordUnits.doubleValue()));
				}
			}
		}

	}


	/**
	 * Create a {@link Projection} from the given grid mapping name, using the
	 * {@link CRSType} whose grid mapping name matches exactly.
	 * 
	 * @param p_ProjectionName
	 *          grid mapping name as read from
	 *          a netcdf variable attribute, must not be <code>null</code>.
	 * @return a new {@link Projection} instance.
	 * @throws InstantiationException
	 *           if the class that declares the underlying constructor represents an abstract class.
	 * @throws IllegalAccessException
	 *           if this {@code Constructor} object is enforcing Java language access control and the underlying
	 *           constructor is inaccessible.
	 * @throws IllegalArgumentException
	 *           if no projection type matches the name; if the number of actual and formal parameters differ; if an
	 *           unwrapping conversion for primitive arguments fails; or if, after possible unwrapping, a parameter value
	 *           cannot be converted to the corresponding formal parameter type by a method invocation conversion; if
	 *           this constructor pertains to an enum class.
	 * @throws InvocationTargetException
	 *           if the underlying constructor throws an exception.
	 * @throws NoSuchMethodException
	 *           if a matching method is not found.
	 * @throws SecurityException
	 *           If a security manager, <i>s</i>, is present and the caller's class
	 *           loader is not the same as or an ancestor of the class loader for the current class and invocation of
	 *           {@link SecurityManager#checkPackageAccess s.checkPackageAccess()} denies access to the package of this
	 *           class.
	 */
	public static Projection createProjection(final String p_ProjectionName) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {

		// Without this check a null name would fail inside the loop with a bare
		// NullPointerException instead of this message.
		checkNotNull(p_ProjectionName, "Projection name required.");

		/*
		 * Map the projection name to a CRSType enumeration.
		 */
		for (final CRSType type : CRSType.values()) {

			// The match is exact and case-sensitive, so a name that differs only in case is
			// rejected.
			if (p_ProjectionName.equals(type.getGridMappingName())) {

				return type.createProjection();

			}

		}

		// Unknown names end here, so createProjection never returns null.
		throw new IllegalArgumentException("Invalid projection name: " + p_ProjectionName);

	}

	/**
	 * Parse the coordinate reference system information from the CF NetCDF
	 * convention metadata in a grid NetCDF {@link NetcdfFile}.
	 * <p>
	 * The projection information is taken either from an 'esri_pe_string'
	 * attribute of the grid data variable containing a WKT representation, or
	 * from the 'grid_mapping' variable referenced by the grid data variable.
	 * </p>
	 *
	 * @param p_NetcdfFile
	 *          input {@link NetcdfFile} containing CRS information, must not be
	 *          <code>null</code>.
	 * @param p_DataVariableName
	 *          name of the data variable in the netcdf file, must not be
	 *          <code>null</code>.
	 * @return the {@link CerpCRS} instance.
	 * @throws Exception
	 *           if unable to parse the information.
	 */
	public static CerpCRS getCerpCRS(final NetcdfFile p_NetcdfFile, final String p_DataVariableName) throws Exception {

		// Both inputs are checked before the global property below is set, so bad arguments leave
		// the system settings unchanged.
		checkNotNull(p_NetcdfFile, "NetCDF file required.");
		checkArgumentNCObjectName(p_DataVariableName);

		/*
		 * Using easting and northing for coordinate order, irrespective of CRS
		 */
		System.setProperty("org.geotools.referencing.forceXY", "true");

		//
		// 1) First, gather the coordinate units.
		//
		final Variable dataVariable = p_NetcdfFile.findVariable(p_DataVariableName);

		// A missing variable is reported by name rather than surfacing later as a
		// NullPointerException.
		if (dataVariable == null) {

			throw new Exception("Data variable " + p_DataVariableName + " does not exist");

		}

		// Dimensions are scanned in declaration order, and the first non-time coordinate variable
		// sets the units for both axes.
		final List<Dimension> dataVariableDimensions = dataVariable.getDimensions();
		Unit coordinateUnits = null;

		// The same parser is reused later to parse the kilometre unit, so both units come from the
		// same unit database.
		UnitFormat udunitFormat = UnitFormatManager.instance();

		for (final Dimension dataVariableDimension : dataVariableDimensions) {

			final String dimensionName = NetcdfUtil.getName(dataVariableDimension);
			final Variable dimensionVariable = p_NetcdfFile.findVariable(dimensionName);

			// Date units are skipped so that a time axis listed first does not become the
			// coordinate unit.
			if (dimensionVariable != null && dimensionVariable.isCoordinateVariable() && !SimpleUnit.isDateUnit(dimensionVariable.getUnitsString())) {

				coordinateUnits = udunitFormat.parse(dimensionVariable.getUnitsString());
				break;

			}

		}

		/*
		 * Check to see if esri_pe_string metadata variable exists.
		 */
		Optional<Attribute> esriPeStringAttributeOptional = Optional.ofNullable(dataVariable.findAttribute("esri_pe_string"));

		// The WKT in esri_pe_string takes priority, and grid_mapping is not read when it is
		// present.
		if (esriPeStringAttributeOptional.isPresent()) {

			return getCerpCRSFromWKT(esriPeStringAttributeOptional.get().getStringValue());

		}

		//
		// 2) Grid mapping attributes, these link to a projection variable.
		//
		final Optional<Attribute> gridMappingAttributeOptional = Optional.ofNullable(dataVariable.findAttribute("grid_mapping"));

		// With neither attribute present, no CRS can be built, so the method fails instead of
		// guessing a default.
		if (!gridMappingAttributeOptional.isPresent()) {

			throw new Exception("No esri_pe_string or grid_mapping attributes found for the variable " + p_DataVariableName);

		}

		// Now read the projection information
		final Variable projectionVar = p_NetcdfFile.findVariable(gridMappingAttributeOptional.get().getStringValue());

		// The grid_mapping value must name an existing variable; if it does not, this line throws
		// a NullPointerException.
		final Optional<Attribute> gridMappingNameAttributeOptional = Optional.ofNullable(projectionVar.findAttribute("grid_mapping_name"));

		if (!gridMappingNameAttributeOptional.isPresent()) {

			throw new Exception("Attribute grid_mapping_name not found for projection variable " + gridMappingAttributeOptional.get().getStringValue());

		}

		// createProjection throws for an unknown name, so the null check below only guards against
		// a CRSType that returns null.
		final Projection projection = createProjection(gridMappingNameAttributeOptional.get().getStringValue());

		if (projection == null) {

			throw new Exception("Unsupported projection: " + gridMappingNameAttributeOptional.get().getStringValue());

		}

		/*
		 * Collect required projection parameters and attributes
		 */
		final List<Parameter> newProjectionParameters = new ArrayList<>();
		// The list is refilled in place below, so the projection's parameters change only if this
		// call returns its own live list.
		final List<Parameter> projectionParameters = projection.getProjectionParameters();
		// grid_mapping_name goes first, so it heads the list that replaces the projection's
		// parameters.
		newProjectionParameters.add(new Parameter("grid_mapping_name", gridMappingNameAttributeOptional.get().getStringValue()));

		/*
		 * Take the value of each of the projection's parameters from the
		 * matching attribute of the projection variable, if present.
		 */
		for (final Parameter projectionParameter : projectionParameters) {

			// Only attributes whose names match the projection's existing parameters are copied;
			// other attributes on the variable are ignored.
			final Optional<Attribute> parameterAttribute = Optional.ofNullable(projectionVar.findAttribute(projectionParameter.getName()));

			if (parameterAttribute.isPresent()) {

				String parameterName = NetcdfUtil.getName(parameterAttribute.get());

				if (parameterAttribute.get().isString()) {

					String parameterValue = parameterAttribute.get().getStringValue();

					try {

						/*
						 * String attributes are stored as doubles where possible, falling
						 * back to the string value when not parseable.
						 */
						newProjectionParameters.add(new Parameter(parameterName, Double.parseDouble(parameterValue)));
					} catch (Throwable t) {
						// A value that cannot be parsed is kept as text with a warning rather than
						// failing the whole CRS.
						log.warn(String.format("Not parseable as a double: %s, %s", parameterValue, t.getMessage()));
						newProjectionParameters.add(new Parameter(parameterName, parameterValue));
					}

				} else {

					// A numeric attribute of any type is widened to double, keeping all its values
					// (such as two standard parallels).
					newProjectionParameters.add(new Parameter(parameterName, (double[]) parameterAttribute.get().getValues().get1DJavaArray(double.class)));

				}

			}

		}

		// Set the ellipsoid
		addEllipsoidParameters(projectionVar, projection, newProjectionParameters);

		// Add the false northing and easting from the attribute
		// values present in the file.
		String projectionName = gridMappingNameAttributeOptional.get().getStringValue();
		// This runs after the loop above, so a matching false_easting or false_northing parameter
		// can appear twice: once unconverted and once converted.
		addFalseEastingAndNorthing(projectionVar, projectionName, coordinateUnits, udunitFormat, newProjectionParameters);

		// The list is cleared from the end so that removal does not shift the indices still to be
		// visited.
		for(int index = projectionParameters.size() - 1; index >= 0; index--){
			projectionParameters.remove(index);	// remove all existing parameters.
		}


		for(int index = 0; index < newProjectionParameters.size(); index++){
			projectionParameters.add(newProjectionParameters.get(index));	// Add replacement adjusted parameters.
		}

		//
		// 3) Create the CRS instance
		//
		return getCerpCRS(projection, coordinateUnits);

	}

	/*
	 * Create a CerpCRS from a netcdf projection and the coordinate units.
	 */
	private static CerpCRS getCerpCRS(final Projection p_Projection, final Unit p_CoordUnits) throws Exception {

		/*
		 * Using easting and northing for coordinate order, irrespective of CRS
		 */
		System.setProperty("org.geotools.referencing.forceXY", "true");

		// A null coordinate unit from the dimension scan is rejected here, but
		// addFalseEastingAndNorthing may already have needed it.
		checkNotNull(p_Projection);
		checkNotNull(p_CoordUnits);

		CerpCRS tempCRS = new CerpCRS(GeotoolsCRSFactory.createGeotoolsCRS(p_Projection, p_CoordUnits), Optional.empty());

		return tempCRS;

	}

	/**
	 * Create a {@link CerpCRS} instance given an EPSG code.
	 *
	 * @param p_EpsgCode
	 *          alphanumeric or numeric EPSG code, must not
	 *          be <code>null</code>.
	 * @return the instance representing this coordinate reference system.
	 * @throws NoSuchAuthorityCodeException
	 *           if the code was not in the EPSG database.
	 * @throws FactoryException
	 *           if a failure occurred while querying the EPSG database.
	 */
	public static CerpCRS getCerpCRS(final String p_EpsgCode) throws NoSuchAuthorityCodeException, FactoryException {

		/*
		 * Using easting and northing for coordinate order, irrespective of CRS
		 */
		System.setProperty("org.geotools.referencing.forceXY", "true");

		// Requires an EPSG authority factory on the classpath; forceXY is set first so the axis
		// order is easting first.
		final CRSAuthorityFactory factory = ReferencingFactoryFinder.getCRSAuthorityFactory("EPSG", null);
		CoordinateReferenceSystem crs = null;
		crs = factory.createCoordinateReferenceSystem(p_EpsgCode);

		// The cast throws ClassCastException for EPSG codes that define compound or other
		// non-single CRSs.
		CerpCRS tempCRS = new CerpCRS( (SingleCRS) crs, Optional.of(p_EpsgCode));

		return tempCRS;

	}

	/**
	 * Get a {@link CerpCRS} instance from a WKT string.
	 * 
	 * @param p_WKT
	 *          WKT string, must not be <code>null</code>.
	 * @return the instance.
	 * @throws Exception
	 *           if unable to build an instance from the description.
	 */
	public static CerpCRS getCerpCRSFromWKT(final String p_WKT) throws Exception {

		/*
		 * Using easting and northing for coordinate order, irrespective of CRS
		 */
		System.setProperty("org.geotools.referencing.forceXY", "true");

		// Axis order follows the forceXY property set just above, which is global to the JVM.
		CerpCRS tempCRS = new CerpCRS(GeotoolsCRSFactory.createGeotoolsCRS(p_WKT), Optional.empty());

		return tempCRS;

	}

	/**
	 * Helper method, perform a linear search over the projection's projection
	 * parameters looking for specific named parameter.
	 * 
	 * @param p_Projection
	 *          input {@link Projection}, must not be <code>null</code>.
	 * @param p_ParameterName
	 *          name of parameter to retrieve.
	 * @return an optional containing the parameter, if any.
	 */
	public static Optional<Parameter> getProjectionParameter(final Projection p_Projection, final String p_ParameterName) {

		// Names are compared exactly, and the first match is returned when the projection has
		// duplicates.
		return checkNotNull(p_Projection).getProjectionParameters()
				.stream()
				.filter(parameter -> parameter.getName().equals(p_ParameterName))
				.findFirst();

	}

}
