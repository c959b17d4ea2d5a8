package gov.pelvovio.jem.dataconverter.models;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.io.File;
import java.util.Date;

/**
 * An entry to be converted into a NetCDF variable slice.
 */
public interface INcEntry extends IModel, Comparable<INcEntry> {

	/**
	 * Returns a copy of this entry.
	 */
	INcEntry copyOf();

	/**
	 * The time of this slice in the variable.
	 */
	Date getDate();

	File getFile();

	INcVariable getVariable();

	void setDate(Date p_Date);

	void setFile(File p_File);

	void setVariable(INcVariable p_Variable);

}
