/*
 * Configures the data converter workbench window and builds its single presenter. initPresenters
 * wires a raster-to-NetCDF presenter to two factories: one creates a new model and the other opens
 * the view in the window's active page. The window shows a menu bar and a progress indicator but
 * no cool bar or status line. postStartup sets a GeoTools system property before it hands control
 * to the parent.
 */
package gov.pelvovio.jem.dataconverter.managers;

import com.google.common.collect.Lists;

import gov.pelvovio.jem.dataconverter.Application;
import gov.pelvovio.jem.dataconverter.constants.Constants;
import gov.pelvovio.jem.dataconverter.models.IRasterToNetCDFModel;
import gov.pelvovio.jem.dataconverter.models.impl.RasterToNetCDFModel;
import gov.pelvovio.jem.dataconverter.presenters.RasterToNetCDFPresenter;
import gov.pelvovio.jem.dataconverter.views.IRasterToNetCDFView;
import gov.pelvovio.jem.dataconverter.views.impl.RasterToNetCDFView;
import gov.pelvovio.jem.internal.manager.AbstractStartupManager;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.internal.presenter.interfaces.IPresenter;
import gov.pelvovio.jem.internal.view.interfaces.IView;

import java.util.Collection;
import java.util.concurrent.Callable;

import org.eclipse.swt.graphics.Point;

/**
 * OSGI manager that initializes MVP.
 */
public class DataConverterStartupManager extends AbstractStartupManager<IModel, IView> {

	protected Point getInitialSize() {
		return Constants.APPLICATION_WINDOW_SIZE;
	}

	@Override
	public String getWindowTitle() {
		// Drops the last dot-separated part of the product version, so "1.4.2" gives "1.4". With
		// no dot, lastIndexOf returns -1, Math.max clamps it to 0 and the version text is empty.
		final String version = Application.getProductVersion().substring(0, Math.max(Application.getProductVersion().lastIndexOf("."), 0));
		return String.format("%s v%s", "JEM Data Converter", version);
	}

	@Override
	protected Collection<? extends IPresenter<IModel, IView>> initPresenters() throws Exception {
		final Collection<IPresenter<? extends IModel, ? extends IView>> list = Lists.newArrayList();

		// The view factory reads m_WorkbenchWindow only when it is called, so the window must
		// already exist at that point.
		final RasterToNetCDFPresenter rasterToNetCDFPresenter = new RasterToNetCDFPresenter(
				(Callable<IRasterToNetCDFModel>) () -> new RasterToNetCDFModel(),
				(Callable<IRasterToNetCDFView>) () -> (IRasterToNetCDFView) this.m_WorkbenchWindow.getActivePage().showView(RasterToNetCDFView.ID));

		list.add(rasterToNetCDFPresenter);

		// The raw cast bridges the wildcard element type of the list to the declared return type.
		return (Collection) list;
	}

	@Override
	public boolean isCoolBarShown() {
		return false;
	}

	@Override
	public boolean isMenuBarShown() {
		return true;
	}

	@Override
	public boolean isProgressIndicatorShown() {
		return true;
	}

	@Override
	public boolean isStatusLineShown() {
		return false;
	}

	@Override
	public void postStartup() {
		// Set before super.postStartup so that code run there already sees X/Y axis order forced.
		System.setProperty("org.geotools.referencing.forceXY", "true");
		super.postStartup();
	}

}
