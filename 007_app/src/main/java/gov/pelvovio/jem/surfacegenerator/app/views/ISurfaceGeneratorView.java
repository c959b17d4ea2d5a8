package gov.pelvovio.jem.surfacegenerator.app.views;

import com.google.common.collect.BiMap;

import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.view.interfaces.IView;
import gov.pelvovio.jem.surfacegenerator.app.constants.GeometryMode;
import gov.pelvovio.jem.surfacegenerator.app.constants.IntersectionType;
import gov.pelvovio.jem.surfacegenerator.app.models.interpolation.SurfaceInterpolatorType;
import gov.pelvovio.jem.xml.referencegrid.ReferenceGridXML;

/**
 * View interface for the surface generator.
 */
public interface ISurfaceGeneratorView extends IView {

    /**
     * Get the data type selected.
     * @return data type selected
     */
    NetcdfVarCreator.NcDataType getDataType();

    /**
     * Get the user entered data variable name.
     * @return data variable name
     */
    public String getDataVariableName();

    /**
     * Get the selected geometry mode option.
     * @return geometry mode option
     */
    GeometryMode getGeometryModeSelected();

    /**
     * Get the identify object path.
     * @return identify object path
     */
    String getIdentifyObjectPath();

    /**
     * Get the select intersection type.
     * @return intersection type
     */
    IntersectionType getIntersectionTypeSelected();

    /**
     * Get the output path.
     * @return output path
     */
    String getOutputPath();

    /**
     * Get the selected reference grid.
     * @return reference grid
     */
    ReferenceGridXML getReferenceGrid();

    /**
     * Get the selected interpolation type.
     * @return interpolation type selected
     */
    SurfaceInterpolatorType getSurfaceInterpolatorTypeSelected();

    /**
     * Get the surface points path.
     * @return surface points path
     */
    String getSurfacePointsPath();

    /**
     * Get the units.
     * @return units
     */
    String getUnits();

    /**
     * Set the available data types.
     * @param p_Choices choices
     */
    void setDataTypes(BiMap<String, NetcdfVarCreator.NcDataType> p_Choices, String p_Selection);

    /**
     * Set the data variable name.
     * @param p_Name name
     */
    public void setDataVariableName(String p_Name);

    /**
     * Set the selected geometry mode option.
     * @param p_Option geometry mode option
     */
    void setGeometryModeSelected(GeometryMode p_Option);

    /**
     * Set the identify object path.
     * @param p_Path path
     */
    void setIdentifyObjectPath(String p_Path);

    /**
     * Set the selected intersection option.
     * @param p_IntersectionTypeSelected intersection option
     */
    void setIntersectionTypeSelected(IntersectionType p_IntersectionTypeSelected);

    /**
     * Set the output path.
     * @param p_Path path
     */
    void setOutputPath(String p_Path);

    /**
     * Set the list of reference grids.
     * @param p_Choices choices
     */
    void setReferenceGrids(BiMap<String, ReferenceGridXML> p_Choices, String p_Selection);

    /**
     * Set if the run button should be enabled.
     * @param p_Enabled if the run button should be enabled
     */
    void setRunEnabled(Boolean p_Enabled);

    /**
     * Set the selected interpolation type.
     * @param p_Option interpolation type
     */
    void setSurfaceInterpolatorTypeSelected(SurfaceInterpolatorType p_Option);

    /**
     * Set the surface points file path.
     * @param p_Path path
     */
    void setSurfacePointsPath(String p_Path);

    /**
     * Set the units.
     * @param p_Units units
     */
    void setUnits(String p_Units);
}
