package gov.pelvovio.jem.internal.util;

/**
 * This exceptions isused to wrap exceptions during stream operations when
 * the exception would need to be checked.
 */
public class StreamRuntimeException extends RuntimeException {

	/*
	 * FIELDS
	 */

	private static final long serialVersionUID = -4827713057678543445L;

	/*
	 * CONSTRUCTORS
	 */

	/**
	 * This constructor creates an instance of the exception with
	 * argument that is the cause.
	 * 
	 * @param p_E
	 *          The cause.
	 */
	StreamRuntimeException(Exception p_E) {
		// Package-private, so only code in this package, such as StreamExceptionWrapper, can
		// create it.
		super(p_E);
	}
}
