/*
 * Runs JUnit tests for DecoratedFeature. Before each test they open a shapefile from
 * test/dataFiles under the working directory and draw two different random features from it. They
 * then check comparison, equality, hashing and the accessors against those features. Test methods
 * run in name order, and the class setup sets the root log4j level to WARN.
 */
package gov.pelvovio.jem.spatial.model.shp;

import com.google.common.base.StandardSystemProperty;

import gov.pelvovio.jem.spatial.model.AllTests;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.geotools.factory.CommonFactoryFinder;
import org.geotools.util.factory.GeoTools;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.FilterFactory;
import org.opengis.filter.Id;
import org.opengis.filter.identity.FeatureId;

/**
 * {@link DecoratedFeature} test class.
 * <p>
 * The order of the methods is the same as in the {@link DecoratedFeature}.
 * </p>
 *
 * @see DecoratedFeature
 *
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class DecoratedFeatureTest
{
    /**
     * Seeded from the clock, so each run draws different features.
     */
    private static final Random              random = new Random( System.currentTimeMillis() );

    private DecoratedFeature                 m_DecoratedFeature;
    private SimpleFeature                    m_Feature;
    private SimpleFeature                    m_Feature2;
    private ShapeModel                       m_Model;
    private File                             m_ShpFile;

    @BeforeClass
    public static void setUpBeforeClass( ) throws Exception
    {
        /*
         * Make sure we test all methods.
         */
        Class<?> classToTest = DecoratedFeature.class;
        Class<?> testingClass = DecoratedFeatureTest.class;
        AllTests.assertHasRequiredMethods( classToTest, testingClass );
        
        /*
         * Set log4j level...
         */
        Logger.getRootLogger().setLevel( Level.WARN );
    }
    
    /**
     * Utility method that runs the given tests on a pair of equal {@link DecoratedFeature}s
     * (same model, same feature) and on a pair of non-equal ones (same model, different features).
     * 
     * @param p_TestEquals
     *            {@link BiConsumer} test method that accepts an equal pair of {@link Object}
     * @param p_TestNotEqual
     *            {@link BiConsumer} test method that accepts a non-equal pair of {@link Object}
     * @throws Exception
     *             if something goes horribly bad
     */
    private void equalityTests( BiConsumer<Object, Object> p_TestEquals,
                                BiConsumer<Object, Object> p_TestNotEqual ) throws Exception
    {
        // The equal pair shares model and feature but is a separate instance, so the assertion
        // passes only through equals, not through reference identity.
        p_TestEquals.accept( m_DecoratedFeature, new DecoratedFeature( m_Model, m_Feature ) );
        p_TestNotEqual.accept( m_DecoratedFeature, new DecoratedFeature( m_Model, m_Feature2 ) );
    }
    
    /**
     * Walks the model's features, keeping the last one seen, until the counter passes a random
     * index. It then points the model's filter at that feature's ID.
     */
    private SimpleFeature filterOne()
    {
        SimpleFeature              retVal      = null;
        FilterFactory              ff          = CommonFactoryFinder.getFilterFactory( GeoTools.getDefaultHints() );
        Set<FeatureId>             selectionIds= new HashSet<FeatureId>();
        int                        nextInt     = random.nextInt( ShapefileUtilTest.s_NumFeatures );
        AtomicInteger              count       = new AtomicInteger( 0 );
        AtomicReference<SimpleFeature> simpleFeatureRef = new AtomicReference<>();
        
        ShapeModel.forEach( m_Model.getFeatureCollection(),
                            () ->
                            {
                                // The counter is checked before each feature. For nextInt 2 the
                                // checks see 0, 1 and 2, so three features are consumed, then 3
                                // stops the walk, so the third feature is kept.
                                return count.getAndIncrement() > nextInt;
                            },
                            simpleFeatureRef::set );
        SimpleFeature simpleFeature = simpleFeatureRef.get();
        
        selectionIds.add( simpleFeature.getIdentifier() );
        Id idFilter = ff.id( selectionIds );
        // Each call replaces the model's filter, so after setUp the filter holds only the last
        // feature drawn.
        m_Model.setFilterId( idFilter );
        retVal = simpleFeature;
        
        return retVal;
    }

    @Before
    public void setUp( ) throws Exception
    {
        m_ShpFile       = Paths.get( StandardSystemProperty.USER_DIR.value(), "test/dataFiles", "wca_bnds.shp" ).toFile();
        m_Model         = new ShapeModel();
        m_Model.open( m_ShpFile.getAbsolutePath() );
        m_Feature       = filterOne();
        m_Feature2      = filterOne();
        
        // Two draws can pick the same feature, so draw again until the hashes differ. The
        // not-equal checks below depend on this.
        while ( m_Feature.hashCode() == m_Feature2.hashCode() )
        {
            m_Feature2  = filterOne();
        }
        
        m_DecoratedFeature = new DecoratedFeature( m_Model, m_Feature );
    }

    /**
     * Test method for {@link DecoratedFeature#compareTo(DecoratedFeature)}.
     */
    @Test
    public final void testCompareTo( )
    {
        DecoratedFeature decoratedFeature1 = new DecoratedFeature( m_Model, m_Feature );

        // The same feature must compare as zero in both directions.
        Assert.assertTrue( m_DecoratedFeature.compareTo( decoratedFeature1 ) == 0 );
        Assert.assertTrue( decoratedFeature1.compareTo( m_DecoratedFeature ) == 0 );
        
        DecoratedFeature decoratedFeature2 = new DecoratedFeature( m_Model, m_Feature2 );
        int compareTo00 = m_DecoratedFeature.compareTo( decoratedFeature2 );
        Assert.assertTrue( compareTo00 != 0 );
        
        int compareTo01 = decoratedFeature2.compareTo( m_DecoratedFeature );
        // Exact negation holds because ComparisonChain normalizes each result to -1, 0 or 1.
        Assert.assertTrue( compareTo00 == -compareTo01 );
    }

    /**
     * Test method for {@link DecoratedFeature#equals(Object)}.
     * 
     * @throws Exception
     */
    @Test
    public final void testEquals( ) throws Exception
    {
        BiConsumer<Object, Object> testEquals = ( same, alsosame ) -> Assert.assertEquals( same, alsosame );
        BiConsumer<Object, Object> testNotEqual = ( one, two ) -> Assert.assertNotEquals( one, two );
        
        equalityTests( testEquals, testNotEqual );
    }

    /**
     * Test method for {@link DecoratedFeature#getAttribute()}.
     */
    @Test
    public final void testGetAttribute( )
    {
        // After open the selection is 0 and the mapping sends 0 to schema index 0, so the
        // decorated value is the feature's first attribute.
        Object expected = m_Feature.getAttribute( 0 );
        final Object actual = m_DecoratedFeature.getAttribute();
        Assert.assertEquals( expected, actual );
    }

    /**
     * Test method for {@link DecoratedFeature#getFeature()}.
     */
    @Test
    public final void testGetFeature( )
    {
        Assert.assertEquals( m_Feature, m_DecoratedFeature.getFeature() );
    }

    /**
     * Test method for {@link DecoratedFeature#getFID()}.
     */
    @Test
    public final void testGetFID( )
    {
        // The int from ShapeModel.getFID is boxed to Integer here. It therefore equals the Integer
        // that DecoratedFeature.getFID returns when the ID suffix parses.
        Assert.assertEquals( ShapeModel.getFID( m_Feature ), m_DecoratedFeature.getFID() );
    }

    /**
     * Test method for {@link DecoratedFeature#hashCode()}.
     * 
     * @throws Exception
     */
    @Test
    public final void testHashCode( ) throws Exception
    {
        BiConsumer<Object, Object> testEquals = ( same, alsosame ) -> Assert.assertEquals( same.hashCode(), alsosame.hashCode() );
        // Relies on setUp having chosen features whose own hashes differ.
        BiConsumer<Object, Object> testNotEqual = ( one, two ) -> Assert.assertNotEquals( one.hashCode(), two.hashCode() );
        
        equalityTests( testEquals, testNotEqual );
    }
}
