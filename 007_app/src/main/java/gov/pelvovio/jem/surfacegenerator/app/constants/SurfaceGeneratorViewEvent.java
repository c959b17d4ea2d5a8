package gov.pelvovio.jem.surfacegenerator.app.constants;

/**
 * Represents the events that the
 * {@link gov.pelvovio.jem.surfacegenerator.app.views.ISurfaceGeneratorView} has.
 */
public enum SurfaceGeneratorViewEvent {

    /**
     * One value for each user action the view raises to its presenter.
     */
    CSV_POINTS_BROWSE, IDENTIFY_OBJECT_BROWSE, OUTPUT_BROWSE, RUN;
}
