/*
 * Unit tests for StructuredSelectionIterable that rebuild three fixtures before each test: a
 * three-element selection, an empty selection and null. They check that emptiness and iteration
 * agree across those fixtures. The class-level check runs once before any test and passes both
 * class objects to AllTests. The name-ascending order makes the test methods run alphabetically.
 */
package gov.pelvovio.jem.internal.collect;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.internal.AllTests;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StructuredSelectionIterableTest {

    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        // assert that every method of the tested class has a test
        @SuppressWarnings("rawtypes")
        Class<StructuredSelectionIterable> classToTest = StructuredSelectionIterable.class;
        @SuppressWarnings("rawtypes")
        Class<StructuredSelectionIterableTest> testingClass = StructuredSelectionIterableTest.class;
        AllTests.assertHasRequiredMethods(classToTest, testingClass);
    }

    @Before
    public void setUp() throws Exception {
        // Rebuilt before every test, so no test sees iteration state left by another.
        m_ThreeElem = StructuredSelectionIterable.of(new StructuredSelection(Arrays.asList(1, 2, 3)));
        m_Empty = StructuredSelectionIterable.of(new StructuredSelection());
        // A null selection is expected to behave as an empty one, as testIsEmpty and testIterator
        // assert.
        m_Null = StructuredSelectionIterable.of(null);
    }

    private StructuredSelectionIterable<Object> m_Empty;

    private StructuredSelectionIterable<Object> m_Null;
    private StructuredSelectionIterable<Object> m_ThreeElem;

    @Test
    public void testIsEmpty() {
        // When
        boolean actual_null = m_Null.isEmpty();
        boolean actual_empty = m_Empty.isEmpty();
        boolean actual_3elem = m_ThreeElem.isEmpty();

        // Then
        Assert.assertTrue(actual_null);
        Assert.assertTrue(actual_empty);
        Assert.assertFalse(actual_3elem);
    }

    @Test
    public void testIterator() {
        // When
        boolean actual_null = m_Null.iterator().hasNext();
        boolean actual_empty = m_Empty.iterator().hasNext();
        // Lists.newArrayList drains the iterable in order, so this holds only if the elements come
        // back as 1, 2, 3 in that sequence.
        boolean actual_3elem =
                Objects.deepEquals(Arrays.asList(1, 2, 3), Lists.newArrayList(m_ThreeElem));

        // Then
        Assert.assertFalse(actual_null);
        Assert.assertFalse(actual_empty);
        Assert.assertTrue(actual_3elem);
    }

    @Test
    public void testOf() {
        // When
        StructuredSelectionIterable<Object> actual_3Elem = StructuredSelectionIterable.of(new StructuredSelection(Arrays.asList(1, 2, 3)));
        StructuredSelectionIterable<Object> actual_Empty = StructuredSelectionIterable.of(new StructuredSelection());
        StructuredSelectionIterable<Object> actual_Null = StructuredSelectionIterable.of(null);
    }
}
