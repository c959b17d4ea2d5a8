/*
 * Tests the static helpers of ShapefileUtil against one shapefile, test/dataFiles/wca_bnds.shp,
 * resolved from the working directory before each test. The expected schema in s_Attributes and
 * the feature count s_NumFeatures are the fixtures that most assertions compare against. Helpers
 * that read the file open it through getDataStore and then getFeatureSource. The min/max test
 * waits for a job callback before it checks its result, so that one test is asynchronous.
 */
package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerColumnData;
import gov.pelvovio.jem.internal.view.interfaces.tables.ITableViewerData;
import gov.pelvovio.jem.spatial.model.AllTests;
import gov.pelvovio.jem.spatial.model.GeometryModel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.geotools.data.DataStore;
import org.geotools.data.FeatureSource;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.locationtech.jts.geom.MultiPolygon;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

import ucar.ma2.MAMath;

/**
 * Tests run in alphabetical order of method name, not declaration order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShapefileUtilTest {

	/**
	 * The expected attribute names and types, seven entries. The geometry attribute is listed
	 * under "Feature ID" with type MultiPolygon, not under its stored name.
	 */
	final static Map<String, Class<?>> s_Attributes;
	
	/**
	 * The number of features stored in the test shapefile.
	 */
	final static int s_NumFeatures = 5;
	
	static {
		ImmutableMap.Builder<String, Class<?>> builder = ImmutableMap.builder();
		builder.put("Feature ID", MultiPolygon.class);
		builder.put("AREA", Double.class);
		builder.put("PERIMETER", Double.class);
		builder.put("ACRES", Double.class);
		builder.put("WCASBND_", Long.class);
		builder.put("WCASBND_ID", Long.class);
		builder.put("NAME", String.class);
		s_Attributes = builder.build();
	}
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		final Class<?> classToTest = ShapefileUtil.class;
		final Class<?> testingClass = ShapefileUtilTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
		// Raises the root logger to WARN so that library logging does not flood the test output.
		Logger.getRootLogger().setLevel(Level.WARN);
	}

	private File m_ShpFile;
	
	@Before
	public void setUp() throws Exception {
		// Resolved against user.dir, so the tests must run from a directory that contains
		// test/dataFiles.
		m_ShpFile = Paths.get(StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "wca_bnds.shp")
			.toFile();
	}

	@Test
	public final void testCalculateMinMax() throws InterruptedException {
		// The adapter's done callback sets this flag. minMax is read only after that, because the
		// calculation finishes through the job listener rather than on return.
		final AtomicBoolean flag = new AtomicBoolean(false);
		JobChangeAdapter jobChangeAdapter = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent p_Event) {
				flag.set(true);
			}
		};
		// Both bounds start at 2 so the assertions prove each was overwritten: the expected min of
		// 1 is below 2 and the expected max of 5 is above it, matching feature IDs 1 to 5.
		MAMath.MinMax minMax = new MAMath.MinMax(2., 2.);
		ShapefileUtil.calculateMinMax(m_ShpFile.getAbsolutePath(), "Feature ID", jobChangeAdapter, minMax);
		// Polls every 100 ms with no timeout, so a job that never reports done hangs this test.
		while(!flag.get()) {
			Thread.sleep(100);
		}
		// A tolerance of Double.MIN_NORMAL makes this an exact comparison.
		Assert.assertEquals(1., minMax.min, Double.MIN_NORMAL);
		Assert.assertEquals(s_NumFeatures, minMax.max, Double.MIN_NORMAL);
	}
	
	@Test
	public final void testCreateTableData() {
		// The seven keys include "Feature ID", so the table gets one feature-ID column and six
		// attribute columns, seven in all.
		ITableViewerData<SimpleFeature> tableData = ShapefileUtil.createTableData(() -> ImmutableList.copyOf(s_Attributes.keySet()));
		ImmutableList<ITableViewerColumnData<SimpleFeature>> columnData = tableData.getColumnData();
		Assert.assertEquals(s_Attributes.size(), columnData.size());
	}

	@Test
	public final void testGetAttributeToStringTransformer() throws IOException {
		DataStore dataStore = ShapefileUtil.getDataStore(m_ShpFile.getAbsolutePath());
		FeatureSource<SimpleFeatureType, SimpleFeature> featureSource = ShapefileUtil.getFeatureSource(dataStore);
		final SimpleFeatureType schema = featureSource.getSchema();
		List<AttributeDescriptor> attributeDescriptors = schema.getAttributeDescriptors();
		Function<AttributeDescriptor, String> attributeToStringTransformer = ShapefileUtil.getAttributeToStringTransformer();
		for (AttributeDescriptor attrDesc : attributeDescriptors) {
			String localName = attrDesc.getLocalName();
			// The file stores geometry as the_geom, while the transformer is expected to label it
			// "Feature ID", giving "Feature ID (MultiPolygon)"; AREA gives "AREA (Double)".
			if (Objects.equal(localName, "the_geom")) {
				localName = "Feature ID";
			}
			Class<?> attributeClass = s_Attributes.get(localName);
			// The attribute name is used as the message, so a failure names the unexpected
			// attribute.
			Assert.assertNotNull(localName, attributeClass);
			Assert.assertEquals(String.format("%s (%s)", localName, attributeClass.getSimpleName()), attributeToStringTransformer.apply(attrDesc));
		}
	}

	@Test
	public final void testGetAttributeTypes() throws Exception {
		Map<String, Class<?>> attributeTypes = ShapefileUtil.getAttributeTypes(m_ShpFile.getAbsolutePath());
		// The size check together with the key and type checks below requires the same entries,
		// with no extra ones.
		Assert.assertEquals(s_Attributes.size(), attributeTypes.size());
		s_Attributes.forEach((key, value) -> {
			Assert.assertTrue(attributeTypes.containsKey(key));
			Assert.assertEquals(value, attributeTypes.get(key));
		});
	}

	@Test
	public final void testGetDataStore() throws Exception {
		ShapeModel m = new ShapeModel();
		m.open(m_ShpFile.getAbsolutePath());
		DataStore dataStore = ShapefileUtil.getDataStore(m_ShpFile.getAbsolutePath());
		Assert.assertNotNull(dataStore);
		// The two DataStore instances are separate objects, so they are compared by their string
		// form.
		Assert.assertEquals(m.getDataStore().toString(), dataStore.toString());
	}

	@Test
	public final void testGetFeatureSource() throws IOException {
		DataStore dataStore = ShapefileUtil.getDataStore(m_ShpFile.getAbsolutePath());
		FeatureSource<SimpleFeatureType, SimpleFeature> featureSource = ShapefileUtil.getFeatureSource(dataStore);
		Object[] expected = featureSource.getFeatures().toArray();
		Assert.assertEquals(s_NumFeatures, expected.length);
	}

	@Test
	public final void testGetSpatialReference() throws IOException {
		Optional<CoordinateReferenceSystem> spatialReference = ShapefileUtil.getSpatialReference(m_ShpFile.getAbsolutePath());
		Assert.assertTrue(spatialReference.isPresent());
	}

	@Test
	public final void testOpen() throws Exception {
		GeometryModel model = ShapefileUtil.open(m_ShpFile.getAbsolutePath());
		Assert.assertNotNull(model);
		// One geometry is expected per feature in the file.
		Assert.assertEquals(s_NumFeatures, model.getGeometry().size());
	}

}
