package gov.pelvovio.jem.internal.util;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A utility class that allows for converting lambda functions that can throw
 * checked exceptions into a lambda function that does not require declaring
 * them.
 * <p>
 * This allows lambda functions that throw checked exceptions to be used in the
 * standard Java streams API without having to convert them to unchecked
 * exceptions manually using a try-catch block within the lambda definition.
 * </p>
 */
public class StreamExceptionWrapper {

	/*
	 * METHODS
	 */

	/**
	 * This method converts a lambda function that accepts two arguments and,
	 * potentially, throws a checked exception into a {@link BiConsumer} instance.
	 * This allows the usage of methods that throw checked exception to be used
	 * without throwing them in their signatures.
	 *
	 * @param p_BiConsumer
	 *          The lambda function.
	 * @return
	 *          The function converted to a Java standard {@link BiConsumer}
	 *          instance.
	 */
	public static <T, U> BiConsumer<T, U> biconsumer( final ExceptionalBiConsumer<T, U> p_BiConsumer) {
		// The checked call runs only when the returned BiConsumer is invoked, not when it is
		// wrapped; each failure is wrapped again on every call.
		return (t, u) -> {
			try {
				p_BiConsumer.accept(t, u);
			} catch (Exception e) {
				// Catching Exception also wraps unchecked exceptions, so callers see
				// StreamRuntimeException even for a thrown RuntimeException; Errors pass through
				// untouched.
				throw new StreamRuntimeException(e);
			}
		};
	}

	/**
	 * This method converts a lambda function that accepts two arguments and
	 * returns the specified type and, potentially, throws a checked exception
	 * into a {@link BiFunction} instance. This allows the usage of methods that
	 * throw checked exception to be used without throwing them in their
	 * signatures.
	 *
	 * @param p_BiFunction
	 *          The lambda function.
	 * @return
	 *          The function converted to a Java standard {@link BiFunction}
	 *          instance.
	 */
	public static <T, U,
	R> BiFunction<T, U, R> bifunction( final ExceptionalBiFunction<T, U, R> p_BiFunction) {
		// The checked call runs lazily on each apply, so nothing is thrown when the wrapper is
		// built.
		return (t, u) -> {
			try {
				return p_BiFunction.apply(t, u);
			} catch (Exception e) {
				// The original exception stays reachable through getCause(); catch
				// StreamRuntimeException outside the stream to recover it.
				throw new StreamRuntimeException(e);
			}
		};
	}

	/**
	 * This method converts a lambda function that accepts an argument and,
	 * potentially, throws a checked exception into a {@link Consumer} instance.
	 * This allows the usage of methods that throw checked exception to be used
	 * without throwing them in their signatures.
	 *
	 * @param p_Consumer
	 *          The lambda function.
	 * @return
	 *          The function converted to a Java standard {@link Consumer}
	 *          instance.
	 */
	public static <T> Consumer<T> consumer( final ExceptionalConsumer<T> p_Consumer) {
		// In a stream this runs per element, and the first failure stops the terminal operation.
		return t -> {
			try {
				p_Consumer.accept(t);
			} catch (Exception e) {
				// Any Exception, checked or not, comes out as StreamRuntimeException with the
				// original as its cause.
				throw new StreamRuntimeException(e);
			}
		};
	}

	/**
	 * This method converts a lambda function that accepts an argument and returns
	 * the specified type and, potentially, throws a checked exception into a
	 * {@link Function} instance. This allows the usage of methods that throw
	 * checked exception to be used without throwing them in their signatures.
	 *
	 * @param p_Function
	 *          The lambda function.
	 * @return
	 *          The function converted to a Java standard {@link Function}
	 *          instance.
	 */
	public static <T,
	R> Function<T, R> function( final ExceptionalFunction<T, R> p_Function) {
		// Wrapping is lazy: in a lazy stream the exception surfaces only when the terminal
		// operation pulls the element.
		return t -> {
			try {
				return p_Function.apply(t);
			} catch (Exception e) {
				// The cause is kept unchanged, so callers can unwrap and rethrow the checked
				// exception.
				throw new StreamRuntimeException(e);
			}
		};
	}

	/**
	 * This method invokes a lambda function that accepts no arguments and
	 * returns the specified type and, potentially, throws a checked exception,
	 * and returns its result. A checked exception thrown by the function is
	 * rethrown wrapped in a {@link StreamRuntimeException}.
	 *
	 * @param p_Supplier
	 *          The lambda function.
	 * @return
	 *          The result of the lambda function.
	 */
	public static <T> T supplier( final ExceptionalSupplier<T> p_Supplier) {
		// Unlike the other methods, this one calls the supplier right away and returns its value
		// instead of returning a wrapper.
		try {
			return p_Supplier.get();
		} catch (Exception e) {
			// Wrapped here the same way as in the other adapters, so callers only need one catch
			// type.
			throw new StreamRuntimeException(e);
		}
	}

	/**
	 * This interface allows for lambda statements that throw checked exceptions
	 * to be used in streams without the declaration of the exception in the
	 * method where it is used. This interface is a carbon-copy Java
	 * standard {@link BiConsumer} interface, but has signature on the
	 * {@link BiConsumer#accept(Object,Object)} method that allows for the
	 * checked exception.
	 */
	@FunctionalInterface
	public interface ExceptionalBiConsumer<T, U> {
		/**
		 * This method accepts instances of the specified type for further operations
		 * and, possibly, throws a checked exception during the operations.
		 * 
		 * @param p_T
		 *          The first argument for the function.
		 * @param p_U
		 *          The second argument for the function.
		 */
		public void accept(T p_T, U p_U) throws Exception;
	}

	/**
	 * This interface allows for lambda statements that throw checked exceptions
	 * to be used in streams without the declaration of the exception in the
	 * method where it is used. This interface is a carbon-copy Java
	 * standard {@link BiFunction} interface, but has signature on the
	 * {@link BiFunction#apply(Object,Object)} method that allows for the checked
	 * exception.
	 */
	@FunctionalInterface
	public interface ExceptionalBiFunction<T, U, R> {
		/**
		 * This method applies instances of the first type and second type for
		 * arguments to the function and return a result of the specified type
		 * and, potentially a checked exception during the operations.
		 * 
		 * @param p_T
		 *          The first argument for the function.
		 * @param p_U
		 *          The second argument for the function.
		 * @return
		 * 	        The result of the application of the arguments.
		 */
		public R apply(T p_T, U p_U) throws Exception;
	}

	/**
	 * This interface allows for lambda statements that throw checked exceptions
	 * to be used in streams without the declaration of the exception in the
	 * method where it is used. This interface is a carbon-copy Java
	 * standard {@link Consumer} interface, but has signature on the
	 * {@link Consumer#accept(Object)} method that allows for the checked
	 * exception.
	 */
	@FunctionalInterface
	public interface ExceptionalConsumer<T> {
		/**
		 * This method accepts instances of the specified type for further operations
		 * and, possibly, throws a checked exception during the operations.
		 * 
		 * @param p_Ts
		 *          The argument for the function.
		 */
		public void accept(T p_Ts) throws Exception;
	}

	/**
	 * This interface allows for lambda statements that throw checked exceptions
	 * to be used in streams without the declaration of the exception in the
	 * method where it is used. This interface is a carbon-copy Java
	 * standard {@link Function} interface, but has signature on the
	 * {@link Function#apply(Object)} method that allows for the checked
	 * exception.
	 */
	@FunctionalInterface
	public interface ExceptionalFunction<T, R> {
		/**
		 * This method applies instances of the specified type for an argument
		 * and return a result of the specified type and, potentially a checked
		 * exception during the operations.
		 * 
		 * @param p_Ts
		 *          The argument for the function.
		 * @return
		 * 	        The result of the application.
		 */
		public R apply(T p_Ts) throws Exception;
	}

	/**
	 * This interface allows for lambda statements that throw checked exceptions
	 * to be used in streams without the declaration of the exception in the
	 * method where it is used. This interface is a carbon-copy Java
	 * standard {@link java.util.function.Supplier} interface, but has signature
	 * on the {@link java.util.function.Supplier#get()} method that allows for the
	 * checked exception.
	 */
	@FunctionalInterface
	public interface ExceptionalSupplier<T> {
		/**
		 * This method returns instances of the specified type and, potentially,
		 * throws a checked exception during the operations.
		 * 
		 * @return
		 * 	        The result of the operations.
		 */
		public T get() throws Exception;
	}
}
