package gov.pelvovio.jem.internal.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.internal.AllTests;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This class is repsonsible for testing the {@link StreamExceptionWrapper}
 * class methods that check that the operations are appropriately wrapped with
 * a {@link StreamRuntimeException} instance.
 *
 */
public class StreamExceptionWrapperTest {

	/*
	 * METHODS
	 */

	/**
	 * This method makes sure that the test and class to test have the same number
	 * of methods and the same signature.
	 */
	@BeforeClass
	public static void setUpBeforeClass() {
		Class<?> classToTest = StreamExceptionWrapper.class;
		Class<?> testingClass = StreamExceptionWrapperTest.class;
		AllTests.assertHasRequiredMethods(classToTest, testingClass);
		// Lowers the root log level so tests that print results or cause logging keep the output
		// quiet.
		Logger.getRootLogger().setLevel(Level.WARN);
	}

	/**
	 * This method tests the method to wrap the instances of a
	 * {@link java.util.function.BiConsumer} to not use checked exceptions when
	 * working with an existing lambda.
	 */
	@Test
	public void testBiconsumer() {
		Exception cause = new Exception();
		StreamExceptionWrapper.ExceptionalBiConsumer<Integer, Integer> biconsumer = (i, j) -> {
			// The lambda throws this exact instance, so the assertion can compare causes by
			// identity.
			throw cause;
		};
		try {
			// forEach on a map with one entry calls the BiConsumer once, which is enough to
			// trigger the throw.
			ImmutableMap.of(1, 1).forEach(StreamExceptionWrapper.biconsumer(biconsumer));
			Assert.fail("Not throwing exception.");
		} catch (StreamRuntimeException e) {
			Preconditions.checkNotNull(e);
			// The cause must be the very exception thrown, not a copy or a further wrapper.
			Assert.assertEquals(cause, e.getCause());
		} catch (Throwable t) {
			Preconditions.checkNotNull(t);
			Assert.fail("Not wrapping properly.");
		}
	}

	/**
	 * This method tests the method to wrap the instances of a
	 * {@link BiFunction} to not use checked exceptions when working with an
	 * existing lambda.
	 */
	@Test
	public void testBifunction() {
		Exception cause = new Exception();
		StreamExceptionWrapper.ExceptionalBiFunction<Integer, Integer, Integer> bifunction = (i, j) -> {
			throw cause;
		};
		try {
			// Applying through a plain BiFunction shows the result needs no checked-exception
			// handling at the call site.
			Function<BiFunction<Integer, Integer, Integer>,
			Integer> tester = f -> {
				return f.apply(1, 1);
			};
			tester.apply(StreamExceptionWrapper.bifunction(bifunction));
			Assert.fail("Not throwing exception.");
		} catch (StreamRuntimeException e) {
			Preconditions.checkNotNull(e);
			Assert.assertEquals(cause, e.getCause());
		} catch (Throwable t) {
			Preconditions.checkNotNull(t);
			Assert.fail("Not wrapping properly.");
		}
	}

	/**
	 * This method tests the method to wrap the instances of a
	 * {@link java.util.function.Consumer} to not use checked exceptions when
	 * working with an existing lambda.
	 */
	@Test
	public void testConsumer() {
		Exception cause = new Exception();
		StreamExceptionWrapper.ExceptionalConsumer<Integer> consumer = i -> {
			throw cause;
		};
		try {
			Stream.of(1)
			.forEach(StreamExceptionWrapper.consumer(consumer));
			Assert.fail("Not throwing exception.");
		} catch (StreamRuntimeException e) {
			Preconditions.checkNotNull(e);
			Assert.assertEquals(cause, e.getCause());
		} catch (Throwable t) {
			Preconditions.checkNotNull(t);
			Assert.fail("Not wrapping properly.");
		}
	}

	/**
	 * This method tests the method to wrap the instances of a
	 * {@link Function} to not use checked exceptions when working with an
	 * existing lambda.
	 */
	@Test
	public void testFunction() {
		Exception cause = new Exception();
		StreamExceptionWrapper.ExceptionalFunction<Integer, Integer> function = i -> {
			throw cause;
		};
		try {
			// The terminal forEach is needed; map alone is lazy and would never call the function.
			Stream.of(1)
			.map(StreamExceptionWrapper.function(function))
			.forEach(System.out::println);
			Assert.fail("Not throwing exception.");
		} catch (StreamRuntimeException e) {
			Preconditions.checkNotNull(e);
			Assert.assertEquals(cause, e.getCause());
		} catch (Throwable t) {
			Preconditions.checkNotNull(t);
			Assert.fail("Not wrapping properly.");
		}
	}

	/**
	 * This method tests the method to invoke a lambda that throws a checked
	 * exception without declaring it.
	 */
	@Test
	public void testSupplier() {
		Exception cause = new Exception();
		StreamExceptionWrapper.ExceptionalSupplier<Integer> supplier = () -> {
			throw cause;
		};
		try {
			// Calling supplier inside an ordinary lambda shows it can be used where no checked
			// exception is allowed.
			Stream.of(1)
			.map(i -> StreamExceptionWrapper.supplier(supplier))
			.forEach(System.out::println);
			Assert.fail("Not throwing exception.");
		} catch (StreamRuntimeException e) {
			Preconditions.checkNotNull(e);
			Assert.assertEquals(cause, e.getCause());
		} catch (Throwable t) {
			Preconditions.checkNotNull(t);
			Assert.fail("Not wrapping properly.");
		}
	}
}
