/*
 * Holds the settings for one surface generation run: the points file, the identify-object XML
 * file, the reference grid, the NetCDF variable name, units and data type, the output path, the
 * interpolator, the geometry mode and the interpolator type. Most setters check their argument as
 * it arrives and reject bad input with Guava precondition exceptions, keeping the previous value.
 * validateModel then checks that the whole set is present and consistent, so it should run after
 * all setters and before the settings are used. The constructor calls reset, so a new model starts
 * from the same defaults a reset gives.
 */
package gov.pelvovio.jem.surfacegenerator.app.models.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.MoreObjects;
import com.google.common.base.MoreObjects.ToStringHelper;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.everview.dataviewer.util.xml.IdentifyObjectsXML;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;
import gov.pelvovio.jem.internal.xml.XMLUtil;
import gov.pelvovio.jem.surfacegenerator.app.constants.GeometryMode;
import gov.pelvovio.jem.surfacegenerator.app.models.ISurfaceGeneratorModel;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.ISurfaceInterpolator;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.SurfaceInterpolatorType;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridXML;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * The surface generator model implementation.
 *
 *
 */
public class SurfaceGeneratorModel extends AbstractModel implements ISurfaceGeneratorModel {
	private NetcdfVarCreator.NcDataType m_DataType;
	private String m_DataVariableName;
	private GeometryMode m_GeometryMode;
	private File m_IdentifyObjectFile;
	private ISurfaceInterpolator m_Interpolator;
	private String m_OutputPath;
	private ReferenceGridXML m_ReferenceGrid;
	private SurfaceInterpolatorType m_SurfaceInterpolatorType;
	private File m_SurfacePointsFile;

	private String m_Units;

	public SurfaceGeneratorModel() {
		reset();
	}

	@Override
	public NetcdfVarCreator.NcDataType getDataType() {
		return m_DataType;
	}

	@Override
	public String getDataVariableName() {
		return m_DataVariableName;
	}

	@Override
	public Number getFillValue() {
		// Derived from the data type, so setDataType must be called first; until then m_DataType
		// is null and this call throws NullPointerException.
		return getDataType().fillValueDefault();
	}

	@Override
	public Optional<GeometryMode> getGeometryMode() {
		// Empty until setGeometryMode is given a non-null value; the setter accepts null, so it
		// can be emptied again.
		return Optional.ofNullable(m_GeometryMode);
	}

	@Override
	public File getIdentifyObjectFile() {
		return m_IdentifyObjectFile;
	}

	@Override
	public ISurfaceInterpolator getInterpolator() {
		return m_Interpolator;
	}

	@Override
	public String getOutputPath() {
		return m_OutputPath;
	}

	@Override
	public ReferenceGridXML getReferenceGrid() {
		return m_ReferenceGrid;
	}

	@Override
	public Optional<SurfaceInterpolatorType> getSurfaceInterpolatorType() {
		return Optional.ofNullable(m_SurfaceInterpolatorType);
	}

	@Override
	public File getSurfacePointFile() {
		return m_SurfacePointsFile;
	}

	@Override
	public String getUnits() {
		return m_Units;
	}

	@Override
	public void reset() {
		// Name and units become empty strings rather than null; the other fields listed here
		// become null, so validateModel fails until each is set again.
		m_SurfacePointsFile = null;
		m_IdentifyObjectFile = null;
		m_DataVariableName = "";
		m_Units = "";
		m_ReferenceGrid = null;
		m_OutputPath = null;
		m_DataType = null;
		m_Interpolator = null;
	}

	@Override
	public void setDataType(NetcdfVarCreator.NcDataType p_DataType) {
		// checkNotNull returns its argument, so null is rejected with NullPointerException before
		// anything is assigned.
		m_DataType = checkNotNull(p_DataType);
	}

	@Override
	public void setDataVariableName(String p_Name) {
		// Rejects null and ""; a whitespace-only name passes here and is left to the NetCDF name
		// check in validateModel.
		checkArgument(!Strings.isNullOrEmpty(p_Name), "Data variable name cannot be empty.");
		m_DataVariableName = p_Name;
	}

	@Override
	public void setGeometryMode(GeometryMode p_Option) {
		m_GeometryMode = p_Option;
	}

	@Override
	public void setIdentifyObjectFile(File p_File) throws Exception {
		// A null file throws NullPointerException and a missing file throws
		// IllegalArgumentException; only then is the XML document type inspected.
		checkArgument(checkNotNull(p_File).exists(), "Identify object file does not exist.");

		IdentifyObjectsXML identifyObjectsXML = new IdentifyObjectsXML();

		// The primary root name goes first, so the error message below names it; the alternate
		// names are accepted too.
		List<String> types = Lists.newArrayList(identifyObjectsXML.getRootName());
		types.addAll(Arrays.asList(identifyObjectsXML.getAlternateRootNames()));

		String filePath = p_File.getAbsolutePath();

		// The first matching type stores the file and returns; if none match, the exception below
		// is thrown and the earlier file is kept.
		for (String type : types) {
			if (XMLUtil.isDocType(filePath, type)) {
				m_IdentifyObjectFile = p_File;
				return;
			}
		}

		throw new IllegalArgumentException(String.format("Not an identify object file. Must be of type %s", types.get(0)));
	}

	@Override
	public void setInterpolator(ISurfaceInterpolator p_Interpolator) {
		// The interpolator must be non-null and report isValid; otherwise an exception is thrown
		// and the earlier interpolator stays in place.
		checkArgument(checkNotNull(p_Interpolator).isValid());
		m_Interpolator = p_Interpolator;
	}

	@Override
	public void setOutputPath(String p_OutputPath) {
		checkArgument(!Strings.isNullOrEmpty(p_OutputPath), "Output path must be specified.");
		// Emptiness is checked before trimming, so a whitespace-only path passes here and is
		// stored as "", which validateModel then rejects.
		m_OutputPath = p_OutputPath.trim();
	}

	@Override
	public void setReferenceGrid(ReferenceGridXML p_ReferenceGrid) {
		m_ReferenceGrid = checkNotNull(p_ReferenceGrid, "Reference grid does not exist.");
	}

	@Override
	public void setSurfaceInterpolatorType(SurfaceInterpolatorType p_Option) {
		m_SurfaceInterpolatorType = p_Option;
	}

	@Override
	public void setSurfacePointsFile(File p_File) {
		// Only existence is checked here; unlike the identify object file, the content is not
		// inspected.
		checkArgument(checkNotNull(p_File).exists(), "Surface points file does not exist.");
		m_SurfacePointsFile = p_File;
	}

	@Override
	public void setUnits(String p_Units) {
		// Empty units are allowed; only null is rejected.
		m_Units = checkNotNull(p_Units);
	}

	@Override
	public String toString() {
		ToStringHelper helper = MoreObjects.toStringHelper(this)
				.add("dataVarName", m_DataVariableName)
				.add("units", m_Units)
				.add("dataType", m_DataType);

		// File paths are shown as absolute paths, and only once set.
		if (m_SurfacePointsFile != null) {
			helper.add("pointsFile", m_SurfacePointsFile.getAbsolutePath());
		}

		if (m_IdentifyObjectFile != null) {
			helper.add("identifyObjectFile", m_IdentifyObjectFile.getAbsolutePath());
		}

		return helper.add("referenceGrid", m_ReferenceGrid)
				.add("outputFile", m_OutputPath)
				.toString();
	}

	@Override
	public void validateModel() throws Exception {
		// Checks run in order and the first failure throws: a null file gives
		// NullPointerException, while a file deleted since it was set gives IllegalStateException.
		checkState(checkNotNull(m_SurfacePointsFile).exists(), "Surface points file does not exist or not specified.");
		checkState(checkNotNull(m_IdentifyObjectFile).exists(), "Identify object file does not exist or not specified.");
		checkNotNull(m_ReferenceGrid, "Reference grid not specified.");
		checkState(NetcdfUtil.isValidNetcdfObjectName(m_DataVariableName), "Invalid NetCDF variable name: %s.", m_DataVariableName);
		checkNotNull(m_Units, "Units cannot be null.");
		checkState(!Strings.isNullOrEmpty(m_OutputPath), "Output file not specified.");
		checkNotNull(m_DataType, "Data type is not set.");
		checkNotNull(m_Interpolator, "Surface interpolator not specified.");
		// Geometry mode and interpolator type must be non-null here, even though their getters
		// return Optional.
		checkNotNull(m_GeometryMode, "Geometry mode is not set.");
		checkNotNull(m_SurfaceInterpolatorType, "Surface interpolation type is not set.");
	}
}
