package gov.pelvovio.jem.spatial.model;

/**
 * Defines names of {@link DataAccess} initialization properties. These values should be
 * used when creating a {@code Properties} object to provide
 * initialization arguments to a data access factory.
 * 
 * @see DataAccessFactory
 * 
 */
public enum DataAccessInit {

    /**
     * Key names are used as initialization property names, so renaming a constant changes the key
     * callers must pass.
     */
    DATASET_PROVIDER,
    DATE_INDICES,
    /** Value: String **/
    FILE_PATH,
    MIN_MAX,
    /** Value: String **/
    VARIABLE_NAME;
}
