/*
 * Two geometry generation modes, each carrying a display label returned by getDescription.
 */
package gov.pelvovio.jem.surfacegenerator.app.constants;

/**
 * Represents the geometry generation mode options.
 */
public enum GeometryMode {
    
    CONVEX_HULL("Convex Hull"),
    NORMAL("Normal");
    
    /**
     * Label shown to users, e.g. CONVEX_HULL gives "Convex Hull".
     */
    private final String m_Description;
    
    private GeometryMode(String p_Description) {
        this.m_Description = p_Description;
    }
    
    public String getDescription() {
        return m_Description;
    }
}
