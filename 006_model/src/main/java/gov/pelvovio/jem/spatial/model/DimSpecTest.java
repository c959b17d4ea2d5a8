/*
 * Checks DimSpec through two reference specs, an unstructured cell 1 and a structured x 2, y 3,
 * rebuilt before each test. Values made again with the same factory and arguments must compare
 * equal and hash equal to them, since equals and hashCode both use the type and all indexes. Tests
 * run in name order.
 */
package gov.pelvovio.jem.spatial.model;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests for the {@link DimSpec} class.
 * 
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) public final class DimSpecTest {
  
  // cell index reference
  private DimSpec m_RefCell;
  // x and y indexes reference
  private DimSpec m_RefXY;

  /**
   * Runs once before any test: checks this class against DimSpec with AllTests, then sets root
   * logging to WARN.
   */
  @BeforeClass public static void setUpBeforeClass() {
    final Class<?> classToTest = DimSpec.class;
    final Class<?> testingClass = DimSpecTest.class;
    AllTests.assertHasRequiredMethods(classToTest, testingClass);
    Logger.getRootLogger().setLevel(Level.WARN);
  }

  /**
   * Fresh references for each test; cell(1) gets type UNSTRUCTURED_GRID and xy(2, 3) gets
   * STRUCTURED_GRID.
   */
  @Before public void setUp() throws Exception {
    this.m_RefCell = DimSpec.cell(1);
    this.m_RefXY = DimSpec.xy(2, 3);
  }

  @Test public final void testCell() {
    Assert.assertEquals(1, m_RefCell.cell());
    Assert.assertNotSame(0, m_RefCell.cell());
  }

  @Test public final void testCellInt() {
    Assert.assertEquals(m_RefCell, DimSpec.cell(1));
    Assert.assertNotSame(m_RefCell, DimSpec.cell(0));
  }

  @Test public final void testEquals() {
    Assert.assertEquals(m_RefCell, DimSpec.cell(1));
    Assert.assertEquals(m_RefXY, DimSpec.xy(2, 3));
    Assert.assertNotSame(m_RefCell, DimSpec.cell(-1));
    Assert.assertNotSame(m_RefXY, DimSpec.xy(-2, 3));
    Assert.assertNotSame(m_RefXY, DimSpec.xy(2, -3));
  }

  @Test public final void testGetType() {
    Assert.assertEquals(DataAccessType.STRUCTURED_GRID, m_RefXY.getType());
    Assert.assertEquals(DataAccessType.UNSTRUCTURED_GRID, m_RefCell.getType());
  }

  /**
   * Equal specs must give equal hash codes, as the equals contract needs.
   */
  @Test public final void testHashCode() {
    Assert.assertEquals(m_RefCell.hashCode(), DimSpec.cell(1).hashCode());
    Assert.assertEquals(m_RefXY.hashCode(), DimSpec.xy(2, 3).hashCode());
    Assert.assertNotSame(m_RefCell.hashCode(), DimSpec.cell(-1).hashCode());
    Assert.assertNotSame(m_RefXY.hashCode(), DimSpec.xy(-2, 3).hashCode());
    Assert.assertNotSame(m_RefXY.hashCode(), DimSpec.xy(2, -3).hashCode());
  }

  /**
   * toMap keys by grid kind: the cell spec yields only Dim.CELL to 1, while the xy spec yields
   * Dim.X to 2 and Dim.Y to 3.
   */
  @Test public final void testToMap() {
    Assert.assertEquals((Integer) 1, m_RefCell.toMap().get(Dim.CELL));
    Assert.assertEquals((Integer) 2, m_RefXY.toMap().get(Dim.X));
    Assert.assertEquals((Integer) 3, m_RefXY.toMap().get(Dim.Y));
  }

  /**
   * x() only works on a structured spec; calling it on m_RefCell would fail its state check.
   */
  @Test public final void testX() {
    Assert.assertEquals(2, m_RefXY.x());
    Assert.assertNotSame(3, m_RefXY.x());
  }

  @Test public final void testXy() {
    Assert.assertEquals(m_RefXY, DimSpec.xy(2, 3));
    Assert.assertNotSame(m_RefXY, DimSpec.xy(3, 2));
  }

  @Test public final void testY() {
    Assert.assertEquals(3, m_RefXY.y());
    Assert.assertNotSame(2, m_RefXY.y());
  }

}
