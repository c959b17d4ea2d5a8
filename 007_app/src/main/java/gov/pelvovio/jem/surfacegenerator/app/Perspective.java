package gov.pelvovio.jem.surfacegenerator.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This defines the initial layout for the app.
 */
public class Perspective implements IPerspectiveFactory {

	/** Identifies this perspective. */
	static final String ID = Perspective.class.getName().toLowerCase();

	/**
	 * Constructor.
	 */
	public Perspective() {
		super();
	}

	/**
	 * A fixed layout with no editor area leaves only views, and users cannot move or resize them
	 * out of place.
	 */
	@Override
	public void createInitialLayout(IPageLayout p_Layout) {
		// Remove the editor area as we don't use it.
		p_Layout.setEditorAreaVisible(false);

		// Remove minimize/maximize leftover from the editor area.
		p_Layout.setFixed(true);
	}
}
