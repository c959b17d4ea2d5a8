package gov.pelvovio.jem.spatial.model;

/**
 * X and CELL share index 0 because a spec holds either one cell or an x/y pair, never both.
 */
public enum Dim {
  CELL {
    @Override public int toIndex() {
      return 0;
    }
  },
  X {
    @Override public int toIndex() {
      return 0;
    }
  },
  Y {
    @Override public int toIndex() {
      return 1;
    }
  };
  
  /**
   * Converts this dimension to an index (0 for the first
   * dimension, 1 for the second, ...).
   * 
   * @return the index of this dimension
   */
  public abstract int toIndex();
  
}
