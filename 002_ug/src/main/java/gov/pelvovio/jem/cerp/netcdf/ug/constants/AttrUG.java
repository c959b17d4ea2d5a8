/*
 * Holds four public string constants in a class whose private constructor prevents creating
 * instances.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.constants;

public final class AttrUG {

    public static final String CONNECTIONS = "connectivity";
    public static final String CELLMAP = "mapping";
    public static final String COORDINATES = "coordinates";
    public static final String LOCATIONS = "positions";

    private AttrUG() {
    }
}
