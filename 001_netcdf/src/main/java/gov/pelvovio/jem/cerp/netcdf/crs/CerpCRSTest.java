/*
 * Tests CerpCRS against two stub SingleCRS objects, rebuilt before each test, whose toWKT returns
 * "0" and "1" and whose other accessors return null. CerpCRS stores that WKT text and bases equals
 * and hashCode on it, so the two stubs act as two distinct CRS identities without any real
 * referencing data. Only the lat/long test also builds a real CRS, through the geotools EPSG
 * authority factory.
 */
package gov.pelvovio.jem.cerp.netcdf.crs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.AllTests;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.geotools.referencing.ReferencingFactoryFinder;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opengis.metadata.extent.Extent;
import org.opengis.util.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.ReferenceIdentifier;
import org.opengis.referencing.crs.CRSAuthorityFactory;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.crs.SingleCRS;
import org.opengis.referencing.cs.CoordinateSystem;
import org.opengis.referencing.datum.Datum;
import org.opengis.util.GenericName;
import org.opengis.util.InternationalString;

/**
 * Tests for {@link CerpCRS}.
 *
 */
public class CerpCRSTest {
   
   /**
    * Rebuilt by setUp before every test, so index 0 always holds the stub whose WKT is "0" and
    * index 1 the stub whose WKT is "1".
    */
   private List<SingleCRS> m_CRSes;
   
   /**
    * @throws java.lang.Exception if the test can't be performed.
    */
   @BeforeClass
   public static void setUpBeforeClass() throws Exception {
      // Before any test runs, the class under test and this test class are both handed to
      // AllTests.assertHasRequiredMethods.
      Class<?> classToTest = CerpCRS.class;
      Class<?> testingClass = CerpCRSTest.class;
      AllTests.assertHasRequiredMethods(classToTest, testingClass);
   }

   /**
    * @throws java.lang.Exception if the test can't be performed.
    */
   @Before
   public void setUp() throws Exception {
      m_CRSes = Lists.newArrayList();
      for (int i = 0; i < 2; i++) {
         // @formatter:off
         final String wkt = String.valueOf(i);
         // Only toWKT carries data in this stub; the CerpCRS constructor reads it once, so the
         // stored WKT, equality and hash code all follow from the captured wkt value.
         final SingleCRS crs = new SingleCRS() {

            public Collection<GenericName> getAlias() {
               return null;
            }

            @Override
            public CoordinateSystem getCoordinateSystem() {
               // A null coordinate system makes isLatLong return false for these stubs, because
               // null is never an instance of EllipsoidalCS.
               return null;
            }

            @Override
            public Datum getDatum() {
               return null;
            }

            public Extent getDomainOfValidity() {
               return null;
            }

            public Set<ReferenceIdentifier> getIdentifiers() {
               return null;
            }

            @Override
            public ReferenceIdentifier getName() {
               return null;
            }

            public InternationalString getRemarks() {
               return null;
            }

            public InternationalString getScope() {
               return null;
            }

            @Override
            public String toWKT() throws UnsupportedOperationException {
               return wkt;
            }
            
         };
         // @formatter:on
         m_CRSes.add(crs);
      }
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS#CerpCRS(SingleCRS, Optional)}
    * @throws FactoryException if the test can't be performed.
    * @throws NoSuchAuthorityCodeException if the test can't be performed.
    */
   @Test
   public final void testCerpCRS() throws NoSuchAuthorityCodeException, FactoryException {
      // A null geotools CRS must be rejected: the CerpCRS constructor passes it to
      // Preconditions.checkNotNull before it reads the EPSG code.
      try {
         new CerpCRS(null, Optional.of(""));
         Assert.fail("Not catching bad arguments.");
      } catch (Throwable t) {
         Preconditions.checkNotNull(t);
      }
      try {
         // A null Optional also fails here, since the CRS null check runs first.
         new CerpCRS(null, null);
         Assert.fail("Not catching bad arguments.");
      } catch (Throwable t) {
         Preconditions.checkNotNull(t);
      }
      // A non-null CRS with an empty-string EPSG code constructs normally; the stub's toWKT
      // returns "0" without throwing, so the toString fallback is not taken.
      new CerpCRS(m_CRSes.get(0), Optional.of(""));
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS#equals(java.lang.Object)}.
    */
   @Test
   public final void testEquals() {
      final CerpCRS cerpCRS1 = new CerpCRS(m_CRSes.get(0), Optional.of(""));
      final CerpCRS cerpCRS1again = new CerpCRS(m_CRSes.get(0), Optional.of(""));
      final CerpCRS cerpCRS2 = new CerpCRS(m_CRSes.get(1), Optional.of(""));
      Assert.assertEquals(cerpCRS1, cerpCRS1);
      // Separate instances built from the same stub are equal because equals compares only the
      // stored WKT text, "0" for both.
      Assert.assertEquals(cerpCRS1, cerpCRS1again);
      Assert.assertNotSame(cerpCRS1, cerpCRS2);
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS#getEpsgCode()}.
    */
   @Test
   public final void testGetEpsgCode() {
      final String present = "";
      final String absent = null;
      final CerpCRS cerpCRS1 = new CerpCRS(m_CRSes.get(0), Optional.of(""));
      // Optional.empty() is stored through orElse(null), so getEpsgCode returns null, while
      // Optional.of("") keeps the empty string.
      final CerpCRS cerpCRS2 = new CerpCRS(m_CRSes.get(1), Optional.empty());
      Assert.assertEquals(present, cerpCRS1.getEpsgCode());
      Assert.assertEquals(absent, cerpCRS2.getEpsgCode());
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS#getGeotoolsCRS()}.
    */
   @Test
   public final void testGetGeotoolsCRS() {
      final SingleCRS expected = m_CRSes.get(0);
      final SingleCRS actual = new CerpCRS(expected, Optional.empty()).getGeotoolsCRS();
      Assert.assertEquals(expected, actual);
   }

   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS#hashCode()}.
    */
   @Test
   public final void testHashCode() {
      final CerpCRS cerpCRS1 = new CerpCRS(m_CRSes.get(0), Optional.of(""));
      final CerpCRS cerpCRS1again = new CerpCRS(m_CRSes.get(0), Optional.of(""));
      final CerpCRS cerpCRS2 = new CerpCRS(m_CRSes.get(1), Optional.of(""));
      Assert.assertEquals(cerpCRS1.hashCode(), cerpCRS1.hashCode());
      // Equal WKT text gives equal hash codes, since hashCode is Objects.hash over the WKT alone.
      Assert.assertEquals(cerpCRS1.hashCode(), cerpCRS1again.hashCode());
      Assert.assertNotSame(cerpCRS1.hashCode(), cerpCRS2.hashCode());
   }
   
   /**
    * Test method for {@link gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS#isLatLong()}.
    * @throws FactoryException if the EPSG factory can't create the CRS.
    * @throws NoSuchAuthorityCodeException if the EPSG code is unknown.
    */
   @Test
   public final void testIsLatLong() throws NoSuchAuthorityCodeException, FactoryException {
      final CerpCRS cerpCRS1 = new CerpCRS(m_CRSes.get(0), Optional.of(""));
      Assert.assertFalse(cerpCRS1.isLatLong());
      // The true case needs a real CRS: the EPSG authority factory is looked up with null hints,
      // code 4326 is created from it, and the result is cast to SingleCRS as the CerpCRS
      // constructor requires.
      final CRSAuthorityFactory factory = ReferencingFactoryFinder.getCRSAuthorityFactory("EPSG", null);
      final CoordinateReferenceSystem crs = factory.createCoordinateReferenceSystem("4326");
      final CerpCRS cerpCRS2 = new CerpCRS((SingleCRS) crs, Optional.of(""));
      // Passes only when the created CRS reports an EllipsoidalCS as its coordinate system.
      Assert.assertTrue(cerpCRS2.isLatLong());
   }

}
