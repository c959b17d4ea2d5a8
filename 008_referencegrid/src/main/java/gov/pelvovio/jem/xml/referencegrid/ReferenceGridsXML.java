/*
 * Parses a wrapper element into an immutable list of reference grids by handing each nested grid
 * element to a fresh ReferenceGridXML and collecting the results. Only reading is supported: both
 * XML-writing methods throw UnsupportedOperationException.
 */
package gov.pelvovio.jem.xml.referencegrid;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Collection of ReferenceGridXML elements wrapped underneath another element
 * to signify a list type.
 */
public class ReferenceGridsXML extends XMLData<ReferenceGridsXML, ReferenceGridsXML> {
	private final static String NODE_NAME = "ReferenceGrids";
	/**
	 * Starts as an empty list, so getReferenceGrids never returns null, even before of() has run.
	 */
	private ImmutableList<ReferenceGridXML> m_ReferenceGrids = ImmutableList.of();
	
	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	public Element element(final Document p_Document) {
		throw new UnsupportedOperationException();
	}
	
	/** @return the referenceGrids */
	public ImmutableList<ReferenceGridXML> getReferenceGrids() {
		return this.m_ReferenceGrids;
	}
	/** @return the root element name */
	public String getRootName() {
		return NODE_NAME;
	}
	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public Element of(final Document p_Document, final ReferenceGridsXML p_Item, final Properties p_Properties) {
		throw new UnsupportedOperationException();
	}
	/*
	 * (non-Javadoc)
	 * @see
	 * gov.pelvovio.jem.internal.xml.XMLData#of(org.w3c.dom.Element, gov.pelvovio.jem.internal.util.Properties)
	 */
	@Override
	public ReferenceGridsXML of(final Element p_Element, final Properties p_Properties) {
		super.checkArgumentOf(p_Element);
		final ImmutableList.Builder<ReferenceGridXML> referenceGrids = ImmutableList.builder();
		// getElementsByTagName matches descendants at any depth, in document order, not only
		// direct children. The throwaway ReferenceGridXML is created only to get the tag name.
		final NodeList storageLocations = (NodeList) Preconditions.checkNotNull(p_Element.getElementsByTagName((new ReferenceGridXML()).getRootName()));
		if (storageLocations != null && storageLocations.getLength() > 0) {
			for (int i = 0; i < storageLocations.getLength(); ++i) {
				// An invalid grid element throws out of the loop. Because the field is assigned
				// only after the loop, the previous list is kept when that happens.
				referenceGrids.add((new ReferenceGridXML()).of((Element) storageLocations.item(i), p_Properties));
			}
		}
		// With no matching elements, the builder yields an empty list.
		this.m_ReferenceGrids = referenceGrids.build();
		return this;
	}
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("refGrids", Arrays.toString(this.m_ReferenceGrids.toArray())).toString();
	}
}
