/*
 * Two polygon intersection options, each carrying a display label returned by getDescription.
 */
package gov.pelvovio.jem.surfacegenerator.app.constants;

/**
 * Represents the polygon intersection options.
 */
public enum IntersectionType {
    
    CELL("Cell (any part)"),
    CELL_CENTER("Cell center");
    
    /**
     * Label shown to users, e.g. CELL_CENTER gives "Cell center".
     */
    private final String m_Description;
    
    private IntersectionType(String p_Description) {
        this.m_Description = p_Description;
    }
    
    public String getDescription() {
        return m_Description;
    }
}
