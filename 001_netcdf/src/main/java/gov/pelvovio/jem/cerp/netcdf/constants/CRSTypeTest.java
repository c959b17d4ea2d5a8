/*
 * Unit tests for CRSType that loop over every constant. They check that each reflective factory
 * returns an object, that grid mapping names are present, and which constants report an operation
 * method. testFromProjection round-trips each constant through createProjection and
 * fromProjection, and records the three constants that resolve to an earlier sibling sharing their
 * projection class. Before any test runs, the class under test and this test class are passed to
 * AllTests.assertHasRequiredMethods.
 */
package gov.pelvovio.jem.cerp.netcdf.constants;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.unidata.geoloc.Projection;

public class CRSTypeTest
{

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
        Class<?> classToTest = CRSType.class;
        Class<?> testingClass = CRSTypeTest.class;

        AllTests.assertHasRequiredMethods(classToTest, testingClass);

    }

    @Test
    public final void testCreateOperationMethod()
    {
        for (final CRSType type : CRSType.values())
        {
            // Placeholder-provider constants are skipped because they have no operation method to
            // build.
            if (type.hasOperationMethod())
            {
                try
                {
                    Assert.assertNotNull(String.format("Operation method provider missing for %s", type.toString()), type
                            .createOperationMethod());

                }
                catch (final Throwable t)
                {
                    // Any throwable from reflection or construction becomes a test failure that
                    // names the constant, instead of an error that ends the loop.
                    Assert.fail(String.format("Operation method provider missing for %s: %s", type.toString(), t.getMessage()));

                }

            }

        }

    }

    @Test
    public final void testCreateProjection() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
    {

        for (final CRSType type : CRSType.values())
        {
            // This needs every constant to have a projection class with an accessible no-argument
            // constructor.
            Assert.assertNotNull(String.format("Operation method provider missing for %s", type.toString()), type
                    .createProjection());
        }

    }

    @Test
    public final void testCreateProjectionParameterMapping() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException
    {
        for (final CRSType type : CRSType.values())
        {
            Assert.assertNotNull(String.format("Projection parameter mapping missing for %s", type.toString()), type
                    .createProjectionParameterMapping());

        }

    }

    @Test
    public final void testFromProjection() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
    {
        for (final CRSType expected : CRSType.values())
        {
            final Projection projection = expected.createProjection();
            final Optional<CRSType> actual = CRSType.fromProjection(projection);

            Assert.assertTrue(expected.toString(), actual.isPresent());

            // Shared projection classes resolve to the first declared constant: LambertConformal
            // to CONIC1, Mercator to MERCATOR1 and Stereographic to POLAR_STEREOGRAPHIC.
            if (expected.equals(CRSType.LAMBERT_CONFORMAL_CONIC2))
            {
                Assert.assertEquals(expected.toString(), CRSType.LAMBERT_CONFORMAL_CONIC1, actual.get());

            }
            else if (expected.equals(CRSType.MERCATOR2))
            {
                Assert.assertEquals(expected.toString(), CRSType.MERCATOR1, actual.get());

            }
            else if (expected.equals(CRSType.STEREOGRAPHIC))
            {
                Assert.assertEquals(expected.toString(), CRSType.POLAR_STEREOGRAPHIC, actual.get());

            }
            else
            {
                Assert.assertEquals(expected.toString(), expected, actual.get());

            }

        }

    }

    @Test
    public final void testGetGridMappingName()
    {
        for (final CRSType type : CRSType.values())
        {
            final String gridMappingName = type.getGridMappingName();

            // Only non-null is checked here, since the enum constructor already rejects empty
            // names.
            Assert.assertNotNull("Grid mapping name missing.", gridMappingName);
        }

    }

    @Test
    public final void testHasOperationMethod()
    {
        for (final CRSType type : CRSType.values())
        {
            boolean implemented = true;

            // Mirrors the three constants declared with MapProjection.AbstractProvider, so any new
            // constant of that kind needs a case added here.
            switch (type)
            {
                case GEOGRAPHIC:
                case ROTATED_POLE:
                case VERTICAL_PERSPECTIVE:
                    implemented = false;
                    break;
                default:
                    break;
            }

            Assert.assertEquals(implemented, type.hasOperationMethod());

        }

    }

}
