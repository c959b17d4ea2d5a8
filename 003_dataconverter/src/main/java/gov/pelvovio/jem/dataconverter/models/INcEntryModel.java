/*
 * Model holding an immutable set of entries, which callers replace as a whole.
 */
package gov.pelvovio.jem.dataconverter.models;

import com.google.common.collect.ImmutableSet;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

public interface INcEntryModel extends IModel {

	ImmutableSet<INcEntry> getEntries();

	void setEntries(ImmutableSet<INcEntry> p_Entries);

}
