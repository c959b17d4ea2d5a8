package gov.pelvovio.jem.internal.model.interfaces;

/**
 * The Interface IBuilder.
 * 
 * @param <T> the generic type
 */
@FunctionalInterface
public interface IBuilder<T> {

    /** Builds the object.
     *
     * @return the t
     * @throws Exception
     *             the exception
     */
	T build() throws Exception;
}
