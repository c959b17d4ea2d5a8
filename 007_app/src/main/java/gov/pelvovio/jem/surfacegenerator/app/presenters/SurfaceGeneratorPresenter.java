/*
 * Connects the surface-generator view to its model and runs the surface job. The constructor fills
 * the view's choices from constants, the bundled reference grids and saved preferences.
 * propertyChange sends each view event to a handler: the browse handlers set one path on model and
 * view, and handleRun copies the whole view into the model, validates it and runs the static
 * generateSurface in a job. While that job runs, m_IsRunning makes the presenter refuse every view
 * event.
 */
package gov.pelvovio.jem.surfacegenerator.app.presenters;

import com.google.common.base.Strings;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;

import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;
import gov.pelvovio.jem.everview.dataviewer.util.xml.IdentifyObjectsXML;
import gov.pelvovio.jem.internal.presenter.classes.AbstractPresenter;
import gov.pelvovio.jem.internal.processor.JobCompleteListener;
import gov.pelvovio.jem.internal.xml.XMLUtil;
import gov.pelvovio.jem.spatial.model.CRSTransformer;
import gov.pelvovio.jem.spatial.model.Geometries;
import gov.pelvovio.jem.spatial.model.NamedGeometry;
import gov.pelvovio.jem.surfacegenerator.app.Activator;
import gov.pelvovio.jem.surfacegenerator.app.constants.GeometryMode;
import gov.pelvovio.jem.surfacegenerator.app.constants.IIdentifyObjectXMLConstants;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.constants.SurfaceGeneratorConstants;
import gov.pelvovio.jem.surfacegenerator.app.constants.SurfaceGeneratorViewEvent;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfaceGeneratorModel;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePoint;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfacePointsFileReader;
import gov.pelvovio.jem.surfacegenerator.app.models.impl.SurfacePointsFileCSVReader;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.ISurfaceInterpolator;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.SurfaceInterpolatorType;
import gov.pelvovio.jem.surfacegenerator.app.preferences.Preferences;
import gov.pelvovio.jem.surfacegenerator.app.util.NetCDFWriterUtil;
import gov.pelvovio.jem.surfacegenerator.app.views.ISurfaceGeneratorView;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridXML;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridsXML;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.locationtech.jts.geom.Geometry;

import ucar.ma2.Array;
import ucar.ma2.IndexIterator;
import ucar.nc2.Variable;

/**
 * Main application presenter: scattered points to a gridded NetCDF surface.
 */
public class SurfaceGeneratorPresenter extends AbstractPresenter<ISurfaceGeneratorModel, ISurfaceGeneratorView> {

	/**
	 * Writes the surface of a valid model: reads the points (one time step per distinct time
	 * stamp), builds the bounding geometry from the identify objects (in the grid's CRS), lays the
	 * reference grid over it and writes the interpolated values row by row, y then x ascending.
	 *
	 * @return OK, or CANCEL when the monitor is cancelled
	 */
	static IStatus generateSurface(ISurfaceGeneratorModel p_Model, IProgressMonitor p_Monitor) throws Exception {
		// Points, keyed by time stamp in ms (-1 for a file without dates, as SurfacePoint keeps it).
		p_Monitor.beginTask(SurfaceGeneratorConstants.APP_NAME, IProgressMonitor.UNKNOWN);
		p_Monitor.subTask("Reading surface points");
		// A TreeMap orders the time steps by time, which fixes the order they are written in and
		// makes firstKey the earliest date.
		final TreeMap<Long, Set<ISurfacePoint>> steps = new TreeMap<>();
		final ISurfacePointsFileReader reader = new SurfacePointsFileCSVReader();
		reader.open(p_Model.getSurfacePointFile().getAbsolutePath());
		try {
			while (!reader.isEOF()) {
				// Each point joins the set for its time stamp, which is created on first use; the
				// linked set keeps the file's row order within a step.
				reader.readNext().ifPresent(point -> steps.computeIfAbsent(
						point.getTimeStamp().map(Date::getTime).orElse(-1L), key -> Sets.newLinkedHashSet()).add(point));
			}
		}
		finally {
			reader.close();
		}
		final boolean isTimeSeries = reader.isTimeSeries();

		// Grid CRS and bounding geometry; identify objects are in longitude/latitude.
		final ReferenceGridXML grid = p_Model.getReferenceGrid();
		// The grid's EPSG code selects the native CRS in which the bounding geometry, the grid
		// coordinates and the interpolation are all expressed.
		final CRSTransformer transformer = new CRSTransformer(CerpCRSFactory.getCerpCRS("EPSG:" + grid.getEPSG()));
		final List<Geometry> geometries = Lists.newArrayList();
		final IdentifyObjectsXML identifyObjects = new IdentifyObjectsXML().of(
				XMLUtil.getDocument(p_Model.getIdentifyObjectFile().getAbsolutePath(), true).getDocumentElement());
		for (NamedGeometry namedGeometry : identifyObjects.getNamedGeometries()) {
			geometries.add(transformer.latLonToNative(namedGeometry.getGeometry()));
		}
		// CONVEX_HULL bounds the surface by one hull around all identify objects; any other mode
		// keeps the objects' own shapes, gathered in one geometry collection.
		final Geometry boundingGeometry = p_Model.getGeometryMode().get() == GeometryMode.CONVEX_HULL
				? Geometries.getConvexHullGeometry(geometries)
				: Geometries.getFactory().createGeometryCollection(geometries.toArray(new Geometry[0]));

		final TreeSet<Double> xCoords = new TreeSet<>();
		final TreeSet<Double> yCoords = new TreeSet<>();
		grid.createCoordinateGrid(boundingGeometry.getEnvelopeInternal(), xCoords, yCoords);

		// Header.
		final String path = p_Model.getOutputPath();
		final NetcdfVarCreator.NcDataType dataType = p_Model.getDataType();
		final Number fillValue = p_Model.getFillValue();
		final boolean isProjected = !transformer.isNativeLatLon();
		Files.deleteIfExists(new File(path).toPath());
		try (NetcdfWriter writer = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, path)) {
			final List<Variable> coordinateVariables = Lists.newArrayList();
			// The coordinate variables are listed in the data variable's dimension order (time
			// when present, then y, then x), which matches the array shapes and write origins
			// below. The time axis starts at the earliest step and has one entry per step.
			if (isTimeSeries) {
				coordinateVariables.add(NetcdfVarCreator.createTimeVariable(writer, SurfaceGeneratorConstants.OUTPUT_TIME_VARNAME,
						new Date(steps.firstKey()), steps.size(), SurfaceGeneratorConstants.OUTPUT_TIME_STEP, false));
			}
			coordinateVariables.add(NetcdfVarCreator.createYVariable(writer, SurfaceGeneratorConstants.OUTPUT_Y_COORD_VARNAME,
					grid.getUnit(), yCoords.size(), isProjected));
			coordinateVariables.add(NetcdfVarCreator.createXVariable(writer, SurfaceGeneratorConstants.OUTPUT_X_COORD_VARNAME,
					grid.getUnit(), xCoords.size(), isProjected));
			final Variable dataVariable = NetcdfVarCreator.createDataVariable(writer, dataType, p_Model.getDataVariableName(),
					p_Model.getDataVariableName(), p_Model.getUnits(), coordinateVariables, fillValue);
			final Variable crsVariable = NetcdfVarCreator.createCRSVariable(transformer.getNativeCerpCRS(), writer,
					NetcdfVarCreator.createCoordinateUnit(grid.getUnit()));
			NetcdfVarCreator.assignCRSToDataVariable(writer, transformer.getNativeCerpCRS(), dataVariable, crsVariable);
			NetCDFWriterUtil.addGlobalAttributes(writer);
			writer.create();

			// Coordinates.
			if (isTimeSeries) {
				final int[] times = new int[steps.size()];
				int t = 0;
				for (Long time : steps.keySet()) {
					// Each step is stored as whole days since the earliest step, so steps dated
					// 2020-01-01 and 2020-01-03 become 0 and 2, as the presenter test checks.
					times[t++] = NetCDFWriterUtil.getDaysSince(new Date(steps.firstKey()), new Date(time));
				}
				NetcdfVarWriter.writeTimeVariable(writer, SurfaceGeneratorConstants.OUTPUT_TIME_VARNAME, times);
			}
			NetcdfVarWriter.writeCoordVariable(writer, SurfaceGeneratorConstants.OUTPUT_Y_COORD_VARNAME, Doubles.toArray(yCoords));
			NetcdfVarWriter.writeCoordVariable(writer, SurfaceGeneratorConstants.OUTPUT_X_COORD_VARNAME, Doubles.toArray(xCoords));

			// One grid per time step.
			final ISurfaceInterpolator interpolator = p_Model.getInterpolator();
			// A dated file gets a leading dimension of length 1, so each step is one 1 × ny × nx
			// slab; with 5 × 5 cells the array holds 25 values either way.
			final int[] shape = isTimeSeries ? new int[] {1, yCoords.size(), xCoords.size()} : new int[] {yCoords.size(), xCoords.size()};
			int t = 0;
			for (Set<ISurfacePoint> points : steps.values()) {
				p_Monitor.subTask(String.format("Interpolating time step %s of %s", t + 1, steps.size()));
				// The interpolator yields one value per cell in the row order the array is filled
				// in below, and cells outside the bounding geometry get the fill value, as the
				// presenter test checks.
				final Iterator<Number> values = interpolator.getInterpolatedSurfaceValues(points, xCoords, yCoords, boundingGeometry,
						transformer, grid.getCellSize().doubleValue(), fillValue);
				final Array array = Array.factory(dataType.getDataType(), shape);
				final IndexIterator cells = array.getIndexIterator();
				// The index iterator walks the array in row-major order with x fastest, so value n
				// lands in row n / nx, column n % nx; with nx = 5, value 6 goes to row 1, column
				// 1.
				while (values.hasNext()) {
					cells.setObjectNext(values.next());
				}
				// Cancellation is checked once per step, after interpolating and before writing,
				// so a cancelled job writes no part of that step.
				if (p_Monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// The write origin is step t, row 0, column 0 for a dated file and 0, 0 otherwise;
				// t advances only after its origin is taken.
				writer.write(dataVariable, isTimeSeries ? new int[] {t++, 0, 0} : new int[] {0, 0}, array);
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Reads the reference grids of the product bundle, labelled by description.
	 */
	private static HashBiMap<String, ReferenceGridXML> readReferenceGrids() throws Exception {
		// The grids file ships inside this plugin's bundle at REFERENCE_GRIDS_PATH; the presenter
		// test reads the same resource from the classpath.
		final URL url = FileLocator.find(Platform.getBundle(Activator.PLUGIN_ID), new Path(SurfaceGeneratorConstants.REFERENCE_GRIDS_PATH), null);
		final ReferenceGridsXML referenceGrids;
		try (InputStream in = url.openStream()) {
			referenceGrids = new ReferenceGridsXML().of(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		}
		final HashBiMap<String, ReferenceGridXML> choices = HashBiMap.create();
		for (ReferenceGridXML referenceGrid : referenceGrids.getReferenceGrids()) {
			// Descriptions are the labels the view shows, and the bimap maps each label to its
			// grid and back; a later grid whose description is already used replaces the earlier
			// one.
			choices.put(referenceGrid.getDescription(), referenceGrid);
		}
		return choices;
	}

	/** flag for an in-progress surface job */
	private boolean m_IsRunning;

	public SurfaceGeneratorPresenter(Callable<ISurfaceGeneratorModel> p_ModelCallable, Callable<ISurfaceGeneratorView> p_ViewCallable) throws Exception {
		super(p_ModelCallable, p_ViewCallable);

		m_View.setDataTypes(SurfaceGeneratorConstants.DATA_TYPES, SurfaceGeneratorConstants.DATA_TYPE_DEFAULT);
		final HashBiMap<String, ReferenceGridXML> referenceGrids = readReferenceGrids();
		// The default is the first description in String order, not file order; with no grids the
		// selection is null.
		m_View.setReferenceGrids(referenceGrids, referenceGrids.isEmpty() ? null : new TreeSet<>(referenceGrids.keySet()).first());

		// restore the last choices
		m_View.setGeometryModeSelected(Preferences.GEOMETRY_MODE.getEnum(GeometryMode.class));
		m_View.setIntersectionTypeSelected(Preferences.INTERSECTION_TYPE.getEnum(IntersectionType.class));
		m_View.setSurfaceInterpolatorTypeSelected(Preferences.SURFACE_INTERPOLATOR_TYPE.getEnum(SurfaceInterpolatorType.class));
		m_View.setRunEnabled(true);
	}

	/**
	 * Handles a CSV_POINTS_BROWSE event: the points file, and the variable name and units of its
	 * value column.
	 */
	private void handleCsvPointsBrowse() throws Exception {
		final String path = m_View.showFilePrompt(SurfaceGeneratorConstants.CSV_OPEN_PROMPT_TITLE, SWT.OPEN,
				SurfaceGeneratorConstants.CSV_FILTER_NAMES.toArray(new String[0]),
				SurfaceGeneratorConstants.CSV_FILTER_EXTENSIONS.toArray(new String[0]), getLastFilterPath());
		if (path == null) {
			return;
		}
		setLastFilterPath(path);

		final ISurfacePointsFileReader reader = new SurfacePointsFileCSVReader();
		reader.open(path);
		// A file the reader cannot open throws here, before the model or view changes. The reader
		// is closed at once, yet its series name and units still fill the view below.
		reader.close();
		m_Model.setSurfacePointsFile(new File(path));
		m_View.setSurfacePointsPath(path);
		m_View.setDataVariableName(reader.getSeriesName());
		m_View.setUnits(reader.getSeriesUnits());
	}

	/**
	 * Handles an IDENTIFY_OBJECT_BROWSE event; the model rejects a file of another kind.
	 */
	private void handleIdentifyObjectBrowse() throws Exception {
		final String path = m_View.showFilePrompt(SurfaceGeneratorConstants.IDOBJ_OPEN_PROMPT_TITLE, SWT.OPEN,
				new String[] {IIdentifyObjectXMLConstants.FILTER_NAMES}, new String[] {IIdentifyObjectXMLConstants.FILTER_EXTENSIONS},
				getLastFilterPath());
		if (path == null) {
			return;
		}
		setLastFilterPath(path);

		// A file the model rejects throws before the view shows its path, though the last filter
		// path has already been set from it.
		m_Model.setIdentifyObjectFile(new File(path));
		m_View.setIdentifyObjectPath(path);
	}

	/**
	 * Handles an OUTPUT_BROWSE event; the file name gets the NetCDF extension.
	 */
	private void handleOutputBrowse() {
		String path = m_View.showFilePrompt(SurfaceGeneratorConstants.OUTPUT_FILE_SAVE_PROMPT_TITLE, SWT.SAVE,
				SurfaceGeneratorConstants.NETCDF_FILTER_NAMES.toArray(new String[0]),
				SurfaceGeneratorConstants.NETCDF_FILTER_EXTENSIONS.toArray(new String[0]), getLastFilterPath());
		if (path == null) {
			return;
		}
		// A name already ending in OUTPUT_FILE_EXTENSION is kept as it is; any other name gets the
		// extension appended, and the model, view and filter path all receive the appended path.
		if (!path.endsWith(SurfaceGeneratorConstants.OUTPUT_FILE_EXTENSION)) {
			path += SurfaceGeneratorConstants.OUTPUT_FILE_EXTENSION;
		}
		setLastFilterPath(path);

		m_Model.setOutputPath(path);
		m_View.setOutputPath(path);
	}

	/**
	 * Handles a RUN event: copies the view into the model, validates it, saves the choices and
	 * writes the surface in a job.
	 */
	private void handleRun() {
		try {
			// Every field is copied from the view, including those the browse handlers set; a
			// failure in any setter or in validateModel ends the run before preferences are saved
			// or a job starts.
			m_Model.setSurfacePointsFile(new File(m_View.getSurfacePointsPath()));
			m_Model.setIdentifyObjectFile(new File(m_View.getIdentifyObjectPath()));
			m_Model.setReferenceGrid(m_View.getReferenceGrid());
			m_Model.setDataVariableName(m_View.getDataVariableName());
			m_Model.setUnits(m_View.getUnits());
			m_Model.setOutputPath(m_View.getOutputPath());
			m_Model.setDataType(m_View.getDataType());
			m_Model.setGeometryMode(m_View.getGeometryModeSelected());
			m_Model.setSurfaceInterpolatorType(m_View.getSurfaceInterpolatorTypeSelected());
			// The interpolator built from the chosen type receives the chosen intersection type
			// before the model stores it; generateSurface uses this instance.
			final ISurfaceInterpolator interpolator = m_View.getSurfaceInterpolatorTypeSelected().getInterpolator();
			interpolator.setIntersectionType(m_View.getIntersectionTypeSelected());
			m_Model.setInterpolator(interpolator);
			m_Model.validateModel();
		}
		catch (Exception e) {
			log.warn("Validation step failed.", e);
			showErrorDialog("Validation step failed: " + e.getMessage());
			return;
		}

		Preferences.GEOMETRY_MODE.setEnum(m_Model.getGeometryMode().get());
		Preferences.INTERSECTION_TYPE.setEnum(m_Model.getInterpolator().getIntersectionType().get());
		Preferences.SURFACE_INTERPOLATOR_TYPE.setEnum(m_Model.getSurfaceInterpolatorType().get());

		// Set before the job starts, so propertyChange refuses every view event, including a
		// second Run, until finished clears it.
		m_IsRunning = true;
		m_View.setRunEnabled(false);
		log.info("Generating surface: " + m_Model);
		runJob(SurfaceGeneratorConstants.APP_NAME, monitor -> {
			try {
				// Inside the job an exception is logged and becomes an ERROR status carrying its
				// message and cause; a cancel comes back from generateSurface as CANCEL_STATUS.
				return generateSurface(m_Model, monitor);
			}
			catch (Exception e) {
				log.error("Unable to generate surface.", e);
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Unable to generate surface: " + e.getMessage(), e);
			}
		}, new JobCompleteListener() {
			@Override
			public void completedNormal(IStatus p_Status) {
				finished();
				showInfoDialog("Complete", "Surface complete. File saved to " + m_Model.getOutputPath());
			}

			@Override
			public void terminated(IStatus p_Status) {
				finished();
				// an ERROR status is shown by the workbench
				if (!p_Status.matches(IStatus.ERROR) && !Strings.isNullOrEmpty(p_Status.getMessage())) {
					showErrorDialog(p_Status.getMessage());
				}
			}

			private void finished() {
				// The flag is cleared before the button is enabled, so a click on the re-enabled
				// button is never refused.
				m_IsRunning = false;
				m_View.runInSyncUIThread(() -> m_View.setRunEnabled(true));
			}
		});
	}

	@Override
	public void propertyChange(PropertyChangeEvent p_Event) {
		if (!p_Event.getSource().equals(m_View)) {
			return;
		}
		// The running check comes before the event is parsed, so while a job runs every view event
		// gets this dialog, including one no handler knows.
		if (m_IsRunning) {
			showErrorDialog("Please wait for the surface to complete before continuing.");
			return;
		}

		SurfaceGeneratorViewEvent event = null;
		try {
			// The property name must match a SurfaceGeneratorViewEvent constant exactly; any other
			// name is logged at debug level and ignored.
			event = SurfaceGeneratorViewEvent.valueOf(p_Event.getPropertyName());
		}
		catch (IllegalArgumentException e) {
			log.debug(String.format("%s is not a handled property.", p_Event.getPropertyName()), e);
			return;
		}

		try {
			switch (event) {
				case CSV_POINTS_BROWSE:
					handleCsvPointsBrowse();
					break;
				case IDENTIFY_OBJECT_BROWSE:
					handleIdentifyObjectBrowse();
					break;
				case OUTPUT_BROWSE:
					handleOutputBrowse();
					break;
				case RUN:
					handleRun();
					break;
				default:
					log.warn(String.format("Unhandled event type: %s", event));
			}
		}
		catch (Exception e) {
			// A handler failure, such as a CSV the reader cannot open, is logged and its message
			// is shown in a dialog.
			log.error(String.format("Unable to handle %s.", event), e);
			showErrorDialog(e.getMessage());
		}
	}
}
