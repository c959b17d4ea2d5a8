/*
 * Two-argument consumer whose accept may throw any checked Exception.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

@FunctionalInterface
public interface BiConsumerThrowsException<T, U> {
	public void accept(T t, U u) throws Exception;
}
