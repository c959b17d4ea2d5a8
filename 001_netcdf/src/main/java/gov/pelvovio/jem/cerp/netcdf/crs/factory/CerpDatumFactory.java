/*
 * Picks a GeoTools geodetic datum from an ellipsoid's size and shape. The nested enum maps three
 * known semi-major and inverse-flattening pairs to EPSG datum codes, looked up through a TreeMap
 * that is filled once when the enum class loads. getDatum consults that map first and resolves a
 * hit through the default datum authority factory. Any other pair gets a custom datum, built from
 * a sphere or a flattened ellipsoid plus the given prime meridian.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import gov.pelvovio.jem.cerp.netcdf.constants.CerpNcConstants;
import gov.pelvovio.jem.cerp.netcdf.crs.DatumPoint;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.geotools.factory.BasicFactories;
import org.geotools.referencing.factory.ReferencingObjectFactory;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.datum.DatumAuthorityFactory;
import org.opengis.referencing.datum.Ellipsoid;
import org.opengis.referencing.datum.GeodeticDatum;
import org.opengis.referencing.datum.PrimeMeridian;

import si.uom.NonSI;

/**
 * Factory for determining the appropriate GeodeticDatum for Geotools.
 * 
 * 
 */
public final class CerpDatumFactory {

	/**
	 * Each constant holds a semi-major axis, an inverse flattening and the authority code returned
	 * for that exact pair.
	 */
	private enum DatumAuthMapping {

		NAD27(6378206.4, 294.978698214, "EPSG:6267"), NAD83(6378137, 298.257222101,
				"EPSG:6269"), WGS84(6378137, 298.257223563, "EPSG:6326");

		private static final Map<DatumPoint, DatumAuthMapping> s_Lookup;

		static {
			// A TreeMap needs DatumPoint to be comparable, and whether a lookup hits is decided by
			// DatumPoint's ordering rather than by equals.
			s_Lookup = new TreeMap<DatumPoint, DatumAuthMapping>();
			for (final DatumAuthMapping d : EnumSet.allOf(DatumAuthMapping.class)) {
				final DatumPoint point = new DatumPoint(d.getSemiMajor(), d.getInverseFlattening());
				s_Lookup.put(point, d);
			}
		}

		/**
		 * Returns null when the pair matches none of the constants; e.g. (6378137, 298.257223563)
		 * gives WGS84, while (6378137, 298.0) gives null.
		 */
		public static DatumAuthMapping get(final double p_SemiMajor, final double p_InverseFlattening) {
			final DatumPoint point = new DatumPoint(p_SemiMajor, p_InverseFlattening);
			return s_Lookup.get(point);
		}

		private final String m_Epsg;

		private final double m_InverseFlattening;

		private final double m_SemiMajor;

		private DatumAuthMapping(final double p_SemiMajor, final double p_InverseFlattening, final String p_Epsg) {
			m_SemiMajor = p_SemiMajor;
			m_InverseFlattening = p_InverseFlattening;
			m_Epsg = p_Epsg;
		}

		public String getEpsgCode() {
			return m_Epsg;
		}

		public double getInverseFlattening() {
			return m_InverseFlattening;
		}

		public double getSemiMajor() {
			return m_SemiMajor;
		}
	}

	public static GeodeticDatum getDatum(final double p_SemiMajor, final double p_InverseFlattening,
			final double p_PrimeMeridian) throws NoSuchAuthorityCodeException, FactoryException {

		final BasicFactories basicFactories = new BasicFactories(null);
		final DatumAuthorityFactory datumAuthFactory = basicFactories.getDatumAuthorityFactory();
		final ReferencingObjectFactory refObFactory = new ReferencingObjectFactory();
		// On a match nothing is built here; the authority factory's own datum for that code is
		// returned.
		final DatumAuthMapping knownDatum = DatumAuthMapping.get(p_SemiMajor, p_InverseFlattening);
		if (knownDatum != null) {
			return datumAuthFactory.createGeodeticDatum(knownDatum.getEpsgCode());
		}
		else {
			Ellipsoid tempEllipsoid;
			final Map map = new HashMap();
			map.clear();

			// An inverse flattening of exactly 0 is taken as a sphere, so both axes get the
			// semi-major length.
			if (Double.compare(p_InverseFlattening, 0) == 0) {
				map.put("name", "Sphere");
				tempEllipsoid = refObFactory.createEllipsoid(map, p_SemiMajor, p_SemiMajor, CerpNcConstants.METER);
			}
			else {
				map.put("name", "Ellipsoid");
				tempEllipsoid = refObFactory.createFlattenedSphere(map, p_SemiMajor, p_InverseFlattening,
						CerpNcConstants.METER);
			}
			// One property map is shared by every create call and holds only the name of the
			// object about to be built.
			map.clear();

			map.put("name", "Prime Meridian");
			final PrimeMeridian tempMeridian = refObFactory
					.createPrimeMeridian(map, p_PrimeMeridian, NonSI.DEGREE_ANGLE);
			map.clear();
			map.put("name", "Geodetic Datum");

			final GeodeticDatum datum = refObFactory.createGeodeticDatum(map, tempEllipsoid, tempMeridian);

			return datum;
		}

	}

}
