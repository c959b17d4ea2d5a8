/*
 * JUnit 4 tests for the static helpers of NetcdfVarCreator, which add attributes and variables to
 * a netCDF file being built. Most tests get a path from AllTests.getTempFilePath and open a
 * NetcdfWriter on it. They call one helper, check the returned Attribute or Variable in memory,
 * and call create() to write the file. They then reopen the path with NetcdfFiles.open and check
 * that the same names, shapes and values came back. The fixture fields are reset before each test,
 * and the attribute and X/Y coordinate tests share private helpers that hold the write-then-read
 * pattern. The naming and unit tests check return values only and write no file.
 */
package gov.pelvovio.jem.cerp.netcdf.varCreator;

import static gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil.getName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;
import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.Projections;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcDataType;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator.NcTimeStep;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.opengis.util.FactoryException;
import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;

import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFiles;
import ucar.nc2.Variable;
import ucar.unidata.geoloc.Projection;
import ucar.units.Unit;

/**
 * NAME_ASCENDING makes JUnit run the test methods in the lexicographic order of their names, so
 * runs are repeatable. Tests do not depend on each other, because every fixture field is rebuilt
 * in setUp and every test writes to its own temp path.
 */
@FixMethodOrder(value = MethodSorters.NAME_ASCENDING)
public class NetcdfVarCreatorTest {
    /**
     * Text stored in every single-valued attribute test and expected back unchanged.
     * testAssignCRSToDataVariable also uses it as the data variable's name, so it must be a valid
     * netCDF name.
     */
    private String    m_AttrText;
    /**
     * EPSG codes resolved through CerpCRSFactory. The name tests count matches and assert the
     * count is non-zero, so this list must resolve to at least one GeographicCRS and at least one
     * ProjectedCRS.
     */
    private List<String> m_EPSGs;
    /**
     * Length passed to the coordinate and time helpers. It is compared with Dimension.getLength
     * after the read-back, except for unlimited time dimensions.
     */
    private int           m_Size;
    /**
     * Unit string written to coordinate variables and compared exactly with their units attribute.
     * It is also parsed by createCoordinateUnit.
     */
    private String     m_Units;
    
    /**
     * Runs once before any test. It hands the class under test and this test class to the shared
     * AllTests check. If that check throws, JUnit 4 runs none of the tests in this class.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        Class<?> classToTest = NetcdfVarCreator.class;
        Class<?> testingClass = NetcdfVarCreatorTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }
    
    /**
     * Writes one attribute and proves it survives a round trip. The write phase lets
     * p_AddAttributeMethod add the attribute, checks its name and value, then calls create(). The
     * read phase reopens the same path and finds the attribute, either globally or on the first
     * variable that has it, and compares the value again. Values are compared as text: string
     * attributes through getStringValue, numeric ones through String.valueOf(getNumericValue()).
     * So p_ExpectedValue must yield text in that exact form, for example what String.valueOf gives
     * for the Number read back.
     */
    private static final void testAdd(String p_FilePath, String p_AttributeName, boolean p_IsGlobalAttribute, Function<NetcdfWriter,Attribute> p_AddAttributeMethod,
                                      Callable<String> p_ExpectedValue) {
        // try-with-resources closes the writer before the read phase opens the same path with
        // NetcdfFiles.open.
        try (NetcdfWriter w = NetcdfWriter.writerFor(p_FilePath)) {
            Attribute attr = p_AddAttributeMethod.apply(w);
            assertEquals(p_AttributeName, getName(attr));
            // The attribute's own type chooses the comparison. A string attribute is compared
            // directly, and any other is turned into text through its Number before the compare.
            if (attr.isString()) {
                assertEquals(p_ExpectedValue.call(), attr.getStringValue());
            }
            else {
                assertEquals(p_ExpectedValue.call(), String.valueOf(attr.getNumericValue()));
            }
            // create() comes after the in-memory checks. The file read below is therefore the one
            // produced with the attribute just added.
            w.create();
        }
        catch (Throwable error) {
            error.printStackTrace();
            fail(String.format("Unable to write to file: %s", error.getMessage()));
        }
        try (NetcdfFile r = NetcdfFiles.open(p_FilePath)) {
            Attribute attr = null;
            // Variable attributes are searched across getVariables in order, and the loop stops at
            // the first variable carrying the name. If none does, attr stays null and the
            // assertNotNull below reports the missing attribute.
            if (!p_IsGlobalAttribute) {
                for (Variable var : r.getVariables()) {
                    attr = var.findAttribute(p_AttributeName);
                    if (attr != null) {
                        break;
                    }
                }
            }
            else {
                // Global attributes are looked up only at file level, so the same name on a
                // variable would not satisfy this branch.
                attr = r.findGlobalAttribute(p_AttributeName);
            }
            
            assertNotNull(String.format("Attribute %s not written.", p_AttributeName), attr);
            
            if (attr.isString()) {
                assertEquals(p_ExpectedValue.call(), attr.getStringValue());
            }
            else {
                assertEquals(p_ExpectedValue.call(), String.valueOf(attr.getNumericValue()));
            }
        }
        catch (Throwable error) {
            error.printStackTrace();
            fail(String.format("Unable to read from file."));
        }
    }

    /**
     * Setup before each test.
     * 
     * @throws Exception
     */
    @Before
    public void setUp() throws Exception {
        // getSimpleName of this class gives the fixed, non-empty text "NetcdfVarCreatorTest". It
        // is also valid as a variable name.
        m_AttrText  = this.getClass().getSimpleName();
        m_Size      = 2000;
        // A new list is built for every test, so no test sees another's changes.
        m_EPSGs     = Lists.newArrayList("3309", "2225", "4326", "3572", "3832", "3083", "26717", "26917", 
                                         "32617");
        m_Units     = "m";
    }

    /**
     * Test method for {@link NetcdfVarCreator#addAuthorGlobalAttribute(NetcdfWriter, String)}.
     */
    @Test
    public final void testAddAuthorGlobalAttribute() {
        String path       = AllTests.getTempFilePath();
        String attrName   = "author";
        
        // Function.apply declares no checked exceptions, so every error from the helper is handled
        // inside the lambda. fail() always throws AssertionError, so the return null after it is
        // never reached and is there only for the compiler.
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                return NetcdfVarCreator.addAuthorGlobalAttribute(x, m_AttrText);
            } catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                return null;
            }
        };

        // true selects the global lookup in testAdd. The expected value is the same m_AttrText
        // passed in, so the helper must store the text unchanged.
        testAdd(path, attrName, true, add, () -> m_AttrText);
      }

    /**
     * Test method for {@link NetcdfVarCreator#addCommentGlobalAttribute(NetcdfWriter, String)}.
     */
    @Test
    public final void testAddCommentGlobalAttribute() {
        String path       = AllTests.getTempFilePath();
        // The name testAdd must find both on the returned Attribute and at file level.
        String attrName   = "comment";
        
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                return NetcdfVarCreator.addCommentGlobalAttribute(x, m_AttrText);
            } catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                return null;
            }
        };

        // The comment text must come back exactly as given.
        testAdd(path, attrName, true, add, () -> m_AttrText);
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addConventionGlobalAttributes(NetcdfWriter)}.
     */
    @Test
    public final void testAddConventionGlobalAttributes() {
        // The convention helper returns several attributes. This test checks two of them, each in
        // a separate file.
        String path = AllTests.getTempFilePath();
        String attrName = "cerp_version";
        
        Function<NetcdfWriter, Attribute> add = (x) -> {
            try {
                // Lists.newArrayList copies the returned Iterable into a list. The loop hands back
                // the first attribute named "cerp_version", ignoring case. It falls through to
                // return null if no attribute has that name.
                List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreator.addConventionGlobalAttributes(x));
                for (Attribute attr : attrs) {
                    if ("cerp_version".equalsIgnoreCase(getName(attr))) {
                        return attr;
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
            }
            return null;
        };
        
        // The version attribute must read back as the text "1.2", whether stored as a string or as
        // a number printed by String.valueOf.
        testAdd(path, attrName, true, add, () -> "1.2");
        
        // A second path keeps the Conventions check apart from the file already written for the
        // version check.
        String path1 = AllTests.getTempFilePath();
        String attrName1 = "Conventions";
        
        Function<NetcdfWriter, Attribute> add2 = (x) -> {
            try {
                List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreator.addConventionGlobalAttributes(x));
                for (Attribute attr : attrs) {
                    if ("Conventions".equalsIgnoreCase(getName(attr))) {
                        return attr;
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName1 + ". " + t.getMessage());
            }
            return null;
        };
        
        // String.format("%s", "CF-1.6") is just "CF-1.6", the value expected for the Conventions
        // attribute.
        testAdd(path1, attrName1, true, add2, () -> String.format("%s", "CF-1.6"));
    }

    /**
     * Test method for {@link NetcdfVarCreator#addHistoryGlobalAttribute(NetcdfWriter, String)}.
     */
    @Test
    public final void testAddHistoryGlobalAttribute() {
        String path       = AllTests.getTempFilePath();
        String attrName   = "history";
        
        // Same wrapper pattern as the author test, here for the history helper.
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                return NetcdfVarCreator.addHistoryGlobalAttribute(x, m_AttrText);
            } catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                return null;
            }
        };

        // History is stored as a global attribute with the given text.
        testAdd(path, attrName, true, add, () -> m_AttrText);
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addInstitutionGlobalAttribute(NetcdfWriter, String)}.
     */
    @Test
    public final void testAddInstitutionGlobalAttribute() {
        String path       = AllTests.getTempFilePath();
        String attrName   = "institution";
        
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                // The institution helper is checked the same way, with the shared fixture text.
                return NetcdfVarCreator.addInstitutionGlobalAttribute(x, m_AttrText);
            } catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                return null;
            }
        };

        // The institution attribute must be global and hold exactly m_AttrText.
        testAdd(path, attrName, true, add, () -> m_AttrText);
      }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addMinMaxAttributes}.
     */
    @Test
    public final void testAddMinMaxAttributes() {
        // Min and max are checked in two separate files, each with its own scalar variable.
        String path       = AllTests.getTempFilePath();
        String attrName   = "min";
        // DOUBLE is the only type checked here. Its fillValueDefault is the value passed to the
        // helper and the value expected back.
        NcDataType dataType = NcDataType.DOUBLE;
        
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                // An empty dimension list makes a scalar variable named "min", there only to carry
                // the attributes. getName(var) passes that same name to addMinMaxAttributes.
                Variable var = x.addVariable("min", dataType.getDataType(), Lists.newArrayList());
                // The helper gets the variable's name and one value. The loop then keeps only the
                // attribute named "min", ignoring case.
                List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreator.addMinMaxAttributes(x, getName(var), dataType.fillValueDefault()));
                for (Attribute attr : attrs) {
                    if ("min".equalsIgnoreCase(getName(attr))) {
                        return attr;
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
            }
            return null;
        };
        
        // false makes testAdd search variables rather than global attributes. The expected text is
        // String.valueOf of the same default passed in, so the attribute must round-trip that
        // number.
        testAdd(path, attrName, false, add, () -> String.valueOf(dataType.fillValueDefault()));

        // Repeats the check for "max" on a fresh file whose scalar variable is named "max".
        String path1       = AllTests.getTempFilePath();
        String attrName1   = "max";
        NcDataType dataType1 = NcDataType.DOUBLE;
        
        Function<NetcdfWriter,Attribute> add2 = (x) -> {
            try {
                Variable var = x.addVariable("max", dataType1.getDataType(), Lists.newArrayList());
                List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreator.addMinMaxAttributes(x, getName(var), dataType1.fillValueDefault()));
                for (Attribute attr : attrs) {
                    if ("max".equalsIgnoreCase(getName(attr))) {
                        return attr;
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName1 + ". " + t.getMessage());
            }
            return null;
        };
        
        // The max attribute must read back as the same default fill value text as min.
        testAdd(path1, attrName1, false, add2, () -> String.valueOf(dataType1.fillValueDefault()));
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addQAQCGlobalAttribute(NetcdfWriter, String)}.
     */
    @Test
    public final void testAddQAQCGlobalAttribute() {
        String path       = AllTests.getTempFilePath();
        String attrName   = "qaqc";
        
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                // The QAQC helper takes the shared text like the other single-value global
                // helpers.
                return NetcdfVarCreator.addQAQCGlobalAttribute(x, m_AttrText);
            } catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                return null;
            }
        };

        // Stored globally as "qaqc" with the text unchanged.
        testAdd(path, attrName, true, add, () -> m_AttrText);
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addSourceGlobalAttribute(NetcdfWriter, String)}.
     */
    @Test
    public final void testAddSourceGlobalAttribute() {
        String path       = AllTests.getTempFilePath();
        String attrName   = "source";
        
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                // The source helper follows the same pattern as the other single-text helpers.
                return NetcdfVarCreator.addSourceGlobalAttribute(x, m_AttrText);
            } catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                return null;
            }
        };

        // The source attribute must read back globally with the same text.
        testAdd(path, attrName, true, add, () -> m_AttrText);
        }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addStandardGlobalAttributes(NetcdfWriter, String, String, String)}.
     */
    @Test
    public final void testAddStandardGlobalAttributes() {
        String path       = AllTests.getTempFilePath();
        // Fixed application name, version and institution strings passed to the
        // standard-attributes helper. Their values are not asserted, only the attribute names.
        String appName    = "app";
        String appVer     = "ver";
        String appInst    = "inst";
        
        // Exactly these eight global attribute names must come back from the helper, no more and
        // no fewer.
        List<String> attributes = Lists.newArrayList("Metadata_Conventions", 
                                                     "Conventions",
                                                     "cerp_version",
                                                     "history",
                                                     "source",
                                                     "comment",
                                                     "institution",
                                                     "author");
        
        try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
            List<Attribute> attrs = Lists.newArrayList(NetcdfVarCreator.addStandardGlobalAttributes(w, appName, appVer, appInst));
            String name;
            // Each returned name must still be in the list and is then removed. A name returned
            // twice, for example "history", fails assertTrue on its second appearance because the
            // first removed it.
            for (Attribute attr : attrs) {
                name = getName(attr);
                assertTrue(String.format("Additional attribute '%s' unexpected.", name), 
                           attributes.contains(name));
                attributes.remove(name);
            }
            
            // Names left in the list were never returned. The failure names the first of them.
            if (!attributes.isEmpty()) {
                fail(String.format("Attribute not produced: %s", attributes.get(0)));
            }
            
            // Writes the file once all names have been accounted for in memory.
            w.create();
        }
        catch (Throwable error) {
            error.printStackTrace();
            fail(String.format("Unable to write to file: %s", error.getMessage()));
        }
        
        // Reopens the written file. Any read or assertion error here ends in the generic read
        // failure.
        try (NetcdfFile r = NetcdfFiles.open(path)) {
            Attribute attr;
            for (String attrName : attributes) {
                attr = r.findGlobalAttribute(attrName);
                assertNotNull(String.format("Attribute %s not written.", attrName), attr);
            }
        }
        catch (Throwable error) {
            error.printStackTrace();
            fail(String.format("Unable to read from file."));
        }
        
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addTitleGlobalAttribute(NetcdfWriter, String)}.
     */
    @Test
    public final void testAddTitleGlobalAttribute() {
        String path       = AllTests.getTempFilePath();
        String attrName   = "title";
        
        // The lambda returns the single title attribute the helper adds.
        Function<NetcdfWriter,Attribute> add = (x) -> {
            try {
                return NetcdfVarCreator.addTitleGlobalAttribute(x, m_AttrText);
            } catch (Throwable t) {
                t.printStackTrace();
                fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                return null;
            }
        };

        // The title attribute must read back globally as the shared fixture text.
        testAdd(path, attrName, true, add, () -> m_AttrText);
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#addTitleSummaryKeywordsGlobalAttributes(NetcdfWriter, String, String, String)}.
     */
    @Test
    public final void testAddTitleSummaryKeywordsGlobalAttributes() {

        // Each of the three names gets its own file and its own call to the helper. The same text
        // is passed for title, summary and keywords, so the attribute is picked out by name, not
        // by value.
        for (String attrName : new String[] {"title", "summary", "keywords"}) {
            String path       = AllTests.getTempFilePath();
            
            Function<NetcdfWriter,Attribute> add = (x) -> {
                try {
                    Iterable<Attribute> attrs = NetcdfVarCreator.addTitleSummaryKeywordsGlobalAttributes(x, m_AttrText, m_AttrText, m_AttrText);
                    for (Attribute attr : attrs) {
                        // Matching here is exact and case-sensitive, unlike the equalsIgnoreCase
                        // lookups used in the other multi-attribute tests.
                        if (NetcdfUtil.getName(attr).equals(attrName)) {
                            return attr;
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    fail("Unable to update file for attribute: " + attrName + ". " + t.getMessage());
                    return null;
                }
                // Reached when no returned attribute has the wanted name. testAdd then receives
                // null.
                return null;
            };

            testAdd(path, attrName, true, add, () -> m_AttrText);
        }
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#assignCRSToDataVariable(NetcdfWriter, CerpCRS, Variable, Variable)}.
     */
    @Test
    public final void testAssignCRSToDataVariable() {

        String path       = AllTests.getTempFilePath();
        // The data variable must end up with exactly these attribute names after the CRS is
        // assigned.
        List<String> expected = Lists.newArrayList("esri_pe_string", "grid_mapping");
        
        try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
            // getCerpCRS can throw FactoryException. The Exception catch below turns that into a
            // write failure.
            CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS("4326");
            // Both variables are scalar INT, created only as holders. The data variable takes
            // m_AttrText as its name so the read phase can find it.
            Variable dataVar = w.addVariable(m_AttrText, DataType.INT, Lists.newArrayList());
            Variable crsVar = w.addVariable("proj", DataType.INT, Lists.newArrayList());
            
            // Every returned attribute must be one of the two expected names. The loop alone would
            // pass if only one came back; the read phase below requires both on the stored
            // variable.
            Iterable<Attribute> attrs = NetcdfVarCreator.assignCRSToDataVariable(w, cerpCRS, dataVar, crsVar);
            String name;
            
            for (Attribute attribute : attrs) {
                name = NetcdfUtil.getName(attribute);
                assertTrue(name, expected.contains(name));
            }
            
            // The writer is finished only after all returned names were checked.
            w.create();
        }
        catch (Exception error) {
            error.printStackTrace();
            fail(String.format("Unable to write to file."));
        }
        
        try (NetcdfFile r = NetcdfFiles.open(path)) {
            // Looked up by the name given at creation. Both expected attributes must be found on
            // this variable, not globally.
            Variable dataVar = r.findVariable(m_AttrText);
            assertNotNull(dataVar);
            
            Attribute attr;
            for (String attrName : expected) {
                attr = dataVar.findAttribute(attrName);
                assertNotNull(String.format("Attribute %s not written.", attrName), attr);
            }
        }
        catch (Throwable error) {
            error.printStackTrace();
            fail(String.format("Unable to read from file."));
        }
    }

    /**
     * Test method for {@link NetcdfVarCreator#createCoordinateUnit(java.lang.String)}.
     */
    @Test
    public final void testCreateCoordinateUnit() {
        // Six unit strings, including the fixture "m" and both "feet" and "foot". Each must parse
        // to a non-null Unit, and the string itself is the failure message, so a failure names the
        // unit.
        List<String> units = Lists.newArrayList(m_Units, "meter", "feet", "foot", "mile", "degree");
        
        for (String unit : units) {
            assertNotNull(unit, NetcdfVarCreator.createCoordinateUnit(unit));
        }
    }

    /**
     * Test method for {@link NetcdfVarCreator#createCRSVariable(CerpCRS, NetcdfWriter, ucar.units.Unit)}.
     */
    @Test
    public final void testCreateCRSVariable() {

        // The unit is parsed once and reused for every CRS below.
        Unit unit = NetcdfVarCreator.createCoordinateUnit(m_Units);
        
        // Each EPSG code gets its own file, so one failing code does not mix with another's
        // output.
        for (String epsg : m_EPSGs) {

            String path = AllTests.getTempFilePath();
            // Carries the created variable's name from the write phase to the read phase. When
            // writing fails, fail() throws an AssertionError that catch (Exception) does not take,
            // so the read phase is never reached with an empty name.
            String varName = "";
            
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(epsg);
                Variable crsVar = NetcdfVarCreator.createCRSVariable(cerpCRS, w, unit);
                varName = getName(crsVar);
                assertNotNull(crsVar);
                
                w.create();
            }
            catch (Exception error) {
                error.printStackTrace();
                fail(String.format("Unable to write to file."));
            }

            try (NetcdfFile r = NetcdfFiles.open(path)) {
                Variable crsVar = r.findVariable(varName);
                assertNotNull(crsVar);
                
                // Whatever the CRS kind, the stored variable must carry both a grid_mapping_name
                // and a _CoordinateAxisTypes attribute.
                assertNotNull(crsVar.findAttribute("grid_mapping_name"));
                assertNotNull(crsVar.findAttribute("_CoordinateAxisTypes"));
            }
            catch (Throwable error) {
                error.printStackTrace();
                fail(String.format("Unable to read from file."));
            }
        }
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#createDataVariable}.
     */
    @Test
    public final void testCreateDataVariable() {
        
        // Every NcDataType constant except LONG is written and read back.
        for (NcDataType dataType : NcDataType.values()) {
            if (dataType.equals(NcDataType.LONG)) {
                continue;
            }
            
            // The lower-cased toString of the type plus a suffix gives each type two distinct
            // variable names in one file.
            String d1Name = dataType.toString().toLowerCase() + "1";
            String d2Name = dataType.toString().toLowerCase() + "2";
            String path = AllTests.getTempFilePath();
            
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                // Coordinates of length 1 keep the file small. Time starts at new Date(0), the
                // Unix epoch, steps in days and is unlimited; x and y are not projected.
                Variable time = NetcdfVarCreator.createTimeVariable(w, "time", new Date(0), 1, NcTimeStep.days, true);
                Variable x = NetcdfVarCreator.createXVariable(w, "x", m_Units, 1, false);
                Variable y = NetcdfVarCreator.createYVariable(w, "y", m_Units, 1, false);
                
                // Order time, y, x gives d1 three dimensions. The list without time gives d2 two.
                List<Variable> coordsWithTime = Lists.newArrayList(time, y, x);
                List<Variable> coordsNoTime = Lists.newArrayList(y, x);
                
                // Both data variables use units "cm" and the type's default fill value. The read
                // phase only checks that each attribute exists, not its value.
                Variable d1 = NetcdfVarCreator.createDataVariable(w, dataType, d1Name, d1Name, "cm", coordsWithTime, dataType.fillValueDefault());
                assertNotNull(d1);
                
                Variable d2 = NetcdfVarCreator.createDataVariable(w, dataType, d2Name, d2Name, "cm", coordsNoTime, dataType.fillValueDefault());
                assertNotNull(d2);
                
                w.create();
            }
            catch (Exception error) {
                error.printStackTrace();
                fail(String.format("Unable to write to file."));
            }
            
            try (NetcdfFile r = NetcdfFiles.open(path)) {
                Variable d1 = r.findVariable(d1Name);
                assertNotNull(d1);
                assertEquals(d1Name, getName(d1));
                // The rank must equal the number of coordinate variables passed, 3 here and 2 for
                // d2.
                assertEquals(3, d1.getShape().length);
                assertNotNull(d1.findAttribute("long_name"));
                assertNotNull(d1.findAttribute("units"));
                assertNotNull(d1.findAttribute("coordinates"));
                assertNotNull(d1.findAttribute("_FillValue"));
                
                Variable d2 = r.findVariable(d2Name);
                assertNotNull(d2);
                assertEquals(d2Name, getName(d2));
                assertEquals(2, d2.getShape().length);
                assertNotNull(d2.findAttribute("long_name"));
                assertNotNull(d2.findAttribute("units"));
                assertNotNull(d2.findAttribute("coordinates"));
                assertNotNull(d2.findAttribute("_FillValue"));
            }
            catch (Throwable error) {
                error.printStackTrace();
                fail(String.format("Unable to read from file."));
            }
        }
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#createGenericCoordVariable(NetcdfWriter, String, String, String, String, int, NcDataType)}.
     */
    @Test
    public final void testCreateGenericCoordVariable() {
        
        // Same type loop as above, again leaving out LONG.
        for (NcDataType dataType : NcDataType.values()) {
            if (dataType.equals(NcDataType.LONG)) {
                continue;
            }
            
            String varName = "z";
            String units = m_Units;
            String path = AllTests.getTempFilePath();
            
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                // Creates a coordinate "z" of length m_Size with the given standard name, long
                // name and units. The read phase expects a dimension and a variable both named
                // "z".
                Variable var = NetcdfVarCreator.createGenericCoordVariable(w, varName, "projection_z_coordinate", "z coordinate of projection", units, m_Size, dataType);
                assertNotNull(var);
                w.create();
            }
            catch (Exception error) {
                error.printStackTrace();
                String message = String.format("Unable to create variable %s for data type: %s. Cause: %s", 
                                               varName, dataType, error.getMessage());
                fail(message);
            }
            
            try (NetcdfFile r = NetcdfFiles.open(path)) {
                Dimension dim = r.findDimension(varName);
                assertNotNull(dim);
                // The helper must create a dimension named after the variable with exactly m_Size
                // entries.
                assertEquals(m_Size, dim.getLength());
                
                Variable var = r.findVariable(varName);
                assertNotNull(var);
                assertEquals(dataType.getDataType(), var.getDataType());
                // In netCDF-Java, a coordinate variable is a one-dimensional variable named after
                // its own dimension. This checks that the variable and dimension share the name
                // "z".
                assertEquals(true, var.isCoordinateVariable());
                
                Attribute unitsAttr = var.findAttribute("units");
                assertNotNull(unitsAttr);
                // Units must match exactly, not just be present.
                assertTrue(unitsAttr.getStringValue().equals(units));
                
                Attribute longName = var.findAttribute("long_name");
                assertNotNull(longName);
                assertEquals("z coordinate of projection", longName.getStringValue());
                
                Attribute stdName = var.findAttribute("standard_name");
                assertNotNull(stdName);
                assertEquals("projection_z_coordinate", stdName.getStringValue());
            }
            catch (Exception error) {
                error.printStackTrace();
                String message = String.format("Unable to create variable %s for data type: %s. Cause: %s", 
                        varName, dataType, error.getMessage());
                fail(message);
            }
        }
    }

    /**
     * Test method for {@link NetcdfVarCreator#createGeographicVariable(CerpCRS, NetcdfWriter, Unit)}.
     */
    @Test
    public final void testCreateGeographicVariable() {

        // Only one code is checked here, and the code must resolve to a CRS the geographic helper
        // accepts.
        List<String> epsgs = Lists.newArrayList("4326");
        
        Unit unit = NetcdfVarCreator.createCoordinateUnit(m_Units);
        
        for (String epsg : epsgs) {
            String path = AllTests.getTempFilePath();
            String varName = "";
            
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(epsg);
                // The unit parsed from "m" is passed through to the geographic variable. Its name
                // is taken from the result for the read phase.
                Variable crsVar = NetcdfVarCreator.createGeographicVariable(cerpCRS, w, unit);
                varName = NetcdfUtil.getName(crsVar);
                assertNotNull(crsVar);
                w.create();
            }
            catch (Throwable error) {
                error.printStackTrace();
                fail(String.format("Unable to write to file."));
            }
            
            try (NetcdfFile r = NetcdfFiles.open(path)) {
                Variable crsVar = r.findVariable(varName);
                assertNotNull(crsVar);
                // The stored geographic variable must have epsg, units and _CoordinateAxisTypes
                // attributes. Only their presence is checked.
                assertNotNull(crsVar.findAttribute("epsg"));
                assertNotNull(crsVar.findAttribute("units"));
                assertNotNull(crsVar.findAttribute("_CoordinateAxisTypes"));
            }
            catch (Throwable error) {
                error.printStackTrace();
                fail(String.format("Unable to read from file."));
            }
        }
    }

    /**
     * Test method for {@link NetcdfVarCreator#createProjectionVariable(CerpCRS, NetcdfWriter, Unit)}.
     */
    @Test
    public final void testCreateProjectionVariable() {

        // A single code is exercised for the projection helper.
        List<String> epsgs = Lists.newArrayList("26917");
        Unit unit = NetcdfVarCreator.createCoordinateUnit(m_Units);
        
        for (String epsg : epsgs) {
            String path = AllTests.getTempFilePath();
            String varName = "";
            
            try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                CerpCRS cerpCRS = 
                        CerpCRSFactory.getCerpCRS(epsg);
                // The name of the variable created for the projection carries over to the read
                // phase.
                Variable crsVar = NetcdfVarCreator.createProjectionVariable(cerpCRS, w, unit);
                varName = NetcdfUtil.getName(crsVar);
                assertNotNull(crsVar);
                w.create();
            }
            catch (Exception error) {
                error.printStackTrace();
                fail(String.format("Unable to write to file."));
            }
            
            try (NetcdfFile r = NetcdfFiles.open(path)) {
                Variable crsVar = r.findVariable(varName);
                assertNotNull(crsVar);
                // Only the _CoordinateAxisTypes attribute is required on the stored projection
                // variable.
                assertNotNull(crsVar.findAttribute("_CoordinateAxisTypes"));
            }
            catch (Throwable error) {
                error.printStackTrace();
                fail(String.format("Unable to read from file."));
            }
        }
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#createTimeVariable(NetcdfWriter, String, Date, int, NcTimeStep, boolean)}.
     */
    @Test
    public final void testCreateTimeVariable() {

        // new Date(0) is the Unix epoch and serves as the start for every time variable below.
        Date startDate = new Date(0);
        
        // Every time step is tried both unlimited and fixed-length, one file per pair.
        for (boolean isUnlimited : new boolean[] {true, false}) {
            for (NcTimeStep timeStep : NcTimeStep.values()) {
                // makeNetcdfName turns the step's text into the variable name. The dimension is
                // looked up under the same name.
                String tVar = NetcdfVarCreator.makeNetcdfName(timeStep.toString());
                String path = AllTests.getTempFilePath();
                
                try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
                    NetcdfVarCreator.createTimeVariable(w, tVar, startDate, m_Size, timeStep, isUnlimited);
                    w.create();
                }
                catch (Exception error) {
                    error.printStackTrace();
                    String message = String.format("Unable to create time for timestep: %s, unlimited: %s. Cause: %s", 
                                                   timeStep, isUnlimited, error.getMessage());
                    fail(message);
                }
                
                try (NetcdfFile r = NetcdfFiles.open(path)) {
                    Dimension dim = r.findDimension(tVar);
                    assertNotNull(dim);
                    // An unlimited dimension reads back with length 0 because no records were
                    // written. A fixed one must have m_Size entries.
                    if (isUnlimited) {
                        assertEquals(0, dim.getLength());
                    }
                    else {
                        assertEquals(m_Size, dim.getLength());
                    }
                    
                    Variable var = r.findVariable(tVar);
                    assertNotNull(var);
                    // The variable's unlimited flag must agree with the request, as must its
                    // status as a coordinate variable.
                    assertEquals(isUnlimited, var.isUnlimited());
                    assertEquals(true, var.isCoordinateVariable());
                    
                    Attribute longName = var.findAttribute("long_name");
                    assertNotNull(longName);
                    assertEquals("time step", longName.getStringValue());
                    
                    Attribute units = var.findAttribute("units");
                    assertNotNull(units);
                    // Only the substring "since" is required in the units, as in a "<unit> since
                    // <date>" time unit. The start date and step are not parsed.
                    assertTrue(units.getStringValue().contains("since"));
                    
                    Attribute axisType = var.findAttribute("_CoordinateAxisType");
                    assertNotNull(axisType);
                    assertEquals("Time", axisType.getStringValue());
                    
                    Attribute axis = var.findAttribute("axis");
                    assertNotNull(axis);
                    // The axis attribute is the lowercase "t", while _CoordinateAxisType is
                    // "Time".
                    assertEquals("t", axis.getStringValue());
                }
                catch (Exception error) {
                    error.printStackTrace();
                    String message = String.format("Unable to read from file for timestep: %s, unlimited: %s. Cause: %s", 
                                                   timeStep, isUnlimited, error.getMessage());
                    fail(message);
                }
            }
        }
    }
    
    /**
     * Runs an X-coordinate creator against a new writer and checks the result before and after
     * writing. Expected values depend on p_IsProjected. Projected expects long_name "x coordinate
     * of projection", _CoordinateAxisType "GeoX" and standard_name "projection_x_coordinate".
     * Geographic expects "longitude", "Lon" and "longitude". Both expect units equal to m_Units,
     * axis "x" and a dimension of length m_Size named after the variable.
     */
    private void testCreateXVariable(Function<NetcdfWriter,Variable> p_XVarCreator, NcDataType p_DataType, boolean p_IsProjected) {
        // Stays null if the creator fails before returning, so the failure message can show "null"
        // for the name.
        String varName = null;
        String units = m_Units;
        String path = AllTests.getTempFilePath();
        
        try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
            Variable var = p_XVarCreator.apply(w);
            // The data type is checked in memory first, so a wrong type fails before any file is
            // written.
            assertEquals(p_DataType.getDataType(), var.getDataType());
            varName = NetcdfUtil.getName(var);
            w.create();
        }
        catch (Exception error) {
            error.printStackTrace();
            String message = String.format("Unable to create variable %s for data type: %s. Cause: %s", 
                                           varName, p_DataType, error.getMessage());
            fail(message);
        }
        
        try (NetcdfFile r = NetcdfFiles.open(path)) {
            Dimension dim = r.findDimension(varName);
            assertNotNull(dim);
            // The dimension shares the variable's name and must hold m_Size values.
            assertEquals(m_Size, dim.getLength());
            
            Variable var = r.findVariable(varName);
            assertNotNull(var);
            assertEquals(p_DataType.getDataType(), var.getDataType());
            assertEquals(true, var.isCoordinateVariable());
            
            Attribute unitsAttr = var.findAttribute("units");
            assertNotNull(unitsAttr);
            assertTrue(unitsAttr.getStringValue().equals(units));
            
            Attribute longName = var.findAttribute("long_name");
            assertNotNull(longName);
            // The ternary picks the expected text by projection kind. For example, false expects
            // "longitude" here and again for standard_name below.
            assertEquals(p_IsProjected ? "x coordinate of projection" : "longitude", longName.getStringValue());
            
            Attribute axisType = var.findAttribute("_CoordinateAxisType");
            assertNotNull(axisType);
            assertEquals(p_IsProjected ? "GeoX" : "Lon", axisType.getStringValue());
            
            Attribute stdName = var.findAttribute("standard_name");
            assertNotNull(stdName);
            assertEquals(p_IsProjected ? "projection_x_coordinate" : "longitude", stdName.getStringValue());
            
            Attribute axis = var.findAttribute("axis");
            assertNotNull(axis);
            // The axis letter is "x" whether projected or not.
            assertEquals("x", axis.getStringValue());
        }
        catch (Exception error) {
            error.printStackTrace();
            String message = String.format("Unable to create variable %s for data type: %s. Cause: %s", 
                    varName, p_DataType, error.getMessage());
            fail(message);
        }
    }
    
    /**
     * Test method for 
     * {@link NetcdfVarCreator#createXVariable(NetcdfWriter, NcDataType, String, String, int, boolean)}.
     */
    @Test
    public final void testCreateXVariableNetcdfWriterNcDataTypeStringStringIntBoolean() {

        // Covers both projection kinds for every type except LONG, one file each.
        for (boolean isProjected : new boolean[] {true, false}) {
            for (NcDataType dataType : NcDataType.values()) {
                if (dataType.equals(NcDataType.LONG)) {
                    continue;
                }
                
                // dataType and isProjected are fresh per iteration of the enhanced for loops, so
                // the lambda can capture them. testCreateXVariable then calls it right away.
                Function<NetcdfWriter,Variable>  xVarCreator = (x) -> {
                    try {
                        return NetcdfVarCreator.createXVariable(x, dataType, "x", m_Units, m_Size, isProjected);
                    } catch (Exception error) {
                        error.printStackTrace();
                        // No format arguments are used; the type is joined in by string
                        // concatenation.
                        String message = String.format("Unable to create variable for data type: " + dataType);
                        fail(message);
                        return null;
                    }
                };
                
                testCreateXVariable(xVarCreator, dataType, isProjected);
            }
        }
    }
    
    /**
     * Test method for 
     * {@link NetcdfVarCreator#createXVariable(NetcdfWriter, String, String, int, Boolean)}.
     */
    @Test
    public final void testCreateXVariableNetcdfWriterStringStringIntBoolean() {

        // The overload without a type argument must produce DOUBLE coordinates, because that is
        // the type testCreateXVariable checks for.
        for (boolean isProjected : new boolean[] {true, false}) {
            NcDataType dataType = NcDataType.DOUBLE;
            Function<NetcdfWriter,Variable>  xVarCreator = (x) -> {
                try {
                    return NetcdfVarCreator.createXVariable(x, "x", m_Units, m_Size, isProjected);
                } catch (Exception error) {
                    error.printStackTrace();
                    String message = String.format("Unable to create variable for data type: " + dataType);
                    fail(message);
                    return null;
                }
            };

            testCreateXVariable(xVarCreator, dataType, isProjected);
        }
    }
    
    /**
     * Y counterpart of testCreateXVariable with the same two-phase checks. Projected expects "y
     * coordinate of projection", "GeoY" and "projection_y_coordinate". Geographic expects
     * "latitude", "Lat" and "latitude". Both expect axis "y".
     */
    private void testCreateYVariable(Function<NetcdfWriter,Variable> p_YVarCreator, NcDataType p_DataType, boolean p_IsProjected) {
        String varName = null;
        String units = m_Units;
        String path = AllTests.getTempFilePath();
        
        try (NetcdfWriter w = NetcdfWriter.writerFor(path)) {
            Variable var = p_YVarCreator.apply(w);
            // The in-memory type check runs before create(), as in the X helper.
            assertEquals(p_DataType.getDataType(), var.getDataType());
            varName = NetcdfUtil.getName(var);
            w.create();
        }
        catch (Exception error) {
            error.printStackTrace();
            String message = String.format("Unable to create variable %s for data type: %s. Cause: %s", 
                                           varName, p_DataType, error.getMessage());
            fail(message);
        }
        
        try (NetcdfFile r = NetcdfFiles.open(path)) {
            Dimension dim = r.findDimension(varName);
            assertNotNull(dim);
            // The Y dimension must share the variable's name and have m_Size entries.
            assertEquals(m_Size, dim.getLength());
            
            Variable var = r.findVariable(varName);
            assertNotNull(var);
            assertEquals(p_DataType.getDataType(), var.getDataType());
            assertEquals(true, var.isCoordinateVariable());
            
            Attribute unitsAttr = var.findAttribute("units");
            assertNotNull(unitsAttr);
            assertTrue(unitsAttr.getStringValue().equals(units));
            
            Attribute longName = var.findAttribute("long_name");
            assertNotNull(longName);
            // The long name depends on projection kind, for example "latitude" when p_IsProjected
            // is false.
            assertEquals(p_IsProjected ? "y coordinate of projection" : "latitude", longName.getStringValue());
            
            Attribute axisType = var.findAttribute("_CoordinateAxisType");
            assertNotNull(axisType);
            assertEquals(p_IsProjected ? "GeoY" : "Lat", axisType.getStringValue());
            
            Attribute stdName = var.findAttribute("standard_name");
            assertNotNull(stdName);
            assertEquals(p_IsProjected ? "projection_y_coordinate" : "latitude", stdName.getStringValue());
            
            Attribute axis = var.findAttribute("axis");
            assertNotNull(axis);
            // The axis letter is "y" for both projection kinds.
            assertEquals("y", axis.getStringValue());
        }
        catch (Exception error) {
            error.printStackTrace();
            String message = String.format("Unable to create variable %s for data type: %s. Cause: %s", 
                    varName, p_DataType, error.getMessage());
            fail(message);
        }
    }
    
    /**
     * Test method for 
     * {@link NetcdfVarCreator#createYVariable(NetcdfWriter, NcDataType, String, String, int, Boolean)}.
     */
    @Test
    public final void testCreateYVariableNetcdfWriterNcDataTypeStringStringIntBoolean() {

        // Every type except LONG, both projected and geographic, each in its own file.
        for (boolean isProjected : new boolean[] {true, false}) {
            for (NcDataType dataType : NcDataType.values()) {
                if (dataType.equals(NcDataType.LONG)) {
                    continue;
                }
                
                Function<NetcdfWriter,Variable>  yVarCreator = (x) -> {
                        try {
                            // The typed Y overload is called with the fixture units and size.
                            return NetcdfVarCreator.createYVariable(x, dataType, "y", m_Units, m_Size, isProjected);
                        } catch (Exception error) {
                            error.printStackTrace();
                            String message = String.format("Unable to create variable for data type: " + dataType);
                            fail(message);
                            return null;
                        }
                    };
                
                testCreateYVariable(yVarCreator, dataType, isProjected);
            }
        }
    }
    
    /**
     * Test method for 
     * {@link NetcdfVarCreator#createYVariable(NetcdfWriter, String, String, int, Boolean)}.
     */
    @Test
    public final void testCreateYVariableNetcdfWriterStringStringIntBoolean() {

        for (boolean isProjected : new boolean[] {true, false}) {
            // The untyped Y overload must yield DOUBLE, matching the type passed to the helper.
            NcDataType dataType = NcDataType.DOUBLE;
            Function<NetcdfWriter,Variable>  yVarCreator = (x) -> {
                try {
                    return NetcdfVarCreator.createYVariable(x, "y", m_Units, m_Size, isProjected);
                } catch (Exception error) {
                    error.printStackTrace();
                    String message = String.format("Unable to create variable for data type: " + dataType);
                    fail(message);
                    return null;
                }
            };
            
            testCreateYVariable(yVarCreator, dataType, isProjected);
        }
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#getCRSVariableName(CerpCRS)}.
     */
    @Test
    public final void testGetCRSVariableName() {

        // Counts codes whose CRS was created. The final assertNotEquals keeps the test from
        // passing without checking any name.
        int count = 0;
        for (String epsg : m_EPSGs) {
            CerpCRS cerpCRS = null;
            String crsVariableName;
            
            try {
                cerpCRS = CerpCRSFactory.getCerpCRS(epsg);
                ++count;
                // Giving crsVariableName a value here makes it definitely assigned for the
                // compiler. The catch below only calls fail(), which the compiler does not know
                // always throws.
                crsVariableName = null;
            } catch (FactoryException error) {
                error.printStackTrace();
                String message = String.format("Unable to create CRS for EPSG: " + epsg);
                fail(message);
                // fail() has already thrown. The return makes it clear to the compiler that
                // cerpCRS is set on every path that continues.
                return;
            }
            
            try {
                crsVariableName = NetcdfVarCreator.getCRSVariableName(cerpCRS);
            } catch (Exception error) {
                error.printStackTrace();
                String message = String.format("Unable to get crs variable name from CRS: %s", cerpCRS);
                fail(message);
            }
            
            assertNotNull(crsVariableName);
            // A name that makeNetcdfName leaves unchanged is already in netCDF-safe form.
            assertEquals(NetcdfVarCreator.makeNetcdfName(crsVariableName), crsVariableName);
            
            // The CRS variable name must equal the geographic name for a GeographicCRS. For any
            // other CRS it must equal the projection name of the Projection built from the same
            // CerpCRS.
            if (cerpCRS.getGeotoolsCRS() instanceof GeographicCRS) {
                assertEquals(NetcdfVarCreator.getGeoVariableName(cerpCRS), crsVariableName);
            }
            else {
                try {
                    Projection projection = Projections.createProjection(cerpCRS);
                    assertEquals(NetcdfVarCreator.getProjVariableName(projection), crsVariableName);
                } catch (Exception error) {
                    error.printStackTrace();
                    fail("Unable to compare CRS variable name to proj variable name.");
                }
            }
        }

        assertNotEquals(0, count);
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#getGeoVariableName(CerpCRS)}.
     */
    @Test
    public final void testGetGeoVariableName() {

        // Counts only codes that resolve to a GeographicCRS, so at least one in m_EPSGs must.
        int count = 0;
        for (String epsg : m_EPSGs) {
            CerpCRS cerpCRS = null;
            
            try {
                cerpCRS = CerpCRSFactory.getCerpCRS(epsg);
            } catch (FactoryException error) {
                error.printStackTrace();
                String message = String.format("Unable to create CRS for EPSG: " + epsg);
                fail(message);
                return;
            }
            
            // Non-geographic CRSs are skipped and not counted.
            if (!(cerpCRS.getGeotoolsCRS() instanceof GeographicCRS)) {
                continue;
            }
            
            ++count;
            String geoVariableName = null;
            
            try {
                geoVariableName = NetcdfVarCreator.getGeoVariableName(cerpCRS);
            } catch (Exception error) {
                error.printStackTrace();
                String message = String.format("Unable to get geo variable name from CRS: %s", cerpCRS);
                fail(message);
            }
            
            assertNotNull(geoVariableName);
            // The geographic variable name must already be a fixed point of makeNetcdfName.
            assertEquals(NetcdfVarCreator.makeNetcdfName(geoVariableName), geoVariableName);
        }

        assertNotEquals(0, count);
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#getProjVariableName(Projection)}.
     */
    @Test
    public final void testGetProjVariableName() {

        // Counts only codes resolving to a ProjectedCRS.
        int count = 0;
        for (String epsg : m_EPSGs) {
            CerpCRS cerpCRS = null;
            
            try {
                cerpCRS = CerpCRSFactory.getCerpCRS(epsg);
            } catch (FactoryException error) {
                error.printStackTrace();
                String message = String.format("Unable to create CRS for EPSG: " + epsg);
                fail(message);
                return;
            }
            
            // CRSs that are not projected are skipped, since getProjVariableName needs a
            // Projection.
            if (!(cerpCRS.getGeotoolsCRS() instanceof ProjectedCRS)) {
                continue;
            }
            
            ++count;
            Projection projection = null;
            try {
                // The Projection built by Projections.createProjection is the input to
                // getProjVariableName. A failure to build one fails the test.
                projection = Projections.createProjection(cerpCRS);
            } catch (Exception error) {
                error.printStackTrace();
                String message = String.format("Unable to create projection implementation: %s",
                                               error.getMessage());
                fail(message);
            }
            
            assertNotNull(projection);
            String projVariableName = null;
            
            try {
                projVariableName = NetcdfVarCreator.getProjVariableName(projection);
            } catch (Exception error) {
                error.printStackTrace();
                String message = String.format("Unable to get projection variable name from CRS: %s", cerpCRS);
                fail(message);
            }
            
            assertNotNull(projVariableName);
            // The projection variable name must come back unchanged from makeNetcdfName.
            assertEquals(NetcdfVarCreator.makeNetcdfName(projVariableName), projVariableName);
        }

        assertNotEquals(0, count);
    }

    /**
     * Test method for 
     * {@link NetcdfVarCreator#makeNetcdfName(java.lang.String)}.
     */
    @Test
    public final void testMakeNetcdfName() {

        // A name that is already plain lowercase letters must come back unchanged.
        assertEquals("test", NetcdfVarCreator.makeNetcdfName("test"));
        // Expected behaviour shown by example: " t est   " becomes "t_est". Leading and trailing
        // spaces are dropped, and the inner space becomes an underscore.
        assertEquals("t_est", NetcdfVarCreator.makeNetcdfName(" t est   "));
        
        // Seeded from the clock, so the repeat counts below change from run to run.
        Random r = new Random(System.currentTimeMillis());
        char c;
        StringBuilder builder;
        
        // Codes 33 to 64 run from '!' through '@' in ASCII, punctuation plus the digits.
        for (int i = 33; i < 65; ++i) {
            c = (char)i;
            
            // Underscore, dot, hyphen and digits are excluded. For every other character in the
            // range, the test expects the result to be exactly "test".
            if (c == '_' || c == '.' || c == '-' || Character.isDigit(c)) {
                continue;
            }
            
            builder = new StringBuilder(c);
            builder.append("te");
            
            // r.nextInt(5) is drawn again each time the loop condition is tested, so the number of
            // repeats is random and can be zero.
            for (int j = 0; j < r.nextInt(5); ++j) {
                builder.append(c);
            }
            
            builder.append("st");
            
            for (int j = 0; j < r.nextInt(5); ++j) {
                builder.append(c);
            }
            
            // Whatever was inserted around and inside "test" must be removed completely.
            assertEquals("test", NetcdfVarCreator.makeNetcdfName(builder.toString()));
        }
        
        // Codes 91 to 96 run from '[' through '`' in ASCII.
        for (int i = 91; i < 97; ++i) {
            c = (char)i;
            
            if (c == '_' || c == '.' || c == '-') {
                continue;
            }
            
            builder = new StringBuilder(c);
            builder.append("te");
            
            for (int j = 0; j < r.nextInt(5); ++j) {
                builder.append(c);
            }
            
            builder.append("st");
            
            for (int j = 0; j < r.nextInt(5); ++j) {
                builder.append(c);
            }
            
            // For these characters too, only "test" may remain.
            assertEquals("test", NetcdfVarCreator.makeNetcdfName(builder.toString()));
        }
        
        // Codes 1 to 254 include control characters, letters, digits and Latin-1 symbols. The
        // result cannot always be "test", so only its validity is asserted.
        for (int i = 1; i < 255; ++i) {
            c = (char)i;
            
            builder = new StringBuilder(c);
            builder.append("te");
            
            for (int j = 0; j < r.nextInt(5); ++j) {
                builder.append(c);
            }
            
            builder.append("st");
            
            for (int j = 0; j < r.nextInt(5); ++j) {
                builder.append(c);
            }
            
            String name = builder.toString();
            // The output of makeNetcdfName must pass NetcdfUtil.isValidNetcdfObjectName for every
            // character tried.
            assertTrue(NetcdfUtil.isValidNetcdfObjectName(NetcdfVarCreator.makeNetcdfName(name)));
        }
    }

}
