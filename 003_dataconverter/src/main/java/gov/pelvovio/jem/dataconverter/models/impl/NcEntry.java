package gov.pelvovio.jem.dataconverter.models.impl;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.io.File;
import java.util.Date;

/**
 * 
 * Represents an entry in the netCDF file. An entry has a variable linked to it,
 * a date, and a file. There is a many to one relationship of this object and
 * the variable object. So a variable will have many entries thus making it one.
 * 
 */
public class NcEntry extends AbstractModel implements INcEntry {

	//--------------------------------------------------------------------------
	// Member Data
	//--------------------------------------------------------------------------
	protected Date m_Date;
	protected File m_File;
	protected INcVariable m_Variable;

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	/**
	 * Standard constructor.
	 */
	public NcEntry() {
		m_Date = null;
		m_File = null;
		m_Variable = null;
	}

	/**
	 * Copy constructor. This does <b>not</b> result in a deep copy.
	 * 
	 * @param p_Entry
	 *            Entry whose values to initialize this entry with.
	 */
	public NcEntry(INcEntry p_Entry) {
		// The file and the variable are shared with the source entry. The date is copied, because
		// getDate returns a new Date.
		m_Date = p_Entry.getDate();
		m_File = p_Entry.getFile();
		m_Variable = p_Entry.getVariable();
	}

	@Override
	public int compareTo(INcEntry o) {
		// Null dates are treated as time zero.
		long lTime = m_Date == null ? 0 : m_Date.getTime();
		long rTime = o.getDate() == null ? 0 : o.getDate().getTime();

		// Entries sort first by variable, then by date. Both sides having a null variable compares
		// as equal, but only one null variable makes ComparisonChain throw.
		return ComparisonChain.start().compare(m_Variable, o.getVariable())
				.compare(lTime, rTime).result();
	}

	@Override
	public INcEntry copyOf() {
		INcEntry entry = new NcEntry(this);
		return entry;
	}

	@Override
	public boolean equals(Object p_Object) {
		if (this == p_Object) {
			return true;
		} else if (!(p_Object instanceof INcEntry)) {
			return false;
		}

		INcEntry e = (INcEntry) p_Object;

		// The file is not part of equality. Two entries for the same variable and date are equal
		// even when their files differ, so a sorted set keeps only the first one added.
		if (Objects.equal(m_Date, e.getDate())
				&& Objects.equal(m_Variable, e.getVariable())) {
			return true;
		}

		return false;
	}

	@Override
	public Date getDate() {
		if (m_Date != null) {
			// The date is returned as a copy, so callers cannot change this entry's date or its
			// place in a sorted set.
			return new Date(m_Date.getTime());
		} else {
			return null;
		}
	}

	@Override
	public File getFile() {
		return m_File;
	}

	@Override
	public INcVariable getVariable() {
		return m_Variable;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(m_Date, m_Variable);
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
	public void setDate(Date p_Date) {
		if (p_Date != null) {
			// A defensive copy is stored, so later changes to the caller's Date do not affect this
			// entry.
			m_Date = new Date(p_Date.getTime());
		} else {
			m_Date = null;
		}
	}

	@Override
	public void setFile(File p_File) {
		m_File = p_File;
	}

	@Override
	public void setVariable(INcVariable p_Variable) {
		m_Variable = p_Variable;
	}

	@Override
	public String toString() {
		ToStringHelper helper = MoreObjects.toStringHelper(this)
				.add("date", m_Date).add("file", m_File);

		// The variable's name and units are shown instead of the whole variable.
		// NcVariable.toString prints its entries, so printing the variable here would recurse.
		if (m_Variable != null) {
			helper = helper
					.add("variable", m_Variable.getName())
					.add("units", m_Variable.getUnits());
		}

		return helper.toString();
	}

	@Override
	public void validateModel() throws Exception {
		// The file must be set and must exist, and the variable must be set. A null file fails on
		// the inner check before the message is built.
		Preconditions.checkState(Preconditions.checkNotNull(m_File, "File not specified.")
				.exists(),
				"File does not exist: " + m_File.getAbsolutePath());
		Preconditions.checkState(m_Variable != null, "Variable not specified.");
	}
}
