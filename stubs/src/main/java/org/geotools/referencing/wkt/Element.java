// Stands in for GeoTools' org.geotools.referencing.wkt.Element (GeoTools is not served): one WKT
// element, KEYWORD[child, ...], whose children (quoted texts, numbers, elements) are pulled in order.
package org.geotools.referencing.wkt;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Element {

	private final String m_Keyword;

	private final int m_Offset;

	final List<Object> m_Children = new ArrayList<>();

	Element(final String p_Keyword, final int p_Offset) {
		m_Keyword = p_Keyword;
		m_Offset = p_Offset;
	}

	/**
	 * Reads the element at the position: a keyword, then children between brackets; a keyword
	 * without brackets (an axis direction such as EAST) is an element without children.
	 */
	static Element parse(final Symbols p_Symbols, final String p_Text, final ParsePosition p_Position) throws ParseException {
		int i = skipSpaces(p_Text, p_Position.getIndex());
		final int start = i;
		while (i < p_Text.length() && (Character.isLetterOrDigit(p_Text.charAt(i)) || p_Text.charAt(i) == '_')) {
			i++;
		}
		if (i == start) {
			throw new ParseException("WKT keyword expected", start);
		}
		final Element element = new Element(p_Text.substring(start, i), start);
		i = skipSpaces(p_Text, i);
		if (i >= p_Text.length() || p_Symbols.m_Open.indexOf(p_Text.charAt(i)) < 0) {
			p_Position.setIndex(i);
			return element;
		}
		final char close = p_Symbols.m_Close.charAt(p_Symbols.m_Open.indexOf(p_Text.charAt(i)));
		do {
			i = skipSpaces(p_Text, i + 1);
			if (i >= p_Text.length()) {
				throw new ParseException("Unclosed WKT element " + element.m_Keyword, start);
			}
			final char c = p_Text.charAt(i);
			if (c == p_Symbols.m_Quote) {
				final int end = p_Text.indexOf(p_Symbols.m_Quote, i + 1);
				if (end < 0) {
					throw new ParseException("Unclosed quote", i);
				}
				element.m_Children.add(p_Text.substring(i + 1, end));
				i = end + 1;
			}
			else if (Character.isLetter(c)) {
				p_Position.setIndex(i);
				element.m_Children.add(parse(p_Symbols, p_Text, p_Position));
				i = p_Position.getIndex();
			}
			else {
				int end = i;
				while (end < p_Text.length() && "+-.0123456789eE".indexOf(p_Text.charAt(end)) >= 0) {
					end++;
				}
				try {
					element.m_Children.add(Double.valueOf(p_Text.substring(i, end)));
				}
				catch (final NumberFormatException e) {
					throw new ParseException("Number expected in WKT element " + element.m_Keyword, i);
				}
				i = end;
			}
			i = skipSpaces(p_Text, i);
		}
		while (i < p_Text.length() && p_Text.charAt(i) == p_Symbols.m_Separator);
		if (i >= p_Text.length() || p_Text.charAt(i) != close) {
			throw new ParseException("Unclosed WKT element " + element.m_Keyword, i);
		}
		p_Position.setIndex(i + 1);
		return element;
	}

	private static int skipSpaces(final String p_Text, int p_Index) {
		while (p_Index < p_Text.length() && Character.isWhitespace(p_Text.charAt(p_Index))) {
			p_Index++;
		}
		return p_Index;
	}

	/** The next child, left in place; null when none is left. */
	public Object peek() throws ParseException {
		return m_Children.isEmpty() ? null : m_Children.get(0);
	}

	/** Removes and returns the first child element of that keyword (case ignored). */
	public Element pullElement(final String p_Keyword) throws ParseException {
		for (final Iterator<Object> it = m_Children.iterator(); it.hasNext();) {
			final Object child = it.next();
			if (child instanceof Element && ((Element) child).m_Keyword.equalsIgnoreCase(p_Keyword)) {
				it.remove();
				return (Element) child;
			}
		}
		throw new ParseException("Missing WKT element " + p_Keyword + " in " + m_Keyword, m_Offset);
	}

	/** Removes and returns the first quoted text; the key names it in the error message. */
	public String pullString(final String p_Key) throws ParseException {
		return (String) pull(String.class, p_Key);
	}

	/** Removes and returns the first number; the key names it in the error message. */
	public double pullDouble(final String p_Key) throws ParseException {
		return (Double) pull(Double.class, p_Key);
	}

	private Object pull(final Class<?> p_Type, final String p_Key) throws ParseException {
		for (final Iterator<Object> it = m_Children.iterator(); it.hasNext();) {
			final Object child = it.next();
			if (p_Type.isInstance(child)) {
				it.remove();
				return child;
			}
		}
		throw new ParseException("Missing " + p_Key + " in WKT element " + m_Keyword, m_Offset);
	}
}
