/*
 * Immutable point value built through a package-private constructor, so only code in this package
 * creates it. The timestamp is kept as epoch milliseconds, with -1 standing for no timestamp, and
 * getTimeStamp builds a new Date from it on each call.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;

import java.util.Date;
import java.util.Optional;

import org.locationtech.jts.geom.Coordinate;

/**
 * The surface point implementation.
 *
 *
 */
class SurfacePoint extends AbstractModel implements ISurfacePoint {

	private final Coordinate m_Coordinate;
	private final boolean m_IsLatLon;
	/**
	 * -1 means no timestamp; storing a long keeps the point free of a shared mutable Date.
	 */
	private final long m_TimeStamp;
	private final Number m_Value;

	/**
	 * p_TimeStamp itself must be a non-null Optional; an empty one stores -1.
	 */
	SurfacePoint(Optional<Date> p_TimeStamp, Coordinate p_Coordinate, boolean p_IsLatLon, Number p_Value) {
		if (p_TimeStamp.isPresent()) {
			m_TimeStamp = p_TimeStamp.get().getTime();
		} else {
			m_TimeStamp = -1;
		}
		m_Coordinate = p_Coordinate;
		m_IsLatLon = p_IsLatLon;
		m_Value = p_Value;
	}

	@Override
	public Coordinate getCoordinate() {
		return m_Coordinate;
	}

	@Override
	public Optional<Date> getTimeStamp() {
		// Any negative stored value is reported as no timestamp.
		if (m_TimeStamp >= 0) {
			return Optional.of(new Date(m_TimeStamp));
		}
		return Optional.empty();
	}

	@Override
	public Number getValue() {
		return m_Value;
	}

	@Override
	public boolean isLatLon() {
		return m_IsLatLon;
	}

	@Override
	public String toString() {
		ToStringHelper helper = MoreObjects.toStringHelper(this);

		if (getTimeStamp().isPresent()) {
			helper.add("date", getTimeStamp().get());
		}

		helper.add("location", m_Coordinate)
				.add("isLatLon", m_IsLatLon)
				.add("value", m_Value);

		return helper.toString();
	}

	@Override
	public void validateModel() throws Exception {
		// Only the coordinate and the value are required; the timestamp and the lat/lon flag are
		// not checked.
		checkNotNull(m_Coordinate);
		checkNotNull(m_Value);
	}
}
