/*
 * Contract for a presenter that exposes its model and view and, as a PropertyChangeListener that
 * others can also listen to, takes part in property-change events.
 */
package gov.pelvovio.jem.internal.presenter.interfaces;

import gov.pelvovio.jem.internal.events.interfaces.IPropertyChangeListenable;
import gov.pelvovio.jem.internal.preferences.IPreference;
import gov.pelvovio.jem.internal.preferences.Preference;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.beans.PropertyChangeListener;

public interface IPresenter<MType, VType extends IView> extends PropertyChangeListener, IPropertyChangeListenable {

    /**
     * Preference key shared by presenters, with a description and an empty default.
     */
    public static final IPreference FILTER_PATH =
            new Preference("FILTER_PATH",
                    "The last system path used for file dialogs.",
                    "");

    public MType getModel();

    public VType getView();

}
