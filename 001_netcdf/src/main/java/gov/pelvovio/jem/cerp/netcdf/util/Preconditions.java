package gov.pelvovio.jem.cerp.netcdf.util;

import com.google.common.base.Strings;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import ucar.nc2.Dimension;

/**
 * Provides Guava-style {@link com.google.common.base.Preconditions} helpers for common
 * arguments to netcdf-java API calls.
 */
public final class Preconditions
{
	/** Message for when the given NetCDF file writer is <code>null</code>. */
	private static final String NULL_NETCDF_ERROR = "NetCDF file writer cannot be null.";
	
	/**
	 * Checks only that the data type is not null; it throws NullPointerException with this
	 * message.
	 */
	public static void checkArgumentNCDataType (NetcdfVarCreator.NcDataType p_DataType)
	{
		com.google.common.base.Preconditions.checkNotNull(p_DataType, "Data type cannot be null.");
	}
	
	/**
	 * Checks that the given dimension is not <code>null</code>.
	 * 
	 * @param p_Dimension
	 *            The dimension to check.
	 * @throws NullPointerException
	 *             If <code>p_Dimension</code> is <code>null</code>.
	 * @see com.google.common.base.Preconditions#checkNotNull(Object, Object)
	 */
	public static void checkArgumentNCDimension (Dimension p_Dimension)
	{
		com.google.common.base.Preconditions.checkNotNull(p_Dimension, "Dimension cannot be null.");
	}
	
	/**
	 * Checks that the given object name is not <code>null</code>, not empty, and {@link NetcdfUtil#isValidNetcdfObjectName(String) valid}.
	 * 
	 * @param p_Name
	 *            The NetCDF object name to check.
	 * @throws IllegalArgumentException
	 *             If <code>p_Name</code> is <code>null</code>, is empty, or is not a valid NetCDF object name.
	 * @see com.google.common.base.Preconditions#checkArgument(boolean, Object)
	 */
	public static void checkArgumentNCObjectName (String p_Name)
	{
		// The empty check comes first so that the later checks never get a null name.
		com.google.common.base.Preconditions.checkArgument(!Strings.isNullOrEmpty(p_Name), "NetCDF object name must be specified.");
		com.google.common.base.Preconditions.checkArgument(NetcdfUtil.isValidNetcdfObjectName(p_Name), "NetCDF object name '%s' is not valid.", p_Name);
		// The name must come back unchanged from makeNetcdfName, so a name that this method would
		// alter is rejected even when the validity check above passed.
		com.google.common.base.Preconditions.checkArgument(p_Name.equals(NetcdfVarCreator.makeNetcdfName(p_Name)), "NetCDF object name '%s' is not valid.", p_Name);
	}
	
	/**
	 * Checks that the given file is not <code>null</code> and is in {@link NetcdfWriter#isDefineMode() define mode} if
	 * p_RequireDefineMode is <code>true</code>.
	 * 
	 * @param p_NetcdfFile
	 *            The NetCDF file writer to check.
	 * @param p_RequireDefineMode
	 *            If <code>true</code> checks that the file is in define mode.
	 * @throws NullPointerException
	 *             If <code>p_NetcdfFile</code> is <code>null</code>.
	 * @throws IllegalStateException
	 *             If the netcdf file is not in <code>define mode</code>
	 *             when <code>p_RequireDefineMode</code> is <code>true</code>.
	 * @see com.google.common.base.Preconditions#checkNotNull(Object, Object)
	 * @see com.google.common.base.Preconditions#checkState(boolean, Object)
	 */
	public static void checkArgumentNCWriteable (NetcdfWriter p_NetcdfFile, boolean p_RequireDefineMode)
	{
		com.google.common.base.Preconditions.checkNotNull(p_NetcdfFile, NULL_NETCDF_ERROR);
		// The define-mode check runs only after the null check, so a null writer always gives
		// NullPointerException rather than IllegalStateException.
		if (p_RequireDefineMode)
			com.google.common.base.Preconditions.checkState(p_NetcdfFile.isDefineMode(), "Cannot create variables when not in define mode");
	}
}
