/*
 * Maps each supported coordinate reference system kind to a grid mapping name and three classes: a
 * NetCDF-Java projection, a project parameter mapping and a GeoTools operation method provider.
 * The create methods build these classes by reflection through their no-argument constructors, so
 * each call returns a new object. fromProjection works the other way, from a NetCDF-Java
 * projection back to a constant, by comparing class names. When several constants share a
 * projection class, the one declared first wins, so the order of the constants matters.
 */
package gov.pelvovio.jem.cerp.netcdf.constants;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import gov.pelvovio.jem.cerp.netcdf.crs.mapping.ProjectionParameterMapping;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.geotools.referencing.operation.projection.MapProjection;
import org.opengis.referencing.operation.OperationMethod;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.projection.AlbersEqualArea;
import ucar.unidata.geoloc.projection.LambertAzimuthalEqualArea;
import ucar.unidata.geoloc.projection.LambertConformal;
import ucar.unidata.geoloc.projection.LatLonProjection;
import ucar.unidata.geoloc.projection.Mercator;
import ucar.unidata.geoloc.projection.Orthographic;
import ucar.unidata.geoloc.projection.RotatedPole;
import ucar.unidata.geoloc.projection.Stereographic;
import ucar.unidata.geoloc.projection.TransverseMercator;
import ucar.unidata.geoloc.projection.VerticalPerspectiveView;

/**
 * Representation of Coordinate Reference System types.
 *
 */
public enum CRSType
{
    ALBERS_CONICAL_EQUAL_AREA("albers_conical_equal_area", AlbersEqualArea.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.AlbersEqualArea.class,
            org.geotools.referencing.operation.projection.AlbersEqualArea.Provider.class),
    /**
     * GEOGRAPHIC, ROTATED_POLE and VERTICAL_PERSPECTIVE use MapProjection.AbstractProvider as a
     * placeholder provider, which hasOperationMethod reports as having no operation method.
     */
    GEOGRAPHIC("geographic", LatLonProjection.class, gov.pelvovio.jem.cerp.netcdf.crs.mapping.Geographic.class,
            org.geotools.referencing.operation.projection.MapProjection.AbstractProvider.class),
    LAMBERT_AZIMUTHAL_EQUAL_AREA("lambert_azimuthal_equal_area", LambertAzimuthalEqualArea.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.LambertAzimuthalEqualArea.class,
            org.geotools.referencing.operation.projection.LambertAzimuthalEqualArea.Provider.class),
    /**
     * Both Lambert conformal constants share one grid mapping name and one projection class, and
     * differ only in the GeoTools provider (1SP versus 2SP). fromProjection resolves a
     * LambertConformal projection to LAMBERT_CONFORMAL_CONIC1 because it is declared first.
     */
    LAMBERT_CONFORMAL_CONIC1("lambert_conformal_conic", LambertConformal.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.LambertConformal.class,
            org.geotools.referencing.operation.projection.LambertConformal1SP.Provider.class),
    LAMBERT_CONFORMAL_CONIC2("lambert_conformal_conic", LambertConformal.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.LambertConformal.class,
            org.geotools.referencing.operation.projection.LambertConformal2SP.Provider.class),
    /**
     * MERCATOR1 and MERCATOR2 share the Mercator projection class, so fromProjection always
     * returns MERCATOR1 for a Mercator projection.
     */
    MERCATOR1("mercator", Mercator.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator1SP.class,
            org.geotools.referencing.operation.projection.Mercator1SP.Provider.class),
    MERCATOR2("mercator", Mercator.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator2SP.class,
            org.geotools.referencing.operation.projection.Mercator2SP.Provider.class),
    ORTHOGRAPHIC("orthographic", Orthographic.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.Orthographic.class,
            org.geotools.referencing.operation.projection.Orthographic.Provider.class),
    /**
     * POLAR_STEREOGRAPHIC and STEREOGRAPHIC share the Stereographic projection and mapping
     * classes, so fromProjection returns POLAR_STEREOGRAPHIC for either because it is declared
     * earlier.
     */
    POLAR_STEREOGRAPHIC("polar_stereographic", Stereographic.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.Stereographic.class,
            org.geotools.referencing.operation.projection.Stereographic.Provider.class),
    ROTATED_POLE("rotated_latitude_longitude", RotatedPole.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.RotatedPole.class,
            org.geotools.referencing.operation.projection.MapProjection.AbstractProvider.class),
    STEREOGRAPHIC("stereographic", Stereographic.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.Stereographic.class,
            org.geotools.referencing.operation.projection.Stereographic.Provider.class),
    TRANSVERSE_MERCATOR("transverse_mercator", TransverseMercator.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.TransverseMercator.class,
            org.geotools.referencing.operation.projection.TransverseMercator.Provider.class),
    VERTICAL_PERSPECTIVE("vertical_perspective", VerticalPerspectiveView.class,
            gov.pelvovio.jem.cerp.netcdf.crs.mapping.VerticlePerspective.class,
            org.geotools.referencing.operation.projection.MapProjection.AbstractProvider.class);

    /**
     * Several constants can share a name, such as "mercator", so the name alone does not identify
     * a constant.
     */
    private final String m_GridMappingName;
    /**
     * MapProjection.AbstractProvider here means the constant has no operation method.
     */
    private final Class<? extends OperationMethod> m_OperationMethodProvider;
    /**
     * fromProjection matches on the canonical name of this class.
     */
    private final Class<? extends Projection> m_Projection;
    private final Class<? extends ProjectionParameterMapping> m_ProjectionParameterMapping;

    /**
     * Scans values() in declaration order and returns the first constant whose projection class
     * has the same canonical name as the argument's runtime class, or empty if none matches. A
     * subclass of a listed class does not match, because the names must be equal. For example, a
     * Mercator instance always yields MERCATOR1.
     */
    public static Optional<CRSType> fromProjection(final Projection p_Projection)
    {
        // A null argument fails here with Guava's IllegalStateException.
        Preconditions.checkState(p_Projection != null);

        final String canonicalName = p_Projection.getClass().getCanonicalName();

        for (final CRSType type : CRSType.values())
        {
            final String thisCanonicalName = type.m_Projection.getCanonicalName();

            if (thisCanonicalName.equals(canonicalName))
            {
                return Optional.of(type);
            }

        }

        return Optional.empty();
    }

    /**
     * Runs once per constant when the enum is initialized, so a failed check stops the enum from
     * loading at all.
     */
    private CRSType(final String p_GridMappingName, final Class<? extends Projection> p_Projection, final Class<? extends ProjectionParameterMapping> p_ProjectionParameterMapping,
            final Class<? extends OperationMethod> p_OperationMethodProvider)
    {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(p_GridMappingName), "Invalid grid mapping name");
        Preconditions.checkArgument(p_ProjectionParameterMapping != null, "Projection parameter mapping invalid.");
        Preconditions.checkArgument(p_OperationMethodProvider != null, "Operation method provider invalid.");

        m_GridMappingName = p_GridMappingName;
        m_Projection = p_Projection;
        m_ProjectionParameterMapping = p_ProjectionParameterMapping;
        m_OperationMethodProvider = p_OperationMethodProvider;
    }

    /**
     * Reflective exceptions reach the caller unchanged. Callers check hasOperationMethod first for
     * the placeholder-provider constants, as the test does.
     */
    public OperationMethod createOperationMethod() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException
    {
        return this.m_OperationMethodProvider.getDeclaredConstructor().newInstance();
    }

    public Projection createProjection() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
    {
        // Returns null only when no projection class was given.
        if (m_Projection != null)
        {
            return this.m_Projection.getDeclaredConstructor().newInstance();

        }

        return null;
    }

    public ProjectionParameterMapping createProjectionParameterMapping() throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException
    {
        return this.m_ProjectionParameterMapping.getDeclaredConstructor().newInstance();
    }

    public String getGridMappingName()
    {
        return m_GridMappingName;
    }

    /**
     * Returns true unless the provider is exactly MapProjection.AbstractProvider, compared by
     * canonical name. It returns false for GEOGRAPHIC, ROTATED_POLE and VERTICAL_PERSPECTIVE.
     */
    public boolean hasOperationMethod()
    {
        final String canonicalName = MapProjection.AbstractProvider.class.getCanonicalName();

        return !m_OperationMethodProvider.getCanonicalName().equals(canonicalName);
    }
}
