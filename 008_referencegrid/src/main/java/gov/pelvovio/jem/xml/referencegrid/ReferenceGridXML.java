/*
 * Reads a reference grid's EPSG code, description, reference point, cell size and unit from the
 * attributes of a DOM element, and turns an envelope into sets of x and y grid-line coordinates
 * aligned to that grid. of(Element, Properties) fills the fields and must run before
 * createCoordinateGrid, which reads the reference point and cell size. Both XML-writing methods
 * throw UnsupportedOperationException. Equality and hashing use the EPSG code, reference point,
 * cell size and unit, and leave out the description.
 */
package gov.pelvovio.jem.xml.referencegrid;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.internal.util.Properties;
import gov.pelvovio.jem.internal.xml.XMLData;

import java.util.Set;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains metadata describing a reference grid both in terms of its EPSG and
 * definition.
 */
public class ReferenceGridXML extends XMLData<ReferenceGridXML, ReferenceGridXML> {
	/**
	 * Attribute names that of(Element, Properties) reads from the element; NODE_NAME is the tag
	 * name returned by getRootName.
	 */
	private final static String NODE_NAME = "ReferenceGrid";
	private final static String EPSG_ATTR = "epsg";
	private final static String DESCRIPTION_ATTR = "description";
	private final static String REFX_ATTR = "refX";
	private final static String REFY_ATTR = "refY";
	private final static String CELL_SIZE_ATTR = "cellSize";
	private final static String UNIT_ATTR = "unit";
	private String m_Description;
	private Number m_CellSize;
	private Coordinate m_ReferencePoint;
	private String m_EPSG;
	private String m_Unit;
	
	/**
	 * Create a set of coordinates given an input envelope.
	 * 
	 * @param p_BoundingEnvelope Input envelope
	 * @param p_DestXCoords Set receiving the grid x coordinates
	 * @param p_DestYCoords Set receiving the grid y coordinates
	 */
	public void createCoordinateGrid(final Envelope p_BoundingEnvelope, final Set<Double> p_DestXCoords, final Set<Double> p_DestYCoords) {
		// The reference point and cell size are set only by of(Element, Properties); before that,
		// these calls dereference null and throw NullPointerException.
		double refXAdjust = this.getReferencePoint().x, refYAdjust = this.getReferencePoint().y, cellSize = this.getCellSize().doubleValue();
		double buffer = cellSize / 2d;
		// snap the envelope bounds to the grid defined by the reference point and cell size
		double minX = Math.round((p_BoundingEnvelope.getMinX() - refXAdjust) / cellSize) * cellSize + refXAdjust;
		// The max bound is snapped after subtracting one cell, so it lands about one cell below
		// the envelope max, and the checks below can push it out again. Example: reference point
		// (0,0), cell size 10, envelope x from 3 to 27 gives minX = round(0.3)*10 = 0 and maxX =
		// round(1.7)*10 = 20.
		double maxX = Math.round((p_BoundingEnvelope.getMaxX() - refXAdjust - cellSize) / cellSize) * cellSize + refXAdjust;
		double minY = Math.round((p_BoundingEnvelope.getMinY() - refYAdjust) / cellSize) * cellSize + refYAdjust;
		double maxY = Math.round((p_BoundingEnvelope.getMaxY() - refYAdjust - cellSize) / cellSize) * cellSize + refYAdjust;
		this.log.debug(MoreObjects.toStringHelper("Initial bounds: ").add("minX", minX).add("maxX", maxX).add("minY", minY).add("maxY", maxY).add("envelope", p_BoundingEnvelope).toString());
		// Each bound moves out by one cell when the envelope edge lies more than half a cell
		// (buffer) beyond it. In the example, 27 - 5 = 22 > 20, so maxX becomes 30, while 3 + 5 =
		// 8 is not below 0, so minX stays 0.
		boolean adjust = false;
		if (Double.compare(p_BoundingEnvelope.getMinX() + buffer, minX) < 0) {
			adjust = true;
			minX -= cellSize;
		}
		if (Double.compare(p_BoundingEnvelope.getMaxX() - buffer, maxX) > 0) {
			adjust = true;
			maxX += cellSize;
		}
		if (Double.compare(p_BoundingEnvelope.getMinY() + buffer, minY) < 0) {
			adjust = true;
			minY -= cellSize;
		}
		if (Double.compare(p_BoundingEnvelope.getMaxY() - buffer, maxY) > 0) {
			adjust = true;
			maxY += cellSize;
		}
		if (adjust) {
			this.log.debug(MoreObjects.toStringHelper("Adjusted bounds: ").add("minX", minX).add("maxX", maxX).add("minY", minY).add("maxY", maxY).add("envelope", p_BoundingEnvelope).toString());
		}
		// Each line comes from its index. The sets take duplicates silently, and nothing is
		// added when minX > maxX.
		for(long i = 0, n = Math.round((maxX - minX) / cellSize); i <= n; i++) {
			p_DestXCoords.add(minX + i * cellSize);
		}
		for(long i = 0, n = Math.round((maxY - minY) / cellSize); i <= n; i++) {
			p_DestYCoords.add(minY + i * cellSize);
		}
	}
	
	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	public Element element(final Document p_Document) {
		throw new UnsupportedOperationException();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object p_Obj) {
		if (this == p_Obj) {
			return true;
		} else if (!(p_Obj instanceof ReferenceGridXML)) {
			return false;
		}
		final ReferenceGridXML foreign = (ReferenceGridXML) p_Obj;
		// The description is left out, so two grids that differ only in description are equal;
		// hashCode uses the same four fields, which keeps it consistent with this test.
		if (Objects.equal(this.m_EPSG, foreign.m_EPSG) && 
			Objects.equal(this.m_ReferencePoint, foreign.m_ReferencePoint) && 
			Objects.equal(this.m_CellSize, foreign.m_CellSize) && 
			Objects.equal(this.m_Unit, foreign.m_Unit)) {
			return true;
		}
		return false;
	}
	/** @return the cellSize */
	public Number getCellSize() {
		return this.m_CellSize;
	}
	/** @return the description */
	public String getDescription() {
		return this.m_Description;
	}
	/** @return the epsg */
	public String getEPSG() {
		return this.m_EPSG;
	}
	/** @return the referencePoint */
	public Coordinate getReferencePoint() {
		return this.m_ReferencePoint;
	}
	/** @return the root element name */
	public String getRootName() {
		return NODE_NAME;
	}
	/** @return the unit */
	public String getUnit() {
		return this.m_Unit;
	}
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(this.m_EPSG, this.m_ReferencePoint, this.m_CellSize, this.m_Unit);
	}
	/**
	 * Not supported.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public Element of(final Document p_Document, final ReferenceGridXML p_Item, final Properties p_Properties) {
		throw new UnsupportedOperationException();
	}
	/*
	 * (non-Javadoc)
	 * @see
	 * gov.pelvovio.jem.internal.xml.XMLData#of(org.w3c.dom.Element, gov.pelvovio.jem.internal.util.Properties)
	 */
	@Override
	public ReferenceGridXML of(final Element p_Element, final Properties p_Properties) {
		super.checkArgumentOf(p_Element);
		// For a missing attribute, DOM getAttribute returns an empty string, which the
		// null-or-empty check below rejects.
		this.m_EPSG = p_Element.getAttribute(EPSG_ATTR);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.m_EPSG), "Invalid or missing EPSG code attribute for element.");
		try {
			// The EPSG code must parse as a positive int. Non-numeric text becomes an
			// IllegalArgumentException with the parse error as its cause, while zero or a negative
			// value fails checkArgument with no message.
			Preconditions.checkArgument(Integer.parseInt(this.m_EPSG) > 0);
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Invalid EPSG code attribute for element.", e);
		}
		this.m_Description = p_Element.getAttribute(DESCRIPTION_ATTR);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.m_Description), "Invalid or missing description attribute for element.");
		try {
			// A missing refX or refY arrives as an empty string, which Double.parseDouble rejects;
			// either failure is reported as the same combined error.
			this.m_ReferencePoint = new Coordinate(Double.parseDouble(p_Element.getAttribute(REFX_ATTR)), Double.parseDouble(p_Element.getAttribute(REFY_ATTR)));
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Invalid or missing reference x and y attributes for element.", e);
		}
		try {
			this.m_CellSize = Double.parseDouble(p_Element.getAttribute(CELL_SIZE_ATTR));
			// The cell size must be positive because createCoordinateGrid divides by it; a NaN
			// value also fails this comparison.
			Preconditions.checkArgument(this.m_CellSize.doubleValue() > 0, "Invalid cell size. Must be greater than 0.");
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Invalid or missing cell size attribute for element.", e);
		}
		this.m_Unit = p_Element.getAttribute(UNIT_ATTR);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(this.m_Unit), "Invalid or missing unit attribute for element.");
		// Fields are assigned one at a time as they pass their checks, so a failure partway
		// through leaves the earlier fields of this instance already changed.
		return this;
	}
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("EPSG", this.m_EPSG).add("description", this.m_Description).add("referencePoint", this.m_ReferencePoint).add("cellSize", this.m_CellSize).add("unit", this.m_Unit).toString();
	}
}
