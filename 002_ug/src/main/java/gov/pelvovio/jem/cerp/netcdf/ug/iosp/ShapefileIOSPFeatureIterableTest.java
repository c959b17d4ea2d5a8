/*
 * Exercises ShapefileIOSP.FeatureIterable against a sample shapefile holding eight features. Each
 * test wraps a fresh feature collection with FeatureIterable.of in try-with-resources and checks
 * that closing succeeds and that both a hasNext/next loop and Guava's Iterables.size count every
 * feature. Tests run in name order.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.iosp;

import com.google.common.collect.Iterables;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.geotools.data.DataStore;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureSource;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.opengis.feature.simple.SimpleFeature;

/**
 * Performs integration tests on all public and private methods in
 * {@link ShapefileIOSP.FeatureIterable}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShapefileIOSPFeatureIterableTest {
	private SimpleFeatureCollection m_FeatureCollection;
	private int m_ExpectedFeatureCount;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		Class<?> classToTest = ShapefileIOSP.FeatureIterable.class;
		Class<?> testingClass = ShapefileIOSPFeatureIterableTest.class;
		_TestAll.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Before
	public void setUp() throws Exception {
		// Resolved against the working directory, so test/dataFiles must sit under the directory
		// the tests run from.
		String shpPath = new File("test/dataFiles/TFC_Regions_1.shp").getAbsolutePath();
		// Must match the number of features stored in TFC_Regions_1.shp.
		m_ExpectedFeatureCount = 8;

		DataStore dataStore = ShapefileIOSP.getDataStore(shpPath);
		// Only the first type name is used; its features form the collection each test wraps.
		SimpleFeatureSource featureSource = dataStore.getFeatureSource(dataStore.getTypeNames()[0]);
		m_FeatureCollection = featureSource.getFeatures();
	}

	@Test
	public final void testClose() {
		try {

			try (ShapefileIOSP.FeatureIterable featuresIterable = ShapefileIOSP.FeatureIterable.of(m_FeatureCollection)) {
				// Closing here and again on leaving the try block checks that a second close does
				// not fail.
				featuresIterable.close();
			}

		}
		catch (Throwable t) {
			t.printStackTrace();
			Assert.fail("Unable to close feature iterable: " + t.getMessage());
		}
	}

	@Test
	public final void testIterator() {
		try (ShapefileIOSP.FeatureIterable featuresIterable = ShapefileIOSP.FeatureIterable.of(m_FeatureCollection)) {
			int actualCount = 0;
			Iterator<SimpleFeature> iterator = featuresIterable.iterator();
			while (iterator.hasNext()) {
				actualCount++;
				iterator.next();
			}

			Assert.assertEquals(m_ExpectedFeatureCount, actualCount);
		}
	}

	@Test
	public final void testOf() throws MalformedURLException, IOException {
		try (ShapefileIOSP.FeatureIterable featuresIterable = ShapefileIOSP.FeatureIterable.of(m_FeatureCollection)) {
			// Iterables.size walks the iterable unless it is a Collection, counting the features a
			// second way.
			Assert.assertEquals(m_ExpectedFeatureCount, Iterables.size(featuresIterable));
		}
	}
}
