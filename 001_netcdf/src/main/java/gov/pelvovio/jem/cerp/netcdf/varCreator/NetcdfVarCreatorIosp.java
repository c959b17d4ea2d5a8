package gov.pelvovio.jem.cerp.netcdf.varCreator;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.Projections;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;
import ucar.units.Unit;
import ucar.units.UnitFormat;
import ucar.units.UnitFormatManager;

/**
 * Contains methods for creating and adding netcdf variables to an existing
 * netcdf file with iosp capabilities.
 */
public final class NetcdfVarCreatorIosp {
	/**
	 * Every member is static, and each method adds to the given file through NetcdfUtil.
	 */
	private static final Logger log = Logger.getLogger(NetcdfVarCreatorIosp.class);
	private static final String NULL_NETCDF_ERROR = "NetCDF file cannot be null.";
	private static final String UNIT_METER = "meter";

	/**
	 * Add an author global attribute to a netcdf file.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_Author
	 *            the author.
	 * @return the add author global attribute.
	 */
	public static Attribute addAuthorGlobalAttribute(NetcdfFile p_NetcdfFile, String p_Author) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute attribute = new Attribute("author", p_Author);
		return NetcdfUtil.addAttribute(p_NetcdfFile, attribute);
	}

	/**
	 * Add an comment global attribute to a netcdf file.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_Comment
	 *            the comment.
	 * @return the add comment global attribute.
	 */
	public static Attribute addCommentGlobalAttribute(NetcdfFile p_NetcdfFile, String p_Comment) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute attribute = new Attribute("comment", p_Comment);
		return NetcdfUtil.addAttribute(p_NetcdfFile, attribute);
	}

	/**
	 * Add the convention global attributes to a netcdf file. Will add
	 * Metadata_Conventions, Conventions, and cerp_version.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 */
	public static Iterable<Attribute> addConventionGlobalAttributes(NetcdfFile p_NetcdfFile) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		// metadata convention
		Attribute metadataConvention = NetcdfUtil.addAttribute(p_NetcdfFile,
				new Attribute("Metadata_Conventions", "Unidata Dataset Discovery v1.0"));

		// cf version
		Attribute cfConvention = NetcdfUtil.addAttribute(p_NetcdfFile,
				new Attribute("Conventions", String.format("%s", "CF-1.6")));

		// cerp version
		Attribute cerpConvention = NetcdfUtil.addAttribute(p_NetcdfFile, new Attribute("cerp_version", "1.2"));
		// The returned order is Conventions, Metadata_Conventions, cerp_version, which differs
		// from the order the attributes are written.
		return ImmutableList.of(cfConvention, metadataConvention, cerpConvention);
	}

	/**
	 * Add an history global attribute to a netcdf file.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_History
	 *            the history.
	 * @return the add history global attribute.
	 */
	public static Attribute addHistoryGlobalAttribute(NetcdfFile p_NetcdfFile, String p_History) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute attribute = new Attribute("history", p_History);
		return NetcdfUtil.addAttribute(p_NetcdfFile, attribute);
	}

	/**
	 * Add an institution global attribute to a netcdf file.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_Institution
	 *            the institution.
	 * @return the add institutionglobal attriubte.
	 */
	public static Attribute addInstitutionGlobalAttribute(NetcdfFile p_NetcdfFile, String p_Institution) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute attribute = new Attribute("institution", p_Institution);
		return NetcdfUtil.addAttribute(p_NetcdfFile, attribute);
	}

	/**
	 * Adds min and max attributes to the netcdf data variable.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_DataVarName
	 *            the data variable name to add min and max attributes to.
	 * @param p_FillValue
	 *            The fill value used to represent missing values.
	 */
	public static Iterable<Attribute> addMinMaxAttributes(NetcdfFile p_NetcdfFile, String p_DataVarName, Number p_FillValue) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument(p_FillValue != null, "Fill value object cannot be null.");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVarName), "Data variable name must be specified.");

		// findVariable yields null for an unknown name. The check turns that into a
		// NullPointerException naming the variable, before any attribute is added.
		Variable variable = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_DataVarName), "Unable to find variable %s", p_DataVarName);

		// min and max both start as the fill value, so both attributes take the numeric type of
		// p_FillValue.
		Attribute min = new Attribute("min", p_FillValue);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, variable, min);

		Attribute max = new Attribute("max", p_FillValue);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, variable, max);

		return ImmutableList.of(min, max);
	}

	/**
	 * Add an QAQC global attribute to a netcdf file.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_QAQC
	 *            the QAQC.
	 * @return the add QAQC global attribute.
	 */
	public static Attribute addQAQCGlobalAttribute(NetcdfFile p_NetcdfFile, String p_QAQC) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute attribute = new Attribute("qaqc", p_QAQC);
		return NetcdfUtil.addAttribute(p_NetcdfFile, attribute);
	}

	/**
	 * Add a source global attribute to a netcdf file.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_Source
	 *            the source.
	 * @return the add source global attribute.
	 */
	public static Attribute addSourceGlobalAttribute(NetcdfFile p_NetcdfFile, String p_Source) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute attribute = new Attribute("source", p_Source);
		return NetcdfUtil.addAttribute(p_NetcdfFile, attribute);
	}

	/**
	 * <ul>
	 * <li>convention</li>
	 * <li>history</li>
	 * <li>source</li>
	 * <li>comment</li>
	 * <li>institution</li>
	 * <li>author</li>
	 * </ul>
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_ApplicationName
	 *            the application name. This is added to the source and
	 *            comment attributes.
	 * @param p_ApplicationVersion
	 *            the application version. This is added to the comment
	 *            attribute.
	 * @param p_InstitutionName
	 *            the institution name.
	 */
	public static Iterable<Attribute> addStandardGlobalAttributes(NetcdfFile p_NetcdfFile, String p_ApplicationName, String p_ApplicationVersion, String p_InstitutionName) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		// The fallback covers a missing user.name property.
		String user = MoreObjects.firstNonNull(System.getProperty("user.name"), "Unknown User");
		String computerName = "Unknown Computer";
		try {
			// A failed host lookup only logs a warning, and the author attribute is still written
			// with "Unknown Computer".
			computerName = MoreObjects.firstNonNull(InetAddress.getLocalHost().getHostName(), computerName);
		} catch (UnknownHostException e) {
			log.warn("Unknown host for machine.", e);
		}

		ImmutableList.Builder<Attribute> builder = ImmutableList.builder();

		// cf and cerp versions
		builder.addAll(addConventionGlobalAttributes(p_NetcdfFile));

		// History
		builder.add(addHistoryGlobalAttribute(p_NetcdfFile, String.format("Created %s", new Date())));

		// source
		builder.add(addSourceGlobalAttribute(p_NetcdfFile, p_ApplicationName));

		// comment
		builder.add(addCommentGlobalAttribute(p_NetcdfFile, String.format("%s v%s", p_ApplicationName, p_ApplicationVersion)));

		// institution
		builder.add(addInstitutionGlobalAttribute(p_NetcdfFile, p_InstitutionName));

		// author
		builder.add(addAuthorGlobalAttribute(p_NetcdfFile, String.format("%s on %s", user, computerName)));
		return builder.build();
	}

	/**
	 * Add an title global attribute to a netcdf file.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_Title
	 *            the title.
	 */
	public static Attribute addTitleGlobalAttribute(NetcdfFile p_NetcdfFile, String p_Title) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute attribute = new Attribute("title", p_Title);
		return NetcdfUtil.addAttribute(p_NetcdfFile, attribute);
	}

	/**
	 * Assigns the specified CerpCRS CRS to a data variable.
	 * 
	 * @param p_NetcdfFile
	 *            The netcdf file.
	 * @param p_CerpCRS
	 *            The CRS to assign.
	 * @param p_DataVariable
	 *            the data variable to add the CRS to.
	 * @param p_CRSVariable
	 *            the crs variable to add to the CRS. The grid mapping will be
	 *            the crs variable.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Iterable<Attribute> assignCRSToDataVariable(NetcdfFile p_NetcdfFile, CerpCRS p_CerpCRS, Variable p_DataVariable, Variable p_CRSVariable) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_DataVariable, "Data variable cannot be null.");
		Preconditions.checkNotNull(p_CRSVariable, "CRS variable cannot be null.");

		ImmutableList.Builder<Attribute> builder = ImmutableList.builder();

		// put the whole WKT in "esri_pe_string"
		String wkt = p_CerpCRS.getGeotoolsCRS().toWKT();
		// The regex matches only CR LF pairs, so a lone LF or lone CR stays in the string.
		wkt = wkt.replaceAll("\\r\\n", ""); // remove CRLF line breaks
		// The pattern matches one backslash, so every backslash in the WKT is dropped.
		wkt = wkt.replaceAll("\\\\", ""); // remove all backslashes

		Attribute esriPeString = NetcdfUtil.addVariableAttribute(p_NetcdfFile, p_DataVariable, new Attribute("esri_pe_string", wkt));

		// get the grid mapping name for data variable
		Attribute gridMapping = NetcdfUtil.addVariableAttribute(p_NetcdfFile, p_DataVariable, new Attribute("grid_mapping", NetcdfUtil.getName(p_CRSVariable)));

		builder.add(esriPeString);
		builder.add(gridMapping);
		return builder.build();
	}

	/**
	 * Creates a variable that contains the CRS information in the metadata.
	 * Calls createProjectionVariable() or createGeographicVariable(). The type
	 * of CRS is determined from the geotools CRS wrapped inside the CerpCRS
	 * object.
	 * 
	 * @param p_CerpCRS
	 *            The CerpCRS.
	 * @param p_NetcdfFile
	 *            The netcdf file.
	 * @param p_Units
	 *            the unit to convert to.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Variable createCRSVariable(CerpCRS p_CerpCRS, NetcdfFile p_NetcdfFile, Unit p_Units) throws Exception {
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_Units, "Units cannot be null.");
		// This check must come before the instanceof dispatch. A null CRS fails both instanceof
		// tests and would reach getClass() in the else branch as a NullPointerException instead of
		// this message.
		Preconditions.checkArgument(p_CerpCRS.getGeotoolsCRS() != null, "Geotools CRS cannot be null.");

		if (p_CerpCRS.getGeotoolsCRS() instanceof GeographicCRS) {
			return createGeographicVariable(p_CerpCRS, p_NetcdfFile, p_Units);
		} else if (p_CerpCRS.getGeotoolsCRS() instanceof ProjectedCRS) {
			return createProjectionVariable(p_CerpCRS, p_NetcdfFile, p_Units);
		} else {
			// A CRS that is neither geographic nor projected is rejected before anything is added
			// to the file.
			throw new IllegalArgumentException(String.format("Unable to create CRS variable for geotools CRS type: %s", p_CerpCRS.getGeotoolsCRS().getClass().getSimpleName()));
		}
	}

	/**
	 * Used to create dataVariable for x, y, t, and data
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_DataType
	 *            the ncdf data type.
	 * @param p_DataVarName
	 *            the data variable name.
	 * @param p_LongName
	 *            the long name of the variable.
	 * @param p_Units
	 *            the units of the variable.
	 * @param p_Variables
	 *            the variables used to define the dimensions for the data
	 *            variable in order. If empty, create scalar data variable. If
	 *            there is only one element, create a 1D variable.
	 * @param p_FillValue
	 *            The fill value used to represent missing values.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 * @return the created data variable.
	 */
	public static Variable createDataVariable(NetcdfFile p_NetcdfFile, NcDataType p_DataType, String p_DataVarName, String p_LongName, String p_Units, List<Variable> p_Variables,
			Number p_FillValue) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVarName);

		DataType dataType = p_DataType.getDataType();

		// Define the dimensions separated by space
		String dimNames = Joiner.on(" ").join(Lists.transform(p_Variables, new Function<Variable, String>() {
			@Override
			public String apply(Variable p_Variable) {
				return NetcdfUtil.getName(p_Variable.getDimension(0));
			}
		}));

		// Define the coordinates separated by space
		StringBuffer buf = new StringBuffer();
		// The coordinate names are the variable names themselves, joined with single spaces;
		// trimming drops the trailing space. For variables time, y and x this gives "time y x". An
		// empty list gives an empty coordinates attribute.
		for (Variable tempVar : p_Variables) {
			buf.append(NetcdfUtil.getName(tempVar) + " ");
		}
		String coordNames = buf.toString().trim();

		Variable dataVar = null;

		// data variable
		dataVar = NetcdfUtil.addVariable(p_NetcdfFile, p_DataVarName, dataType, dimNames);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("long_name", p_LongName));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("coordinates", coordNames));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("units", p_Units));

		// _FillValue is optional here: a null p_FillValue leaves the attribute out rather than
		// throwing.
		if (p_FillValue != null) {
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, dataVar, new Attribute("_FillValue", p_FillValue));
		}

		return dataVar;

	}

	/**
	 * Create a coordinate variable with the above attributes
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_VarName
	 *            the name of the variable.
	 * @param p_StandardName
	 *            the standard name of the variable.
	 * @param p_LongName
	 *            the long name of the variable.
	 * @param p_Units
	 *            the units of the variable.
	 * @param p_Size
	 *            the size of the dimension to create.
	 * @param p_DataType
	 *            the ncdf data type.
	 * @return the created coordinate variable.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Variable createGenericCoordVariable(NetcdfFile p_NetcdfFile, String p_VarName, String p_StandardName, String p_LongName, String p_Units, int p_Size, NcDataType p_DataType)
			throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_VarName);

		DataType dataType = p_DataType.getDataType();
		Variable returnVar = null;

		// The dimension shares the variable's name, which makes the new variable a coordinate
		// variable under the netCDF convention. The X, Y and time creators follow the same rule.
		Dimension dimension = new Dimension(p_VarName, p_Size);

		// add dimension to file
		NetcdfUtil.addDimension(p_NetcdfFile, dimension);

		// add variable
		returnVar = NetcdfUtil.addVariable(p_NetcdfFile, p_VarName, dataType, NetcdfUtil.getName(dimension));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("long_name", p_LongName));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("standard_name", p_StandardName));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("units", p_Units));

		return returnVar;
	}

	/**
	 * Add a one item length variable with geographic attributes.
	 * 
	 * @param p_CerpCRS
	 *            the CRS to derive information from.
	 * @param p_NetcdfFile
	 *            The netcdf file.
	 * @param p_Units
	 *            the unit to convert to.
	 */
	public static Variable createGeographicVariable(CerpCRS p_CerpCRS, NetcdfFile p_NetcdfFile, Unit p_Units) {
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument((p_CerpCRS.getGeotoolsCRS() instanceof GeographicCRS), "Provided CerpCRS does not have a GeoTools CRS that is geographic.");

		String geoVariableName = NetcdfVarCreator.getGeoVariableName(p_CerpCRS);

		// An empty dimension string makes this a scalar variable. It exists to carry the
		// grid-mapping attributes, and data variables point to it by name through grid_mapping.
		Variable geoVar = NetcdfUtil.addVariable(p_NetcdfFile, geoVariableName, DataType.INT, "");
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, geoVar, new Attribute("grid_mapping_name", "latitude_longitude"));

		// The epsg attribute is written only when the code is non-null and non-empty.
		if (p_CerpCRS.getEpsgCode() != null && !p_CerpCRS.getEpsgCode().isEmpty()) {
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, geoVar, new Attribute("epsg", p_CerpCRS.getEpsgCode()));
		}

		// UNITS
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, geoVar, new Attribute("units", p_Units.getName()));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, geoVar, new Attribute("_CoordinateAxisTypes", "GeoY GeoX"));

		return geoVar;
	}

	/**
	 * Called from createCRSVariable(). Uses Netcdf-java Projections class to
	 * build the attributes for the projection variable.
	 * 
	 * @param p_CerpCRS
	 *            The CerpCRS.
	 * @param p_NetcdfFile
	 *            The netcdf file.
	 * @param p_Units
	 *            the unit to convert to.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Variable createProjectionVariable(CerpCRS p_CerpCRS, NetcdfFile p_NetcdfFile, Unit p_Units) throws Exception {
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_Units, "Units cannot be null.");

		Projection projection = Projections.createProjection(p_CerpCRS);
		String projVariableName = null;

		// get proj variable name
		projVariableName = NetcdfVarCreator.getProjVariableName(projection);
		// A scalar variable, as in the geographic case; only its attributes carry the projection.
		Variable projVar = NetcdfUtil.addVariable(p_NetcdfFile, projVariableName, DataType.INT, "");

		List<Parameter> parameters = projection.getProjectionParameters();

		// kilometer unit used as the source unit for false easting/northing
		UnitFormat format = UnitFormatManager.instance();
		// Source unit for false_easting and false_northing, built as 1000 meters. Each value is
		// converted from it into p_Units, so a false easting of 500 with p_Units in meters is
		// written as 500000.0.
		Unit km = format.parse(UNIT_METER).multiplyBy(1000);

		Boolean isKm = false;

		// The flag is settled in a full first pass so it applies to the axis parameters wherever
		// semi_major_axis sits in the list. Only a semi_major_axis below 10000 sets it; a
		// projection without that parameter leaves it false.
		for (Parameter par : parameters) {
			if (par.getName().equals("semi_major_axis") && par.getNumericValue() < 10000) {
				isKm = true;
			}
		}

		for (Parameter par : parameters) {
			if (par.isString()) {
				// A string parameter named "units" is never copied; every other string parameter
				// is written unchanged.
				if (!par.getName().equals("units")) {

					NetcdfUtil.addVariableAttribute(p_NetcdfFile, projVar, new Attribute(par.getName(), par.getStringValue()));
				}
			} else {

				if (isKm && (par.getName().equals("semi_major_axis") || par.getName().equals("semi_minor_axis") || par.getName().equals("inverse_flattening"))) {
					NetcdfUtil.addVariableAttribute(p_NetcdfFile, projVar, new Attribute(par.getName(), ((double) par.getNumericValue()) / 1000));

				} else if (par.getName().equals("false_easting") || par.getName().equals("false_northing")) {
					NetcdfUtil.addVariableAttribute(p_NetcdfFile, projVar, new Attribute(par.getName(), km.convertTo(par.getNumericValue(), p_Units)));

				} else {
					NetcdfUtil.addVariableAttribute(p_NetcdfFile, projVar, new Attribute(par));
				}
			}
		}

		NetcdfUtil.addVariableAttribute(p_NetcdfFile, projVar, new Attribute("_CoordinateAxisTypes", "GeoY GeoX"));

		return projVar;
	}

	/**
	 * Create a time dimension and coordinate variable with the above
	 * attributes.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_TVarName
	 *            the name of the variable.
	 * @param p_StartDate
	 *            the date in UTC
	 * @param p_TimeStep
	 *            the step
	 * @param p_Size
	 *            the size of the dimension to create.
	 * @return in memory netcdf variable data structure.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Variable createTimeVariable(NetcdfFile p_NetcdfFile, String p_TVarName, Date p_StartDate, int p_Size, NcTimeStep p_TimeStep) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_TVarName);

		// The units string takes the form "<step> since <start>", formatted in UTC with a numeric
		// offset. If the step's toString is "days", this gives "days since yyyy-MM-ddTHH:mm:ss
		// +0000".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss Z");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		String timeStep = null;
		// p_TimeStep and p_StartDate are not checked; a null for either throws
		// NullPointerException.
		timeStep = p_TimeStep.toString();

		Dimension tDimension = new Dimension(p_TVarName, p_Size);
		Variable returnVar = null;

		// add dimension to file
		tDimension = NetcdfUtil.addDimension(p_NetcdfFile, tDimension);

		// add variable
		returnVar = NetcdfUtil.addVariable(p_NetcdfFile, p_TVarName, DataType.INT, p_TVarName);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("long_name", "time step"));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("_CoordinateAxisType", "Time"));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("axis", "t"));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("units", timeStep + " since " + dateFormat.format(p_StartDate.getTime())));

		// A single chunk spans the whole axis, so a size of 365 gives _ChunkSizes = [365]. The X
		// and Y creators do the same.
		List<Object> chunking = Lists.newArrayList((Object) p_Size);
		final boolean unsigned = false;
		final Attribute chunkSizes = new Attribute("_ChunkSizes", chunking);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, chunkSizes);

		return returnVar;
	}

	/**
	 * Create a time dimension and coordinate variable with the above
	 * attributes using another time variable as a source.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_SourceTimeVariable
	 *            the source time variable
	 * @return in memory netcdf variable data structure.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Variable createTimeVariable(NetcdfFile p_NetcdfFile, Variable p_SourceTimeVariable) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_SourceTimeVariable, "Variable cannot be null.");

		// The source must have at least one dimension. The name and length of its first dimension
		// are reused, and the new variable is always INT whatever the source's type.
		Dimension sourceTDim = p_SourceTimeVariable.getDimension(0);
		String sourceTDimName = NetcdfUtil.getName(sourceTDim);
		Dimension tDimension = new Dimension(sourceTDimName, sourceTDim.getLength());
		Variable returnVar = null;

		// add dimension to file
		tDimension = NetcdfUtil.addDimension(p_NetcdfFile, tDimension);

		// add variable
		returnVar = NetcdfUtil.addVariable(p_NetcdfFile, NetcdfUtil.getName(p_SourceTimeVariable), DataType.INT, sourceTDimName);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("long_name", "time step"));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("_CoordinateAxisType", "Time"));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("axis", "t"));
		// The source must have a "units" attribute; findAttribute returns null otherwise and this
		// line throws. The string is copied verbatim, so the reference time is the same as the
		// source's.
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("units", p_SourceTimeVariable.findAttribute("units").getStringValue()));

		List<Object> chunking = Lists.newArrayList((Object) sourceTDim.getLength());
		final boolean unsigned = false;
		final Attribute chunkSizes = new Attribute("_ChunkSizes", chunking);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, chunkSizes);

		return returnVar;
	}

	/**
	 * Creates a coordinate variable with the x values. Standard name is either
	 * projection_x_coordinate for projected, or longitude, for geographic.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_XVarName
	 *            the name of the variable.
	 * @param p_Units
	 *            the units of the x variable.
	 * @param p_Size
	 *            the size of the dimension to create.
	 * @param p_Projected
	 *            whether to create a projected or geographic x coord variable.
	 * @return the created coordinate variable.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Variable createXVariable(NetcdfFile p_NetcdfFile, NcDataType p_DataType, String p_XVarName, String p_Units, int p_Size, boolean p_Projected) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_XVarName);

		Variable returnVar = null;

		// add dimension to file
		NetcdfUtil.addDimension(p_NetcdfFile, new Dimension(p_XVarName, p_Size));

		// add variable
		returnVar = NetcdfUtil.addVariable(p_NetcdfFile, p_XVarName, p_DataType.getDataType(), p_XVarName);

		if (p_Projected) {
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("long_name", "x coordinate of projection"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("standard_name", "projection_x_coordinate"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("_CoordinateAxisType", "GeoX"));
		} else {
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("long_name", "longitude"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("standard_name", "longitude"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("_CoordinateAxisType", "Lon"));
		}

		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("axis", "x"));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("units", p_Units));

		List<Object> chunking = Lists.newArrayList((Object) p_Size);
		final boolean unsigned = false;
		final Attribute chunkSizes = new Attribute("_ChunkSizes", chunking);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, chunkSizes);

		return returnVar;
	}

	/**
	 * The default data type is DOUBLE. p_Projected is unboxed by the delegate, so null throws
	 * NullPointerException.
	 */
	public static Variable createXVariable(NetcdfFile p_NetcdfFile, String p_XVarName, String p_Units, int p_Size, Boolean p_Projected) throws Exception {
		return createXVariable(p_NetcdfFile, NcDataType.DOUBLE, p_XVarName, p_Units, p_Size, p_Projected);
	}

	/**
	 * Creates a coordinate variable with the y values. Standard name is either
	 * projection_y_coordinate for projected, or latitude, for geographic.
	 * 
	 * @param p_NetcdfFile
	 *            the netcdf file.
	 * @param p_YVarName
	 *            the name of the variable.
	 * @param p_Units
	 *            the units of the y variable.
	 * @param p_Size
	 *            the size of the dimension to create.
	 * @param p_Projected
	 *            whether to create a projected or geographic y coord variable.
	 * @return the created coordinate variable.
	 * @throws Exception
	 *             generic exception if something goes wrong.
	 */
	public static Variable createYVariable(NetcdfFile p_NetcdfFile, NcDataType p_DataType, String p_YVarName, String p_Units, int p_Size, Boolean p_Projected) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_YVarName);

		Variable returnVar = null;

		// add dimension to file
		NetcdfUtil.addDimension(p_NetcdfFile, new Dimension(p_YVarName, p_Size));

		// add variable
		returnVar = NetcdfUtil.addVariable(p_NetcdfFile, p_YVarName, p_DataType.getDataType(), p_YVarName);

		if (p_Projected) {
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("long_name", "y coordinate of projection"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("standard_name", "projection_y_coordinate"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("_CoordinateAxisType", "GeoY"));
		} else {
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("long_name", "latitude"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("standard_name", "latitude"));
			NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("_CoordinateAxisType", "Lat"));
		}

		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("axis", "y"));
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, new Attribute("units", p_Units));

		List<Object> chunking = Lists.newArrayList((Object) p_Size);
		final boolean unsigned = false;
		final Attribute chunkSizes = new Attribute("_ChunkSizes", chunking);
		NetcdfUtil.addVariableAttribute(p_NetcdfFile, returnVar, chunkSizes);

		return returnVar;
	}

	/**
	 * The default data type is DOUBLE. p_Projected is unboxed in the branch test, so null throws
	 * NullPointerException.
	 */
	public static Variable createYVariable(NetcdfFile p_NetcdfFile, String p_YVarName, String p_Units, int p_Size, Boolean p_Projected) throws Exception {
		return createYVariable(p_NetcdfFile, NcDataType.DOUBLE, p_YVarName, p_Units, p_Size, p_Projected);
	}

}
