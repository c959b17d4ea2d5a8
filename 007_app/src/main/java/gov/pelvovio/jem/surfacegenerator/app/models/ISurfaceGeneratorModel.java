package gov.pelvovio.jem.surfacegenerator.app.models;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.model.interfaces.IModel;
import gov.pelvovio.jem.surfacegenerator.app.constants.GeometryMode;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.ISurfaceInterpolator;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.SurfaceInterpolatorType;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridXML;

import java.io.File;
import java.util.Optional;

/**
 * The surface generator model interface.
 *
 *
 */
public interface ISurfaceGeneratorModel extends IModel {
	NetcdfVarCreator.NcDataType getDataType();

	String getDataVariableName();

	/**
	 * Retrieve the fill value used in the netcdf output file.
	 *
	 * @return A number used as the fill value.
	 */
	Number getFillValue();

	/**
	 * Empty until a mode is set, since reset does not clear it and no default is assigned.
	 */
	Optional<GeometryMode> getGeometryMode();

	/**
	 * Retrieve identify object file.
	 *
	 * @return The identify object file.
	 */
	File getIdentifyObjectFile();

	/**
	 * Once set, the interpolator has already passed its own validity check.
	 */
	ISurfaceInterpolator getInterpolator();

	/**
	 * Get the output path.
	 *
	 * @return The output path.
	 */
	String getOutputPath();

	/**
	 * Returns the reference grid.
	 *
	 * @return The reference grid.
	 */
	ReferenceGridXML getReferenceGrid();

	/**
	 * Retrieve surface interpolator type option.
	 *
	 * @return The surface interpolator type option.
	 */
	Optional<SurfaceInterpolatorType> getSurfaceInterpolatorType();

	/**
	 * Retrieve surface points file.
	 *
	 * @return The surface points file.
	 */
	File getSurfacePointFile();

	/**
	 * Never null once set; may be empty when the units are unknown.
	 */
	String getUnits();

	/**
	 * Set the model to the initial state.
	 */
	void reset();

	/**
	 * The data type decides the fill value, so it must be set before getFillValue is called.
	 */
	void setDataType(NetcdfVarCreator.NcDataType p_DataType);

	void setDataVariableName(String p_Name);

	void setGeometryMode(GeometryMode p_Option);

	/**
	 * Throws if the file is missing or its root element is not an identify object document.
	 */
	void setIdentifyObjectFile(File p_File) throws Exception;

	void setInterpolator(ISurfaceInterpolator p_Interpolator);

	/**
	 * Set the output path.
	 *
	 * @param p_OutputPath
	 *            The output path.
	 */
	void setOutputPath(String p_OutputPath);

	/**
	 * Set reference grid.
	 *
	 * @param p_ReferenceGrid
	 *            Reference grid.
	 */
	void setReferenceGrid(ReferenceGridXML p_ReferenceGrid);

	/**
	 * Set surface interpolator type option.
	 *
	 * @param p_Option
	 *            The surface interpolator type.
	 */
	void setSurfaceInterpolatorType(SurfaceInterpolatorType p_Option);

	/**
	 * Set surface points file.
	 *
	 * @param p_File
	 *            The surface points file.
	 */
	void setSurfacePointsFile(File p_File);

	void setUnits(String p_Units);
}
