/*
 * Extends the entry model with entry lookup by variable name and date, the set of variables, an
 * output path and a cache of raster readers keyed by file.
 */
package gov.pelvovio.jem.dataconverter.models;

import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Date;

public interface IRasterToNetCDFModel extends INcEntryModel {

	void addVariableEntry(INcEntry p_VariableEntry);

	INcEntry getEntry(String p_Variable, Date p_Date);

	String getOutputPath();

	Cache<File, IRasterReader> getReaderCache();

	int getTotalWork();

	INcVariable getVariable(String p_VariableName);

	ImmutableSet<INcVariable> getVariables();

	void removeVariableEntry(INcEntry p_VariableEntry);

	void setOutputPath(final String p_OutputPath);

}
