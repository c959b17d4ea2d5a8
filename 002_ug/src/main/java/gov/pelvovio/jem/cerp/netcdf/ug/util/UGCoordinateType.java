package gov.pelvovio.jem.cerp.netcdf.ug.util;

/**
 * Type of coordinate in an unstructured grid.
 */
public enum UGCoordinateType
{
	/**
	 * Time coordinate.
	 */
	TIME,

	/**
	 * The type of coordinate is unknown.
	 */
	UNKNOWN,

	/**
	 * The "X" coordinate.
	 */
	X,

	/**
	 * The "Y" coordinate.
	 */
	Y;
}
