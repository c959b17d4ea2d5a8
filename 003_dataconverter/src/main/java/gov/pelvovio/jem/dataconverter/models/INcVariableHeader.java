/*
 * Header describing how a gridded variable is written to NetCDF. It covers the X and Y coordinate
 * arrays, the CRS, data type and fill value, a running min/max, the start date, time step and
 * offsets, and the names of the data, time and axis variables.
 */
package gov.pelvovio.jem.dataconverter.models;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;

import java.io.File;
import java.util.Date;

import ucar.ma2.MAMath;
import ucar.units.Unit;

public interface INcVariableHeader {

	/**
	 * Selects which coordinate array getCoords and setCoords address.
	 */
	public enum Axis {
		X, Y;
	}

	Unit getCoordinateUnit();

	String getCoordinateUnitString();

	Double[] getCoords(Axis p_Axis);

	CerpCRS getCRS();

	NetcdfVarCreator.NcDataType getDataType();

	String getDataVarName();

	String getDataVarUnits();

	Number getFillValue();

	MAMath.MinMax getMinMax();

	File getReferenceGridFile();

	Date getStartDate();

	int[] getTimeOffsets();

	NetcdfVarCreator.NcTimeStep getTimeStep();

	String getTimeVarName();

	String getXVarName();

	String getYVarName();

	Boolean hasTime();

	Boolean isCRSProjected();

	void setCoords(Axis p_Axis, Double[] p_Coords);

	void setCRS(CerpCRS p_CRS);

	void setDataType(NetcdfVarCreator.NcDataType p_DataType);

	void setFillValue(Number p_Number);

	void updateMinMax(MAMath.MinMax p_MinMax);

}
