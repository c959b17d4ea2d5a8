/*
 * Builds a CerpCRS, which wraps a GeoTools CRS, from NetCDF metadata. The file-based entry point
 * finds the data variable and takes coordinate units from the first coordinate variable whose
 * units are not a date unit. If the data variable has an esri_pe_string attribute, it returns a
 * CRS built from that WKT; otherwise it follows the grid_mapping attribute to a mapping variable.
 * Both public entry points then look up a projection by mapping name and copy matching attributes
 * of the mapping variable into the projection's own parameter list, which is changed in place.
 * They then add ellipsoid and false easting/northing parameters and hand projection and units to
 * the private builder.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.crs.factory;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.GeotoolsCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.util.UGCoordinate;
import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.units.SimpleUnit;
import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;
import ucar.units.Unit;
import ucar.units.UnitFormat;
import ucar.units.UnitFormatManager;

public final class CerpCRSFactoryUG {

    private static final Logger log = Logger.getLogger(CerpCRSFactoryUG.class);

    /**
     * Get a CRS from NetcdfFile
     * @param p_NetcdfFile
     * @param p_DataVariableName
     * @return
     * @throws Exception
     */
    public static CerpCRS getCerpCRS(NetcdfFile p_NetcdfFile, String p_DataVariableName) throws Exception {
        Preconditions.checkNotNull(p_NetcdfFile, "NetCDF file required.");
        gov.pelvovio.jem.cerp.netcdf.util.Preconditions.checkArgumentNCObjectName(p_DataVariableName);
        // Set before any GeoTools CRS is built so that axes come out in x/y order; the private
        // builder sets it again.
        System.setProperty("org.geotools.referencing.forceXY", "true");
        // find the data variable.
        Variable dataVar = (Variable) Preconditions.checkNotNull(p_NetcdfFile.findVariable(p_DataVariableName),
                "Data variable '%s' does not exist", p_DataVariableName);
        // find the coordinate variables.
        List<UGCoordinate> dims = NetcdfVarReaderUG.getCoordinatesVariableNames(p_NetcdfFile, p_DataVariableName);
        // Stays null if no coordinate qualifies below; the private builder's null check then
        // throws, unless an esri_pe_string returns first.
        Unit coordUnits = null;
        UnitFormat format = UnitFormatManager.instance();
        for (UGCoordinate dim : dims) {
            Variable tempVar = p_NetcdfFile.findVariable(dim.getName());
            // Date-unit coordinates such as time are skipped, and only the first qualifying
            // coordinate counts: for coordinates time, x and y with x in "m", the units are
            // metres.
            if (tempVar.isCoordinateVariable() && !SimpleUnit.isDateUnit(tempVar.getUnitsString())) {
                coordUnits = format.parse(tempVar.getUnitsString());
                break;
            }
        }
        // look for esri_pe_string.
        Attribute esriPeStringAttr = dataVar.findAttribute("esri_pe_string");
        // A WKT string takes precedence, so grid_mapping is never read and the units found above
        // go unused on this path.
        if (esriPeStringAttr != null) {
            return CerpCRSFactory.getCerpCRSFromWKT(esriPeStringAttr.getStringValue());
        }
        // Now look for grid mapping variable.
        Attribute gridMapping = (Attribute) Preconditions.checkNotNull(dataVar.findAttribute("grid_mapping"),
                "No esri_pe_string or grid_mapping attributes found for the variable '%s'.", p_DataVariableName);
        Variable gridMappingVar = p_NetcdfFile.findVariable(gridMapping.getStringValue());
        Attribute gridMappingNameAttr = (Attribute) Preconditions.checkNotNull(
                gridMappingVar.findAttribute("grid_mapping_name"),
                "Attribute grid_mapping_name not found for projection variable '%s'.", gridMapping.getStringValue());
        // createProjection returns null for a mapping name it does not support, and that null
        // becomes an exception with the name in its message.
        Projection projection = (Projection) Preconditions.checkNotNull(
                CerpCRSFactory.createProjection(gridMappingNameAttr.getStringValue()), "Unsupported projection: %s",
                gridMappingNameAttr.getStringValue());
        // Now create a new parameter list based on the original parameter list, using the attributes from grid mapping variable.
        List<Parameter> newProjParams = new ArrayList<Parameter>();
        // This is the projection's own list, not a copy made here; it is cleared and refilled
        // below, so the projection instance ends up carrying the file's values.
        List<Parameter> projParams = projection.getProjectionParameters();
        newProjParams.add(new Parameter("grid_mapping_name", gridMappingNameAttr.getStringValue()));
        // Only parameters the projection already declares are looked for, so any other attributes
        // on the mapping variable are ignored.
        for (Parameter param : projParams) {
            Attribute tempAttr = gridMappingVar.findAttribute(param.getName());
            if (tempAttr != null) {
                String attrName = NetcdfUtil.getName(tempAttr);
                if (tempAttr.isString()) {
                    String stringValue = tempAttr.getStringValue();
                    // A numeric string such as "500000" becomes a double parameter; any other
                    // string is kept as text and a warning is logged.
                    try {
                        newProjParams.add(
                                new Parameter(attrName, Double.parseDouble(stringValue)));
                    } catch (Throwable t) {
                        log.warn(String.format("Not parseable as a double: %s, %s", stringValue, t.getMessage()));
                        newProjParams.add(new Parameter(attrName, stringValue));
                    }
                } else {
                    // Non-string attributes are converted to double, keeping all their values
                    // (such as two standard parallels).
                    newProjParams.add(new Parameter(attrName, (double[]) tempAttr.getValues().get1DJavaArray(double.class)));
                }
            }
        }
        // add ellipsoid param.
        CerpCRSFactory.addEllipsoidParameters(gridMappingVar, projection, newProjParams);
        String projectionName = gridMappingNameAttr.getStringValue();
        CerpCRSFactory.addFalseEastingAndNorthing(gridMappingVar, projectionName, coordUnits, format, newProjParams);
        // now get rid of original parameters and add new parameters.
        projParams.clear();
        // The refill has to follow the loop above, because that loop iterates the same list that
        // is cleared here.
        for (int i = 0; i < newProjParams.size(); i++) {
            projParams.add(newProjParams.get(i));
        }
        // Hands the mutated projection to the private builder, which rejects a null projection or
        // null units.
        return getCerpCRS(projection, coordUnits);
    }

    /**
     * Returns a geospatial reference system given a projection and coordinate units.
     * @param p_Projection
     * @param p_CoordUnits
     * @return
     * @throws Exception
     */
    private static CerpCRS getCerpCRS(Projection p_Projection, Unit p_CoordUnits) throws Exception {
        System.setProperty("org.geotools.referencing.forceXY", "true");
        Preconditions.checkNotNull(p_Projection);
        Preconditions.checkNotNull(p_CoordUnits);
        CerpCRS tempCRS = new CerpCRS(
                GeotoolsCRSFactory.createGeotoolsCRS(
                        p_Projection, p_CoordUnits),
                Optional.empty());
        return tempCRS;
    }
    /**
     * Get the CRS given a CF compliant grid mapping variable and coordinate units.
     * @param p_Variable
     * @param p_CoordUnits
     * @return
     * @throws Exception
     */
    public static CerpCRS getCerpCRS(Variable p_Variable, String p_CoordUnits) throws Exception {
        UnitFormat format = UnitFormatManager.instance();
        // Units come from the caller's string, for example "m", instead of from coordinate
        // variables.
        Unit coordUnits = format.parse(p_CoordUnits);
        Variable gridMappingVar = p_Variable;
        String varName = NetcdfUtil.getName(p_Variable);
        // The projection is looked up by the variable's own name, not by a grid_mapping_name
        // attribute, so a variable whose name is not a supported mapping throws below.
        Projection projection = CerpCRSFactory.createProjection(varName);
        Preconditions.checkNotNull(projection, "Unsupported projection: " + varName);
        List<Parameter> newProjParams = new ArrayList<Parameter>();
        List<Parameter> projParams = projection.getProjectionParameters();
        newProjParams.add(new Parameter("grid_mapping_name", varName));
        for (Parameter param : projParams) {
            String attrName = param.getName();
            Attribute tempAttr = gridMappingVar.findAttribute(attrName);
            if (tempAttr != null) {
                if (tempAttr.isString()) {
                    String stringValue = tempAttr.getStringValue();
                    try {
                        newProjParams.add(
                                new Parameter(attrName, Double.parseDouble(stringValue)));
                    } catch (Throwable t) {
                        log.warn(String.format("Not parseable as a double: %s, %s", stringValue, t.getMessage()));
                        newProjParams.add(new Parameter(attrName, stringValue));
                    }
                } else {
                    // Array-valued attributes keep every value, so two standard parallels 27.5 and
                    // 35 become one two-element parameter.
                    newProjParams.add(new Parameter(attrName, (double[]) tempAttr.getValues().get1DJavaArray(double.class)));
                }
            }
        }
        // add ellipsoid param.
        CerpCRSFactory.addEllipsoidParameters(gridMappingVar, projection, newProjParams);
        String projectionName = varName;
        CerpCRSFactory.addFalseEastingAndNorthing(gridMappingVar, projectionName, coordUnits, format, newProjParams);
        // now get rid of original parameters and add new parameters.
        projParams.clear();
        for (int i = 0; i < newProjParams.size(); i++) {
            projParams.add(newProjParams.get(i));
        }
        // Builds the same way as the file-based path once the parameter list has been replaced.
        return getCerpCRS(projection, coordUnits);
    }
}
