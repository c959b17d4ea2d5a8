/*
 * Collects what is needed to write one variable to netCDF: coordinate arrays per axis, CRS, data
 * type, fill value, a running minimum and maximum, and time offsets. Name, units, reference grid
 * file and dates come from the wrapped variable's sorted entries. setCRS must be called before
 * anything that asks whether the CRS is projected, including the coordinate unit and the x/y
 * names, or they throw IllegalStateException. The optional index is appended to the dimension
 * variable names so several headers get distinct names.
 */
package gov.pelvovio.jem.dataconverter.models.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static gov.pelvovio.jem.dataconverter.constants.RasterConstants.OUTPUT_TIME_STEP;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.INcVariableHeader;
import gov.pelvovio.jem.dataconverter.util.Util;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.opengis.referencing.crs.ProjectedCRS;

import ucar.ma2.MAMath.MinMax;
import ucar.units.StandardUnitDB;
import ucar.units.Unit;

/**
 * 
 * Implementation of {@link INcVariableHeader}.
 * 
 */
public class NcVariableHeader implements INcVariableHeader {

	//--------------------------------------------------------------------------
	// Member Data
	//--------------------------------------------------------------------------
	public static final Integer ONE_DAY_SECONDS = 1000 * 60 * 60 * 24;

	protected final Map<Axis, Double[]> m_Coords;
	protected CerpCRS m_CRS;
	protected NcDataType m_DataType;
	protected Number m_FillValue;
	protected Integer m_Index;
	protected final MinMax m_MinMax;
	protected int[] m_TimeOffsets;
	protected INcVariable m_Variable;

	//--------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------

	/**
	 * Protected static function to check if units are valid. Validated using
	 * units found in the {@link StandardUnitDB} of the UCAR unit library.
	 * 
	 * @param p_CoordsUnitsString
	 *            Name or symbol of the units.
	 * @return Valid units or <code>null</code> if no units were found.
	 */
	protected static Unit getValidCoordinateUnits(String p_CoordsUnitsString) {
		// Symbol lookup is tried before name lookup; a miss in both, or any exception from the
		// unit database, yields null rather than an error.
		try {

			Unit unit = StandardUnitDB.instance().getBySymbol(
					p_CoordsUnitsString);
			if (unit != null) {
				return unit;
			}

			unit = StandardUnitDB.instance().getByName(p_CoordsUnitsString);
			if (unit == null) {
				return null;
			}

			return unit;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * {@link NcVariableHeader} constructor.
	 * 
	 * @param p_VariableInfo
	 *            Variable information that this class holds netCDF variable
	 *            header data for.
	 * @param p_Index
	 *            Index of the variable.
	 */
	@SuppressWarnings("boxing")
	public NcVariableHeader(INcVariable p_VariableInfo, Integer p_Index) {
		m_Variable = checkNotNull(p_VariableInfo, "Variable info is required.");
		m_Index = p_Index;
		m_Coords = new HashMap<Axis, Double[]>();
		// Min starts at the largest double and max at the most negative, so the first updateMinMax
		// replaces both: updating with (2, 5) and then (3, 9) leaves the range 2 to 9.
		m_MinMax = new MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
	}

	@Override
	public Unit getCoordinateUnit() {
		return getValidCoordinateUnits(getCoordinateUnitString());
	}

	@Override
	public String getCoordinateUnitString() {
		checkState(m_CRS != null, "CRS has not been set.");

		Boolean isProjected = isCRSProjected();

		// Projected coordinates are in meters, geographic ones in degrees.
		return isProjected ? "meter" : "degrees";
	}

	@Override
	public Double[] getCoords(Axis p_Axis) {
		return m_Coords.get(p_Axis);
	}

	@Override
	public CerpCRS getCRS() {
		return m_CRS;
	}

	@Override
	public NcDataType getDataType() {
		return m_DataType;
	}

	@Override
	public String getDataVarName() {
		return m_Variable.getName();
	}

	@Override
	public String getDataVarUnits() {
		return m_Variable.getUnits();
	}

	@Override
	public Number getFillValue() {
		return m_FillValue;
	}

	/**
	 * Helper method to return the index of this variable or an empty string if
	 * the index is not set.
	 * 
	 * @return Index of this variable as a string.
	 */
	private String getIndexToString() {
		// A null or negative index gives no suffix; index 2 yields t2 and x2 or lon2, while a null
		// index yields t and x or lon.
		return m_Index != null && m_Index >= 0 ? String.valueOf(m_Index) : "";
	}

	@Override
	public MinMax getMinMax() {
		return m_MinMax;
	}

	@Override
	public File getReferenceGridFile() {
		// The first entry in the sorted set serves as reference; with no entries first() throws
		// NoSuchElementException.
		return m_Variable.getEntries().first().getFile();
	}

	@Override
	public Date getStartDate() {
		checkState(hasTime(), "Time not applicable!");
		return m_Variable.getEntries().first().getDate();
	}

	@Override
	public int[] getTimeOffsets() {
		// The offsets are computed only on the first call, so entries changed afterwards are not
		// reflected; a static variable fails here because getStartDate needs a dated first entry.
		if (m_TimeOffsets == null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			cal.setTimeInMillis(getStartDate().getTime());

			// One offset per entry, filled by walking the sorted set in order, so offset i belongs
			// to the i-th entry and is measured from the first entry's date.
			m_TimeOffsets = new int[m_Variable.getEntries().size()];

			Iterator<INcEntry> entryIterator = m_Variable.getEntries()
					.iterator();
			for (int i = 0; i < m_TimeOffsets.length; i++) {
				m_TimeOffsets[i] = Util.getDaysSince(getStartDate(),
					entryIterator.next().getDate());
			}
		}

		// A clone is returned so callers cannot alter the cached array.
		return m_TimeOffsets.clone();
	}

	@Override
	public NcTimeStep getTimeStep() {
		return OUTPUT_TIME_STEP;
	}

	@Override
	public String getTimeVarName() {
		return new StringBuilder("t").append(getIndexToString()).toString();
	}

	@Override
	public String getXVarName() {
		return new StringBuilder(isCRSProjected() ? "x" : "lon")
				.append(getIndexToString()).toString();
	}

	@Override
	public String getYVarName() {
		return new StringBuilder(isCRSProjected() ? "y" : "lat")
				.append(getIndexToString()).toString();
	}

	@Override
	public Boolean hasTime() {
		// Only the first entry is inspected; the variable counts as time-varying when that entry
		// has a date.
		if (m_Variable.getEntries().first().getDate() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Boolean isCRSProjected() {
		checkState(m_CRS != null, "CRS has not been set.");

		// Any CRS whose GeoTools form is not a ProjectedCRS is treated as geographic, giving
		// degrees and lon/lat names.
		Boolean isProjected = m_CRS.getGeotoolsCRS() instanceof ProjectedCRS;
		return isProjected;
	}

	@Override
	public void setCoords(Axis p_Axis, Double[] p_Coords) {
		m_Coords.put(checkNotNull(p_Axis, "Axis required."),
				checkNotNull(p_Coords, "Coordinates required."));
	}

	@Override
	public void setCRS(CerpCRS p_CRS) {
		m_CRS = checkNotNull(p_CRS, "CRS cannot be null.");
	}

	@Override
	public void setDataType(NcDataType p_DataType) {
		m_DataType = checkNotNull(p_DataType, "Datatype cannot be null.");
	}

	@Override
	public void setFillValue(Number p_FillValue) {
		m_FillValue = p_FillValue;
	}

	@Override
	public void updateMinMax(MinMax p_MinMax) {
		// A null argument leaves the range untouched; each bound is only ever widened.
		if (p_MinMax != null) {
			if (p_MinMax.min < m_MinMax.min) {
				m_MinMax.min = p_MinMax.min;
			}

			if (p_MinMax.max > m_MinMax.max) {
				m_MinMax.max = p_MinMax.max;
			}
		}
	}
}
