// Stands in for GeoTools' org.geotools.referencing.wkt.Symbols (GeoTools is not served): the
// characters of Well Known Text, brackets (square or round), quote and separator.
package org.geotools.referencing.wkt;

public class Symbols {

	/** WKT as OGC 01-009 writes it: KEYWORD["text", 1.0, CHILD[...]], round brackets also read. */
	public static final Symbols DEFAULT = new Symbols("[(", "])", '"', ',');

	final String m_Open;

	final String m_Close;

	final char m_Quote;

	final char m_Separator;

	private Symbols(final String p_Open, final String p_Close, final char p_Quote, final char p_Separator) {
		m_Open = p_Open;
		m_Close = p_Close;
		m_Quote = p_Quote;
		m_Separator = p_Separator;
	}
}
