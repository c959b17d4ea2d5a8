package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.constants.CRSType;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMapping;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Optional;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.util.Parameter;

/**
 * A Factory class that creates a {@link ProjectionParameterMapping} from a {@link Projection} instance.
 *
 */
public final class ProjectionParamMappingFactory {

    /**
     * Picks the mapping for a known CRS type, switching Mercator to the two-standard-parallel form
     * when needed.
     */
    private static ProjectionParameterMapping createProjectionParameterMapping(Projection p_Projection, CRSType p_CRSType)
            throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
            NoSuchMethodException, SecurityException {

        // A Mercator projection with a standard parallel uses the two standard parallel variant
        if (p_CRSType.equals(CRSType.MERCATOR1) || p_CRSType.equals(CRSType.MERCATOR2)) {
            List<Parameter> params = p_Projection.getProjectionParameters();
            for (Parameter parameter : params) {
                // The parameter name is matched exactly and is case sensitive.
                if (parameter.getName().equals("standard_parallel")) {
                    return CRSType.MERCATOR2.createProjectionParameterMapping();
                }
            }
        }
        return p_CRSType.createProjectionParameterMapping();

    }
    /**
     * Create an instance of {@link ProjectionParameterMapping}.
     *
     * @param p_Projection The {@link Projection} instance used to perform the mapping.
     *
     * @return The newly created {@link ProjectionParameterMapping} instance.
     *
     * @throws Exception
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InstantiationException
     *
     * @precondition p_Projection != NULL
     */
    public static ProjectionParameterMapping createProjectionParamMapping(final Projection p_Projection) throws Exception {

        Preconditions.checkNotNull(p_Projection, "Projection required.");

        // A direct match on the projection comes first; the grid mapping name is checked only when
        // that fails.
        Optional<CRSType> crsTypeOpt = CRSType.fromProjection(p_Projection);
        if (crsTypeOpt.isPresent()) {
            return createProjectionParameterMapping(p_Projection, crsTypeOpt.get());
        } else {
            String gridMappingName = getGridMappingName(p_Projection);
            if (gridMappingName != null) {
                for (CRSType crsType : CRSType.values()) {
                    // The first CRSType, in declaration order, whose grid mapping name matches
                    // ignoring case wins.
                    if (gridMappingName.equalsIgnoreCase(crsType.getGridMappingName())) {
                        return createProjectionParameterMapping(p_Projection, crsType);
                    }
                }
            }
        }

        // Reached when neither lookup finds a type, including when the projection has no
        // "grid_mapping_name" parameter.
        throw new IllegalArgumentException("Could not find mapping between NetCDF and Geotools Parameters");
    }

    /**
     * Returns the first "grid_mapping_name" value, or null if the projection has none.
     */
    private static String getGridMappingName(Projection p_Projection) {
        List<Parameter> paraList = p_Projection.getProjectionParameters();
        for (Parameter par : paraList) {
            if (par.getName().equals("grid_mapping_name")) {
                return par.getStringValue();
            }
        }

        return null;
    }
}
