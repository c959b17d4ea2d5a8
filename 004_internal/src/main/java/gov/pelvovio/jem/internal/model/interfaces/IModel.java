package gov.pelvovio.jem.internal.model.interfaces;

import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;

import org.apache.log4j.Logger;

/**
 * The Interface IModel.
 */
public interface IModel extends IPropertyChangeListenable {

    /**
     * Gets the model name.
     *
     * @return the model name
     */
    default String getModelName() {
        // Anonymous classes yield "" here.
        return this.getClass().getSimpleName();
    }

    /**
     * Checks if is valid.
     *
     * @return true, if is valid
     */
    default Boolean isValid() {
        try {
            // Validity is recomputed on every call; nothing is cached.
            validateModel();
        } catch (final Exception p_Exception) {
            final Logger log = Logger.getLogger(IModel.class);
            // Any exception means invalid; it is logged only at debug level and not rethrown.
            log.debug("Model could not be validated.", p_Exception);
            return false;
        }

        return true;
    }

    /**
     * Validate model.
     *
     * @throws Exception
     *             the exception
     */
    default void validateModel() throws Exception {
    }
}
