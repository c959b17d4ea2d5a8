/*
 * Exercises every BinaryOperator constant against six boxed number types, using small random
 * operands. Each result is checked for its class, and for its value against an expected value that
 * is computed in double arithmetic and then narrowed with Numbers.cast. Two further tests check
 * that plain and descriptive formatting of random integer strings keep both operands, and that the
 * two styles never produce the same text. A single time-seeded Random supplies all operands, so
 * failing values differ between runs and show up only in the assertion messages.
 */
package gov.pelvovio.jem.internal.numbers;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Unit tests for {@link BinaryOperator}.
 *
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class BinaryOperatorTest { //NOSONAR


    /**
     * Random number generator.
     */
    private static final Random r = new Random( System.currentTimeMillis( ) );


    /**
     * Checks that this test class is complete.
     *
     * @throws Exception
     *             unit test exception
     */
    @BeforeClass
    public static void setUpBeforeClass( ) throws Exception {
        // Passes the class under test and this test class to AllTests.assertHasRequiredMethods
        // once before any test runs; an exception here stops every test in the class.
        final Class <? > classToTest = BinaryOperator.class;
        final Class <? > testingClass = BinaryOperatorTest.class;
        AllTests.assertHasRequiredMethods( classToTest, testingClass );
    }


    /**
     * Test {@link BinaryOperator#apply(Number, Number, Class)}.
     */
    @Test
    public void testApply( ) {
        // Number types
        final List <Class <? extends Number>> types = Arrays.asList( Byte.class, Double.class, Float.class, Integer.class, Long.class, Short.class );
        // a ranges over 0 to 14 and b over 1 to 15, so DIV never divides by zero and sums and
        // products stay small for Short, Integer and Long.
        for ( final Class <? extends Number> clazz : types ) {
            // Create two small random values.
            final Number a = Numbers.cast( r.nextInt( 15 ), clazz );

            // Offset b by one to avoid b == 0.
            final Number b = Numbers.cast( r.nextInt( 15 ) + 1, clazz );

            // Confirms Numbers.cast returned exactly the requested wrapper class, so a and b carry
            // the same type the operator is asked to produce.
            Assert.assertEquals( clazz, a.getClass( ) );
            Assert.assertEquals( clazz, b.getClass( ) );

            // Enum operator test cases
            for ( final BinaryOperator elem : BinaryOperator.values( ) ) {
                final Number apply = elem.apply( a, b, clazz );

                // Check result numeric type
                Assert.assertEquals( elem.formatDescriptive( a.toString( ), b.toString( ) ), clazz, apply.getClass( ) );

                // Names the type, operands and operator, so a failing random case can be
                // reproduced from the message alone.
                final String message = String.format( "(%s) %s %s %s", clazz, a, elem, b );
                switch ( elem ) {
                case ADD:
                    // Expected values are computed in double and then narrowed by the same cast
                    // that the result type implies, so integer types must truncate or wrap just as
                    // the cast does.
                    final Number addResult = Numbers.cast( a.doubleValue( ) + b.doubleValue( ), clazz );
                    // Double.MIN_NORMAL as tolerance makes the comparison effectively exact, so a
                    // Float result must equal the double value rounded to float.
                    Assert.assertEquals( message, addResult.doubleValue( ), apply.doubleValue( ), Double.MIN_NORMAL );
                break;
                case AVG:
                    // For integer types the half is truncated toward zero by the cast: Integer 3
                    // and 4 give 7 / 2.0 = 3.5, which is expected as 3.
                    final Number avgResult = Numbers.cast( ( a.doubleValue( ) + b.doubleValue( ) ) / 2.0, clazz );
                    Assert.assertEquals( message, avgResult.doubleValue( ), apply.doubleValue( ), Double.MIN_NORMAL );
                break;
                case DIV:
                    // Division is done in double and truncated by the cast, so Long 7 / 2 is
                    // expected as 3, while Float keeps 3.5.
                    final Number divResult = Numbers.cast( a.doubleValue( ) / b.doubleValue( ), clazz );
                    Assert.assertEquals( message, divResult.doubleValue( ), apply.doubleValue( ), Double.MIN_NORMAL );
                break;
                case MAX:
                    // MAX and MIN need no cast: both operands already hold values of clazz, so the
                    // larger or smaller one is exact in double.
                    final double maxResult = Math.max( a.doubleValue( ), b.doubleValue( ) );
                    Assert.assertEquals( message, maxResult, apply.doubleValue( ), Double.MIN_NORMAL );
                break;
                case MIN:
                    final double minResult = Math.min( a.doubleValue( ), b.doubleValue( ) );
                    Assert.assertEquals( message, minResult, apply.doubleValue( ), Double.MIN_NORMAL );
                break;
                case MUL:
                    // Byte products can exceed the byte range: 14 * 15 = 210 narrows to 210 - 256
                    // = -46, so MUL must return -46 too.
                    final Number mulResult = Numbers.cast( a.doubleValue( ) * b.doubleValue( ), clazz );
                    Assert.assertEquals( message, mulResult.doubleValue( ), apply.doubleValue( ), Double.MIN_NORMAL );
                break;
                case SUB:
                    final Number subResult = Numbers.cast( a.doubleValue( ) - b.doubleValue( ), clazz );
                    Assert.assertEquals( message, subResult.doubleValue( ), apply.doubleValue( ), Double.MIN_NORMAL );
                break;
                default:
                    // Any constant added to BinaryOperator without an expected-value case here
                    // fails the test.
                    Assert.fail( "Case not handled: " + elem );
                break;
                }
            }
        }
    }


    /**
     * Test {@link BinaryOperator#format(String, String)}.
     */
    @Test
    public void testFormat( ) {
        for ( final BinaryOperator elem : BinaryOperator.values( ) ) {
            // Random int strings may carry a minus sign; the checks only need each operand to
            // appear somewhere in the output.
            final String a = String.valueOf( r.nextInt( ) );
            final String b = String.valueOf( r.nextInt( ) );

            final String format = elem.format( a, b );

            Assert.assertNotNull( format );
            Assert.assertTrue( format.contains( a ) );
            Assert.assertTrue( format.contains( b ) );
            // Plain and descriptive output must differ for the same operands;
            // testFormatDescriptive asserts the same from the other side.
            Assert.assertNotEquals( elem.formatDescriptive( a, b ), format );
        }
    }


    /**
     * Test {@link BinaryOperator#formatDescriptive(String, String)}.
     */
    @Test
    public void testFormatDescriptive( ) {
        for ( final BinaryOperator elem : BinaryOperator.values( ) ) {
            final String a = String.valueOf( r.nextInt( ) );
            final String b = String.valueOf( r.nextInt( ) );

            final String formatDescriptive = elem.formatDescriptive( a, b );

            Assert.assertNotNull( formatDescriptive );
            Assert.assertTrue( formatDescriptive.contains( a ) );
            Assert.assertTrue( formatDescriptive.contains( b ) );
            Assert.assertNotEquals( elem.format( a, b ), formatDescriptive );
        }
    }

}
