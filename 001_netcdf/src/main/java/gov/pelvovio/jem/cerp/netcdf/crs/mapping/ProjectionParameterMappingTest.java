/*
 * Tests the base mapping class through an anonymous subclass whose defineMappings puts one known
 * pair into each map. The lookup tests then check that getGeotoolsParameter returns the stored
 * array element by element and that getNetcdfParameter returns the stored string.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.mapping;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProjectionParameterMappingTest {
    private String m_GeoToolsToNetCDFMapKey;
    private String m_GeoToolsToNetCDFMapValue;
    private ProjectionParameterMapping m_Mapping;
    private String m_NetCDFToGeoToolsMapKey;
    private String[] m_NetCDFToGeoToolsMapValues;

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = ProjectionParameterMapping.class;
        Class<?> testingClass = ProjectionParameterMappingTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        // These four fields must be set before the anonymous subclass is constructed, because the
        // base constructor calls defineMappings, which reads them from this test instance.
        m_NetCDFToGeoToolsMapKey = "nc";
        m_NetCDFToGeoToolsMapValues = new String[] { "geo", "tools" };
        m_GeoToolsToNetCDFMapKey = "geotools";
        m_GeoToolsToNetCDFMapValue = "netcdf";
        m_Mapping = new ProjectionParameterMapping() {
            /**
             * {@inheritDoc}
             */
            @Override
            protected void defineMappings() {
                m_NetCDFToGeoToolsMap.put(m_NetCDFToGeoToolsMapKey, m_NetCDFToGeoToolsMapValues);
                m_GeoToolsToNetCDFMap.put(m_GeoToolsToNetCDFMapKey, m_GeoToolsToNetCDFMapValue);
            }
        };

    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMapping#defineMappings()}.
     */
    @Test
    public final void testDefineMappings() {
        // Calling defineMappings a second time puts the same keys again, so each map still holds
        // one entry; the assertions check only that neither map is empty.
        m_Mapping.defineMappings();
        Assert.assertFalse(m_Mapping.m_GeoToolsToNetCDFMap.isEmpty());
        Assert.assertFalse(m_Mapping.m_NetCDFToGeoToolsMap.isEmpty());
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMapping#getGeotoolsParameter(java.lang.String)}.
     */
    @Test
    public final void testGetGeotoolsParameter() {
        // Comparing lengths first makes a missing or extra name fail before the loop indexes the
        // result; here both arrays hold two names, geo and tools.
        Assert.assertEquals(m_NetCDFToGeoToolsMapValues.length,
                m_Mapping.getGeotoolsParameter(m_NetCDFToGeoToolsMapKey).length);
        for (int i = 0; i < m_NetCDFToGeoToolsMapValues.length; i++) {
            Assert.assertEquals(m_NetCDFToGeoToolsMapValues[i],
                    m_Mapping.getGeotoolsParameter(m_NetCDFToGeoToolsMapKey)[i]);
        }
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMapping#getNetcdfParameter(java.lang.String)}.
     */
    @Test
    public final void testGetNetcdfParameter() {
        Assert.assertEquals(m_GeoToolsToNetCDFMapValue,
                m_Mapping.getNetcdfParameter(m_GeoToolsToNetCDFMapKey));
    }

}
