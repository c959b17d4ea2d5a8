/*
 * JUnit 4 tests for ShapeModel that open the shapefile wca_bnds.shp from test/dataFiles before
 * each test and reset the model after it. The expected attribute names and the feature count come
 * from ShapefileUtilTest, so both test classes must agree on the same data file. Most tests check
 * accessors on the opened model against a second read through ShapefileUtil or against values
 * derived from the file name. The filter tests go through filterOne, which picks a feature at
 * random, installs an Id filter for it and returns it. Tests run in ascending name order.
 */
package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import gov.pelvovio.jem.spatial.model.AllTests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.factory.GeoTools;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.feature.type.AttributeType;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

/**
 * JUnit test for class {@link ShapeModel}
 */
@FixMethodOrder(value = MethodSorters.NAME_ASCENDING)
public class ShapeModelTest
{
	/**
	 * Seeded with the current time, so each run may pick a different feature in filterOne and
	 * testSetFilterId; a failure tied to one feature may not repeat on the next run.
	 */
	static private final Random random = new Random(System.currentTimeMillis());
	/**
	 * Holds the expected attribute names, which the schema, type, list and mapping tests compare
	 * against.
	 */
	static private final Set<String> s_AttributeNames;

	static
	{
		// Copies the key set into an immutable set, so no test can change the shared expectation
		// held by ShapefileUtilTest.
		s_AttributeNames = ImmutableSet.copyOf(ShapefileUtilTest.s_Attributes.keySet());
	}

	/**
	 * Runs once before any test. It passes the class under test and this class to AllTests, then
	 * sets the log level.
	 */
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = ShapeModel.class;
		Class<?> testingClass = ShapeModelTest.class;

		AllTests.assertHasRequiredMethods(classToTest, testingClass);

		// Setting the root log4j logger to WARN drops INFO and DEBUG output from every logger that
		// inherits from it, for the rest of the run.
		Logger rootLogger = Logger.getRootLogger();
		rootLogger.setLevel(Level.WARN);
	}

	/**
	 * Expected number of features in the shapefile, shared with ShapefileUtilTest so the count is
	 * kept in one place.
	 */
	private final static int s_NumFeatures = ShapefileUtilTest.s_NumFeatures;
	


	/**
	 * Picks one feature of the opened model, narrows the model to it with an Id filter and returns
	 * it. m_Model must already be open, so it can only be called after setUp.
	 */
	private SimpleFeature filterOne()
	{
		FilterFactory ff = CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints());
		@SuppressWarnings("unchecked")
		Set<FeatureId> selectionIds = new HashSet<FeatureId>();

		// The index bounds the stop check. getAndIncrement returns 0, 1, 2… so with nextInt equal
		// to 3 the supplier gives false on its first four calls and true on the fifth, ending the
		// walk early.
		int nextInt = random.nextInt(s_NumFeatures);
		AtomicInteger count = new AtomicInteger(0);
		AtomicReference<SimpleFeature> simpleFeatureRef = new AtomicReference<SimpleFeature>();
		// The supplier passed to forEach lets iteration continue while it returns false, as
		// testForEach shows by collecting every feature with () -> false. The AtomicReference
		// keeps whichever feature the consumer received last before the stop.
		ShapeModel.forEach(m_Model.getFeatureCollection(), () -> count.getAndIncrement() > nextInt, simpleFeatureRef::set);
		SimpleFeature simpleFeature = simpleFeatureRef.get();

		// The Id filter is built from the feature's own identifier, so the filtered collection
		// should hold exactly that feature.
		selectionIds.add(simpleFeature.getIdentifier());
		Id idFilter = ff.id(selectionIds);

		m_Model.setFilterId(idFilter);

		return simpleFeature;
	}

	/**
	 * Replaced in each setUp and reset in each tearDown, so no state carries from one test to the
	 * next.
	 */
	private ShapeModel m_Model;
	private File m_ShpFile;

	@Before
	public void setUp() throws Exception
	{
		m_Model = new ShapeModel();
		// Resolved against the user.dir system property, so the tests only find the file when run
		// with the working directory at the module root.
		m_ShpFile = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "wca_bnds.shp").toFile();
		Assert.assertTrue("Unable to open shapefile.", m_Model.open(m_ShpFile.getAbsolutePath()));
	}

	@After
	public void tearDown()
	{
		// Releases what open acquired. testReset shows that reset leaves the model invalid with
		// null accessors.
		m_Model.reset();
	}

	@Test
	public final void testForEach()
	{
		List<SimpleFeature> expected = Lists.newArrayList();
		List<SimpleFeature> actual = Lists.newArrayList();

		// With no filter set, the filtered walk must yield the same features in the same order as
		// the full walk.
		ShapeModel.forEach(m_Model.getFeatureCollection(), () -> false, expected::add);
		Assert.assertEquals(s_NumFeatures, Iterables.size(expected));

		ShapeModel.forEach(m_Model.getFilteredFeatureCollection(), () -> false, actual::add);
		Assert.assertTrue(Iterables.elementsEqual(expected, actual));
	}

	@Test
	public final void testForEachFiltered()
	{
		// filterOne runs first so the filter is in place before the filtered collection is read.
		List<SimpleFeature> expected = Lists.newArrayList(filterOne());
		List<SimpleFeature> actual = Lists.newArrayList();

		ShapeModel.forEach(m_Model.getFilteredFeatureCollection(), () -> false, actual::add);
		Assert.assertEquals(1, Iterables.size(actual));
		Assert.assertTrue(Iterables.elementsEqual(expected, actual));
	}

	@Test
	public final void testGetAttributeListMapping()
	{
		Map<Integer, Integer> mapping = m_Model.getAttributeListMapping();
		Assert.assertFalse("Mapping shouldn't be empty.", mapping.isEmpty());
		Assert.assertTrue(
			String.format("Expected %s elements for mapping, but found %s.", s_AttributeNames.size(), mapping.size()),
			mapping.size() == s_AttributeNames.size());
		// Each key must map to itself, so with n attributes the expected mapping is 0→0 …
		// (n-1)→(n-1).
		mapping.forEach((key, value) -> Assert.assertEquals(key, value));
	}

	@Test
	public final void testGetAttributeSchema()
	{
		List<AttributeDescriptor> attributeSchema = m_Model.getAttributeSchema();
		Assert.assertNotNull(attributeSchema);
		Assert.assertEquals(s_AttributeNames.size(), attributeSchema.size());
	}

	@Test
	public final void testGetAttributesList()
	{
		// Two set differences in opposite directions both being empty means the names match as
		// sets, ignoring order and duplicates.
		List<String> attr = m_Model.getAttributesList();

		// assure each expected attribute is defined
		Set<String> expectedAttributes = s_AttributeNames;
		Set<String> tmp = Sets.newHashSet(expectedAttributes);
		tmp.removeAll(attr);
		Assert.assertTrue(String.format("All expected attributes not accounted for: %s", Arrays.toString(tmp.toArray())),
			tmp.isEmpty());

		// assure defined attributes don't contain other values
		tmp = Sets.newHashSet(attr);
		tmp.removeAll(expectedAttributes);
		Assert.assertTrue(String.format("Additional unexpected attributes found: %s", Arrays.toString(tmp.toArray())),
			tmp.isEmpty());
	}

	@Test
	public final void testGetAttributeTypes()
	{
		Map<String, AttributeType> attributeTypes = m_Model.getAttributeTypes();
		s_AttributeNames.forEach(attrName -> Assert.assertTrue(attributeTypes.containsKey(attrName)));
	}

	@Test
	public final void testGetBounds()
	{
		ReferencedEnvelope bounds = m_Model.getBounds();
		Assert.assertNotNull(bounds);
		// The envelope must carry the same CRS the model reports, not just any non-null one.
		Assert.assertEquals(m_Model.getCRS(), bounds.getCoordinateReferenceSystem());
	}

	@Test
	public final void testGetCerpCRS()
	{
		Assert.assertNotNull(m_Model.getCerpCRS());
	}

	@Test
	public final void testGetCoordinateReferenceSystem()
	{
		// getCoordinateReferenceSystem and getCRS are expected to return equal values, as are
		// getCoordinateSystem and getCS below.
		Assert.assertEquals(m_Model.getCRS(), m_Model.getCoordinateReferenceSystem());
	}

	@Test
	public final void testGetCoordinateSystem()
	{
		Assert.assertEquals(m_Model.getCS(), m_Model.getCoordinateSystem());
	}

	@Test
	public final void testGetCRS()
	{
		Assert.assertNotNull(m_Model.getCRS());
	}

	@Test
	public final void testGetCS()
	{
		Assert.assertNotNull(m_Model.getCS());
	}

	@Test
	public final void testGetDataStore() throws IOException
	{
		// Declared outside the try so the finally block can dispose whichever stores were
		// obtained, even if the assertion fails.
		DataStore expected = null, actual = null;

		try
		{
			expected = ShapefileUtil.getDataStore(m_ShpFile.getAbsolutePath());
			actual = m_Model.getDataStore();
			// The two stores are separate instances, so they are compared by their string form
			// rather than with equals.
			Assert.assertEquals(expected.toString(), actual.toString());
		}
		finally
		{
			if (expected != null) expected.dispose();
			if (actual != null) actual.dispose();
		}
	}

	@Test
	public final void testGetFeatureAttributeString()
	{
		SimpleFeature feature = filterOne();
		String expected = String.valueOf(feature.getDefaultGeometry());
		// Attribute index 0 is expected to give the string form of the default geometry.
		String actual = m_Model.getFeatureAttributeString(feature, 0);

		Assert.assertEquals(expected, actual);
	}

	@Test
	public final void testGetFeatureCollection()
	{
		FeatureCollection<SimpleFeatureType, SimpleFeature> featureCollection = m_Model.getFeatureCollection();
		Assert.assertEquals(featureCollection, m_Model.getFilteredFeatureCollection());
		Assert.assertEquals(s_NumFeatures, featureCollection.size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public final void testGetFeatureSource() throws IOException
	{
		// A model that was never opened has no feature source.
		Assert.assertNull(new ShapeModel().getFeatureSource());

		DataStore dataStore = ShapefileUtil.getDataStore(m_ShpFile.getAbsolutePath());
		FeatureSource<SimpleFeatureType, SimpleFeature> expectedFS = ShapefileUtil.getFeatureSource(dataStore);
		FeatureSource<SimpleFeatureType, SimpleFeature> actualFS = m_Model.getFeatureSource();

		Object[] expected = expectedFS.getFeatures().toArray();
		Object[] actual = actualFS.getFeatures().toArray();

		// Compares the arrays of features read through ShapefileUtil and through the model element
		// by element, so order matters.
		Assert.assertTrue(Arrays.equals(expected, actual));

		dataStore.dispose();
	}

	@Test
	public final void testGetFID()
	{
		SimpleFeature simpleFeature = filterOne();
		// The feature ID is expected to be the file name without extension, a dot and the integer
		// FID; FID 7 gives "wca_bnds.7".
		int fid = ShapeModel.getFID(simpleFeature);
		Assert.assertEquals(String.valueOf(simpleFeature.getID()),
			String.format("%s.%s", Files.getNameWithoutExtension(m_ShpFile.getName()), fid));
	}

	@Test
	public final void testGetFilteredFeatureCollection()
	{
		// Before any filter is set, the filtered collection equals the full one. After filterOne
		// it must hold only the chosen feature.
		Assert.assertEquals(m_Model.getFeatureCollection(), m_Model.getFilteredFeatureCollection());

		SimpleFeature simpleFeature = filterOne();
		FeatureCollection<SimpleFeatureType, SimpleFeature> filteredFeatureCollection = m_Model.getFilteredFeatureCollection();
		Assert.assertEquals(1, filteredFeatureCollection.size());
		try (FeatureIterator<SimpleFeature> features = filteredFeatureCollection.features())
		{
			Assert.assertEquals(simpleFeature, features.next());
		}
	}

	@Test
	public final void testGetFilterId()
	{
		// setUp sets no filter, so the filter ID starts out null.
		Assert.assertNull(m_Model.getFilterId());
	}

	@Test
	public final void testGetName()
	{
		// An unopened model reports an empty name rather than null; testReset checks the same
		// after reset.
		Assert.assertEquals("", new ShapeModel().getName());
		Assert.assertEquals(Files.getNameWithoutExtension(m_ShpFile.getName()), m_Model.getName());
	}

	@Test
	public final void testGetSelectedAttribute()
	{
		int defaultAttr = 0;
		// Attribute 0 is the selection right after open.
		Assert.assertEquals(defaultAttr, m_Model.getSelectedAttribute());
	}

	@Test
	public final void testGetURI()
	{
		Assert.assertEquals(m_ShpFile.getAbsolutePath(), m_Model.getURI());
	}

	@Test
	public final void testIsValid()
	{
		Assert.assertTrue(m_Model.isValid());
		// A newly constructed model is invalid until open succeeds.
		Assert.assertFalse(new ShapeModel().isValid());
	}

	@Test
	public final void testOpen()
	{
		try
		{
			// Calls setUp again on a model that is already open, so a second open of the same file
			// must also succeed.
			setUp();
		}
		catch (Exception e)
		{
			Assert.fail("Failed set-up: " + e.getMessage());
		}
	}

	@Test
	public final void testReset()
	{
		Assert.assertTrue(m_Model.isValid());

		Assert.assertNotNull(m_Model.getURI());
		Assert.assertNotNull(m_Model.getAttributeSchema());
		Assert.assertNotNull(m_Model.getCerpCRS());
		Assert.assertNotNull(m_Model.getCRS());
		Assert.assertNotNull(m_Model.getCS());
		Assert.assertNotNull(m_Model.getFeatureCollection());
		Assert.assertNotNull(m_Model.getFeatureSource());
		Assert.assertNotNull(m_Model.getDataStore());
		Assert.assertNotNull(m_Model.getAttributeListMapping());
		Assert.assertNotNull(m_Model.getBounds());
		Assert.assertNotNull(m_Model.getName());
		Assert.assertFalse(m_Model.getName().equals(""));

		// Everything checked as non-null above must be null afterwards, except the name, which
		// becomes the empty string.
		m_Model.reset();

		Assert.assertFalse(m_Model.isValid());

		Assert.assertNull(m_Model.getURI());
		Assert.assertNull(m_Model.getAttributeSchema());
		Assert.assertNull(m_Model.getCerpCRS());
		Assert.assertNull(m_Model.getCRS());
		Assert.assertNull(m_Model.getCS());
		Assert.assertNull(m_Model.getFeatureCollection());
		Assert.assertNull(m_Model.getFeatureSource());
		Assert.assertNull(m_Model.getDataStore());
		Assert.assertNull(m_Model.getAttributeListMapping());
		Assert.assertNull(m_Model.getBounds());

		Assert.assertNotNull(m_Model.getName());
		Assert.assertTrue(m_Model.getName().equals(""));
	}

	@Test
	public final void testSetFilterId()
	{
		FilterFactory ff = CommonFactoryFinder.getFilterFactory(GeoTools.getDefaultHints());
		Set<FeatureId> selectionIds = new HashSet<FeatureId>();

		// Repeats the feature pick done in filterOne and keeps the built filter, so the getter can
		// be checked against that same object.
		int nextInt = random.nextInt(s_NumFeatures);
		AtomicInteger count = new AtomicInteger(0);
		AtomicReference<SimpleFeature> simpleFeatureRef = new AtomicReference<SimpleFeature>();
		ShapeModel.forEach(m_Model.getFeatureCollection(), () -> count.getAndIncrement() > nextInt, simpleFeatureRef::set);
		SimpleFeature simpleFeature = simpleFeatureRef.get();

		selectionIds.add(simpleFeature.getIdentifier());
		Id idFilter = ff.id(selectionIds);

		m_Model.setFilterId(idFilter);

		Assert.assertEquals(idFilter, m_Model.getFilterId());
	}

	@Test
	public final void testSetSelectedAttribute()
	{
		// Index 0 already holds a valid attribute, so setting it avoids relying on how many
		// attributes the file has.
		final int selection = 0;
		m_Model.setSelectedAttribute(selection);
		Assert.assertEquals(selection, m_Model.getSelectedAttribute());
	}

	@Test
	public final void testShapeModel()
	{
		// Passes as long as the constructor throws nothing; its result is discarded.
		new ShapeModel(); // this is invoked every time setUp() is ran
	}
}
