/*
 * Base for models that adds a per-class logger and property-change support, prints the model name
 * as its string form, and makes each subclass supply validation.
 */
package gov.pelvovio.jem.internal.model.classes;

import gov.pelvovio.jem.internal.events.classes.PropertyChangeListenable;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import org.apache.log4j.Logger;

/**
 * The Class AbstractModel.
 */

public abstract class AbstractModel extends PropertyChangeListenable implements IModel {

	/** The logger. */
	protected final Logger log = Logger.getLogger(getClass());

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Unless overridden, the name is the simple class name, so an anonymous subclass prints as
		// an empty string.
		return getModelName();
	}

    /**
     * Redeclaring this abstract drops IModel's empty default, so each concrete model must
     * implement it; isValid returns false when it throws.
     */
    @Override
	public abstract void validateModel() throws Exception;
}
