package gov.pelvovio.jem.cerp.netcdf.ug.util;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test for {@link UGCoordinateType}.
 */
public class UGCoordinateTypeTest
{
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		// The enum declares no methods of its own, so this check is the only real assertion in the
		// class.
		_TestAll.assertHasRequiredMethods(UGCoordinateType.class, UGCoordinateTypeTest.class);
	}

	/**
	 * Placeholder test; the enum has no behaviour of its own to check.
	 */
	@Test
	public final void test()
	{
	}
}
