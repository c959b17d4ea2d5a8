// Stands in for GeoTools' org.geotools.referencing.wkt.AbstractParser (GeoTools is not served): the
// base of a WKT parser, giving subclasses the element tree of a text.
package org.geotools.referencing.wkt;

import java.text.ParseException;
import java.text.ParsePosition;

public abstract class AbstractParser {

	private final Symbols m_Symbols;

	protected AbstractParser(final Symbols p_Symbols) {
		m_Symbols = p_Symbols;
	}

	/**
	 * The tree of the WKT element that starts at the position, which is moved past it. The result
	 * holds that element as its only child.
	 */
	protected Element getTree(final String p_Text, final ParsePosition p_Position) throws ParseException {
		final Element root = Element.parse(m_Symbols, p_Text, p_Position);
		final Element holder = new Element("", p_Position.getIndex());
		holder.m_Children.add(root);
		return holder;
	}

	/** Builds the object that the tree describes. */
	protected abstract Object parse(Element p_Element) throws ParseException;
}
