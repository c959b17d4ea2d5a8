package gov.pelvovio.jem.cerp.netcdf.ug.cell;

/**
 * <p>
 * A cell with an identifier and a zero-based index.
 * </p>
 *
 */
public interface CellIdentifierUG extends CellUG {


   /**
    * Returns the identifier of this polygon.
    *
    * @return the identifier.
    */
   public int getID();


   /**
    * Returns the zero-based index of this polygon.
    *
    * @return the zero-based index.
    */
   public int getIndex();

}
