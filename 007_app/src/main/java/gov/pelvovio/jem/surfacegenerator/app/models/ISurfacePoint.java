/*
 * Read-only view of one sampled point: a JTS coordinate, its numeric value, an optional timestamp,
 * and whether the coordinate is longitude/latitude.
 */
package gov.pelvovio.jem.surfacegenerator.app.models;

import gov.pelvovio.jem.internal.model.interfaces.IModel;

import java.util.Date;
import java.util.Optional;

import org.locationtech.jts.geom.Coordinate;

/**
 * Interface to a surface point.
 *
 *
 */
public interface ISurfacePoint extends IModel {
	Coordinate getCoordinate();

	Optional<Date> getTimeStamp();

	Number getValue();

	boolean isLatLon();

}
