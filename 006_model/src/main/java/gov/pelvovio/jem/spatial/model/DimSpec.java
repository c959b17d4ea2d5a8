package gov.pelvovio.jem.spatial.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Used to refer to a dimension value (cell, x, y, etc.)
 * 
 */
public final class DimSpec {
  
  /**
   * Specify a specific cell in an unstructured grid.
   *
   * @param cell Cell number.
   * @return
   */
  public static DimSpec cell(final int cell) {
    // An unstructured spec carries only a cell; x and y stay null.
    return new DimSpec(DataAccessType.UNSTRUCTURED_GRID, null, null, cell);
  }
  
  /**
   * Specify a pair of values in a structured grid.
   * 
   * @param x
   * @param y
   * @return
   */
  public static DimSpec xy(final int x, final int y) {
    return new DimSpec(DataAccessType.STRUCTURED_GRID, x, y, null);
  }
  
  // index type
  private final DataAccessType m_Type;
  // unstructured grid indexes
  private final Integer m_Cell;
  // structured grid indexes
  private final Integer m_X;
  private final Integer m_Y;
  
  private DimSpec() {
    this(null, null, null, null);
  }
  
  /**
   * Every spec passes validate(), so the indexes its type needs are never null afterwards.
   */
  private DimSpec(final DataAccessType type, final Integer x, final Integer y, final Integer cell) {
    this.m_Type = type;
    this.m_X = x;
    this.m_Y = y;
    this.m_Cell = cell;
    validate();
  }
  
  /**
   * Returns the cell in an unstructured grid if it is
   * set.
   * 
   * @return
   */
  public int cell() {
    // Throws IllegalStateException for a structured spec. The null check in validate() means
    // unboxing m_Cell cannot hit null.
    Preconditions.checkState(m_Type.equals(DataAccessType.UNSTRUCTURED_GRID), "Wrong index type.");
    return m_Cell;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof DimSpec)) {
      return false;
    }
    DimSpec other = (DimSpec) obj;
    // The type is compared too, so a cell spec and an xy spec are never equal, whatever their
    // numbers.
    if (Objects.equal(m_Type, other.getType())
      && Objects.equal(m_Cell, other.m_Cell)
      && Objects.equal(m_X, other.m_X)
      && Objects.equal(m_Y, other.m_Y)
    ) {
      return true;
    }
    return false;
  }

  public DataAccessType getType() {
    return m_Type;
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal specs always hash alike.
    return Objects.hashCode(m_Type, m_Cell, m_X, m_Y);
  }
  
  /**
   * Builds a map with the indexes associated with their
   * dimensions.
   * 
   * @return
   */
  public Map<Dim, Integer> toMap() {
    // For xy(2, 3) the map is {X=2, Y=3}; for cell(1) it is {CELL=1}.
    switch (m_Type) {
    case STRUCTURED_GRID:
      return ImmutableMap.of(Dim.X, x(), Dim.Y, y());
    case UNSTRUCTURED_GRID:
      return ImmutableMap.of(Dim.CELL, cell());
    default:
      // TODO Don't forget to set indexes for new types of grids!
      throw new IllegalStateException("Unhandled data access type.");
    }
  }

  @Override
  public String toString() {
    switch (m_Type) {
    case STRUCTURED_GRID:
      return MoreObjects.toStringHelper(this)
        .add("x", x())
        .add("y", y())
        .toString();
    case UNSTRUCTURED_GRID:
      return MoreObjects.toStringHelper(this)
        .add("cell", cell())
        .toString();
    default:
      // TODO Don't forget to set indexes for new types of grids!
      return super.toString();
    }
  }

  /**
   * A missing index that the type requires throws NullPointerException. Any other type, such as
   * UNKNOWN, throws IllegalStateException. Only null is checked, so negative indexes are accepted.
   */
  private void validate() {
    switch (m_Type) {
    case STRUCTURED_GRID:
      Preconditions.checkNotNull(m_X, "X index not specified.");
      Preconditions.checkNotNull(m_Y, "Y index not specified.");
      break;
    case UNSTRUCTURED_GRID:
      Preconditions.checkNotNull(m_Cell, "Cell index not specified.");
      break;
    default:
      // TODO Don't forget to validate the new type of grid!
      throw new IllegalStateException("Unhandled data access type.");
    }
  }
  
  /**
   * Returns the X value in a structured grid if it is
   * set.
   * 
   * @return
   */
  public int x() {
    // Throws IllegalStateException for an unstructured spec.
    Preconditions.checkState(m_Type.equals(DataAccessType.STRUCTURED_GRID), "Wrong index type.");
    return m_X;
  }
  
  /**
   * Returns the Y value in a structured grid if it is
   * set.
   * 
   * @return
   */
  public int y() {
    Preconditions.checkState(m_Type.equals(DataAccessType.STRUCTURED_GRID), "Wrong index type.");
    return m_Y;
  }
  
}
