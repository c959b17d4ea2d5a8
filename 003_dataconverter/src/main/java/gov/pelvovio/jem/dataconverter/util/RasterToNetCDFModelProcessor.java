/*
 * Converts the model's raster files into one NetCDF-3 file as an Eclipse job. run first calls
 * initialize, which deletes any existing output file, defines each variable's time, y, x, data and
 * shared CRS variables from a reference grid, and then commits the header. Only after that does
 * runLogic write coordinates and each entry's raster, chunk by chunk, into its time slot. The
 * per-variable headers carry the fill value, coordinates and running min/max from one phase to the
 * next. runLogic then closes the file and reopens it by path to store the min/max attributes.
 */
package gov.pelvovio.jem.dataconverter.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;
import gov.pelvovio.jem.dataconverter.Activator;
import gov.pelvovio.jem.dataconverter.Application;
import gov.pelvovio.jem.dataconverter.models.INcEntry;
import gov.pelvovio.jem.dataconverter.models.INcVariable;
import gov.pelvovio.jem.dataconverter.models.INcVariableHeader;
import gov.pelvovio.jem.dataconverter.models.IRasterReader;
import gov.pelvovio.jem.dataconverter.models.IRasterToNetCDFModel;
import gov.pelvovio.jem.dataconverter.models.impl.GeoToolsRasterReader;
import gov.pelvovio.jem.dataconverter.models.impl.NcVariableHeader;
import gov.pelvovio.jem.internal.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Rectangle;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Variable;

/**
 * When used as a job's scheduling rule, it both contains and conflicts with any other processor
 * instance, so such jobs never run at the same time.
 */
public class RasterToNetCDFModelProcessor extends Job implements ISchedulingRule {
	private final Logger log = Logger.getLogger(getClass());
	/**
	 * Filled by initialize and read by runLogic; runLogic assumes every model variable has an
	 * entry here.
	 */
	private WeakHashMap<INcVariable, NcVariableHeader> m_HeaderData;
	private final IRasterToNetCDFModel m_Model;

	/**
	 * Opened in initialize and closed by runLogic on every exit path.
	 */
	private NetcdfWriter m_Output;

	protected static void addGlobalAttributes(NetcdfWriter p_NcFile) {
		/**
		 * Add global attributes.
		 */
		String productVersion = Application.getProductVersion();
		// Drops the last dot-separated part of the version, e.g. "2.4.1" becomes "2.4".
		productVersion = productVersion.substring(0, productVersion.lastIndexOf("."));
		NetcdfVarCreator.addStandardGlobalAttributes(p_NcFile, "JEM Data Converter",
			productVersion, "JEM");
	}

	public RasterToNetCDFModelProcessor(IRasterToNetCDFModel p_Model) {
		super("JEM Data Converter");

		m_Model = Preconditions.checkNotNull(p_Model);
	}

	private void beginTask(IProgressMonitor p_Monitor, String p_Message, int p_Work) {
		log.info(p_Message);
		p_Monitor.beginTask(p_Message, p_Work);
	}

	@Override
	public boolean contains(ISchedulingRule p_Rule) {
		return p_Rule instanceof RasterToNetCDFModelProcessor;
	}

	private IStatus initialize(IProgressMonitor p_Monitor) throws Exception {
		String path = m_Model.getOutputPath();
		ImmutableSet<INcVariable> variables = m_Model.getVariables();
		subTask(p_Monitor, "Initializing output dataset");
		File f = new File(path);
		if (f.exists()) {
			// An existing path must be a regular file that gets deleted, otherwise an
			// IllegalStateException is thrown; run turns it into an ERROR status.
			Preconditions.checkState(f.isFile() && FileUtil.deleteRecursive(f), "Unable to delete file! %s", path);
		}
		// Variables are only defined from here until m_Output.create() commits the header;
		// runLogic writes data only after that.
		m_Output = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, path);
		subTask(p_Monitor, "Adding NetCDF variables");
		Map<String, Variable> crsVariables = Maps.newHashMap();
		m_HeaderData = new WeakHashMap<INcVariable, NcVariableHeader>();
		int i = -1;
		for (INcVariable variable : variables) {
			i++;
			// Add NetCDF components
			{
				NcVariableHeader header = new NcVariableHeader(variable,
						variables.size() == 1 ? null : i);
				m_HeaderData.put(variable, header);
				final File referenceGridFile = header.getReferenceGridFile();
				// Reference grid readers come from the model's cache keyed by file; the Callable
				// builds a reader only when the cache has none for that file.
				final IRasterReader referenceGridReader = m_Model.getReaderCache().get(
					referenceGridFile, new Callable<IRasterReader>() {
						@Override
						public IRasterReader call() throws Exception {
							return new GeoToolsRasterReader(referenceGridFile, true);
						}
					});
				Number gridFillValue = referenceGridReader.getNoDataValue();
				// The fill value comes from the reference grid's no-data value. The variable's
				// NetCDF type then follows that fill value's runtime class, so a Float fill gives
				// a float variable.
				header.setFillValue(Util.getFillValueDefault(gridFillValue));
				header.setDataType(NetcdfVarCreator.NcDataType.fromClassType(header.getFillValue().getClass()));
				header.setCRS(referenceGridReader.getCerpCRS());
				header.setCoords(INcVariableHeader.Axis.X, ArrayUtils.toObject(referenceGridReader.getCoordsX()));
				header.setCoords(INcVariableHeader.Axis.Y, ArrayUtils.toObject(referenceGridReader.getCoordsY()));
				List<Variable> coordinateVariables = new java.util.ArrayList<Variable>();
				/**
				 * Create coordinate vars
				 */
				if (header.hasTime()) {
					final Variable timeVar = NetcdfVarCreator.createTimeVariable(m_Output,
						header.getTimeVarName(),
						header.getStartDate(),
						header.getTimeOffsets().length,
						header.getTimeStep(),
						false);
					coordinateVariables.add(timeVar);
				}
				final Variable yVar = NetcdfVarCreator.createYVariable(m_Output,
					header.getYVarName(),
					header.getCoordinateUnitString(),
					referenceGridReader.getSizeY(),
					header.isCRSProjected());
				coordinateVariables.add(yVar);
				final Variable xVar = NetcdfVarCreator.createXVariable(m_Output,
					header.getXVarName(),
					header.getCoordinateUnitString(),
					referenceGridReader.getSizeX(),
					header.isCRSProjected());
				coordinateVariables.add(xVar);
				/**
				 * Create Data variable.
				 */
				final Variable dataVar = NetcdfVarCreator.createDataVariable(m_Output,
					header.getDataType(),
					header.getDataVarName(),
					header.getDataVarName(),
					header.getDataVarUnits(),
					coordinateVariables,
					header.getFillValue());
				NetcdfVarCreator.addMinMaxAttributes(m_Output, header.getDataVarName(),
					header.getFillValue());
				if (p_Monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				// One CRS variable is kept per CRS variable name and shared by every data variable
				// that uses it. A failure here is only logged, and conversion goes on without
				// linking the CRS.
				try {
					String varName = NetcdfVarCreator.getCRSVariableName(header.getCRS());
					Variable var = null;
					if (!crsVariables.containsKey(Preconditions.checkNotNull(
						varName,
						"Variable name cannot be null."))) {
						var = NetcdfVarCreator.createCRSVariable(header.getCRS(), m_Output,
							header.getCoordinateUnit());
						crsVariables.put(NetcdfUtil.getName(var), var);
					} else {
						var = crsVariables.get(varName);
					}
					NetcdfVarCreator.assignCRSToDataVariable(m_Output, header.getCRS(),
						dataVar, var);
				} catch (Exception e) {
					log.error(MoreObjects.toStringHelper("Unable to create projection variable.")
						.add("crs", header.getCRS())
						.toString(), e);
				}
				addGlobalAttributes(m_Output);
			}
			if (p_Monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
		}
		subTask(p_Monitor, "Finalizing header");
		// Leaves define mode, after which runLogic can write values.
		m_Output.create();
		return Status.OK_STATUS;
	}

	@Override
	public boolean isConflicting(ISchedulingRule p_Rule) {
		return p_Rule instanceof RasterToNetCDFModelProcessor;
	}

	@Override
	protected IStatus run(IProgressMonitor p_Monitor) {
		// A work total of -1 is IProgressMonitor.UNKNOWN and gives an indeterminate progress bar
		// until runLogic sets the real total.
		beginTask(p_Monitor, "Initializing...", -1);
		try {
			IStatus status = initialize(p_Monitor);
			// A CANCEL result from initialize is returned as is, and no data is written.
			if (!status.isOK()) {
				log.warn("Did not initialize successfully: " + status, status.getException());
				return status;
			}
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
				"Unable to initialize JEM Data Converter.", e);
		}
		try {
			IStatus status = runLogic(p_Monitor);
			if (status.isOK()) {
				log.info("Completed successfully.");
			} else {
				log.error("Did not complete successfully: " + status, status.getException());
			}
			return status;
		} catch (Exception e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
				"Error encountered during conversion.", e);
		}
	}

	/**
	 * Writes every variable's time, coordinate and data values, then stores the min/max found
	 * along the way; it must run only after initialize has succeeded.
	 */
	private IStatus runLogic(IProgressMonitor p_Monitor) throws IOException, InvalidRangeException {

		int totalWork = 0;

		String path = m_Model.getOutputPath();
		ImmutableSet<INcVariable> variables = m_Model.getVariables();

		try {
			/**
			 * Calculate to-do work.
			 */
			for (INcVariable variable : variables) {
				NcVariableHeader header = m_HeaderData.get(variable);
				int xCoords = header.getCoords(INcVariableHeader.Axis.X).length;
				int yCoords = header.getCoords(INcVariableHeader.Axis.Y).length;
				int numGrids = variable.getEntries().size();
				// Work is counted in grid cells, e.g. a 100 x 50 grid with 3 entries adds 15000
				// units; each written chunk reports its cell count against this total.
				totalWork += (xCoords * yCoords * numGrids);
			}

			beginTask(p_Monitor, "Converting to NetCDF...", totalWork);
			for (INcVariable variable : variables) {
				String taskPrefix = "Variable '" + variable.getName() + "': ";
				if (p_Monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				NcVariableHeader header = m_HeaderData.get(variable);
				/*
				 * Output Time var
				 */
				if (header.hasTime()) {
					String message = taskPrefix + "Calculating and writing time information";
					subTask(p_Monitor, message);
					int[] times = header.getTimeOffsets();
					NetcdfVarWriter.writeTimeVariable(m_Output, header.getTimeVarName(), times);
					if (p_Monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
				}
				// Output coord variables
				final double[] xCoords;
				final double[] yCoords;
				{
					subTask(p_Monitor, taskPrefix + "Writing coord information");
					// Output coordinates
					xCoords = ArrayUtils.toPrimitive(header.getCoords(INcVariableHeader.Axis.X));
					yCoords = ArrayUtils.toPrimitive(header.getCoords(INcVariableHeader.Axis.Y));
					NetcdfVarWriter.writeCoordVariable(m_Output, header.getYVarName(), yCoords);
					NetcdfVarWriter.writeCoordVariable(m_Output, header.getXVarName(), xCoords);
				}
				// Output datasets
				if (p_Monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				{
					final Boolean readStrides = true;
					int numSteps = variable.getEntries().size();
					Iterator<INcEntry> iterator = variable.getEntries().iterator();
					int grid_i = 0;
					// grid_i is both the entry counter and the time index that this entry's data
					// goes into, so entry iteration order decides the time slots.
					while (grid_i < numSteps) {
						final String subTaskPrefix = taskPrefix + "Writing data " + (grid_i + 1)
								+ " of " + numSteps;
						subTask(p_Monitor, subTaskPrefix);

						// Each entry is read as a single data set from its file.
						final INcEntry entry = iterator.next();
						final File file = entry.getFile();
						final IRasterReader rasterReader = m_Model.getReaderCache().get(file,
							new Callable<IRasterReader>() {
								@Override
								public IRasterReader call() throws Exception {
									return new GeoToolsRasterReader(file, readStrides);
								}
							});
						final Number rasterFillValue = rasterReader.getNoDataValue();

						if (p_Monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}

						int[] size = null;
						// Only the first X and first Y coordinates are compared with the reference
						// grid. A mismatch throws, and the catch below turns it into an ERROR
						// status.
						Boolean isRasterMisalignment = xCoords[0] != rasterReader.getCoordsX()[0]
								|| yCoords[0] != rasterReader.getCoordsY()[0];
						if (isRasterMisalignment) {
							String refCorner = MoreObjects.toStringHelper("Point").add("x",
								xCoords[0]).add("y", yCoords[0]).toString();
							String thisCorner = MoreObjects.toStringHelper("Point").add("x",
								rasterReader.getCoordsX()[0]).add("y", rasterReader.getCoordsY()[0])
								.toString();
							throw new Exception(
								MoreObjects.toStringHelper("Raster coordinates are not aligned.")
									.add("file", file.getAbsolutePath())
									.add("refCorner", refCorner)
									.add("thisCorner", thisCorner)
									.toString());
						}

						Number[][] values = new Number[0][0];

						if (readStrides) {
							p_Monitor.subTask(subTaskPrefix);
							Rectangle preferredTileSize = rasterReader.getPreferredTileSize();
							// A 1 x 1 preferred tile counts as untiled, so whole rows are read,
							// one per chunk; otherwise chunks follow the tile size, e.g. 256 x
							// 256.
							boolean overrideSize = preferredTileSize.width == 1
									&& preferredTileSize.height == 1;
							int xChunkSize = overrideSize ? xCoords.length : preferredTileSize.width;
							int yChunkSize = overrideSize ? 1 : preferredTileSize.height;
							int[] origin = new int[] {
									0,
									0 };
							int[] chunkSize = new int[] {
									xChunkSize,
									yChunkSize };
							log.info(String.format("Chunk size: %s x %s", xChunkSize, yChunkSize));
							log.info(String.format("Total size: %s x %s", xCoords.length,
								yCoords.length));
							for (int y = 0; y < yCoords.length; y += yChunkSize) {
								// Edge chunks are cut to what remains, e.g. a 1000-wide grid with
								// 256-wide chunks reads x at 0, 256, 512 and 768, with a last
								// width of 232.
								chunkSize[1] = Math.min(yChunkSize, yCoords.length - y);
								// origin holds the window's top-left cell in x, y order and is
								// reset to column 0 at the start of each row band.
								origin[0] = 0;
								for (int x = 0; x < xCoords.length; x += xChunkSize) {
									chunkSize[0] = Math.min(xChunkSize, xCoords.length - x);
									final Rectangle window = new Rectangle(
										origin[0], origin[1], chunkSize[0], chunkSize[1]);
									// The returned values are indexed [row][column], as the copy
									// loop below reads them.
									values = rasterReader.getRasterData(window);
									/**
									 * Update data values.
									 */
									Util.replaceFillValues(values, rasterFillValue,
										header.getFillValue());
									header.updateMinMax(Util.calculateMinMax(values,
										header.getFillValue(), header.getMinMax()));
									Array writeArray = null;
									int[] origin_nd = new int[] {};
									if (header.hasTime()) {
										// NetCDF dimensions run time, y, x, so the origin and size
										// are given in y, x order (with the time index first), the
										// reverse of the window's x, y.
										origin_nd = new int[] {
												grid_i,
												origin[1],
												origin[0],
										};
										size = new int[] {
												1,
												chunkSize[1],
												chunkSize[0]
										};
									} else {
										origin_nd = new int[] {
												origin[1],
												origin[0]
										};
										size = new int[] {
												chunkSize[1],
												chunkSize[0]
										};
									}
									// The write array's type follows the raster reader's data
									// type, not the header's type.
									DataType dataType = NetcdfVarCreator.NcDataType.fromClassType(
										rasterReader.getRasterDataType()).getDataType();
									writeArray = Array.factory(dataType, size);
									Index index = writeArray.getIndex();
									for (int yIndex = 0; yIndex < chunkSize[1]; yIndex++) {
										for (int xIndex = 0; xIndex < chunkSize[0]; xIndex++) {
											if (header.hasTime()) {
												index.set(0, yIndex, xIndex);
											} else {
												index.set(yIndex, xIndex);
											}
											writeArray.setObject(index, values[yIndex][xIndex]);
										}
									}
									m_Output.write(m_Output.findVariable(header.getDataVarName()),
										origin_nd,
										writeArray);
									origin[0] += chunkSize[0];
									if (p_Monitor.isCanceled()) {
										return Status.CANCEL_STATUS;
									}
									// Progress is reported in cells, the same unit as totalWork.
									p_Monitor.worked(chunkSize[0] * chunkSize[1]);
								}
								// Moves the window down by the height of the band just written.
								origin[1] += chunkSize[1];
							}
						} else {
							values = rasterReader.getRasterData();
							Util.replaceFillValues(values, rasterFillValue, header.getFillValue());
							/**
							 * Update data min/max
							 */
							header.updateMinMax(Util.calculateMinMax(values, header.getFillValue(),
								header.getMinMax()));
							/*
							 * Write Values
							 */
							if (header.hasTime()) {
								size = new int[] {
										grid_i,
										-1,
										-1
								};
							} else {
								size = new int[] {
										-1,
										-1
								};
							}
							NetcdfVarWriter.writeDataVariable(m_Output, header.getDataVarName(),
								values, size, false);
							p_Monitor.worked(xCoords.length * yCoords.length);
						}
						grid_i++;
					}

				}
			}
			// The file is closed before writeMinMax reopens it by path.
			Util.close(m_Output);

			/*
			 * Open the file up in another operation to assign the "min" and "max" values for the
			 * data-vars.
			 */
			for (INcVariable variable : variables) {
				String task = "Update min, max for variable '" + variable.getName() + "'.";
				if (p_Monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				subTask(p_Monitor, task);
				NcVariableHeader header = m_HeaderData.get(variable);
				NetcdfVarWriter.writeMinMax(path, header.getDataVarName(), header.getMinMax(),
					header.getDataType());
			}
		} catch (Throwable t) {
			log.error("Error during conversion.", t);
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error during conversion: "
					+ t.getMessage(), t);
		} finally {
			// Runs on every exit, including the early cancel returns, so the writer is always
			// closed.
			Util.close(m_Output);
		}

		return Status.OK_STATUS;
	}

	/**
	 * Sends the message to both the log and the progress monitor.
	 */
	private void subTask(IProgressMonitor p_Monitor, String p_Message) {
		log.info(p_Message);
		p_Monitor.subTask(p_Message);
	}
}
