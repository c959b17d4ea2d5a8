package gov.pelvovio.jem.cerp.netcdf.varWriter;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import ucar.ma2.Array;
import ucar.ma2.ArrayInt;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.MAMath;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;

/**
 * This is used to write to a NetCDF variable. You can write multiple dimensions in one call or slice by writing one dimension per call.
 */
@SuppressWarnings("unused")
public final class NetcdfVarWriter {

	private static Logger log = Logger.getLogger(NetcdfVarWriter.class);
	private static final String NULL_NETCDF_ERROR = "NetCDF file writer cannot be null.";
	private static boolean s_LogCDL = true;

	/**
	 * Copies a multi-dimensional number array to an Netcdf Array
	 * 
	 * @param p_WriteToArray - Netcdf array to be written to
	 * @param p_ReadFromArray - Java number array to be read from
	 * @param p_NumReadFromArrayDims - dimensions of Java array
	 * @param p_DimsCurPos - Posistion of Java Array
	 * @param p_ReadFromArrayShape - Shape of Java Array
	 * @param p_ScaleFactor - Scale factor for packing
	 * @param p_AddOffset - Offset for packing
	 * @param p_PackedFillValue - Appropriate fill value
	 */
	private static void copyNumberArrayToNetcdfArray(Array p_WriteToArray, Object p_ReadFromArray, int p_NumReadFromArrayDims, List<Integer> p_DimsCurPos,
			int[] p_ReadFromArrayShape, Number p_ScaleFactor, Number p_AddOffset, Number p_PackedFillValue) {

		// Recurses one level per array dimension, pushing the current index at each level onto
		// p_DimsCurPos so the one dimension overload knows which outer position it is filling. The
		// push and pop must stay paired, because the same list is shared across the whole
		// recursion.
		if (p_NumReadFromArrayDims != 1) {
			p_DimsCurPos.add(0);
			p_NumReadFromArrayDims -= 1;
			for (int i = 0; i < ((Object[]) p_ReadFromArray).length; i++) {
				p_DimsCurPos.set(p_DimsCurPos.size() - 1, i);
				copyNumberArrayToNetcdfArray(p_WriteToArray, ((Object[]) p_ReadFromArray)[i], p_NumReadFromArrayDims, p_DimsCurPos, p_ReadFromArrayShape,
						p_ScaleFactor, p_AddOffset, p_PackedFillValue);
			}
			// Pops the index pushed above, so a sibling call at the parent level sees the same
			// prefix it had before this branch.
			p_DimsCurPos.remove(p_DimsCurPos.size() - 1); // remove last element
			p_NumReadFromArrayDims += 1;
		} else {
			// one dimension remaining
			copyNumberArrayToNetcdfArray(p_WriteToArray, p_ReadFromArray, p_DimsCurPos, p_ReadFromArrayShape, p_ScaleFactor, p_AddOffset, p_PackedFillValue);
		}
	}

	/**
	 * Copies a one dimensional number array to an Netcdf Array
	 * 
	 * @param p_WriteToArray - Netcdf array to be written to
	 * @param p_ReadFromArray - Java number array to be read from
	 * @param p_DimsCurPos - Posistion of Java Array
	 * @param p_ReadFromArrayShape - Shape of Java Array
	 * @param p_ScaleFactor - Scale factor for packing
	 * @param p_AddOffset - Offset for packing
	 * @param p_PackedFillValue - Appropriate fill value
	 */
	private static void copyNumberArrayToNetcdfArray(Array p_WriteToArray, Object p_ReadFromArray, List<Integer> p_DimsCurPos, int[] p_ReadFromArrayShape,
			Number p_ScaleFactor, Number p_AddOffset, Number p_PackedFillValue) {

		Index index = p_WriteToArray.getIndex();
		int[] dims = new int[p_ReadFromArrayShape.length];

		Iterator<Integer> iter = p_DimsCurPos.iterator();

		// Stays 0 when no -1 slot is left free, so the innermost values then walk the first
		// dimension.
		int curDimPos = 0;
		// Each -1 entry in the shape marks a varying dimension. The outer indexes from
		// p_DimsCurPos fill those slots in order, and the first -1 left without an index is the
		// dimension walked by the innermost Java array. Non-negative shape entries map to position
		// 0 in the write array, because the write origin is applied separately.
		for (int i = 0; i < dims.length; i++) {
			if (p_ReadFromArrayShape[i] == -1) {
				// assign number from dimension to varle
				if (iter.hasNext()) {
					dims[i] = iter.next();
				} else {
					// the remanding dimensions is the data array.
					curDimPos = i;
				}
			} else {
				dims[i] = 0;
			}
		}

		if (p_ScaleFactor != null) {
			int length = java.lang.reflect.Array.getLength(p_ReadFromArray);

			for (int i = 0; i < length; i++) {
				dims[curDimPos] = i;
				Object valueAtIndex = java.lang.reflect.Array.get(p_ReadFromArray, i);

				// Values equal to the packed fill value are stored unchanged, so they are not
				// scaled into a different number. equals() also compares the boxed type, so an
				// Integer never equals a Short fill.
				if (valueAtIndex.equals(p_PackedFillValue)) {
					p_WriteToArray.setObject(index.set(dims), valueAtIndex);
				} else {
					double doubleAtIndex = ((Number) java.lang.reflect.Array.get(p_ReadFromArray, i)).doubleValue();
					// Packing reverses value = packed * scale + offset. For example, value 12.5
					// with offset 10 and scale 0.5 gives round(2.5 / 0.5) = 5. The result is
					// narrowed to int before it is stored in the write array.
					p_WriteToArray.setObject(index.set(dims), (int) Math.round((doubleAtIndex - p_AddOffset.doubleValue()) / p_ScaleFactor.doubleValue()));
				}
			}
		} else {
			int length = java.lang.reflect.Array.getLength(p_ReadFromArray);
			for (int i = 0; i < length; i++) {
				dims[curDimPos] = i;
				Object valueAtIndex = java.lang.reflect.Array.get(p_ReadFromArray, i);
				p_WriteToArray.setObject(index.set(dims), valueAtIndex);
			}
		}

	}

	/**
	 * Calculates indexes from first date into an array and then calculates the same thing for subsequent dates against that first date
	 * 
	 * @param p_Dates
	 * @param p_TimeStep
	 */
	public static int[] getDateIndexes(Date[] p_Dates, NetcdfVarCreator.NcTimeStep p_TimeStep) {
		Preconditions.checkNotNull(p_Dates, "Dates cannot be null.");
		Preconditions.checkNotNull(p_TimeStep, "Time step cannot be null.");
		return getDateIndexes(Lists.newArrayList(p_Dates), p_TimeStep);
	}

	/**
	 * Calculates indexes from first date into an list and then calculates the same thing for subsequent dates against that first date
	 * 
	 * @param p_Dates
	 * @param p_TimeStep
	 */
	public static int[] getDateIndexes(List<Date> p_Dates, NetcdfVarCreator.NcTimeStep p_TimeStep) {
		Preconditions.checkNotNull(p_Dates, "Dates cannot be null.");
		Preconditions.checkNotNull(p_TimeStep, "Time step cannot be null.");

		ChronoUnit chronoUnit = p_TimeStep.getChronoUnit();

		// An empty list fails here with an index error, because element 0 is written and read
		// without a size check.
		int[] a_add = new int[p_Dates.size()];
		a_add[0] = 0;

		Instant refInstant = p_Dates.get(0).toInstant();

		try {
			for (int idx = 1; idx < a_add.length; idx++) {
				Instant toInstant = p_Dates.get(idx).toInstant();

				// Whole units between the reference date and this date, truncated toward zero. A
				// value outside the int range wraps when narrowed.
				Long between = chronoUnit.between(refInstant, toInstant);
				a_add[idx] = between.intValue();
			}

			return a_add;
		}
		catch (UnsupportedTemporalTypeException e) {
			switch (chronoUnit) {
			case MONTHS:
				Calendar cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				cal.setTime(p_Dates.get(0));
				int ref = (cal.get(Calendar.YEAR) * 12) + cal.get(Calendar.MONTH);
				for (int idx = 1; idx < a_add.length; idx++) {
					cal.setTime(p_Dates.get(idx));
					int now = (cal.get(Calendar.YEAR) * 12) + cal.get(Calendar.MONTH);
					a_add[idx] = now - ref;
				}
				break;
			case YEARS:
				cal = Calendar.getInstance();
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				cal.setTime(p_Dates.get(0));
				ref = cal.get(Calendar.YEAR);
				for (int idx = 1; idx < a_add.length; idx++) {
					cal.setTime(p_Dates.get(idx));
					int now = cal.get(Calendar.YEAR);
					a_add[idx] = now - ref;
				}
				break;
			default:
				throw e;
			}

		}

		return a_add;
	}

	private static int getDimensionsOfArray(Object p_Array, int p_Count) throws Exception {
		int count = p_Count;

		if (!p_Array.getClass().isArray()) {
			if (p_Array instanceof Number) {
				return count;
			} else {
				throw new Exception("Array type is not Number");
			}
		}

		try {

			Object array = java.lang.reflect.Array.get(p_Array, 0);
			return getDimensionsOfArray(array, ++count);
		}
		catch (Throwable t) {
			// empty array: derive remaining dimensions from the class name
			log.info(t.getMessage());
			// Reached when the array has no element 0, e.g. an empty array. The count comes from
			// the class name: each '[' is one dimension, so lastIndexOf('[') is depth minus one.
			// For an empty int[][] ("[[I") at count 0 this gives 0 + 1 + 1 = 2.
			count = count + 1 + p_Array.getClass().getName().lastIndexOf('[');
			return count;
		}

	}

	/**
	 * Returns the number of dimensions of a number array
	 * 
	 * @param p_NumberArray
	 * @throws Exception
	 */
	private static int getDimensionsOfNumberArray(Object p_NumberArray) throws Exception {
		return getDimensionsOfArray(p_NumberArray, 0);
	}

	/**
	 * Takes a number array and returns the Number subclass, otherwise throws an exception
	 * 
	 * @param p_Array
	 * @throws Exception
	 */
	static Class<?> getNumberArrayType(Object p_Array) throws Exception {

		if (!p_Array.getClass().isArray()) {
			if (p_Array instanceof Number) {
				return p_Array.getClass();
			} else {
				throw new Exception("Array type is not Number");
			}
		}

		Class<?> type = p_Array.getClass().getComponentType();

		if (!type.isArray()) {
			// dimension of one, we don't know whether this is the right dimension so grab first
			if (type.equals(Number.class)) {
				// A Number[] may hold mixed subclasses; the first element decides the type, so an
				// empty Number[] fails here.
				return ((Object[]) p_Array)[0].getClass();
			}
			return type;
		}

		// Recurses into the first sub-array to find the leaf type, so jagged or empty outer arrays
		// are not allowed.
		return getNumberArrayType(((Object[]) p_Array)[0]);
	}

	public static boolean isLogCDL() {
		return s_LogCDL;
	}

	public static Attribute modifyAuthorGlobalAttr(NetcdfWriter p_NetcdfFile, String p_Author) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		// Records whether the file was already in define mode, so the method leaves the file in
		// the mode it found.
		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "author";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_Author));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifyCERPVersionGlobalAttr(NetcdfWriter p_NetcdfFile, String p_CERPVersion) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "cerp_version";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_CERPVersion));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifyCFVersionGlobalAttr(NetcdfWriter p_NetcdfFile, String p_CFVersion) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "Conventions";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_CFVersion));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifyCommentGlobalAttr(NetcdfWriter p_NetcdfFile, String p_Comment) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "comment";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_Comment));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifyHistoryGlobalAttr(NetcdfWriter p_NetcdfFile, String p_History) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "history";

		// The old value is taken from the delete call, and the new entry is appended to it rather
		// than replacing it. For "a;" plus "b" the result is "a; b".
		Attribute attr = p_NetcdfFile.deleteAttribute(attrToFind);

		String newHistoryValue = null;
		if (attr == null) {
			newHistoryValue = p_History;
		} else {
			String attrValue = attr.getStringValue();
			attrValue = attrValue.trim();

			if (attrValue.endsWith(";")) {
				attrValue = attrValue.substring(0, attrValue.length() - 1);
			}

			attrValue = attrValue.trim();
			newHistoryValue = attrValue + "; " + p_History;
		}

		attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, newHistoryValue));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifyInstitutionGlobalAttr(NetcdfWriter p_NetcdfFile, String p_Institution) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "institution";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_Institution));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifyQAQCGlobalAttr(NetcdfWriter p_NetcdfFile, String p_QAQC) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "qaqc";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_QAQC));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifySourceGlobalAttr(NetcdfWriter p_NetcdfFile, String p_Source) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "source";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_Source));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static Attribute modifyTitleGlobalAttr(NetcdfWriter p_NetcdfFile, String p_Title) throws IOException {
		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);

		boolean defineMode = true;
		if (!p_NetcdfFile.isDefineMode()) {
			defineMode = false;
			p_NetcdfFile.setRedefineMode(true);
		}

		String attrToFind = "title";

		p_NetcdfFile.deleteAttribute(attrToFind);
		Attribute attr = p_NetcdfFile.addAttribute(new Attribute(attrToFind, p_Title));

		if (!defineMode) {
			p_NetcdfFile.setRedefineMode(false);
		}

		return attr;
	}

	public static void setLogCDL(boolean p_LogCDL) {
		s_LogCDL = p_LogCDL;
	}

	/**
	 * Writes the axis values of a coordinate variable. The coordinate variable may be defined in NetcdfVarCreator.
	 * 
	 * @param p_NetcdfFile - NetCDF file to write the axis to
	 * @param p_CoordinateVariableName - coordinate variable name
	 * @param p_CoordinateData - array of values for the axis
	 * @throws Exception
	 */
	public static void writeCoordVariable(NetcdfWriter p_NetcdfFile, String p_CoordinateVariableName, Object p_CoordinateData) throws Exception {

		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(p_CoordinateVariableName), "Invalid coordinate variable name.");
		Preconditions.checkNotNull(p_CoordinateData, "Coordinate array cannot be null.");
		Preconditions.checkArgument(p_CoordinateData.getClass().isArray(), "Coordinate data must be an array.");
		Preconditions.checkArgument(!p_NetcdfFile.isDefineMode(), "NetCDF file is in define mode.");

		Class<?> componentType = p_CoordinateData.getClass().getComponentType();

		synchronized (p_NetcdfFile) {
			Variable coordVar = p_NetcdfFile.findVariable(p_CoordinateVariableName);
			// findVariable may return null for an unknown name; that case is not checked before
			// this call.
			Preconditions.checkState(coordVar.isCoordinateVariable(), "Variable %s is not a coordinate variable.", p_CoordinateVariableName);

			Dimension coordDimension = coordVar.getDimension(0);
			Preconditions.checkNotNull(coordDimension, "Error finding dimension for variable %s", p_CoordinateVariableName);

			int length = java.lang.reflect.Array.getLength(p_CoordinateData);

			if (!coordVar.isUnlimited()) {
				Preconditions.checkState(length == coordDimension.getLength(), "Size of array data (%s) does not match dimension size (%s) for dimension %s",
						length, coordDimension.getLength(), NetcdfUtil.getName(coordDimension));
			}

			DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(componentType).getDataType();
			// An unlimited coordinate is sized to the input. A fixed one is sized to its
			// dimension, which the check above has already shown equal to the input length.
			Array data = Array.factory(dataType, new int[] { coordVar.isUnlimited() ? length : coordDimension.getLength() });

			for (int i = 0; i < length; i++) {
				Object value = java.lang.reflect.Array.get(p_CoordinateData, i);
				data.setObject(i, value);
			}

			p_NetcdfFile.write(coordVar, data);
		}
	}

	/**
	 * You can write a 1-n dimension array to a NetCDF variable.
	 * 
	 * @param p_NetcdfFile - NetCDF file to write to
	 * @param p_VariableName - Variable name
	 * @param p_NumberData - Dimensional array of numbers to copy
	 * @param p_Shape - The index to start putting data.
	 * @param p_Packed - Indicates whether the variable is a packed data type
	 * @throws Exception
	 */
	public static void writeDataVariable(NetcdfWriter p_NetcdfFile, String p_VariableName, Object p_NumberData, int[] p_Shape, boolean p_Packed) throws Exception {

		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(p_VariableName), "Variable name required.");
		Preconditions.checkNotNull(p_NumberData, "Number data required.");
		Preconditions.checkNotNull(p_Shape, "Shape array required.");

		Number scaleFactor = null;
		Number addOffset = null;
		Number fillValue = null;

		if (p_Packed) {
			synchronized (p_NetcdfFile) {
				Variable dataVar = p_NetcdfFile.findVariable(p_VariableName);

				// grab variable attributes
				scaleFactor = dataVar.findAttribute("scale_factor").getNumericValue();
				addOffset = dataVar.findAttribute("add_offset").getNumericValue();
				fillValue = dataVar.findAttribute("_FillValue").getNumericValue();
			}
		}

		int numInputDataDims;

		if (p_NumberData instanceof Number) {
			numInputDataDims = 0;
		} else {
			// check if input is an array or a number and get the number of dimensions of input data array
			// would be 1 for a one dimension / one value array
			numInputDataDims = getDimensionsOfNumberArray(p_NumberData);
			// A non-number value that is not an array is rejected deeper down with an exception. A
			// count of 0 is reached only for an array-wrapped scalar path.
			if (numInputDataDims == 0) {
				throw new Exception("Input data is not an array");
			}
		}

		Variable dataVar = null;
		int[] varSize = null;

		synchronized (p_NetcdfFile) {
			dataVar = p_NetcdfFile.findVariable(p_VariableName);
			if (dataVar == null) {
				throw new Exception("Could not find data variable: " + p_VariableName);
			}
			varSize = dataVar.getShape();
		}

		// check input shape and netcdf variable dimensions
		if (varSize.length != p_Shape.length) {
			throw new Exception("Input shape is different than the NetCDF variable shape");
		}

		// check input shape and input data array dimension
		// of input data array
		// count number of varying dimensions in shape array
		int numVaryingDims = 0;
		// A dimension varies when its shape entry is negative, or when the entry equals the full
		// length of a fixed dimension. This count must agree with the depth of the input data.
		for (int i = 0; i < p_Shape.length; i++) {
			int value = p_Shape[i];

			if (value < 0) {
				numVaryingDims++;
			} else if (value == varSize[i] && !dataVar.getDimension(i).isUnlimited()) {
				numVaryingDims++;
			}
		}

		if (numInputDataDims != numVaryingDims) {
			// A one dimensional input is let through against any number of varying dimensions, so
			// a single series can feed a multi dimension variable.
			if (numInputDataDims != 1) {
				// allow a one dimension array to count as one for a time series into multiple dimension output array
				String message = String.format("Input shape specifies %s varying dimensions %s, but input data array is %s dimensions.", numVaryingDims,
						Arrays.toString(p_Shape), numInputDataDims);
				throw new Exception(message);
			}
		}

		// setup
		int[] origin = new int[varSize.length];
		int[] size = new int[varSize.length];

		// Sets the write origin and size for each dimension. A varying dimension covers its whole
		// length from 0; an index on an unlimited dimension that equals its current length appends
		// one record; any other value selects a single slice at that index.
		for (int i = 0; i < origin.length; i++) {
			int value = p_Shape[i];
			if (value < 0) {
				// indicates a dimension that varies
				origin[i] = 0;
				size[i] = varSize[i];
			} else if (value == varSize[i] && !dataVar.getDimension(i).isUnlimited()) {
				// indicates a dimension that varies
				origin[i] = 0;
				size[i] = varSize[i];
			} else if (value == varSize[i] && varSize[i] == 0 && dataVar.getDimension(i).isUnlimited()) {
				// indicates a dimension that varies being extended past end of time dimension
				origin[i] = value;
				size[i] = 1;
			} else if (i == 0 && varSize[i] == 0) {
				// indicates a time dimension that varies that was extended
				origin[i] = 0;
				size[i] = value;
			} else {
				// indicates a dimension that has a single value
				origin[i] = value;
				size[i] = 1;
			}
		}

		Class<?> numberArrayType = getNumberArrayType(p_NumberData);
		DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(numberArrayType).getDataType();
		Array data = Array.factory(dataType, size);

		// A single Number is wrapped as a one element array so that the copy routine always
		// receives an array.
		if (numInputDataDims == 0) {
			Number tempNum = (Number) p_NumberData;
			p_NumberData = new Number[] { tempNum };
			numInputDataDims = 1;
		}

		if (p_Packed) {
			copyNumberArrayToNetcdfArray(data, p_NumberData, numInputDataDims, new ArrayList<Integer>(), p_Shape, scaleFactor, addOffset, fillValue);
		} else {
			copyNumberArrayToNetcdfArray(data, p_NumberData, numInputDataDims, new ArrayList<Integer>(), p_Shape, null, null, null);
		}
		synchronized (p_NetcdfFile) {
			p_NetcdfFile.write(dataVar, origin, data);
		}
	}

	/**
	 * Writes minimum and maximum values to the existing min and max variable attributes if the minimum is not greater than the maximum. Existing attribute
	 * values will be overwritten.
	 * 
	 * @param p_NetcdfFile - existing NetCDF file to receive
	 * @param p_VariableName
	 * @param p_MinMax
	 * @param p_Type
	 * @throws IOException
	 */
	public static void writeMinMax(File p_NetcdfFile, String p_VariableName, MAMath.MinMax p_MinMax, NetcdfVarCreator.NcDataType p_Type) throws IOException {
		writeMinMax(p_NetcdfFile.getAbsolutePath(), p_VariableName, p_MinMax, p_Type);
	}

	/**
	 * Writes minimum and maximum values to the existing min and max variable attributes if the minimum is not greater than the maximum. Existing attribute
	 * values will be overwritten.
	 * 
	 * @param p_NetcdfFilePath - path to existing NetCDF file to receive
	 * @param p_VariableName
	 * @param p_MinMax
	 * @param p_Type
	 * @throws IOException
	 */
	public static void writeMinMax(String p_NetcdfFilePath, String p_VariableName, MAMath.MinMax p_MinMax, NetcdfVarCreator.NcDataType p_Type) throws IOException {

		try (NetcdfWriter ncFile = Preconditions
				.checkNotNull(NetcdfWriter.writerFor(p_NetcdfFilePath), "Unable to open existing file at %s", p_NetcdfFilePath)) {
			Variable variable = Preconditions.checkNotNull(ncFile.findVariable(p_VariableName), "Unable to find variable %s in file at %s", p_VariableName,
					p_NetcdfFilePath);

			String minAttributeName = "min";
			String maxAttributeName = "max";

			Attribute minAttribute = Preconditions.checkNotNull(variable.findAttributeIgnoreCase(minAttributeName),
					"Variable %s does not have an existing %s attribute", p_VariableName, minAttributeName);
			Attribute maxAttribute = Preconditions.checkNotNull(variable.findAttributeIgnoreCase(maxAttributeName),
					"Variable %s does not have an existing %s attribute", p_VariableName, maxAttributeName);

			Preconditions.checkNotNull(p_MinMax, "MinMax required.");

			Number min = p_MinMax.min;
			Number max = p_MinMax.max;

			NetcdfVarCreator.NcDataType type = p_Type;

			if (type == null) {
				// With no type given, the type is taken from the class of the variable's fill
				// value.
				type = NetcdfVarCreator.NcDataType.fromClassType(NetcdfVarReader.getFillValue(variable).getClass());
			}

			// Attributes are written only when min is not greater than max. Values are narrowed to
			// the variable type, so for example a min of 3.7 stored into an INT type becomes 3.
			if (min.doubleValue() <= max.doubleValue()) {
				switch (type) {
				case BYTE:
					min = min.byteValue();
					max = max.byteValue();
					break;
				case FLOAT:
					min = min.floatValue();
					max = max.floatValue();
					break;
				case INT:
					min = min.intValue();
					max = max.intValue();
					break;
				case LONG:
					min = min.longValue();
					max = max.longValue();
					break;
				case SHORT:
					min = min.shortValue();
					max = max.shortValue();
					break;
				case DOUBLE:
				default:
					break;
				}

				if (isLogCDL()) {
					log.info("Updating min/max: " + min + ", " + max);
				}

				// Leaves define mode before updating, so the attributes are rewritten in place.
				ncFile.setRedefineMode(false);
				ncFile.updateAttribute(variable, new Attribute(NetcdfUtil.getName(minAttribute), min));
				ncFile.updateAttribute(variable, new Attribute(NetcdfUtil.getName(maxAttribute), max));
			} else {
				log.info("Skip updating min/max: " + min + ", " + max);
			}
		}

		if (isLogCDL()) {
			// Reopens the file read-only after the writer has closed, so the logged CDL shows the
			// saved attributes. A failure here is only logged.
			try (NetcdfFile ncFileReader = NetcdfFiles.open(p_NetcdfFilePath)) {
				NetcdfUtil.logCDL(ncFileReader);
			}
			catch (Throwable t) {
				log.error("Unable to output CDL for " + p_NetcdfFilePath, t);
			}
		}

	}

	/**
	 * Writes a time values to a one dimension netcdf time variable
	 * 
	 * @param p_NetcdfFile - Reference to netcdf file
	 * @param p_TVarName - Time variable in netcdf file to write to
	 * @param p_Times - Array of integers to write
	 * @throws Exception
	 */
	public static void writeTimeVariable(NetcdfWriter p_NetcdfFile, String p_TVarName, int[] p_Times) throws Exception {

		Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(p_TVarName), "Variable name required.");
		Preconditions.checkNotNull(p_Times, "Times array cannot be null.");

		if (p_NetcdfFile.isDefineMode()) {
			throw new Exception("Cannot write to variables in define mode");
		}

		synchronized (p_NetcdfFile) {
			Variable tempVar = p_NetcdfFile.findVariable(p_TVarName);
			Dimension tDimension = tempVar.getDimension(0);
			if (tDimension == null) {
				throw new Exception("Error finding dimension for variable " + p_TVarName);
			}

			// An unlimited time variable accepts any length; a fixed one must match its dimension
			// exactly.
			if (!tempVar.isUnlimited()) {
				if (p_Times.length != tDimension.getLength()) {
					throw new Exception("Size of variable " + p_TVarName + " does not match dimension size");
				}
			}

			boolean isUnsigned = false;
			// The times are written as signed ints over the whole variable starting at index 0.
			ArrayInt.D1 timesArray = new ArrayInt.D1(p_Times.length);
			for (int i = 0; i < p_Times.length; i++) {
				timesArray.setInt(i, p_Times[i]);
			}

			p_NetcdfFile.write(tempVar, timesArray);
		}
	}
}
