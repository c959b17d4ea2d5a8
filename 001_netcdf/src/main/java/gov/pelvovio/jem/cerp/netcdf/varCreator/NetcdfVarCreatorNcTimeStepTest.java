/*
 * Checks that each NcTimeStep constant maps, through getChronoUnit, to the ChronoUnit of the same
 * unit. The constant list is rebuilt before each test, and AllTests.assertHasRequiredMethods
 * receives both classes first.
 */
package gov.pelvovio.jem.cerp.netcdf.varCreator;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;

import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetcdfVarCreatorNcTimeStepTest
{
	/**
	 * Filled from NcTimeStep.values() in setUp, so it holds every constant in declaration order.
	 */
	private List<NcTimeStep> m_Types;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = NcTimeStep.class;
		Class<?> testingClass = NetcdfVarCreatorNcTimeStepTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Before
	public void setUp() throws Exception
	{
		m_Types = Lists.newArrayList(NcTimeStep.values());
	}

	@Test
	public final void testGetChronoUnit()
	{
		for (NcTimeStep timeStep : m_Types)
		{
			ChronoUnit chronoUnit = timeStep.getChronoUnit();
			// The lowercase plural constants map to the matching ChronoUnit, for example hours to
			// ChronoUnit.HOURS.
			switch (timeStep)
			{
			case days:
				Assert.assertEquals(ChronoUnit.DAYS, chronoUnit);
				break;
			case hours:
				Assert.assertEquals(ChronoUnit.HOURS, chronoUnit);
				break;
			case minutes:
				Assert.assertEquals(ChronoUnit.MINUTES, chronoUnit);
				break;
			case months:
				Assert.assertEquals(ChronoUnit.MONTHS, chronoUnit);
				break;
			case seconds:
				Assert.assertEquals(ChronoUnit.SECONDS, chronoUnit);
				break;
			case years:
				Assert.assertEquals(ChronoUnit.YEARS, chronoUnit);
				break;

			// A constant added to NcTimeStep without a case here fails the test instead of passing
			// unchecked.
			default:
				Assert.fail(new StringBuilder("Uhandled type: ").append(timeStep).toString());
				break;
			}
		}
	}
}
