// Stands in for GeoTools' org.geotools.referencing.ReferencingFactoryFinder (GeoTools is not
// served): the EPSG CRS factory, which is Apache SIS's EPSG factory (EPSG data from
// sis-embedded-data) giving its CRSs as GeoTools did (see SisFacade.fromAuthority).
package org.geotools.referencing;

import java.util.Set;

import org.apache.sis.referencing.factory.GeodeticAuthorityFactory;
import org.geotools.util.factory.Hints;
import org.opengis.metadata.citation.Citation;
import org.opengis.referencing.IdentifiedObject;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.util.FactoryException;

public final class ReferencingFactoryFinder {

	private ReferencingFactoryFinder() {
	}

	/** The CRS factory of the authority ("EPSG"); hints are not used. */
	public static CRSAuthorityFactory getCRSAuthorityFactory(final String p_Authority, final Hints p_Hints)
			throws FactoryException {
		return new AuthorityFactory(org.apache.sis.referencing.CRS.getAuthorityFactory(p_Authority));
	}

	private static final class AuthorityFactory extends GeodeticAuthorityFactory implements CRSAuthorityFactory {
		private final CRSAuthorityFactory m_Sis;

		AuthorityFactory(final CRSAuthorityFactory p_Sis) {
			m_Sis = p_Sis;
		}

		@Override
		public Citation getAuthority() {
			return m_Sis.getAuthority();
		}

		@Override
		public Set<String> getAuthorityCodes(final Class<? extends IdentifiedObject> p_Type) throws FactoryException {
			return m_Sis.getAuthorityCodes(p_Type);
		}

		@Override
		public IdentifiedObject createObject(final String p_Code) throws FactoryException {
			final IdentifiedObject object = m_Sis.createObject(p_Code);
			return object instanceof CoordinateReferenceSystem
					? SisFacade.fromAuthority((CoordinateReferenceSystem) object) : object;
		}

		@Override
		public CoordinateReferenceSystem createCoordinateReferenceSystem(final String p_Code) throws FactoryException {
			return SisFacade.fromAuthority(m_Sis.createCoordinateReferenceSystem(p_Code));
		}
	}
}
