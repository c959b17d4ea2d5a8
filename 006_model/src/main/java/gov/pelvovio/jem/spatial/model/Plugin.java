package gov.pelvovio.jem.spatial.model;

/**
 * Holds the plug-in ID.
 */
public final class Plugin {

    /** The plug-in ID. */
    public static final String ID = "gov.pelvovio.jem.spatial.model"; //$NON-NLS-1$
}
