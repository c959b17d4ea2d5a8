/*
 * Tests NcDataType. For each constant it checks the boxed type of fillValueDefault, the round
 * trips through fromClassType and fromDataType, the ucar DataType name and the primitive class,
 * and it checks that getOrder and valuesSorted have no duplicates. setUp rebuilds the expected
 * class map and the constant list before each test, and the tests run in name order.
 */
package gov.pelvovio.jem.cerp.netcdf.varCreator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.ma2.DataType;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetcdfVarCreatorNcDataTypeTest
{
	private Map<NcDataType, Class<?>> m_ExpectedClasses;
	private List<NcDataType> m_Types;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = NcDataType.class;
		Class<?> testingClass = NetcdfVarCreatorNcDataTypeTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Before
	public void setUp() throws Exception
	{
		m_ExpectedClasses = Maps.newHashMap();
		m_ExpectedClasses.put(NcDataType.BYTE, byte.class);
		m_ExpectedClasses.put(NcDataType.DOUBLE, double.class);
		m_ExpectedClasses.put(NcDataType.FLOAT, float.class);
		m_ExpectedClasses.put(NcDataType.INT, int.class);
		m_ExpectedClasses.put(NcDataType.LONG, long.class);
		m_ExpectedClasses.put(NcDataType.SHORT, short.class);
		// Enum keys are distinct, so equal sizes mean every constant has an expected class. A
		// constant added to NcDataType without an entry here fails setUp, and so fails every test.
		Assert.assertEquals(NcDataType.values().length, m_ExpectedClasses.size());

		m_Types = Lists.newArrayList(NcDataType.values());
	}

	@Test
	public final void testFillValueDefault()
	{
		m_Types.forEach(x -> {
			Number fillValueDefault = x.fillValueDefault();
			switch (x)
			{
			case BYTE:
				Assert.assertTrue(fillValueDefault instanceof Byte);
				break;
			case DOUBLE:
				Assert.assertTrue(fillValueDefault instanceof Double);
				break;
			case FLOAT:
				Assert.assertTrue(fillValueDefault instanceof Float);
				break;
			case INT:
				Assert.assertTrue(fillValueDefault instanceof Integer);
				break;
			case LONG:
				Assert.assertTrue(fillValueDefault instanceof Long);
				break;
			case SHORT:
				Assert.assertTrue(fillValueDefault instanceof Short);
				break;
			// Reached only by a constant with no case above, so a new NcDataType constant fails
			// here until it is handled.
			default:
				Assert.fail(new StringBuilder("Unhandled type: ").append(x).toString());
				break;
			}

		});
	}

	@Test
	public final void testFromClassType()
	{
		m_Types.forEach(x -> {
			Number value = x.fillValueDefault();
			// getClass gives the wrapper class, for example Byte.class for the BYTE default. So
			// fromClassType is tested with wrappers, not with the primitive classes in
			// m_ExpectedClasses.
			NcDataType actual = NcDataType.fromClassType(value.getClass());
			Assert.assertEquals(x, actual);
		});
	}

	@Test
	public final void testFromDataType()
	{
		m_Types.forEach(x -> {
			DataType dataType = x.getDataType();
			NcDataType actual = NcDataType.fromDataType(dataType);
			Assert.assertEquals(x, actual);
		});
	}

	@Test
	public final void testGetDataType()
	{
		m_Types.forEach(x -> {
			DataType dataType = x.getDataType();
			// The constant's name must equal the ucar DataType's name, for example DOUBLE to
			// DataType.DOUBLE.
			Assert.assertEquals(x.toString(), dataType.name());
		});
	}

	@Test
	public final void testGetOrder()
	{
		Set<Integer> orders = NcDataType.valuesSorted().stream().map(NcDataType::getOrder).collect(Collectors.toSet());
		// The set drops repeated orders, so a smaller size means at least two constants share an
		// order.
		Assert.assertEquals("Unique order is recommended.", NcDataType.values().length, orders.size());
	}

	@Test
	public final void testGetPrimitiveType()
	{
		m_Types.forEach(x -> {
			Assert.assertEquals(m_ExpectedClasses.get(x), x.getPrimitiveType());
		});
	}

	@Test
	public final void testValuesSorted()
	{
		Assert.assertEquals(m_Types.size(), Sets.newHashSet(NcDataType.valuesSorted()).size());
	}

}
