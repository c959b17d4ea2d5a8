package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

/**
 * The dimension names used for an unstructured grid.
 */
public enum DimensionNameUG
{
	/**
	 * TWO names a fixed-length dimension of size 2. The others are sized by the grid's counts.
	 */
	CELLS("cells"), EDGES("edges"), NODES("nodes"), TWO("two");

	private final String m_Name;

	private DimensionNameUG(final String p_Name)
	{
		m_Name = p_Name;
	}

	/**
	 * Get the dimension's name.
	 * @return The name.
	 */
	public String getName()
	{
		return m_Name;
	}
}
