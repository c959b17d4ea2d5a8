/*
 * Base entry model whose validateModel never throws, so validation always passes.
 */
package gov.pelvovio.jem.dataconverter.models;

import gov.pelvovio.jem.internal.model.classes.AbstractModel;

public abstract class NcEntryModel extends AbstractModel implements INcEntryModel {

	@Override
	public void validateModel() throws Exception {
		// Nothing to validate
	}

}
