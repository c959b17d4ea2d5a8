/*
 * Models one netCDF variable as a name, a units string and a sorted set of entries. Identity rests
 * on the name alone: equals, hashCode and compareTo ignore units and entries, and compareTo orders
 * null names first. setName normalises non-empty names through makeNetcdfName. validateModel
 * checks the name, the units and every entry, and a variable with a single undated entry counts as
 * static.
 */
package gov.pelvovio.jem.dataconverter.models.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.util.Arrays;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Holds the data for a variable in a netCDF file. Multiple entries make up a
 * variable with each entry linked to a date value. There is a one to many
 * relationship between the variable and its entries.
 * 
 */
public class NcVariable extends AbstractModel implements INcVariable {

	//--------------------------------------------------------------------------
	// Member Data
	//--------------------------------------------------------------------------
	protected SortedSet<INcEntry> m_Entries;
	protected String m_Name;
	protected String m_Units;

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	/**
	 * Standard constructor.
	 */
	public NcVariable() {
		m_Name = "";
		m_Units = "";
		// Entries sit in a TreeSet ordered by the entries' compareTo, so callers reading first()
		// get the lowest-ordered entry.
		m_Entries = Sets.newTreeSet();
	}

	/**
	 * Copy constructor. This does <b>not</b> result in a deep copy.
	 * 
	 * @param p_Variable
	 *            Variable to copy data from.
	 */
	public NcVariable(INcVariable p_Variable) {
		m_Name = p_Variable.getName();
		m_Units = p_Variable.getUnits();
		// Only the set is new; it holds the same entry objects as the source and uses natural
		// ordering.
		m_Entries = Sets.newTreeSet(p_Variable.getEntries());
	}

	@Override
	public int compareTo(INcVariable o) {
		return Ordering.natural().nullsFirst().compare(m_Name, o.getName());
	}

	@Override
	public INcVariable copyOf() {
		INcVariable variable = new NcVariable(this);
		return variable;
	}

	@Override
	public boolean equals(Object p_Object) {
		if (this == p_Object) {
			return true;
		} else if (!(p_Object instanceof INcVariable)) {
			return false;
		}

		INcVariable v = (INcVariable) p_Object;
		return Objects.equal(m_Name, v.getName());
	}

	@Override
	public SortedSet<INcEntry> getEntries() {
		// Returns the live set, not a copy, and setEntries likewise keeps the caller's set.
		return m_Entries;
	}

	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public String getUnits() {
		return m_Units;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_Name);
	}

	@Override
	public boolean isStatic() {
		// The size check runs first, so first() is never called on an empty set, where it would
		// throw.
		if (m_Entries.size() == 1 && m_Entries.first().getDate() == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Boolean isValid() {
		try {
			validateModel();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public void setEntries(SortedSet<INcEntry> p_Entries) {
		m_Entries = p_Entries;
	}

	@Override
	public void setName(String p_Name) {
		// Null or empty names are stored unchanged so validateModel can reject them; other names
		// are stored as makeNetcdfName returns them, so getName may differ from the argument.
		if (Strings.isNullOrEmpty(p_Name)) {
			m_Name = p_Name;
		} else {
			m_Name = NetcdfVarCreator.makeNetcdfName(p_Name);
		}
	}

	@Override
	public void setUnits(String p_Units) {
		m_Units = p_Units;
	}

	@Override
	public String toString() {
		ToStringHelper helper = MoreObjects.toStringHelper(this)
				.add("name", m_Name).add("units", m_Units);

		helper.add("entries", Arrays.toString(m_Entries.toArray()));

		return helper.toString();
	}

	@Override
	public String toUserString() {
		// Null or empty units both print as n/a, e.g. name rain with null units gives rain (units:
		// n/a).
		return String.format("%s (units: %s)", getName(),
				StringUtils.defaultIfEmpty(
						(String) MoreObjects.firstNonNull(getUnits(), ""),
						"n/a"));
	}

	@Override
	public void validateModel() throws Exception {
		Preconditions.checkState(!Strings.isNullOrEmpty(m_Name),
				"Variable name required.");
		Preconditions.checkNotNull(m_Units, "Variable units cannot be null.");
		Preconditions.checkState(NetcdfUtil.isValidNetcdfObjectName(m_Name),
				"Invalid NetCDF variable name.");

		for (INcEntry entry : m_Entries) {
			entry.validateModel();
		}

		// A single entry may be undated, making the variable static; with two or more entries, an
		// undated one fails the check with the static message.
		if (m_Entries.size() > 1) {
			// If multiple timesteps exist for one variable, we need to ensure
			// that all of the entries have a date value.
			for (INcEntry entry : m_Entries) {
				Preconditions.checkNotNull(entry.getDate(),
						"A static variable cannot have multiple rasters.");
			}
		}
	}
}
