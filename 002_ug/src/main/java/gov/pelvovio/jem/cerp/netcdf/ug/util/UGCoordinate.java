package gov.pelvovio.jem.cerp.netcdf.ug.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;

/**
 * A coordinate in an unstructured grid.
 */
public final class UGCoordinate implements Comparable<UGCoordinate>
{
	/**
	 * The name of the coordinate.
	 */
	private final String m_Name;

	/**
	 * The type of coordinate.
	 */
	private UGCoordinateType m_Type;

	/**
	 * Constructor.
	 * @param p_Type The type of coordinate.
	 * @param p_Name The name of the coordinate.
	 */
	public UGCoordinate(final UGCoordinateType p_Type, final String p_Name)
	{
		m_Type = p_Type;
		m_Name = p_Name;
	}

	@Override
	public int compareTo(final UGCoordinate p_Other)
	{
		// Orders by type first, then by name, so coordinates sort into groups by the enum's
		// declaration order (TIME, UNKNOWN, X, Y). This is consistent with equals, which uses the
		// same two fields.
		return ComparisonChain.start()
				.compare(this.getType(), p_Other.getType())
				.compare(this.getName(), p_Other.getName())
				.result();
	}

	@Override
	public boolean equals(final Object p_Obj)
	{
		if (this == p_Obj)
			return true;
		if (!(p_Obj instanceof UGCoordinate))
			return false;
		final UGCoordinate other = (UGCoordinate) p_Obj;
		// Objects.equal tolerates nulls, so two coordinates with a null type or null name can
		// still compare equal here, unlike in compareTo.
		return Objects.equal(this.getType(), other.getType()) &&
				Objects.equal(this.getName(), other.getName());
	}

	/**
	 * Get the coordinate's name.
	 * @return The coordinate's name.
	 */
	public String getName()
	{
		return m_Name;
	}

	/**
	 * Get the coordinate's type.
	 * @return The coordinate's type.
	 */
	public UGCoordinateType getType()
	{
		return m_Type;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same two fields equals compares. Because setType can change the type, a
		// coordinate's hash changes after it is stored in a hash-based collection.
		return Objects.hashCode(this.getType(),
				this.getName());
	}

	/**
	 * Set the coordinate's type.
	 * @param p_Type The type of coordinate.
	 */
	public void setType(final UGCoordinateType p_Type)
	{
		// The type is the only mutable field. Changing it alters equals, hashCode and sort order
		// for this instance.
		m_Type = p_Type;
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("type", getType())
				.add("name", getName())
				.toString();
	}
}
