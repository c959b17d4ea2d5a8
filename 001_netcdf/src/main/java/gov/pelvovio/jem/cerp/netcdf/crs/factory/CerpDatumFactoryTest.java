/*
 * Checks CerpDatumFactory.getDatum with the ellipsoid pair of the NAD83 table entry. It verifies
 * the returned ellipsoid's axes and flattening, and that they agree with the WGS84 ellipsoid
 * within the tolerance.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import org.geotools.referencing.datum.DefaultEllipsoid;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.datum.Ellipsoid;
import org.opengis.referencing.datum.GeodeticDatum;

public class CerpDatumFactoryTest {

	final static private double TOLERANCE = 0.001;

	/**
	 * Runs once before the tests, so a failure in AllTests.assertHasRequiredMethods for these two
	 * classes fails the whole class.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class classToTest = CerpDatumFactory.class;
		final Class testingClass = CerpDatumFactoryTest.class;

		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Test
	final public void testGetDatum() throws NoSuchAuthorityCodeException, FactoryException {

		GeodeticDatum gd = null;
		gd = CerpDatumFactory.getDatum(6378137, 298.257222101, 0);

		final Ellipsoid e = gd.getEllipsoid();

		Assert.assertEquals(298.257222101, e.getInverseFlattening(), TOLERANCE);
		Assert.assertEquals(6378137, e.getSemiMajorAxis(), 0);
		// Expected b = a(1 − 1/f) = 6378137 × (1 − 1/298.257222101) ≈ 6356752.3141.
		Assert.assertEquals(6356752.314140356, e.getSemiMinorAxis(), TOLERANCE);

		// The WGS84 inverse flattening 298.257223563 differs from the input by about 0.0000015,
		// and its semi-minor 6356752.314245 differs by about 0.0001, both inside TOLERANCE.
		Assert.assertEquals(DefaultEllipsoid.WGS84.getInverseFlattening(), e.getInverseFlattening(), TOLERANCE);
		Assert.assertEquals(DefaultEllipsoid.WGS84.getSemiMajorAxis(), e.getSemiMajorAxis(), 0);
		Assert.assertEquals(DefaultEllipsoid.WGS84.getSemiMinorAxis(), e.getSemiMinorAxis(), TOLERANCE);
	}
}
