/*
 * Exercises UGCoordinate against one instance per UGCoordinateType, each named String.valueOf of
 * its type, so any two distinct instances differ in both type and name. setUp rebuilds the map
 * before each test, which lets testSetType change the instances without affecting other tests. The
 * pairwise tests walk every ordered pair of map values, expecting the diagonal (i == j) to
 * compare, equal and hash as identical and every other pair to differ.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.cerp.netcdf.ug._TestAll;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link UGCoordinate}.
 */
public class UGCoordinateTest
{
	/**
	 * The coordinates map, one coordinate per type.
	 */
	private Map<UGCoordinateType, UGCoordinate> m_Coordinates;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		// Runs once for the class, before any test, through the shared test helper.
		_TestAll.assertHasRequiredMethods(UGCoordinate.class, UGCoordinateTest.class);
	}

	@Before
	public void setUp() throws Exception
	{
		m_Coordinates = Maps.newHashMap();
		// The map is keyed by the enum, not by the coordinate, so a later setType call changes a
		// coordinate's hash without breaking lookups by type.
		for (final UGCoordinateType type : UGCoordinateType.values())
			m_Coordinates.put(type, new UGCoordinate(type, String.valueOf(type)));
	}

	/**
	 * Test method for {@link UGCoordinate#compareTo(UGCoordinate)}.
	 */
	@Test
	public final void testCompareTo()
	{
		// HashMap iteration order is unspecified, but only whether the two indices match is used
		// here, so the order of values has no effect.
		final List<UGCoordinate> values = Lists.newArrayList(m_Coordinates.values());

		for (int i = 0; i < values.size(); i++)
			for (int j = 0; j < values.size(); j++)
			{
				final UGCoordinate a = values.get(i);
				final UGCoordinate b = values.get(j);
				final int compareTo = a.compareTo(b);

				// compareTo checks type first, so distinct types alone make the result nonzero;
				// for TIME against X the type comparison is already negative and the names are
				// never compared.
				if (i == j)
					Assert.assertEquals(0, compareTo);
				else
					Assert.assertNotEquals(0, compareTo);
			}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate#equals(Object)}.
	 */
	@Test
	public final void testEquals()
	{
		final List<UGCoordinate> values = Lists.newArrayList(m_Coordinates.values());

		for (int i = 0; i < values.size(); i++)
			for (int j = 0; j < values.size(); j++)
			{
				final UGCoordinate a = values.get(i);
				final UGCoordinate b = values.get(j);
				final UGCoordinateType type = a.getType();

				if (i == j)
				{
					Assert.assertEquals(a, b);
					// A freshly built coordinate with the same type and name must equal the stored
					// one, showing that equality is by value rather than by identity.
					Assert.assertEquals(a, new UGCoordinate(type, String.valueOf(type)));
				} else
				{
					Assert.assertNotEquals(a, b);
					// The doubled name, for example "XX" for X, keeps the type but changes the
					// name, so inequality here depends on the name alone.
					Assert.assertNotEquals(a, new UGCoordinate(type, String.valueOf(type) + String.valueOf(type)));
				}
			}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate#getName()}.
	 */
	@Test
	public final void testGetName()
	{
		Lists.newArrayList(UGCoordinateType.values()).forEach(x ->
		{
			final UGCoordinate ugCoordinate = m_Coordinates.get(x);
			final String expected = String.valueOf(x);
			final String actual = ugCoordinate.getName();

			Assert.assertEquals(expected, actual);
		});
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate#getType()}.
	 */
	@Test
	public final void testGetType()
	{
		Lists.newArrayList(UGCoordinateType.values()).forEach(x ->
		{
			final UGCoordinate ugCoordinate = m_Coordinates.get(x);
			final UGCoordinateType expected = x;
			final UGCoordinateType actual = ugCoordinate.getType();

			Assert.assertEquals(expected, actual);
		});
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate#hashCode()}.
	 */
	@Test
	public final void testHashCode()
	{
		final List<UGCoordinate> values = Lists.newArrayList(m_Coordinates.values());

		for (int i = 0; i < values.size(); i++)
			for (int j = 0; j < values.size(); j++)
			{
				final UGCoordinate a = values.get(i);
				final UGCoordinate b = values.get(j);
				final UGCoordinateType type = a.getType();

				if (i == j)
				{
					Assert.assertEquals(a.hashCode(), b.hashCode());
					Assert.assertEquals(a.hashCode(), new UGCoordinate(type, String.valueOf(type)).hashCode());
				} else
				{
					Assert.assertNotEquals(a.hashCode(), b.hashCode());
					// Same type with a doubled name, so this asserts that the hash changes when
					// only the name changes, for these four names.
					Assert.assertNotEquals(a.hashCode(), new UGCoordinate(type, String.valueOf(type) + String.valueOf(type)).hashCode());
				}
			}
	}

	/**
	 * Test method for {@link gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate#setType(UGCoordinateType)}.
	 */
	@Test
	public final void testSetType()
	{
		Lists.newArrayList(UGCoordinateType.values()).forEach(x ->
		{
			final UGCoordinate ugCoordinate = m_Coordinates.get(x);

			Lists.newArrayList(UGCoordinateType.values()).forEach(y ->
			{
				final UGCoordinateType expected = y;

				// Sets every type on the same instance in turn, so each coordinate ends with type
				// Y; setUp rebuilds it before the next test.
				ugCoordinate.setType(y);

				final UGCoordinateType actual = ugCoordinate.getType();

				Assert.assertEquals(expected, actual);
			});
		});
	}
}
