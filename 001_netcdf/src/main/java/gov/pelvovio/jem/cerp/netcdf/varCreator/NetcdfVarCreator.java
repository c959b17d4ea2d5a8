package gov.pelvovio.jem.cerp.netcdf.varCreator;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.Projections;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.Nullable;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;
import ucar.units.StandardUnitDB;
import ucar.units.Unit;
import ucar.units.UnitFormat;
import ucar.units.UnitFormatManager;

/**
 * This is a static utility for adding dimensions, variables and attributes to a NetcdfWriter.
 * Every method that changes the writer checks it first and locks on the writer instance.
 */
public final class NetcdfVarCreator {
	
	// date/time constant
	/** Date format string. */
	public static final String	DATE_FORMAT				= "yyyy-MM-dd'T'HH:mm:ss Z";

	// enums
	/** Supported netCDF time steps. */
	public static enum NcTimeStep {
		/**
		 * The constant names are lowercase because toString() is written into the time variable's
		 * units string, e.g. "days since ...". Renaming a constant changes that text.
		 */
		days{
			public ChronoUnit getChronoUnit() {
				return ChronoUnit.DAYS;
			}
		},
		hours{
			public ChronoUnit getChronoUnit() {
				return ChronoUnit.HOURS;
			}
		},
		minutes{
			public ChronoUnit getChronoUnit() {
				return ChronoUnit.MINUTES;
			}
		},
		months{
			public ChronoUnit getChronoUnit() {
				return ChronoUnit.MONTHS;
			}
		},
		seconds{
			public ChronoUnit getChronoUnit() {
				return ChronoUnit.SECONDS;
			}
		},
		years{
			public ChronoUnit getChronoUnit() {
				return ChronoUnit.YEARS;
			}
		}
    	;
		
		/**
		 * Convert a {@code NcTimeStep} constant to its respective chrono unit.
		 */
		public abstract ChronoUnit getChronoUnit();
	};

	/** Supported netCDF data types. */
	public static enum NcDataType {
		/**
		 * These order values (0 to 5) must remain distinct because valuesSorted depends on them.
		 * They rank integer types by width, then FLOAT, then DOUBLE.
		 */
		BYTE(DataType.BYTE) {
			public int getOrder() {
				return 0;
			}
		},
		DOUBLE(DataType.DOUBLE) {
			public int getOrder() {
				return 5;
			}
		},
		FLOAT(DataType.FLOAT) {
			public int getOrder() {
				return 4;
			}
		},
		INT(DataType.INT) {
			public int getOrder() {
				return 2;
			}
		},
		LONG(DataType.LONG) {
			public int getOrder() {
				return 3;
			}
		},
		SHORT(DataType.SHORT) {
			public int getOrder() {
				return 1;
			}
		}
		;

		/**
		 * Return the NcDataType associated with specified primitive or
		 * wrapper class.
		 * 
		 * @param p_FromClass Primitive or wrapper .class associated with specified
		 * NcDataType.
		 * @return The created {@code NcDataType}.
		 * @throws NullPointerException If <code>p_FromClass</code> is null.
		 */
		public static NcDataType fromClassType(Class<?> p_FromClass) {
			Preconditions.checkNotNull(p_FromClass, "Class cannot be null.");
			
			if (p_FromClass.equals(Byte.class) || p_FromClass.equals(byte.class)) {
				return BYTE;
			} else if (p_FromClass.equals(Short.class) || p_FromClass.equals(short.class)) {
				return SHORT;
			} else if (p_FromClass.equals(Integer.class) || p_FromClass.equals(int.class)) {
				return INT;
			} else if (p_FromClass.equals(Long.class) || p_FromClass.equals(long.class)) {
				return LONG;
			} else if (p_FromClass.equals(Float.class) || p_FromClass.equals(float.class)) {
				return FLOAT;
			}
			// Return DOUBLE for Double/double but also default return in other
			//   cases involving inability to resolve class type.
			if (p_FromClass.isArray()) {
				// Arrays are unwrapped recursively to their innermost component type, so int[][]
				// maps to INT.
				return fromClassType(p_FromClass.getComponentType());
			}
			// Double and double land here, and so does any unmatched class such as String,
			// BigDecimal or String[].
			return DOUBLE;
		}
		
		/**
		 * Return the netCDF data type associated with incoming the {@code DataType}
		 * enumeration value.
		 * 
		 * @param p_DataType Incoming data type.
		 * @return The created {@code NcDataType} instance.
		 * @throws NullPointerException If <code>p_DataType</code> is null.
		 * @throws IllegalArgumentException If <code>p_DataType</code> is CHAR
		 * or some other type that is not supported by this method.
		 */
		public static NcDataType fromDataType(DataType p_DataType) {
	        Preconditions.checkNotNull(p_DataType,
	                "Null data type not permitted.");
	        // CHAR is rejected here to give a specific message. Any other type with no matching
	        // constant fails in the default branch.
	        Preconditions.checkArgument(p_DataType != DataType.CHAR,
	                "Error: CHAR is not a supported data type.");
	                
	        switch (p_DataType) {
	        	case BYTE:
	        		return BYTE;
	            case SHORT:
	                return SHORT;
	            case INT:
	                return INT;
	            case LONG:
	                return LONG;
	            case FLOAT:
	                return FLOAT;
	            case DOUBLE:
	                return DOUBLE;
	            default:
	                throw new IllegalArgumentException(
	                        String.format(
	                                "Error: Unknown data type %s.",
	                                p_DataType));
	        }
	    }
		
		/**
		 * Return a {@code SortedSet} of {@code NcDataType} enumeration values
		 * with the values sorted by a 0-based order index.
		 */
		public static SortedSet<NcDataType> valuesSorted() {
			// The TreeSet treats equal getOrder values as duplicates. The orders must stay unique,
			// or constants would silently drop out. Iteration runs BYTE, SHORT, INT, LONG, FLOAT,
			// DOUBLE, and each call returns a new mutable set.
			SortedSet<NcDataType> values = new TreeSet<>(
					(x, y) -> Integer.compare(x.getOrder(), y.getOrder()));
			values.addAll(Arrays.asList(values()));
			return values;
		}

	    private final DataType m_DataType;
	    
		NcDataType(DataType p_DataType) {
	        m_DataType = p_DataType;
	    }

		/**
		 * Get the default fill value for the data type: NaN for FLOAT and
		 * DOUBLE, the maximum value for INT, SHORT, BYTE and LONG.
		 */
		public Number fillValueDefault() {
            // Integer types use their maximum value as the fill; floating types use NaN.
            if(this == NcDataType.INT){
                return Integer.MAX_VALUE;
            }else if(this == NcDataType.FLOAT){
                return Float.NaN;
            }else if(this == NcDataType.DOUBLE){
                return Double.NaN;
            }else if(this == NcDataType.SHORT){
                return Short.MAX_VALUE;
            }else if(this == NcDataType.BYTE){
                return Byte.MAX_VALUE;
            }else if(this == NcDataType.LONG){
                return Long.MAX_VALUE;
            } else {
            	return Double.NaN;
            }		
		}

	    /**
	     * Return wrapped DataType value.
	     * 
	     * @return Wrapped DataType value.
	     */
	    public DataType getDataType() {
	        return m_DataType;
	    }
	    
	    /**
	     * Return an integer value based on a predetermined order of the
	     * supported primitive types.
	     * 
	     * @return 0-based order index of the data type.
	     */
	    public abstract int getOrder();
	    
		/**
		 * Return the primitive Java class used to hold data for the
		 * {@code DataType} instance.
		 */
	    public Class<? extends Number> getPrimitiveType() {
	        Class<? extends Number> primitiveClassType = m_DataType.getPrimitiveClassType();
	        return primitiveClassType;
	    }
	}

	/** Global attributes used by CERP. */
	public static enum CERPGlobalAttrs {
		/**
		 * These names are written verbatim as global attribute names, so changing one changes the
		 * files produced.
		 */
		AUTHOR("author"), // Full author name.
		CERPCONVENTION("cerp_version"),
		CFCONVENTION("Conventions"),
		COMMENT("comment"), // Free-form notations.
		HISTORY("history"),
		INSTITUTION("institution"),
		METADATA_CONVENTIONS("Metadata_Conventions"),
		QAQC("qaqc"),
		SOURCE("source"), // Name of source application.
		TITLE("title"), // General title.
		;
		
		private final String m_Name; // Global attribute name.
		
		/**
		 * Create an enumeration constant with an associated global attribute name.
		 * 
		 * @param p_Name Name of the global attribute.
		 */
		CERPGlobalAttrs(String p_Name) {
			this.m_Name = p_Name;
		}
		
		/**
		 * Return the name associated with the enumeration constant.
		 */
		public String getName() {
			return this.m_Name;
		}
	}

	// class-level constants
	/** Logger reference. */
	private static final Logger			log					= Logger.getLogger(NetcdfVarCreator.class);
	/** Error message if null netCDF writer encountered. */
	private static final String			NULL_NETCDF_ERROR	= "NetCDF file writer cannot be null.";
	/** Time zone in which times are stored in netCDF files. */
	public static final String			TIME_ZONE			= "UTC";

	// units
	private static final String			UNIT_METER			= "meter";

	/**
	 * Add {@code author} global attribute to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_Author String containing the full name of the creator. If more
	 *            than one creator, include each creator's name on a comma-
	 *            delimited basis.
	 * @return The global attribute that was added to the netCDF file.
	 */
	public static Attribute addAuthorGlobalAttribute(NetcdfWriter p_NetcdfFile, String p_Author){
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.AUTHOR.getName(),
				p_Author));
		return attr;
	}

	/**
	 * Add {@code comment} global attribute to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_Comment Text providing additional information about the file.
	 * @return The global attribute that was added to the netCDF file.
	 */
	public static Attribute addCommentGlobalAttribute(NetcdfWriter p_NetcdfFile, String p_Comment) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.COMMENT.getName(),
				p_Comment));
		return attr;
	}

	/**
	 * Add conventions global attributes to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @return The global attributes that were added to the netCDF file.
	 */
	public static Iterable<Attribute> addConventionGlobalAttributes(NetcdfWriter p_NetcdfFile) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		Attribute cfConvention = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.CFCONVENTION.getName(),
				String.format("%s", "CF-1.6")));
		Attribute metadataConvention = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.METADATA_CONVENTIONS.getName(),
				"Unidata Dataset Discovery v1.0"));
		Attribute cerpConvention = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.CERPCONVENTION.getName(),
				"1.2"));

		// The convention values are fixed. The returned list follows the order they were added.
		return ImmutableList.of(cfConvention, metadataConvention, cerpConvention);
	}

	/**
	 * Add {@code history} global attribute to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_History Description of history or modifications of file.
	 * @return The global attribute that was added to the netCDF file.
	 */
	public static Attribute addHistoryGlobalAttribute(NetcdfWriter p_NetcdfFile, String p_History) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.HISTORY.getName(),
				p_History));
		return attr;
	}

	/**
	 * Add {@code institution} global attribute to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_Institution Organization name(s) where file originated. If more
	 *            than one, include each organization on a comma-delimited basis.
	 * @return The global attribute that was added to the netCDF file.
	 */
	public static Attribute addInstitutionGlobalAttribute(NetcdfWriter p_NetcdfFile, String p_Institution) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.INSTITUTION.getName(),
				p_Institution));
		return attr;
	}

	/**
	 * Add min and max variable attributes to a data variable.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_DataVarName Data variable to which min/max are added.
	 * @param p_FillValue Fill value assigned to min and max attributes.
	 * @return The {@code min} and {@code max} attributes that were added.
	 */
	public static Iterable<Attribute> addMinMaxAttributes(
			NetcdfWriter p_NetcdfFile,
			String p_DataVarName,
			Number p_FillValue) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument(p_FillValue != null,
				"Fill value object cannot be null.");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(p_DataVarName),
				"Data variable name must be specified.");
		// The variable must already exist in the writer; otherwise a NullPointerException carrying
		// the variable name is thrown.
		Variable variable = Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_DataVarName),
				"Unable to find variable %s",
				p_DataVarName);
		// Both min and max start out equal to the fill value.
		Attribute min = new Attribute(
				"min", 
				p_FillValue);
		p_NetcdfFile.addVariableAttribute(variable, min);

		Attribute max = new Attribute(
				"max", 
				p_FillValue);
		p_NetcdfFile.addVariableAttribute(variable, max);

		return ImmutableList.of(min, max);
	}

	/**
	 * Add {@code qaqc} global attribute to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_QAQC QA/QC information.
	 * @return The global attribute that was added to the netCDF file.
	 */
	public static Attribute addQAQCGlobalAttribute(NetcdfWriter p_NetcdfFile, String p_QAQC) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.QAQC.getName(),
				p_QAQC));
		return attr;
	}

	/**
	 * Add {@code source} global attribute to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_Source Source code/application name and version.
	 * @return The global attribute that was added to the netCDF file.
	 */
	public static Attribute addSourceGlobalAttribute(NetcdfWriter p_NetcdfFile, String p_Source) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.SOURCE.getName(),
				p_Source));
		return attr;
	}

	/**
	 * Add multiple, standardized global attributes to netCDF file during its
	 * creation.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_ApplicationName Name of writing application.
	 * @param p_ApplicationVersion Version of writing application.
	 * @param p_InstitutionName Name of institution/model group.
	 * @return The global attributes that were added to the netCDF file.
	 */
	public static Iterable<Attribute> addStandardGlobalAttributes(
	        NetcdfWriter p_NetcdfFile
			, String p_ApplicationName
			, String p_ApplicationVersion
			, String p_InstitutionName) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		// The fallback is used when the user.name property is absent. The computer name falls back
		// the same way below.
		String user = MoreObjects.firstNonNull(System.getProperty("user.name"), "Unknown User"); // Current user.
		String computerName = "Unknown Computer"; // Current computer name.

		try {
			computerName = MoreObjects.firstNonNull(InetAddress.getLocalHost().getHostName(), computerName);
		} catch (UnknownHostException e) {
			// An unresolvable host is only logged; the attributes are still written with "Unknown
			// Computer".
			log.warn("Unknown host for machine.", e);
		}
		
		// Attributes are returned in the order they were added: the conventions first, then
		// history, source, comment, institution and author. The history date uses the JVM's
		// default zone, not UTC.
		ImmutableList.Builder<Attribute> builder = ImmutableList.builder();

		// Conventions.
		builder.addAll(addConventionGlobalAttributes(p_NetcdfFile));

		// History.
		builder.add(addHistoryGlobalAttribute(
				p_NetcdfFile,
		        String
		        		.format("Created %s", new Date())));

		// Source.
		builder.add(addSourceGlobalAttribute(
				p_NetcdfFile,
				p_ApplicationName));

		// Comment.
		builder.add(addCommentGlobalAttribute(
				p_NetcdfFile,
		        String.format(
		                "%s v%s",
		                p_ApplicationName,
		                p_ApplicationVersion)));

		// Institution.
		builder.add(addInstitutionGlobalAttribute(
				p_NetcdfFile,
		        p_InstitutionName));
		
		// Author.
		builder.add(addAuthorGlobalAttribute(
				p_NetcdfFile,
		        String.format("%s on %s", user, computerName)));
		
		return builder.build();
	}

	/**
	 * Add {@code title} global attribute to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_Title Networks' title.
	 * @return The global attribute that was added to the netCDF file.
	 */
	public static Attribute addTitleGlobalAttribute(NetcdfWriter p_NetcdfFile, String p_Title) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(
				CERPGlobalAttrs.TITLE.getName(),
				p_Title));
		return attr;
	}

	/**
	 * Add {@code title}, {@code summary}, and {@code keywords} global
	 * attributes to netCDF file.
	 * 
	 * @param p_NetcdfFile NetCDF file writer reference.
	 * @param p_Title Title of the file.
	 * @param p_Summary Summary of the file.
	 * @param p_Keywords Keywords for the file.
	 * @return The global attributes that were added to the netCDF file.
	 */
    public static Iterable<Attribute> addTitleSummaryKeywordsGlobalAttributes(
    		NetcdfWriter p_NetcdfFile,
    		String p_Title,
            String p_Summary,
            String p_Keywords) {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		// Any existing title, summary and keywords attributes are deleted before the new ones are
		// added.
		p_NetcdfFile.deleteAttribute("title");

		p_NetcdfFile.deleteAttribute("summary");

		p_NetcdfFile.deleteAttribute("keywords");

		Attribute title = p_NetcdfFile.addAttribute(new Attribute("title", p_Title));
		Attribute summary = p_NetcdfFile.addAttribute(new Attribute("summary", p_Summary));
		Attribute keywords = p_NetcdfFile.addAttribute(new Attribute("keywords", p_Keywords));
        // This returns a mutable ArrayList, unlike the other attribute methods, which return
        // ImmutableList.
        List<Attribute> list = Lists.newArrayList(title, summary, keywords);
		
		return list;
	}

	/**
	 * Assign CRS to specified data variable.
	 * 
	 * @param p_NetcdfFile netCDF file to be used.
	 * @param p_CerpCRS CRS to be assigned to data variable. Format is provided as WKT string.
	 * @param p_DataVariable Data variable to be assigned the CRS as an attribute.
	 * @param p_CRSVariable Variable representing coordinate transformation as a CF-compliant grid mapping attribute.
	 * @return The attributes that were added.
	 * @throws Exception
	 */
	public static Iterable<Attribute> assignCRSToDataVariable(
			NetcdfWriter p_NetcdfFile
			, CerpCRS p_CerpCRS
			, Variable p_DataVariable
			, Variable p_CRSVariable) throws Exception {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_DataVariable, "Data variable cannot be null.");
		Preconditions.checkNotNull(p_CRSVariable, "CRS variable cannot be null.");
		
		Attribute esriPeString;
		Attribute gridMapping;
        ImmutableList.Builder<Attribute> builder = ImmutableList.builder();

        // Locking on the writer instance keeps each method's sequence of additions from
        // interleaving with another thread's. This holds only if other code touching the same
        // writer synchronizes on it too.
        synchronized (p_NetcdfFile) {
            // Add attribute to data variable indicating spatial reference. Injects created attributes.
        	String wkt = p_CerpCRS.getGeotoolsCRS().toWKT();
    		// The regex removes only CR+LF pairs; a lone LF stays. Every backslash is then
    		// stripped, and the resulting single string is stored as esri_pe_string.
    		wkt = wkt.replaceAll("\\r\\n", "");
    		wkt = wkt.replaceAll("\\\\", "");

            esriPeString = p_NetcdfFile.addVariableAttribute(
                    p_DataVariable,
                    new Attribute("esri_pe_string", wkt));
    		gridMapping = p_NetcdfFile.addVariableAttribute(
                    p_DataVariable,
                    new Attribute("grid_mapping", NetcdfUtil.getName(p_CRSVariable)));
    		builder.add(esriPeString);
    		builder.add(gridMapping);
        }

		return builder.build();
	}

	/**
	 * Create a units object from the coordinate units string based on the unit's
	 * symbolic form, if present, or, if not, its name.
	 * 
	 * @param p_CoordsUnitsString Coordinates units string, which is either a
	 *            standardized coordinate units symbol, e.g., "km", or the
	 *            unit's name, e.g., "kilometer".
	 * @return The units object, or null if the string could not be resolved.
	 */
	public static @Nullable Unit createCoordinateUnit(String p_CoordsUnitsString) {
		try {
			// Lookup by symbol is tried first, e.g. "km", then by name, e.g. "kilometer". Null is
			// returned when neither matches.
			Unit unit = StandardUnitDB.instance().getBySymbol(p_CoordsUnitsString);
			if (unit != null) {
				return unit;
			}
			unit = StandardUnitDB.instance().getByName(p_CoordsUnitsString);
			return unit;
		} catch (Exception e) {
			// Lookup failures are logged and reported as null, so callers must check the result
			// before using it.
			log.warn(String.format("Unparseable coords: %s", p_CoordsUnitsString), e);
		}
		return null;
	}

	/**
	 * Create coordinate reference system variable, assign attributes, and return
	 * the coordinate reference system variable. Geographic CRS's and projected
	 * CRS's each have their own technique for generating the variable.
	 * 
	 * @param p_CerpCRS CERP CRS instance from which variable name and attributes
	 *            are derived.
	 * @param p_NetcdfFile netCDF-java object to which CRS variable is added.
	 * @param p_Units Units object to which CRS units are specified. Cannot be null.
	 * @return The CRS variable.
	 * @throws Exception
	 */
	public static Variable createCRSVariable(
			CerpCRS p_CerpCRS
			, NetcdfWriter p_NetcdfFile
			, Unit p_Units) throws Exception {
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_NetcdfFile, "NetCDF file writer cannot be null.");
		Preconditions.checkNotNull(p_Units, "Units cannot be null.");
		Preconditions.checkArgument(p_CerpCRS.getGeotoolsCRS() != null,
				"Geotools CRS cannot be null.");
		
		// Only geographic and projected GeoTools CRS types are handled; any other type throws
		// IllegalArgumentException.
		if (p_CerpCRS.getGeotoolsCRS() instanceof GeographicCRS) {
			return createGeographicVariable(p_CerpCRS, p_NetcdfFile, p_Units);
			
		} else if (p_CerpCRS.getGeotoolsCRS() instanceof ProjectedCRS) {
			return createProjectionVariable(p_CerpCRS, p_NetcdfFile, p_Units);
			
		} else {
			throw new IllegalArgumentException(String.format(
					"Unable to create CRS variable for geotools CRS type: %s",
					p_CerpCRS.getGeotoolsCRS().getClass().getSimpleName()));
		}
	}

	/**
	 * Create and return a data variable with parameters based on supplied data.
	 * Length chunking is specified such that only one slice or leading dimension
	 * values is read at a time.
	 * 
	 * @param p_NetcdfFile netCDF-java object to which data variable is added.
	 * @param p_DataType Constant indicating data type of variable.
	 * @param p_DataVarName Data variable name.
	 * @param p_LongName Long variable name to inject into variable as an attribute.
	 * @param p_Units Units associated with variable.
	 * @param p_Variables Variable(s) whose dimensions are used for the created variable.
	 * @param p_FillValue Value to assign as missing or invalid value for the data set. If <code>null</code>, no fill value is assigned.
	 * @return The data variable.
	 * @throws Exception
	 */
	public static Variable createDataVariable(
			NetcdfWriter p_NetcdfFile
			, NcDataType p_DataType
			, String p_DataVarName
			, String p_LongName
			, String p_Units
			, List<Variable> p_Variables
			, Number p_FillValue) throws Exception {
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVarName);
        Preconditions.checkArgument(p_Variables != null, "Variable list must be provided.");
        
        DataType dataType = p_DataType.getDataType();
		
        // The insertion-ordered set keeps each dimension once, in the order first seen across
        // p_Variables. A dimension shared by several variables therefore appears only once in the
        // variable's shape.
        Set<Dimension> dimensionsSet = Sets.newLinkedHashSet();
        p_Variables.forEach(v -> dimensionsSet.addAll(v.getDimensions()));
        List<Dimension> dimensionList = Lists.newArrayList(dimensionsSet);
        
        int numDims = dimensionList.size();
        // This space-separated list defines the variable's shape and is also written as its
        // "coordinates" attribute.
        String dimNames = Joiner.on(" ").join(dimensionList.stream().map(NetcdfUtil::getName).collect(Collectors.toList()));
        List<Object> chunking = Lists.newArrayList();
        for (int i = 0; i < numDims - 1; i++) {
        	chunking.add(1); // Chunk size of one for every dimension but the last.
        }
        // The last dimension is chunked at its full length; every earlier one is chunked at 1.
        // Dimensions time(365), y(100), x(200) give _ChunkSizes 1 1 200. An empty p_Variables
        // list, or variables without dimensions, makes getLast throw NoSuchElementException.
        chunking.add(Iterables.getLast(dimensionList).getLength());

        Variable dataVar = null;
        synchronized (p_NetcdfFile) {
            dataVar = p_NetcdfFile.addVariable(p_DataVarName, dataType, dimNames);
            p_NetcdfFile.addVariableAttribute(
                    dataVar,
                    new Attribute(
                            "long_name",
                            p_LongName));
            p_NetcdfFile.addVariableAttribute(
                    dataVar,
                    new Attribute("coordinates", dimNames));
            p_NetcdfFile.addVariableAttribute(
                    dataVar,
                    new Attribute("units", p_Units));
            
            // The _FillValue attribute is written only for a non-null fill value. Its type follows
            // the Number passed, which may differ from the variable's data type.
            if (p_FillValue != null) {
                p_NetcdfFile.addVariableAttribute(
                        dataVar,
                        new Attribute("_FillValue", p_FillValue));
            }
            
            if (!chunking.isEmpty()) {
            	boolean unsigned = false;
            	Attribute attribute3 = new Attribute("_ChunkSizes", chunking);
                p_NetcdfFile.addVariableAttribute(
                		dataVar,
                		attribute3);
            }
        }

		return dataVar;
	}

	/**
	 * Create and return a generic projected or geographic coordinate variable
	 * with the specified parameters.
	 * 
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_VarName Variable name.
	 * @param p_StandardName Standard variable name to inject into variable as an attribute.
	 * @param p_LongName Long variable name to inject into variable as an attribute.
	 * @param p_Units Units associated with variable.
	 * @param p_Size Size of the dimension created for the variable.
	 * @param p_DataType Constant indicating data type of variable.
	 * @return The coordinate variable.
	 * @throws Exception
	 */
	public static Variable createGenericCoordVariable(
			NetcdfWriter p_NetcdfFile
			, String p_VarName
			, String p_StandardName
			, String p_LongName
			, String p_Units
			, int p_Size
			, NcDataType p_DataType) throws Exception {
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_VarName);
		
        DataType dataType = p_DataType.getDataType();
		
		Variable returnVar = null;
        synchronized (p_NetcdfFile) {
            // Sharing p_VarName between the dimension and the variable makes this a
            // one-dimensional coordinate variable.
            Dimension dimension =
                    p_NetcdfFile.addDimension(
                            p_VarName,
                            p_Size,
                            false,
    						false);
            returnVar = p_NetcdfFile.addVariable(
            		p_VarName,
            		dataType,
                    NetcdfUtil.getName(dimension));
            p_NetcdfFile.addVariableAttribute(
            		returnVar,
                    new Attribute(
                            "long_name",
                            p_LongName));
            p_NetcdfFile.addVariableAttribute(
            		returnVar,
                    new Attribute(
                            "standard_name",
                            p_StandardName));
            p_NetcdfFile.addVariableAttribute(
            		returnVar,
                    new Attribute("units", p_Units));
            
            boolean unsigned = false;
            // The single chunk covers the whole dimension, so the coordinate values are read in
            // one piece.
            Attribute attribute3 = new Attribute("_ChunkSizes", Arrays.asList(p_Size));
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    attribute3);
        }
		
		return returnVar;
	}

	/**
	 * Create representation of a geographic coordinate reference system variable with
	 * XY axes with parameters based on supplied data. The name of the grid mapping
	 * variable is derived from the name of the CRS.
	 * 
	 * @param p_CerpCRS CERP CRS instance to be used in the creation.
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_Units Units associated with variable.
	 * @return The created CRS variable.
	 */
	public static Variable createGeographicVariable(
			CerpCRS p_CerpCRS,
			NetcdfWriter p_NetcdfFile,
			Unit p_Units) {
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument(p_CerpCRS.getGeotoolsCRS() instanceof GeographicCRS,
				"Provided CerpCRS does not have a GeoTools CRS that is geographic.");
		
		// Get variable name.
		String geoVariableName = getGeoVariableName(p_CerpCRS);

		Variable geoVar;
		// The grid mapping variable is a scalar INT, since the dimension string is empty. It
		// carries only attributes.
		synchronized (p_NetcdfFile) {
			// Create grid mapping variable.
			geoVar = p_NetcdfFile.addVariable(geoVariableName, DataType.INT, "");
			
			// Add attributes.
			p_NetcdfFile.addVariableAttribute(
			        geoVar,
	                new Attribute(
	                        "grid_mapping_name",
	                        "latitude_longitude"));
			
			// The epsg attribute is written only when the CRS has a non-empty EPSG code.
			if (p_CerpCRS.getEpsgCode() != null && !p_CerpCRS.getEpsgCode().isEmpty()) {
				p_NetcdfFile.addVariableAttribute(
		        		geoVar,
		        		new Attribute("epsg", p_CerpCRS.getEpsgCode()));
		    }
			
			p_NetcdfFile.addVariableAttribute(
			        geoVar,
			        new Attribute(
			                "units",
			                p_Units.getName()));
			
			p_NetcdfFile.addVariableAttribute(geoVar,
					new Attribute("_CoordinateAxisTypes", "GeoY GeoX"));
		}

		return geoVar;
	}

	/**
	 * Create representation of a projection coordinate reference system variable with
	 * XY axes with parameters based on supplied data. The name of the grid mapping
	 * variable is the projection's grid mapping name, and the projection parameters
	 * are added as attributes.
	 * 
	 * @param p_CerpCRS CERP CRS instance to be used in the creation.
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_Units Units associated with variable.
	 * @return The projection variable.
	 * @throws Exception
	 */
	public static Variable createProjectionVariable(
			CerpCRS p_CerpCRS,
			NetcdfWriter p_NetcdfFile,
			Unit p_Units) throws Exception {
		Preconditions.checkNotNull(p_CerpCRS, "CRS cannot be null.");
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkNotNull(p_Units, "Units cannot be null.");
		
		// Create projection.
		Projection projection = Projections.createProjection(p_CerpCRS);
		
		// Get variable name.
		String projVariableName = null;		
		projVariableName = getProjVariableName(projection);

		// The projection and its parameters are built before the lock is taken; only the writer
		// updates happen inside it.
		synchronized (p_NetcdfFile) {
			// Create projection variable.
			Variable projVar = p_NetcdfFile.addVariable(projVariableName, DataType.INT, "");
			
			List<Parameter> parameters = projection.getProjectionParameters();

			UnitFormat format = UnitFormatManager.instance();
			// This is one kilometre (1000 × meter), the source unit for the false easting/northing
			// conversion below.
			Unit km = format.parse(UNIT_METER).multiplyBy(1e3);
			
			// Is the units km.
			Boolean isKm = false;
			// A semi-major axis below 10,000 is taken to mean the projection's axes are in
			// kilometres rather than metres. An Earth radius near 6371 sets isKm, while 6371000
			// leaves it false. Only the semi_major_axis parameter is checked.
			for (Parameter par : parameters) {
				if (par.getName().equals("semi_major_axis")) {
					if (par.getNumericValue()<1e4) {
						isKm = true;
					}
				}
			}

			// Every other projection parameter becomes an attribute of the projection variable.
			// This includes grid_mapping_name, whose value is also the variable's name.
			for (Parameter par : parameters) {
				if (par.isString()) {
					// The projection's own "units" string parameter is not copied. The units of
					// the false easting/northing come from p_Units instead.
					if (!par.getName().equals("units")) {
						p_NetcdfFile.addVariableAttribute(
								projVar,
								new Attribute(par.getName(), par.getStringValue()));
					}
				} else {
					if (isKm && (par.getName().equals("semi_major_axis") || par.getName().equals("semi_minor_axis")
							|| par.getName().equals("inverse_flattening"))) {
						p_NetcdfFile.addVariableAttribute(
								projVar,
								new Attribute(par.getName(), par.getNumericValue() / 1e3));
					} else if (par.getName().equals("false_easting") || par.getName().equals("false_northing")) {
						// False easting and northing are always treated as kilometres, whatever
						// isKm says, and converted into p_Units. With p_Units in metres, 500 is
						// written as 500000.
						p_NetcdfFile.addVariableAttribute(
								projVar,
								new Attribute(par.getName(), km.convertTo(par.getNumericValue(), p_Units)));
					} else
						p_NetcdfFile.addVariableAttribute(
								projVar,
								new Attribute(par));
				}
			}
			
			p_NetcdfFile.addVariableAttribute(
					projVar,
					new Attribute("_CoordinateAxisTypes", "GeoY GeoX"));

			return projVar;
		}
	}

	/**
	 * Create and return the time variable with parameters based on supplied data.
	 * Time variable is one dimensional.
	 * 
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_TVarName Name assigned to time variable and thus the name assigned to time dimension.
	 * @param p_StartDate First time variable in sequence.
	 * @param p_TimeStep Interval between successive times in sequence using respective classes.
	 * @param p_Size Number of time steps in sequence.
	 * @param p_Unlimited Is dimension unlimited?
	 * @return The time variable.
	 * @throws Exception
	 */
	public static Variable createTimeVariable(
			NetcdfWriter p_NetcdfFile
			, String p_TVarName
			, Date p_StartDate
			, int p_Size
			, NcTimeStep p_TimeStep
			, boolean p_Unlimited) throws Exception {
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_TVarName);

		// Init date format string and time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
		dateFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
		
		String timeStep = null;
		// A null p_TimeStep throws NullPointerException here, after the writer and name checks
		// have passed.
		timeStep = p_TimeStep.toString();

		Dimension tDimension = null;
		Variable returnVar = null;
		synchronized (p_NetcdfFile) {
			// For an unlimited dimension p_Size is not used to size it, but the _ChunkSizes
			// attribute below still records p_Size.
			if (p_Unlimited) {
				tDimension = p_NetcdfFile.addUnlimitedDimension(p_TVarName);
			} else {
				tDimension = p_NetcdfFile.addDimension(
						p_TVarName,
						p_Size,
						false,
						false);
			}
			
			// Time values are stored as INT, so each value is a whole number of p_TimeStep units
			// after the start date.
			returnVar =
					p_NetcdfFile.addVariable(
							p_TVarName,
							DataType.INT, // DataType
							NetcdfUtil.getName(tDimension));
			
			p_NetcdfFile.addVariableAttribute(
					returnVar,
					new Attribute(
					        "long_name",
					        "time step"));
			p_NetcdfFile.addVariableAttribute(
					returnVar,
					new Attribute(
				            "_CoordinateAxisType",
				            "Time"));
			p_NetcdfFile.addVariableAttribute(
					returnVar,
					new Attribute(
					        "axis",
					        "t"));
			// The result reads "<step> since <start> +0000". The formatter is pinned to UTC, so
			// the offset printed is always +0000, whatever the JVM's default zone. The start
			// instant is passed as epoch milliseconds.
			p_NetcdfFile.addVariableAttribute(
					returnVar,
					new Attribute(
					        "units",
					        String.format(
					                "%s since %s",
					                timeStep,
					                dateFormat
					                	.format(p_StartDate.getTime())
				                        .toString())));
			
			boolean unsigned = false;
			Attribute attribute4 = new Attribute("_ChunkSizes", Arrays.asList(p_Size));
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    attribute4);
		}
		
		return returnVar;
	}

	/**
	 * Create and return the x-coordinate variable with parameters based on supplied
	 * data. Coordinate variable must have unique values.
	 * 
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_DataType Data type of the variable.
	 * @param p_XVarName Variable name.
	 * @param p_Size Size of the x dimension.
	 * @param p_Units Units associated with variable.
	 * @param p_Projected Is the coordinate variable a projected one?
	 * @return The x-coordinate variable.
	 * @throws Exception
	 */
	public static Variable createXVariable(
			NetcdfWriter p_NetcdfFile
			, NcDataType p_DataType
			, String p_XVarName
			, String p_Units
			, int p_Size
			, boolean p_Projected) throws Exception {
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_XVarName);
		
		Variable returnVar = null;
        synchronized (p_NetcdfFile) {
            // The dimension and the variable share p_XVarName, which makes this a coordinate
            // variable for that dimension.
            Dimension xDimension =
                    p_NetcdfFile.addDimension(
                            p_XVarName,
                            p_Size,
                            false,
                            false);
            returnVar = p_NetcdfFile.addVariable(
            		p_XVarName,
            		p_DataType.getDataType(),
                    NetcdfUtil.getName(xDimension));
            
            if (p_Projected) {
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "long_name",
                                "x coordinate of projection"));
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "standard_name",
                                "projection_x_coordinate"));
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "_CoordinateAxisType",
                                "GeoX"));
            } else {
            	p_NetcdfFile.addVariableAttribute(
            			returnVar,
            			new Attribute(
            					"long_name",
            					"longitude"));
            	p_NetcdfFile.addVariableAttribute(
            			returnVar,
            			new Attribute(
            					"standard_name",
            					"longitude"));
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "_CoordinateAxisType",
                                "Lon"));
            }
            
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    new Attribute(
                            "axis",
                            "x"));
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    new Attribute(
                            "units",
                            p_Units));

            boolean unsigned = false;
            Attribute attribute2 = new Attribute("_ChunkSizes", Arrays.asList(p_Size));
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    attribute2);
        }
		
		return returnVar;
	}

	/**
	 * Create and return the x-coordinate variable with parameters based on supplied
	 * data. Coordinate variable must have unique values.
	 * <p>
	 * This method defaults to 8-byte double for data type.
	 * 
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_XVarName Variable name.
	 * @param p_Projected Is the coordinate variable a projected one?
	 * @param p_Size Size of the x dimension.
	 * @param p_Units Units associated with variable.
	 * @return The x-coordinate variable.
	 * @throws Exception
	 */
	public static Variable createXVariable(
			NetcdfWriter p_NetcdfFile
			, String p_XVarName
			, String p_Units
			, int p_Size
			, Boolean p_Projected) throws Exception {
		// This defaults the type to DOUBLE. A null p_Projected throws NullPointerException when it
		// is unboxed for the other overload.
		return createXVariable(
				p_NetcdfFile,
				NcDataType.DOUBLE,
				p_XVarName,
				p_Units,
				p_Size,
				p_Projected);
	}

	/**
	 * Create and return the y-coordinate variable with parameters based on supplied
	 * data. Coordinate variable must have unique values.
	 * 
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_DataType Data type of the variable.
	 * @param p_YVarName Variable name.
	 * @param p_Size Size.
	 * @param p_Units Units associated with variable.
	 * @return The y-coordinate variable.
	 * @throws Exception
	 */
	public static Variable createYVariable(
			NetcdfWriter p_NetcdfFile,
			NcDataType p_DataType,
			String p_YVarName,
			String p_Units,
			int p_Size,
			Boolean p_Projected) throws Exception {
		gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCDataType(p_DataType);
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_YVarName);

        Variable returnVar = null;
        synchronized (p_NetcdfFile) {
            // The dimension and the variable share p_YVarName, which makes this a coordinate
            // variable for that dimension.
            Dimension yDimension =
                    p_NetcdfFile.addDimension(
                            p_YVarName,
                            p_Size,
                            false,
                            false);
            returnVar = p_NetcdfFile.addVariable(
            		p_YVarName,
            		p_DataType.getDataType(),
                    NetcdfUtil.getName(yDimension));

            // p_Projected is a boxed Boolean; a null value throws NullPointerException when
            // unboxed here.
            if (p_Projected) {
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "long_name",
                                "y coordinate of projection"));
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "standard_name",
                                "projection_y_coordinate"));
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "_CoordinateAxisType",
                                "GeoY"));
            } else {
            	p_NetcdfFile.addVariableAttribute(
            			returnVar,
            			new Attribute(
            					"long_name",
            					"latitude"));
            	p_NetcdfFile.addVariableAttribute(
            			returnVar,
            			new Attribute(
            					"standard_name",
            					"latitude"));
                p_NetcdfFile.addVariableAttribute(
                        returnVar,
                        new Attribute(
                                "_CoordinateAxisType",
                                "Lat"));
            }
            
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    new Attribute(
                            "axis",
                            "y"));
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    new Attribute(
                            "units",
                            p_Units));

            boolean unsigned = false;
            Attribute attribute2 = new Attribute("_ChunkSizes", Arrays.asList(p_Size));
            p_NetcdfFile.addVariableAttribute(
                    returnVar,
                    attribute2);
        }

		return returnVar;
	}

	/**
	 * Create and return the y-coordinate variable with parameters based on supplied
	 * data. Coordinate variable must have unique values.
	 * <p>
	 * This method defaults to 8-byte double for data type.
	 * 
	 * @param p_NetcdfFile netCDF-java object to which variable is added.
	 * @param p_YVarName Variable name.
	 * @param p_Size Size.
	 * @param p_Units Units associated with variable.
	 * @return The y-coordinate variable.
	 * @throws Exception
	 */
	public static Variable createYVariable(
			NetcdfWriter p_NetcdfFile,
			String p_YVarName,
			String p_Units,
			int p_Size,
			Boolean p_Projected) throws Exception {
		return createYVariable(
				p_NetcdfFile,
				NcDataType.DOUBLE,
				p_YVarName,
				p_Units,
				p_Size,
				p_Projected);
	}

	/**
	 * Returns the name of a CRS variable. For a projected CRS this is the grid
	 * mapping name of the projection; otherwise it is derived from the CRS name.
	 * 
	 * @param p_CerpCRS
	 * @return CF-compliant name of variable.
	 * @throws Exception If the projection's grid mapping name cannot be found.
	 */
	public static String getCRSVariableName(CerpCRS p_CerpCRS) throws Exception {
	    Preconditions.checkNotNull(
	            p_CerpCRS,
	            "Provided CERP CRS cannot be null.");
	    
	    // Create name based on whether projection or geographic CRS.
	    if (p_CerpCRS.getGeotoolsCRS() instanceof ProjectedCRS) {
	        // Any CRS that is not projected falls through to geographic naming, unlike
	        // createCRSVariable, which throws for other types.
	        Projection projection = Projections.createProjection(p_CerpCRS);
	    	String projVariableName = getProjVariableName(projection);
	    	return projVariableName;
	    }
	    
    	String geoVariableName = getGeoVariableName(p_CerpCRS);
    	return geoVariableName;
	}

	/**
	 * Returns the name of a latitude-longitude grid mapping variable.
	 * @param p_CerpCRS
	 * @return CF-compliant grid mapping variable name.
	 */
	static String getGeoVariableName(CerpCRS p_CerpCRS) {
		// Remove "EPSG " from CRS name, retain numeric value.
    	String geoVariableName = NetcdfVarCreator.makeNetcdfName(String.valueOf(p_CerpCRS
    			.getGeotoolsCRS()
    			.getName())
    			.toLowerCase()
    			.replace("epsg", ""));
    	// The CRS name is lowercased, every "epsg" is removed, and the rest goes through
    	// makeNetcdfName. A string form "EPSG:4326" yields "4326". A name that is only "epsg"
    	// leaves an empty string, and makeNetcdfName then throws IllegalArgumentException.
    	return geoVariableName;
	}

	/**
	 * Returns the netCDF universal name of a projection that is suitable for the
	 * projection variable's name.
	 * 
	 * @param p_Projection
	 * @return CF-compliant grid mapping variable name.
	 * @throws Exception
	 */
	public static String getProjVariableName(Projection p_Projection) throws Exception {
    	List<Parameter> parameters = p_Projection.getProjectionParameters();
    	
    	// Must use name to find projection variable name.
    	for (Parameter par : parameters) {
            // The first parameter named grid_mapping_name wins. If none is present, a checked
            // Exception is thrown.
            if (par.getName().equals("grid_mapping_name")) {
            	return par.getStringValue();
            }
        }
    	
    	throw new Exception("Cannot find projection variable name");
	}

    /**
     * Returns conformable netCDF name from general name.
     * <p>
     * Illegal characters within the name are removed and replaced:
     * <ul>
     * <li>White space is replaced with an underscore
     * <li>Non-alphabetic, non-numerical characters that are not underscores,
     * periods, or dashes are removed
     * </ul>
     * 
     * @param p_Name Name to be checked.
     * @return netcdf-conformable name. Will be trimmed before return.
     * @throws IllegalArgumentException If <code>p_Name</code> is null or empty.
     */
    public static String makeNetcdfName(String p_Name) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(p_Name),
                "Invalid name provided.");
        StringBuilder sb = new StringBuilder(p_Name.trim());

        int pos = 0;
        // The text is trimmed first, so only inner whitespace is replaced by underscores. " my
        // var(1) " becomes "my_var1".
        while (pos < sb.length()) {
        	char c = sb.charAt(pos);

        	if (Character.isWhitespace(c)) {
        		sb.replace(pos, pos + 1, "_");
        	} else if (!Character.isLetter(c) && !Character.isDigit(c) && c != '_' && c != '.' && c != '-') {
        		sb.delete(pos, pos + 1);
        		// The delete shifts the next character into pos. Stepping back one means the ++pos
        		// below lands on that character again, so none is skipped. For example, "a$$b"
        		// becomes "ab", not "a$b".
        		--pos;
        	}

        	++pos;
        }

        // The result can be empty when every character is removed, for example "$%". The
        // precondition checks only the input.
        return sb.toString();
    }
}
