package gov.pelvovio.jem.cerp.netcdf.remote;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Unit test for {@link MirroredStatus}.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MirroredStatusTest
{

    @BeforeClass
	public static void setUpBeforeClass() throws Exception
	{

		final Class<?> classToTest = MirroredStatus.class;
		final Class<?> testingClass = MirroredStatusTest.class;

		AllTests.assertHasRequiredMethods( classToTest, testingClass );

	}

	/**
     * Test method for {@link MirroredStatus#getDescription()}.
     */
    @Test
    public void testGetDescription()
    {

        final MirroredStatus[] values = MirroredStatus.values();

        // The peek asserts each description is non-null as the stream passes it on to the set.
        final Set<String> statuses = Stream.of( values )
                .map( MirroredStatus::getDescription )
                .peek( Assert::assertNotNull )
                .collect( Collectors.toSet() );

        // The set drops duplicates, so a size below the number of constants means two constants
        // share a description.
        Assert.assertEquals( "Unique statuses required.", values.length, statuses.size() );

    }

}
