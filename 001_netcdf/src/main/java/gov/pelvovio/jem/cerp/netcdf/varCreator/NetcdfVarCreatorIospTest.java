/*
 * Tests the static builders of NetcdfVarCreatorIosp, which add global attributes, min and max
 * attributes, CRS and grid-mapping variables, coordinate and time variables, and data variables to
 * a NetcdfFile. Each test builds a fresh file with NetcdfIospUtil.createNetcdfFile from a stub
 * service provider and the shared read-only RandomAccessFile. It then calls one builder and checks
 * the returned object. Next it calls NetcdfUtil.finish and looks the same items up again by name,
 * so both the builder's return value and the finished file's contents are verified. setUp fills
 * the fixture fields before each test, and tearDown closes the file handle after it.
 */
package gov.pelvovio.jem.cerp.netcdf.varCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.iosp.NetcdfIospUtil;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.iosp.AbstractIOServiceProvider;
import ucar.unidata.io.RandomAccessFile;
import ucar.units.Unit;

/**
 * Runs the tests in ascending method-name order, so the sequence does not depend on the order in
 * which reflection lists the methods.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetcdfVarCreatorIospTest
{
	/**
	 * A supplier rather than a single instance, so each created NetcdfFile gets its own provider
	 * object from the lambda built in setUp.
	 */
	private Supplier<AbstractIOServiceProvider> m_AbstractIOServiceProvider;
	/**
	 * Holds the test class's simple name, used as the value of the text attributes and, in
	 * testAssignCRSToDataVariable, as the data variable's name.
	 */
	private String m_AttrText;
	/**
	 * EPSG codes that testCreateCRSVariable loops over, creating one file per code.
	 */
	private List<String> m_EPSGs;
	/**
	 * Opened read-only in setUp and closed in tearDown. Every NetcdfFile a test creates, except
	 * the second one in testCreateTimeVariableNetcdfFileVariable, sits on this one handle.
	 */
	private RandomAccessFile m_RAF;
	/**
	 * Expected length of every dimension created with this count; setUp sets it to 2000.
	 */
	private int m_Size;
	/**
	 * Units string passed to the coordinate builders and compared against their "units" attribute.
	 * It also feeds NetcdfVarCreator.createCoordinateUnit for the CRS tests.
	 */
	private String m_Units;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		Class<?> classToTest = NetcdfVarCreatorIosp.class;
		Class<?> testingClass = NetcdfVarCreatorIospTest.class;
		// Runs once, before any test, and hands both the class under test and this test class to
		// AllTests.assertHasRequiredMethods.
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
	}

	@Before
	public void setUp() throws Exception
	{
		// Evaluates to "NetcdfVarCreatorIospTest", so every text-attribute test expects exactly
		// that string back.
		m_AttrText = this.getClass().getSimpleName();
		m_Size = 2000;
		m_EPSGs = Lists.newArrayList("3309", "2225", "4326", "3572", "3832",
		"3083", "26717", "26917", "32617");
		m_Units = "m";
		// The temp file is opened with mode "r", so the tests build headers over it through the
		// stub provider rather than writing to disk.
		String path = AllTests.getTempFilePath();
		m_RAF = new RandomAccessFile(path, "r");

		// Stub provider that accepts any file and whose readData returns null. Only the
		// header-building paths are exercised, and anything that asks it for variable data
		// receives null.
		Supplier<AbstractIOServiceProvider> p1 = () -> { return new AbstractIOServiceProvider()
		{
			@Override
			public String getFileTypeDescription() { return "Test"; }

			@Override
			public String getFileTypeId() { return "Test"; }

			@Override
			public boolean isValidFile(RandomAccessFile p_File) throws IOException
			{
				return true;
			}

			@Override
			public Array readData(Variable v2, Section view) throws IOException, InvalidRangeException
			{
				return null;
			}
		} ;};

		m_AbstractIOServiceProvider = p1;
	}

	@After
	public void tearDown() throws Exception
	{
		// Closes the handle opened in setUp. The try-with-resources blocks in the tests close
		// their NetcdfFile objects, but this handle is closed only here.
		m_RAF.close();
	}

	/**
	 * Shared check for the single-attribute tests. It applies the adder to a fresh file, checks
	 * the returned attribute's name and value, and finishes the file. It then finds the attribute
	 * again, either among the global attributes or on the variables, and repeats the value check.
	 */
	private final void testAdd(String p_AttributeName, boolean p_IsGlobalAttribute,
		Function<NetcdfFile, Attribute> p_AddAttributeMethod, Callable<String> p_ExpectedValue)
	{
		// A new file per call, so a test that calls testAdd twice, such as
		// testAddConventionGlobalAttributes, runs each adder against an empty file.
		try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF))
		{
			Attribute attr = p_AddAttributeMethod.apply(n);
			assertEquals(p_AttributeName, NetcdfUtil.getName(attr));
			
			// Numbers are compared as text, so the expected value must be formatted with
			// String.valueOf from the same numeric type. For example, a Double prints as "1.0"
			// while an Integer prints as "1", and the two would not match.
			if (attr.isString()) assertEquals(p_ExpectedValue.call(), attr.getStringValue());
			else assertEquals(p_ExpectedValue.call(), String.valueOf(attr.getNumericValue()));

			// The second lookup runs after finish, so it checks what the finished file holds, not
			// just the object the adder returned.
			NetcdfUtil.finish(n);
			Attribute attr2 = null;

			// For a variable attribute the owning variable is not known here, so every variable is
			// scanned and the first one carrying the name wins.
			if (!p_IsGlobalAttribute)
			{
				for(Variable v : n.getVariables())
				{
					attr2 = v.findAttribute(p_AttributeName);
					if (attr2 != null) break;
				}	
			}
			else attr2 = n.findGlobalAttribute(p_AttributeName);

			// A null here means the attribute was returned by the adder but never reached the
			// finished file.
			assertNotNull(String.format("Attribute %s not written.", p_AttributeName), attr2);

			if (attr2.isString()) assertEquals(p_ExpectedValue.call(), attr2.getStringValue());
			else assertEquals(p_ExpectedValue.call(), String.valueOf(attr2.getNumericValue()));
		}
		catch(Exception p_Ex)
		{
			// Only Exception is caught, so an AssertionError from the asserts above passes through
			// unchanged. Checked or runtime exceptions, including any thrown by
			// p_ExpectedValue.call(), become a fail with the exception's message.
			p_Ex.printStackTrace();
			fail(String.format("Unable to read from file: %s", p_Ex.getMessage()));
		}
	}

	@Test
	public final void testAddAuthorGlobalAttribute()
	{
		String attrName = "author";

		// The lambda must return an Attribute, so checked exceptions from the builder are caught
		// here and turned into a test failure.
		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try { return NetcdfVarCreatorIosp.addAuthorGlobalAttribute(x, m_AttrText); }
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			// Reached only when the try block does not return. The compiler requires it because it
			// cannot tell that fail never returns.
			return null;
		};

		// true marks a global attribute, so testAdd looks it up with findGlobalAttribute after
		// finishing.
		testAdd(attrName, true, add, () -> { return m_AttrText; });
	}

	@Test
	public final void testAddCommentGlobalAttribute()
	{
		String attrName = "comment";

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try { return NetcdfVarCreatorIosp.addCommentGlobalAttribute(x, m_AttrText); }
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		testAdd(attrName, true, add, () -> { return m_AttrText; });
	}

	@Test
	public final void testAddConventionGlobalAttributes()
	{
		String attrName = "cerp_version";

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try
			{
				// addConventionGlobalAttributes returns several attributes. The one wanted is
				// picked by a case-insensitive name match, and null is returned when none matches.
				List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreatorIosp.addConventionGlobalAttributes(x));
				for(Attribute attr : attrs) if (attrName.equalsIgnoreCase(NetcdfUtil.getName(attr))) return attr;
			}
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		// The expected convention version is the literal "1.2".
		testAdd(attrName, true, add, () -> { return "1.2"; });

		String attrName2 = "Conventions";

		Function<NetcdfFile, Attribute> add2 = (x) ->
		{
			try
			{
				// Calls the builder a second time, on the new file that the second testAdd call
				// creates, and this time picks the "Conventions" attribute.
				List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreatorIosp.addConventionGlobalAttributes(x));
				for(Attribute attr : attrs) if (attrName2.equalsIgnoreCase(NetcdfUtil.getName(attr))) return attr;
			}
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName2).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		// String.format("%s", "CF-1.6") simply yields "CF-1.6".
		testAdd(attrName2, true, add2, () -> { return String.format("%s", "CF-1.6"); });
	}

	@Test
	public final void testAddHistoryGlobalAttribute()
	{
		String attrName = "history";

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try { return NetcdfVarCreatorIosp.addHistoryGlobalAttribute(x, m_AttrText); }
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		testAdd(attrName, true, add, () -> { return m_AttrText; });
	}

	@Test
	public final void testAddInstitutionGlobalAttribute()
	{
		String attrName = "institution";

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try { return NetcdfVarCreatorIosp.addInstitutionGlobalAttribute(x, m_AttrText); }
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		testAdd(attrName, true, add, () -> { return m_AttrText; });
	}

	@Test
	public final void testAddMinMaxAttributes()
	{
		String attrName = "min";
		// Both halves of this test use DOUBLE, so the numeric value is compared as the
		// String.valueOf of a double.
		NetcdfVarCreator.NcDataType dataType = NetcdfVarCreator.NcDataType.DOUBLE;

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try
			{
				// min and max are attached to a named variable, so a variable is added first and
				// its name is passed to the builder. The variable is called "min" only to make it
				// easy to identify.
				Variable var = NetcdfUtil.addVariable(x, "min", dataType.getDataType(), "");
				// The default fill value is passed as the data value. testAdd therefore expects
				// the "min" attribute to read back as that same value.
				List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreatorIosp.addMinMaxAttributes(x, NetcdfUtil.getName(var), dataType.fillValueDefault()));
				for(Attribute attr : attrs) if (attrName.equalsIgnoreCase(NetcdfUtil.getName(attr))) return attr;
			}
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		// false makes testAdd scan the variables instead of the global attributes, because min and
		// max belong to a variable.
		testAdd(attrName, false, add, () -> { return String.valueOf(dataType.fillValueDefault()); });

		String attrName2 = "max";
		NetcdfVarCreator.NcDataType dataType2 = NetcdfVarCreator.NcDataType.DOUBLE;

		Function<NetcdfFile, Attribute> add2 = (x) ->
		{
			try
			{
				// A separate variable named "max" in the second file, used to check the "max"
				// attribute the same way.
				Variable var = NetcdfUtil.addVariable(x, "max", dataType2.getDataType(), "");
				List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreatorIosp.addMinMaxAttributes(x, NetcdfUtil.getName(var), dataType2.fillValueDefault()));
				for(Attribute attr : attrs) if (attrName2.equalsIgnoreCase(NetcdfUtil.getName(attr))) return attr;
			}
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName2).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		testAdd(attrName2, false, add2, () -> { return String.valueOf(dataType2.fillValueDefault()); });
	}

	@Test
	public final void testAddQAQCGlobalAttribute()
	{
		String attrName = "qaqc";

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try { return NetcdfVarCreatorIosp.addQAQCGlobalAttribute(x, m_AttrText); }
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		testAdd(attrName, true, add, () -> { return m_AttrText; });
	}

	@Test
	public final void testAddSourceGlobalAttribute()
	{
		String attrName = "source";

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try { return NetcdfVarCreatorIosp.addSourceGlobalAttribute(x, m_AttrText); }
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		testAdd(attrName, true, add, () -> { return m_AttrText; });
	}

	@Test
	public final void testAddStandardGlobalAttributes()
	{
		String appName = "app";
		String appVer = "ver";
		String appInst = "inst";
		// The exact set of eight global attribute names the standard builder is expected to
		// produce, given the app name, version and institution above.
		List<String> attributes = Lists.newArrayList("Metadata_Conventions",
		"Conventions", "cerp_version",
		"history", "source",
		"comment", "institution",
		"author");

		// A try-with-resources list may end with a semicolon, which does not change how the file
		// is closed.
		try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
		{
			// The returned Iterable is copied into a list so it can be walked once here and then
			// counted.
			List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreatorIosp.addStandardGlobalAttributes(n, appName, appVer, appInst));

			for(Attribute attr : attrs)
			{
				// Every returned attribute must be one of the expected names.
				assertTrue(String.format("Extra attribute: %s", NetcdfUtil.getName(attr)), attributes.contains(NetcdfUtil.getName(attr)));
			}

			NetcdfUtil.finish(n);

			// After finishing, each expected name must be present as a global attribute. Together
			// with the membership check and the size comparison, this pins the result to exactly
			// these eight.
			for(String attrName : attributes)
			{
				Attribute attr = n.findGlobalAttribute(attrName);
				assertNotNull(String.format("Attribute %s not written.", attrName), attr);
			}

			// Make sure there aren't extra attributes created
			assertEquals(attributes.size(), attrs.size());

		} catch(Throwable p_Ex) { fail(String.format("Unable to add standard global attributes: %s", p_Ex.getMessage())); }
	}

	@Test
	public final void testAddTitleGlobalAttribute()
	{
		String attrName = "title";

		Function<NetcdfFile, Attribute> add = (x) ->
		{
			try { return NetcdfVarCreatorIosp.addTitleGlobalAttribute(x, m_AttrText); }
			catch(Throwable p_Ex)
			{ fail(new StringBuilder().append("Unable to update file for attribute: ")
				.append(attrName).append(". ").append(p_Ex.getMessage()).toString());
			}
			return null;
		};

		testAdd(attrName, true, add, () -> { return m_AttrText; });
	}

	@Test
	public final void testAssignCRSToDataVariable()
	{
		// Assigning a CRS is expected to add only these two attributes to the data variable.
		List<String> expected = Lists.newArrayList("esri_pe_string", "grid_mapping");

		try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
		{
			// Builds the geographic CRS for EPSG 4326 to assign to the data variable.
			CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS("4326");

			// The data variable is named with m_AttrText so it can be found again after finish.
			// Both variables use DataType.INT and an empty dimension string.
			Variable dataVar = NetcdfUtil.addVariable(n, m_AttrText, DataType.INT, "");
			Variable crsVar = NetcdfUtil.addVariable(n, "proj", DataType.INT, "");

			Iterable<Attribute> attrs = NetcdfVarCreatorIosp.assignCRSToDataVariable(n, cerpCRS, dataVar, crsVar);

			for(Attribute attribute : attrs)
			{
				String name = NetcdfUtil.getName(attribute);
				// The assertion message is the unexpected attribute's own name.
				assertTrue(name, expected.contains(name));
			}

			NetcdfUtil.finish(n);

			// Reloads the data variable by name from the finished file, then checks that both
			// expected attributes survived finishing.
			Variable dataVar2 = n.findVariable(m_AttrText);
			assertNotNull(dataVar2);

			for(String attrName : expected)
			{
				Attribute attr = dataVar2.findAttribute(attrName);
				assertNotNull(String.format("Attribute %s not written.", attrName), attr);
			}
		}
		catch(Exception p_Ex) { fail(String.format("Unable to read from file: %s", p_Ex.getMessage())); }
	}

	@Test
	public final void testCreateCRSVariable()
	{
		// One coordinate Unit built from m_Units is reused for every EPSG code in the loop.
		Unit unit = NetcdfVarCreator.createCoordinateUnit(m_Units);

		for(String epsg : m_EPSGs)
		{
			// Reset for each code so the failure message can never carry the previous code's
			// variable name.
			String varName = "";

			// A new file per EPSG code, each built on the same shared handle.
			try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
			{
				CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(epsg);

				// The returned variable's own name is used for the lookup after finishing, since
				// the test does not fix that name.
				Variable crsVar = NetcdfVarCreatorIosp.createCRSVariable(cerpCRS, n, unit);

				varName = NetcdfUtil.getName(crsVar);
				assertNotNull(crsVar);

				NetcdfUtil.finish(n);

				Variable crsVar2 = n.findVariable(varName);
				assertNotNull(crsVar2);

				// Every CRS variable, whatever the code, must carry both grid_mapping_name and
				// _CoordinateAxisTypes.
				Attribute attr = crsVar2.findAttribute("grid_mapping_name");
				assertNotNull(attr);

				attr = crsVar2.findAttribute("_CoordinateAxisTypes");
				assertNotNull(attr);
			}
			catch(Exception p_Ex) { fail(String.format("Unable to read from file: %s", p_Ex.getMessage())); }
		}
	}

	@Test
	public final void testCreateDataVariable()
	{
		for(NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values())
		{
			// LONG is skipped in this loop and in the other loops over NcDataType.
			if (dataType.equals(NetcdfVarCreator.NcDataType.LONG)) continue;

			// Names such as "double1" and "double2", built from the lower-cased enum name so that
			// each data type gets distinct variable names.
			String d1Name = new StringBuilder().append(dataType.toString().toLowerCase()).append("1").toString();
			String d2Name = new StringBuilder().append(dataType.toString().toLowerCase()).append("2").toString();

			try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
			{
				// Builds a one-step time axis that starts at epoch millisecond 0 and uses a daily
				// step. The x and y axes beside it also have length 1, which keeps the data
				// variables small.
				Variable time = NetcdfVarCreatorIosp.createTimeVariable(n, "time", new Date(0), 1, NetcdfVarCreator.NcTimeStep.days);
				Variable x = NetcdfVarCreatorIosp.createXVariable(n, "x", m_Units, 1, false);
				Variable y = NetcdfVarCreatorIosp.createYVariable(n, "y", m_Units, 1, false);

				// Coordinates are listed as time, y, x. The expected ranks below follow the list
				// sizes: 3 for d1 and 2 for d2.
				List<Variable> coordsWithTime = Lists.newArrayList(time, y, x);
				List<Variable> coordsNoTime = Lists.newArrayList(y, x);

				// The type's default fill value is passed in, so the _FillValue check below is
				// expected to pass for every type.
				Variable d1 = NetcdfVarCreatorIosp.createDataVariable(n, dataType, d1Name, d1Name, "cm", coordsWithTime, dataType.fillValueDefault());
				assertNotNull(d1);

				Variable d2 = NetcdfVarCreatorIosp.createDataVariable(n, dataType, d2Name, d2Name, "cm", coordsNoTime, dataType.fillValueDefault());
				assertNotNull(d2);

				NetcdfUtil.finish(n);

				Variable d12 = n.findVariable(d1Name);
				assertNotNull(d12);
				assertEquals(d1Name, NetcdfUtil.getName(d12));
				// The rank must equal the number of coordinate variables given, here time, y and
				// x.
				assertEquals(3, d12.getShape().length);
				assertNotNull(d12.findAttribute("long_name"));
				assertNotNull(d12.findAttribute("units"));
				assertNotNull(d12.findAttribute("coordinates"));
				assertNotNull(d12.findAttribute("_FillValue"));

				Variable d22 = n.findVariable(d2Name);
				assertNotNull(d22);
				assertEquals(d2Name, NetcdfUtil.getName(d22));
				assertEquals(2, d22.getShape().length);
				assertNotNull(d22.findAttribute("long_name"));
				assertNotNull(d22.findAttribute("units"));
				assertNotNull(d22.findAttribute("coordinates"));
				assertNotNull(d22.findAttribute("_FillValue"));
			}
			catch(Exception p_Ex) { fail(String.format("Unable to read from file: %s", p_Ex.getMessage())); }
		}
	}

	@Test
	public final void testCreateGenericCoordVariable()
	{
		for(NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values())
		{
			// LONG is skipped here too; every other data type must produce a coordinate variable
			// of its own type.
			if (dataType.equals(NetcdfVarCreator.NcDataType.LONG)) continue;

			String varName = "z";
			String units = m_Units;

			try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
			{
				// The standard name and long name passed here are read back below as the
				// standard_name and long_name attributes.
				Variable var = NetcdfVarCreatorIosp.createGenericCoordVariable(n, varName,
				"projection_z_coordinate", "z coordinate of projection", units, m_Size, dataType);

				assertNotNull(var);

				NetcdfUtil.finish(n);

				// The coordinate gets a dimension with the same name as the variable and length
				// m_Size (2000).
				Dimension dim = n.findDimension(varName);
				assertNotNull(dim);
				assertEquals(m_Size, dim.getLength());

				Variable var2 = n.findVariable(varName);

				assertNotNull(var2);
				assertEquals(dataType.getDataType(), var2.getDataType());
				// A coordinate variable is one whose single dimension shares its name, which the
				// dimension lookup above already relies on.
				assertEquals(true, var2.isCoordinateVariable());

				Attribute a = var2.findAttribute("units");
				assertNotNull(a);
				assertTrue(a.getStringValue().equals(units));

				a = var2.findAttribute("long_name");
				assertNotNull(a);
				assertEquals("z coordinate of projection", a.getStringValue());

				a = var2.findAttribute("standard_name");
				assertNotNull(a);
				assertEquals("projection_z_coordinate", a.getStringValue());
			}
			catch(Exception p_Ex) { fail(String.format("Unable to create variable %s for data type: %s. Cause: %s", varName, dataType, p_Ex.getMessage())); }
		}
	}

	@Test
	public final void testCreateGeographicVariable()
	{
		// Only the geographic code 4326 is exercised by this builder.
		List<String> epsgs = Lists.newArrayList("4326");
		Unit unit = NetcdfVarCreator.createCoordinateUnit(m_Units);

		for(String epsg : epsgs)
		{
			String varName = "";

			try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
			{
				CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(epsg);

				Variable crsVar = NetcdfVarCreatorIosp.createGeographicVariable(cerpCRS, n, unit);

				varName = NetcdfUtil.getName(crsVar);
				assertNotNull(crsVar);

				NetcdfUtil.finish(n);

				Variable crsVar2 = n.findVariable(varName);
				assertNotNull(crsVar2);

				// A geographic CRS variable must carry epsg, units and _CoordinateAxisTypes.
				assertNotNull(crsVar2.findAttribute("epsg"));
				assertNotNull(crsVar2.findAttribute("units"));
				assertNotNull(crsVar2.findAttribute("_CoordinateAxisTypes"));
			}
			catch(Throwable p_Ex) { fail(String.format("Unable to read from file: %s", p_Ex.getMessage())); }
		}
	}

	@Test
	public final void testCreateProjectionVariable()
	{
		// Only the projected code 26917 is exercised by this builder.
		List<String> epsgs = Lists.newArrayList("26917");
		Unit unit = NetcdfVarCreator.createCoordinateUnit(m_Units);

		for(String epsg : epsgs)
		{
			String varName = "";

			try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
			{
				CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(epsg);

				Variable crsVar = NetcdfVarCreatorIosp.createProjectionVariable(cerpCRS, n, unit);

				varName = NetcdfUtil.getName(crsVar);
				assertNotNull(crsVar);

				NetcdfUtil.finish(n);

				Variable crsVar2 = n.findVariable(varName);
				assertNotNull(crsVar2);

				assertNotNull(crsVar2.findAttribute("_CoordinateAxisTypes"));
			}
			catch(Exception p_Ex) { fail(String.format("Unable to read from file: %s", p_Ex.getMessage())); }
		}
	}

	/**
	 * Both standard parallels of EPSG:3083 (27.5 and 35) are written to the grid mapping.
	 * @throws Exception exception
	 */
	@Test
	public final void testCreateProjectionVariableStandardParallels() throws Exception
	{
		// Reads the attribute from the returned variable without finishing the file. Any exception
		// fails the test through the throws clause rather than through fail.
		try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
		{
			Variable crsVar = NetcdfVarCreatorIosp.createProjectionVariable(CerpCRSFactory.getCerpCRS("3083"), n,
					NetcdfVarCreator.createCoordinateUnit(m_Units));

			// Both standard parallels must be stored in one attribute of length 2, with 35.0 at
			// index 1, matched within a tolerance of 1e-9.
			assertEquals(2, crsVar.findAttribute("standard_parallel").getLength());
			assertEquals(35.0, crsVar.findAttribute("standard_parallel").getNumericValue(1).doubleValue(), 1e-9);
		}
	}

	@Test
	public final void testCreateTimeVariableNetcdfFileStringDateIntNcTimeStep()
	{
		// Every time step starts at epoch millisecond 0.
		Date startDate = new Date(0);

		for(NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values())
		{
			// Each time step gets its own variable name, made by passing the enum's text through
			// makeNetcdfName.
			String tVar = NetcdfVarCreator.makeNetcdfName(timeStep.toString());

			try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
			{
				// A time axis with a fixed count of m_Size steps, which is why the variable is
				// expected not to be unlimited.
				NetcdfVarCreatorIosp.createTimeVariable(n, tVar, startDate, m_Size, timeStep);

				NetcdfUtil.finish(n);

				Dimension dim = n.findDimension(tVar);

				assertNotNull(dim);
				assertEquals(m_Size, dim.getLength());

				Variable var = n.findVariable(tVar);

				assertNotNull(var);
				assertEquals(false, var.isUnlimited());
				assertEquals(true, var.isCoordinateVariable());

				Attribute a = var.findAttribute("long_name");
				assertNotNull(a);
				assertEquals("time step", a.getStringValue());

				a = var.findAttribute("units");
				assertNotNull(a);
				// Only the "since" keyword of the units string is checked, not the full date text.
				assertTrue(a.getStringValue().contains("since"));

				a = var.findAttribute("_CoordinateAxisType");
				assertNotNull(a);
				assertEquals("Time", a.getStringValue());

				a = var.findAttribute("axis");
				assertNotNull(a);
				assertEquals("t", a.getStringValue());
			}
			catch(Exception p_Ex) { fail(String.format("Unable to read from file for timestep: %s. Cause: %s", timeStep, p_Ex.getMessage())); }
		}
	}

	@Test
	public final void testCreateTimeVariableNetcdfFileVariable()
	{
		Date startDate = new Date(0);

		for(NetcdfVarCreator.NcTimeStep timeStep : NetcdfVarCreator.NcTimeStep.values())
		{
			String tVarName = NetcdfVarCreator.makeNetcdfName(timeStep.toString());

			try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
			{
				Variable timeVariable = null;
				timeVariable = NetcdfVarCreatorIosp.createTimeVariable(n, tVarName, startDate, m_Size, timeStep);

				NetcdfUtil.finish(n);

				// A second handle on the same temp path backs a second file, so the copy below is
				// made into a file separate from the source.
				try (RandomAccessFile raf2 = new RandomAccessFile(AllTests.getTempFilePath(), "r"); )
				{
					try (NetcdfFile n2 = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), raf2); )
					{
						// This overload builds the time variable from an existing one. The same
						// checks as in the count-based test then require the copy to keep the
						// name, the length of 2000 and the attributes.
						Variable timeVariable2 = NetcdfVarCreatorIosp.createTimeVariable(n2, timeVariable);

						assertNotNull(timeVariable2);

						// The inner resources close in reverse order, n2 before raf2, and both
						// close before the outer file n.
						NetcdfUtil.finish(n2);

						Dimension dim = n2.findDimension(tVarName);

						assertNotNull(dim);
						assertEquals(m_Size, dim.getLength());

						Variable var = n2.findVariable(tVarName);

						assertNotNull(var);
						assertEquals(false, var.isUnlimited());
						assertEquals(true, var.isCoordinateVariable());

						Attribute a = var.findAttribute("long_name");
						assertNotNull(a);
						assertEquals("time step", a.getStringValue());

						a = var.findAttribute("units");
						assertNotNull(a);
						assertTrue(a.getStringValue().contains("since"));

						a = var.findAttribute("_CoordinateAxisType");
						assertNotNull(a);
						assertEquals("Time", a.getStringValue());

						a = var.findAttribute("axis");
						assertNotNull(a);
						assertEquals("t", a.getStringValue());
					}
				}
			}
			catch(Exception p_Ex) { fail(String.format("Unable to read from file for timestep: %s. Cause: %s", timeStep, p_Ex.getMessage())); }
		}
	}

	/**
	 * Shared checker for the x-axis builders. The expected long_name, _CoordinateAxisType and
	 * standard_name depend on p_IsProjected, while axis is "x" in both cases.
	 */
	private void testCreateXVariable(Function<NetcdfFile, Variable> p_XVarCreator,
		NetcdfVarCreator.NcDataType p_DataType, boolean p_IsProjected)
	{
		// Stays null if the builder fails before returning, so the failure message then shows
		// "null" as the name.
		String varName = null;
		String units = m_Units;

		try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
		{
			Variable var = p_XVarCreator.apply(n);

			// The data type is checked both on the returned variable and, after finishing, on the
			// one read back.
			assertEquals(p_DataType.getDataType(), var.getDataType());

			varName = NetcdfUtil.getName(var);
			NetcdfUtil.finish(n);

			Dimension dim = n.findDimension(varName);
			assertNotNull(dim);
			assertEquals(m_Size, dim.getLength());

			Variable var2 = n.findVariable(varName);

			assertNotNull(var2);
			assertEquals(p_DataType.getDataType(), var2.getDataType());
			assertEquals(true, var2.isCoordinateVariable());

			Attribute a = var2.findAttribute("units");
			assertNotNull(a);
			assertTrue(a.getStringValue().equals(units));

			a = var2.findAttribute("long_name");
			assertNotNull(a);
			assertEquals(p_IsProjected ? "x coordinate of projection" : "longitude", a.getStringValue());

			a = var2.findAttribute("_CoordinateAxisType");
			assertNotNull(a);
			assertEquals(p_IsProjected ? "GeoX" : "Lon", a.getStringValue());

			a = var2.findAttribute("standard_name");
			assertNotNull(a);
			assertEquals(p_IsProjected ? "projection_x_coordinate" : "longitude", a.getStringValue());

			a = var2.findAttribute("axis");
			assertNotNull(a);
			assertEquals("x", a.getStringValue());
		}
		catch(Throwable p_Ex) { fail(String.format("Unable to create variable %s for data type: %s. Cause: %s", varName, p_DataType, p_Ex.getMessage())); }
	}

	@Test
	public final void testCreateXVariableNetcdfFileNcDataTypeStringStringIntBoolean()
	{
		// Each data type is tried in both projected and geographic form.
		for(boolean isProjected : new boolean[] { true, false })
		{
			for(NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values())
			{
				if (dataType.equals(NetcdfVarCreator.NcDataType.LONG)) continue;

				Function<NetcdfFile, Variable> xVarCreator = (x) ->
				{
					try
					{ return NetcdfVarCreatorIosp.createXVariable(x, dataType, "x", m_Units, m_Size, isProjected); }
					catch(Exception p_Ex)
					{
						// The message is built by the StringBuilder, and String.format receives it
						// as a format string with no arguments.
						String message = String.format(new StringBuilder().append("Unable to create variable for data type: ").append(dataType).toString());
						p_Ex.printStackTrace();
						fail(message);
					}
					return null;
				};

				// Each call builds its own file inside testCreateXVariable, so the combinations do
				// not share state.
				testCreateXVariable(xVarCreator, dataType, isProjected);
			}
		}
	}

	@Test
	public final void testCreateXVariableNetcdfFileStringStringIntBoolean()
	{
		for(boolean isProjected : new boolean[] { true, false })
		{
			// This overload takes no data type, so the test expects it to produce DOUBLE.
			NetcdfVarCreator.NcDataType dataType = NetcdfVarCreator.NcDataType.DOUBLE;

			Function<NetcdfFile, Variable> xVarCreator = (x) ->
			{
				try
				{ return NetcdfVarCreatorIosp.createXVariable(x, "x", m_Units, m_Size, isProjected); }
				catch(Exception p_Ex)
				{
					String message = String.format(new StringBuilder().append("Unable to create variable for data type: ").append(dataType).toString());
					p_Ex.printStackTrace();
					fail(message);
				}
				return null;
			};

			// Runs the shared x-axis checks with DOUBLE as the expected type, once for projected
			// and once for geographic.
			testCreateXVariable(xVarCreator, dataType, isProjected);
		}
	}

	/**
	 * Same checks as testCreateXVariable, but for the y axis. It expects "y coordinate of
	 * projection", GeoY and projection_y_coordinate when projected, and latitude, Lat and latitude
	 * otherwise, with axis "y" in both cases.
	 */
	private void testCreateYVariable(Function<NetcdfFile, Variable> p_YVarCreator,
		NetcdfVarCreator.NcDataType p_DataType, boolean p_IsProjected)
	{
		String varName = null;
		String units = m_Units;

		try (NetcdfFile n = NetcdfIospUtil.createNetcdfFile(m_AbstractIOServiceProvider.get(), m_RAF); )
		{
			Variable var = p_YVarCreator.apply(n);

			assertEquals(p_DataType.getDataType(), var.getDataType());

			varName = NetcdfUtil.getName(var);
			NetcdfUtil.finish(n);

			Dimension dim = n.findDimension(varName);
			assertNotNull(dim);
			assertEquals(m_Size, dim.getLength());

			Variable var2 = n.findVariable(varName);

			assertNotNull(var2);
			assertEquals(p_DataType.getDataType(), var2.getDataType());
			assertEquals(true, var2.isCoordinateVariable());

			Attribute a = var2.findAttribute("units");
			assertNotNull(a);
			assertTrue(a.getStringValue().equals(units));

			a = var2.findAttribute("long_name");
			assertNotNull(a);
			assertEquals(p_IsProjected ? "y coordinate of projection" : "latitude", a.getStringValue());

			a = var2.findAttribute("_CoordinateAxisType");
			assertNotNull(a);
			assertEquals(p_IsProjected ? "GeoY" : "Lat", a.getStringValue());

			a = var2.findAttribute("standard_name");
			assertNotNull(a);
			assertEquals(p_IsProjected ? "projection_y_coordinate" : "latitude", a.getStringValue());

			a = var2.findAttribute("axis");
			assertNotNull(a);
			assertEquals("y", a.getStringValue());
		}
		catch(Throwable p_Ex) { fail(String.format("Unable to create variable %s for data type: %s. Cause: %s", varName, p_DataType, p_Ex.getMessage())); }
	}

	@Test
	public final void testCreateYVariableNetcdfFileNcDataTypeStringStringIntBoolean()
	{
		for(boolean isProjected : new boolean[] { true, false })
		{
			for(NetcdfVarCreator.NcDataType dataType : NetcdfVarCreator.NcDataType.values())
			{
				// LONG is skipped, as in the x-axis test.
				if (dataType.equals(NetcdfVarCreator.NcDataType.LONG)) continue;

				Function<NetcdfFile, Variable> yVarCreator = (x) ->
				{
					try
					{ return NetcdfVarCreatorIosp.createYVariable(x, dataType, "y", m_Units, m_Size, isProjected); }
					catch(Exception p_Ex)
					{
						String message = String.format(new StringBuilder().append("Unable to create variable for data type: ").append(dataType).toString());
						p_Ex.printStackTrace();
						fail(message);
					}
					return null;
				};

				// Each data-type and projection pair gets its own file inside testCreateYVariable.
				testCreateYVariable(yVarCreator, dataType, isProjected);
			}
		}
	}

	@Test
	public final void testCreateYVariableNetcdfFileStringStringIntBoolean()
	{
		for(boolean isProjected : new boolean[] { true, false })
		{
			// This overload takes no data type, so the test expects it to produce DOUBLE.
			NetcdfVarCreator.NcDataType dataType = NetcdfVarCreator.NcDataType.DOUBLE;

			Function<NetcdfFile, Variable> yVarCreator = (x) ->
			{
				try
				{ return NetcdfVarCreatorIosp.createYVariable(x, "y", m_Units, m_Size, isProjected); }
				catch(Exception p_Ex)
				{
					String message = String.format(new StringBuilder().append("Unable to create variable for data type: ").append(dataType).toString());
					p_Ex.printStackTrace();
					fail(message);
				}
				return null;
			};

			// Runs the shared y-axis checks with DOUBLE as the expected type, once for each
			// projection flag.
			testCreateYVariable(yVarCreator, dataType, isProjected);
		}
	}
}
