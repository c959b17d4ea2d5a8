package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

/**
 * Each constant pairs the name of a UG variable with the name of the attribute that data variables
 * use to refer to it.
 */
public enum VariableNameUG {
	CELL_MAP("cell_map", "mapping"),
	CONNECTIONS("connections", "connectivity"),
	LOCATIONS("locations", "positions");
	
	private final String m_AttributeName;
	private final String m_Name;
	
	private VariableNameUG(String p_Name, String p_AttributeName) {
		m_Name = p_Name;
		m_AttributeName = p_AttributeName;
	}
	
	/**
	 * @return 	    The attribute name that refers to the variable.
	 */
	public String getAttributeName() {
		return m_AttributeName;
	}
	
	/**
	 * @return      The name for the variable.
	 */
	public String getName() {
		return m_Name;
	}
}
