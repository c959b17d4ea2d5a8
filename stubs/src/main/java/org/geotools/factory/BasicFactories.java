// Stands in for GeoTools' org.geotools.factory.BasicFactories (GeoTools is not served): the
// factories the code asks for, on Apache SIS. The operation factory reports, as GeoTools did, an
// OperationNotFoundException when it knows no datum shift between the two CRSs.
package org.geotools.factory;

import java.util.Map;

import org.apache.sis.referencing.operation.DefaultCoordinateOperationFactory;
import org.geotools.referencing.SisFacade;
import org.geotools.referencing.factory.ReferencingObjectFactory;
import org.opengis.referencing.crs.CRSFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.cs.CSFactory;
import org.opengis.referencing.datum.DatumAuthorityFactory;
import org.opengis.referencing.operation.CoordinateOperation;
import org.opengis.referencing.operation.CoordinateOperationFactory;
import org.opengis.referencing.operation.OperationNotFoundException;
import org.opengis.util.FactoryException;

public class BasicFactories {

	/** SIS gives this linear accuracy (metres) to an operation that leaves the datum shift out. */
	private static final double DATUM_SHIFT_OMITTED = 3000;

	private final ReferencingObjectFactory m_ObjectFactory = new ReferencingObjectFactory();

	/** Hints are not used. */
	public BasicFactories(final Map<?, ?> p_Hints) {
	}

	public CRSFactory getCRSFactory() {
		return m_ObjectFactory;
	}

	public CSFactory getCSFactory() {
		return m_ObjectFactory;
	}

	public CoordinateOperationFactory getCoordinateOperationFactory() {
		return new OperationFactory();
	}

	/** The EPSG datums (sis-embedded-data). */
	public DatumAuthorityFactory getDatumAuthorityFactory() throws FactoryException {
		return (DatumAuthorityFactory) org.apache.sis.referencing.CRS.getAuthorityFactory("EPSG");
	}

	private static final class OperationFactory extends DefaultCoordinateOperationFactory {
		@Override
		public CoordinateOperation createOperation(final CoordinateReferenceSystem p_Source,
				final CoordinateReferenceSystem p_Target) throws FactoryException {
			final CoordinateOperation operation = SisFacade.findOperation(p_Source, p_Target);
			if (org.apache.sis.referencing.CRS.getLinearAccuracy(operation) >= DATUM_SHIFT_OMITTED) {
				throw new OperationNotFoundException("No datum shift known from " + p_Source.getName() + " to "
						+ p_Target.getName());
			}
			return operation;
		}
	}
}
