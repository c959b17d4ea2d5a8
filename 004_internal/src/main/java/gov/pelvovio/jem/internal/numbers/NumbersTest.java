/*
 * Checks each Numbers helper over all six primitive number classes and their wrappers. Most tests
 * cast the value zero or take the default fill value, then feed it back into the other helpers.
 * The class list is rebuilt before every test in an order that places each wrapper right after its
 * primitive, and several tests rely on that pairing to check the boxed results of primitive
 * requests. Random operands from a time-seeded generator cover bound and the fill-value checks, so
 * failures depend on the run.
 */
package gov.pelvovio.jem.internal.numbers;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Unit tests for {@link Numbers}.
 *
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class NumbersTest { // NOSONAR


    /**
     * Random number generator.
     */
    private static final Random r = new Random( System.currentTimeMillis( ) );
    
    /**
     * Number classes under test, each primitive class followed by its wrapper class.
     */
    private List<Class<? extends Number>> m_Classes;


    /**
     * Checks that this test class is complete.
     *
     * @throws Exception
     *             unit test exception
     */
    @BeforeClass
    public static void setUpBeforeClass( ) throws Exception {
        // Same completeness check as in BinaryOperatorTest, run once before all tests here.
        final Class <? > classToTest = Numbers.class;
        final Class <? > testingClass = NumbersTest.class;
        AllTests.assertHasRequiredMethods( classToTest, testingClass );
    }


    /**
     * Variable setup.
     *
     * @throws Exception
     *             unit test exception
     */
    @Before
    public void setUp( ) throws Exception {
        // Order matters: testCast and testFillValueDefault look up index + 1 to find a primitive's
        // wrapper, so inserting a class between a pair breaks them.
        m_Classes = Arrays.asList( byte.class, Byte.class, double.class, Double.class, float.class, Float.class, int.class, Integer.class, long.class,
                Long.class, short.class, Short.class );
    }


    /**
     * Test {@link Numbers#bound(Number, Number, Number)}.
     */
    @SuppressWarnings( "boxing" )
    @Test
    public void testBound( ) {
        // The sorted set orders the three Gaussian draws, so by position lb < mp < ub.
        final SortedSet <Double> values = Sets.newTreeSet( );
        values.add( r.nextGaussian( ) );
        values.add( r.nextGaussian( ) );
        values.add( r.nextGaussian( ) );
        final double lb = Iterables.get( values, 0 );
        final double mp = Iterables.get( values, 1 );
        final double ub = Iterables.get( values, 2 );

        // Values inside or on the bounds come back unchanged: at v = lb, isGT is false and isLT
        // true, so bound returns p_Min, which equals lb; at v = ub, p_Max is returned.
        values.forEach( v -> {
            Assert.assertEquals( v, Numbers.bound( v, lb, ub ), Double.MIN_NORMAL );
        } );

        // lb lies below the lower bound mp, so only isLT holds and mp is returned as the minimum.
        Assert.assertEquals( mp, Numbers.bound( lb, mp, ub ), Double.MIN_NORMAL );
        // ub lies above the upper bound mp, so isLT is false and bound falls through to returning
        // p_Max, which is mp.
        Assert.assertEquals( mp, Numbers.bound( ub, lb, mp ), Double.MIN_NORMAL );
    }


    /**
     * Test {@link Numbers#cast(Number, Class)}.
     */
    @Test
    public void testCast( ) {
        final Number v = 0;
        
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final Number cast = Numbers.cast( v, clazz );
            
            Class<? extends Number> testClazz = clazz;
            // Class.isInstance is always false for a primitive class, and cast returns a boxed
            // value, so primitive requests are checked against the next entry, which is their
            // wrapper.
            if ( clazz.isPrimitive( ) ) {
                final int index = m_Classes.indexOf( clazz );
                testClazz = m_Classes.get( index + 1 );
            }
            
            Assert.assertTrue( String.format( "Expected class: %s, number: %s, actual class: %s", clazz.getCanonicalName( ), cast, cast.getClass( ).getCanonicalName( ) ), testClazz.isInstance( cast ) );
        }
    }


    /**
     * Test {@link Numbers#fillValueDefault(Class)}.
     */
    @Test
    public void testFillValueDefault( ) {
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final Number fv = Numbers.fillValueDefault( clazz );
            
            Class<? extends Number> testClazz = clazz;
            if ( clazz.isPrimitive( ) ) {
                final int index = m_Classes.indexOf( clazz );
                testClazz = m_Classes.get( index + 1 );
            }
            Assert.assertTrue( String.format( "%s, class type: %s, not instance of: %s", fv, fv.getClass( ).getCanonicalName( ), clazz.getCanonicalName( ) ), 
                    testClazz.isInstance( fv ) );
            // Each default fill value must be recognised again by isFillValue, for example
            // Integer.MAX_VALUE for int and NaN for double.
            Assert.assertTrue( Numbers.isFillValue( fv ) );
        }
    }


    /**
     * Test {@link Numbers#getSize(Class)}.
     */
    @Test
    public void testGetSizeClass( ) {
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final int size = Numbers.getSize( clazz );
            
            Assert.assertTrue( String.format( "Class: %s, size: %s", clazz.getCanonicalName( ), size ), size > 0 && size <= 64 );
            
            final Number fv = Numbers.fillValueDefault( clazz );
            // The class and object overloads must agree: int.class gives 32, and
            // fillValueDefault(int.class) is a boxed Integer, which also gives 32.
            Assert.assertEquals( Numbers.getSize( fv ), size );
        }
    }


    /**
     * Test {@link Numbers#getSize(Object)}.
     */
    @SuppressWarnings( "boxing" )
    @Test
    public void testGetSizeObject( ) {
        // Expected bit sizes are merged from three small immutable maps into one mutable map; each
        // entry is checked on its own, so iteration order does not matter.
        final Map<Class<? extends Number>, Integer> sizes = Maps.newHashMap( 
                ImmutableMap.of( byte.class, 8, Byte.class, 8, double.class, 64, Double.class, 64, float.class, 32 ) );
        sizes.putAll( ImmutableMap.of( Float.class, 32, int.class, 32, Integer.class, 32, long.class, 64, Long.class, 64 ) );
        sizes.putAll( ImmutableMap.of( short.class, 16, Short.class, 16 ) );

        for ( final Map.Entry<Class<? extends Number>, Integer> entry : sizes.entrySet( ) ) {
            final Number fv = Numbers.fillValueDefault( entry.getKey( ) );
            Assert.assertEquals( ( int ) entry.getValue( ), Numbers.getSize( fv ) );
        }
    }


    /**
     * Test {@link Numbers#isFillValue(Number)}.
     */
    @SuppressWarnings( "boxing" )
    @Test
    public void testIsFillValueNumber( ) {
        // nextDouble and nextFloat lie in [0, 1), so they cannot be NaN, infinite or the large
        // floating-point fill constants.
        Assert.assertFalse( Numbers.isFillValue( r.nextDouble( ) ) );
        Assert.assertFalse( Numbers.isFillValue( r.nextFloat( ) ) );
        Assert.assertFalse( Numbers.isFillValue( r.nextInt( ) ) );
        Assert.assertFalse( Numbers.isFillValue( r.nextLong( ) ) );
        
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final Number fv = Numbers.fillValueDefault( clazz );
            
            Assert.assertTrue( Numbers.isFillValue( fv ) );
        }
    }


    /**
     * Test {@link Numbers#isFillValue(Number, Number)}.
     */
    @SuppressWarnings( "boxing" )
    @Test
    public void testIsFillValueNumberNumber( ) {
        final double nextDouble = r.nextDouble( );
        // Passing the same value as the explicit fill value makes Objects.equal succeed before the
        // default checks run.
        Assert.assertTrue( Numbers.isFillValue( nextDouble, nextDouble ) );
        
        final float nextFloat = r.nextFloat( );
        Assert.assertTrue( Numbers.isFillValue( nextFloat, nextFloat ) );
        
        final int nextInt = r.nextInt( );
        Assert.assertTrue( Numbers.isFillValue( nextInt, nextInt ) );
        
        final long nextLong = r.nextLong( );
        Assert.assertTrue( Numbers.isFillValue( nextLong, nextLong ) );
        
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final Number fv = Numbers.fillValueDefault( clazz );
            
            Assert.assertTrue( Numbers.isFillValue( fv ) );
        }
        
        // Zero is not a default fill value for any type, so true here can only come from equality
        // with the explicit fill value of the same boxed type.
        final Number v = 0;
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final Number cast = Numbers.cast( v, clazz);
            
            Assert.assertTrue( Numbers.isFillValue( cast, cast ) );
        }
    }


    /**
     * Test {@link Numbers#isFloatingPoint(Number)}.
     */
    @SuppressWarnings( "boxing" )
    @Test
    public void testIsFloatingPoint( ) {
        // Both primitive and wrapper classes are listed because the lookup uses the requested
        // class, while isFloatingPoint sees the boxed result of cast.
        final Set<Class<? extends Number>> fp = Sets.newHashSet( double.class, Double.class, float.class, Float.class );
        
        final Number v = 0;
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final Number cast = Numbers.cast( v, clazz );
            
            Assert.assertEquals( fp.contains( clazz ), Numbers.isFloatingPoint( cast ) );
        }
    }


    /**
     * Test {@link Numbers#parse(String, Class)}.
     */
    @Test
    public void testParse( ) {
        final Number v = 0;
        
        for ( final Class<? extends Number> clazz : m_Classes ) {
            final Number cast = Numbers.cast( v, clazz );
            
            // String.valueOf gives "0" for the integer types and "0.0" for float and double, and
            // the matching parser accepts each of them.
            final Number parse = Numbers.parse( String.valueOf( cast ), clazz );
            
            // Zero is not a default fill value, so this passes only if the parsed value equals the
            // cast value, boxed type included.
            Assert.assertTrue( Numbers.isFillValue( parse, cast ) );
        }
    }

}
