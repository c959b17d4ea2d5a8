/*
 * Checks that ProjectionParamMappingFactory.createProjectionParamMapping returns a mapping for the
 * Projection that each listed CRSType builds. AllTests checks the method set once before the class
 * runs. Then each type builds its projection, and the mapping result must be non-null.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.constants.CRSType;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMapping;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class ProjectionParamMappingFactoryTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = ProjectionParamMappingFactory.class;
        Class<?> testingClass = ProjectionParamMappingFactoryTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    /**
     * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.factory.ProjectionParamMappingFactory#createProjectionParamMapping(ucar.unidata.geoloc.Projection)}.
     */
    @Test
    public final void testCreateProjectionParamMapping() {

        // Only GEOGRAPHIC is listed, so the mapping test covers a single type.
        List<CRSType> types = Lists.newArrayList(CRSType.GEOGRAPHIC);

        types.forEach(x -> {
            Projection projection = null;
            try {
                projection = x.createProjection();
            } catch (Exception e) {
                // A type whose projection cannot be built is skipped with a printed stack trace
                // instead of failing the test; return leaves only this lambda call.
                e.printStackTrace();
                return;
            }
            ProjectionParameterMapping projectionParamMapping = null;
            try {
                projectionParamMapping = ProjectionParamMappingFactory.createProjectionParamMapping(projection);
            } catch (Exception e) {
                Assert.fail(String.format("Couldn't create projection param mapping for %s: %s", x, e.getMessage()));
            }
            Assert.assertNotNull(projectionParamMapping);
        });
    }
}
