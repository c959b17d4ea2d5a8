/*
 * Named variable with units and a sorted set of entries. Variables can be compared with each other
 * and copied.
 */
package gov.pelvovio.jem.dataconverter.models;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.SortedSet;

/**
 * A NetCDF variable that has many slices.
 */
public interface INcVariable extends IModel, Comparable<INcVariable> {

	INcVariable copyOf();

	SortedSet<INcEntry> getEntries();

	String getName();

	String getUnits();

	boolean isStatic();

	void setEntries(SortedSet<INcEntry> p_Entries);

	void setName(String p_Name);

	void setUnits(String p_Units);

	String toUserString();

}
