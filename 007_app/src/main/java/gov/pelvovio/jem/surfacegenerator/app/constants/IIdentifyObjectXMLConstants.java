/*
 * Holds file-dialog filter strings for identify object files; the private constructor prevents
 * instances.
 */
package gov.pelvovio.jem.surfacegenerator.app.constants;

/**
 * Provides Identify Object XML constants.
 */
public final class IIdentifyObjectXMLConstants {
    
    public static final String FILTER_EXTENSIONS = "*.iobj;*.xml";
    public static final String FILTER_NAMES = "Identify Object File (*.iobj, *.xml)";

    private IIdentifyObjectXMLConstants() {}
}
