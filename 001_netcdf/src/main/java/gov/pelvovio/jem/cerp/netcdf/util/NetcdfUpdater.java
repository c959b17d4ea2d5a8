package gov.pelvovio.jem.cerp.netcdf.util;

import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import ucar.nc2.dataset.NetcdfDataset;

/**
 * The <code>NetcdfUpdater</code> interface provides logic to dynamically collect the source
 * values and provide them for execution to update the target variable(s).
 * <p>
 * The logic is executed individually per target file. Therefore, when making updates to
 * multiple files including the same variables, a new <code>NetcdfUpdater</code> will be
 * created to handle the updates <i>per file</i>. Implementors should keep this in mind when
 * creating a newly instance of the <code>NetcdfUpdater</code> in the implementation of
 * {@link NetcdfUpdateCreator#create()}. This instance will only be used for the current
 * file being updated. Any state stored as a member field instances of the implementation of
 * this interface will only be available during the current update being performed.
 * <p>
 * The <code>NetcdfUpdater</code> interface allows implementors to provide logic for
 * collecting any values used in executing the update operation against the target variable
 * in a specific file.
 * 
 * @see NetcdfUpdateCreator
 */
public interface NetcdfUpdater
{
	/**
	 * Collects the source values and performs any additional processing of (aggregating)
	 * values that should occur before executing the updates on the target variable.
	 * 
	 * @param sourceFile
	 *            The NetCDF file to get the source variables from during the collect
	 *            phase.
	 * 
	 * @see #execute(gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter)
	 */
	public abstract void collect (NetcdfDataset sourceFile) throws Exception;
	
	/**
	 * Executes the updates to the {@link #collect(NetcdfDataset) collected} source values
	 * on the given target file targetFile writing the actual values.
	 * 
	 * @param targetFile
	 *            The NetCDF file to execute the updates against.
	 * 
	 * @see #collect(NetcdfDataset)
	 */
	public abstract void execute (NetcdfWriter targetFile) throws Exception;
	
}
