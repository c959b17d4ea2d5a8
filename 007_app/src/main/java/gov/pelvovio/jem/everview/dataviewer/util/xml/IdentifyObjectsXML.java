/*
 * Reads an IdentifyObjects XML element into an immutable list of named geometries; both writing
 * methods throw instead of producing XML. of(Element, Properties) walks each IdentifyObject and
 * turns its Coordinate children into longitude/latitude points. It builds a geometry of the stated
 * type, rejects any that is not valid, and stores the whole list on this instance.
 */
package gov.pelvovio.jem.everview.dataviewer.util.xml;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.GeometryType;
import gov.pelvovio.jem.spatial.model.NamedGeometry;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Identify objects: named geometries in WGS 84 longitude/latitude.
 * <pre>
 * &lt;IdentifyObjects&gt;
 *   &lt;IdentifyObject name="Lake" type="POLYGON"&gt;
 *     &lt;Coordinate lon="-80.9" lat="26.9"/&gt; ...
 *   &lt;/IdentifyObject&gt; ...
 * &lt;/IdentifyObjects&gt;
 * </pre>
 * The type is a {@link GeometryType} name; polygons are closed when read.
 */
public class IdentifyObjectsXML extends XMLData<IdentifyObjectsXML, IdentifyObjectsXML> {
	private final static String NODE_NAME = "IdentifyObjects";
	private final static String OBJECT_NODE_NAME = "IdentifyObject";
	private final static String COORDINATE_NODE_NAME = "Coordinate";
	private final static String NAME_ATTR = "name";
	private final static String TYPE_ATTR = "type";
	private final static String LON_ATTR = "lon";
	private final static String LAT_ATTR = "lat";
	/**
	 * Empty until of(Element, Properties) succeeds; each successful call replaces the whole list.
	 */
	private ImmutableList<NamedGeometry> m_NamedGeometries = ImmutableList.of();

	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public Element element(final Document p_Document) {
		throw new UnsupportedOperationException();
	}

	/** @return the named geometries, coordinates in longitude (x) and latitude (y) */
	public ImmutableList<NamedGeometry> getNamedGeometries() {
		return this.m_NamedGeometries;
	}

	/** @return the root element name */
	@Override
	public String getRootName() {
		return NODE_NAME;
	}

	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public Element of(final Document p_Document, final IdentifyObjectsXML p_Item, final Properties p_Properties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifyObjectsXML of(final Element p_Element, final Properties p_Properties) {
		super.checkArgumentOf(p_Element);
		final ImmutableList.Builder<NamedGeometry> namedGeometries = ImmutableList.builder();
		// getElementsByTagName searches all descendants in document order, not only direct
		// children; the same holds for the Coordinate lookup inside each object.
		final NodeList objects = p_Element.getElementsByTagName(OBJECT_NODE_NAME);
		for (int i = 0; i < objects.getLength(); ++i) {
			final Element object = (Element) objects.item(i);
			// valueOf needs an exact, case-sensitive GeometryType constant name; a missing or
			// unknown type throws IllegalArgumentException.
			final GeometryType type = GeometryType.valueOf(object.getAttribute(TYPE_ATTR));
			final List<Coordinate> coordinates = Lists.newArrayList();
			final NodeList points = object.getElementsByTagName(COORDINATE_NODE_NAME);
			for (int j = 0; j < points.getLength(); ++j) {
				final Element point = (Element) points.item(j);
				// lon becomes x and lat becomes y; a missing or non-numeric value throws
				// NumberFormatException.
				coordinates.add(new Coordinate(Double.parseDouble(point.getAttribute(LON_ATTR)), Double.parseDouble(point.getAttribute(LAT_ATTR))));
			}
			final NamedGeometry namedGeometry = new NamedGeometry(object.getAttribute(NAME_ATTR), Geometries.getGeometry(coordinates, type));
			// The message numbers objects from 1, so a rejected second object of type POLYGON with
			// two coordinates reports "Invalid identify object 2: 2 coordinates for POLYGON."
			Preconditions.checkArgument(namedGeometry.isValid(), "Invalid identify object %s: %s coordinates for %s.", i + 1, coordinates.size(), type);
			namedGeometries.add(namedGeometry);
		}
		// Assigned only after every object passes, so an exception above leaves the previous list
		// in place.
		this.m_NamedGeometries = namedGeometries.build();
		// The same instance is filled and returned, not a new one.
		return this;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("identifyObjects", this.m_NamedGeometries).toString();
	}
}
