/*
 * Converts between Geotools CRS objects and NetCDF Projection objects. createProjection chooses a
 * mapping class by searching the text of a projected CRS's conversion math transform for known
 * method names, and that class then builds the Projection. A geographic CRS maps straight to
 * LatLonProjection. isLatLon answers the question from the Projection side by deferring to
 * ProjectionImpl.
 */
package gov.pelvovio.jem.cerp.netcdf.crs.factory;

import com.google.common.base.Preconditions;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.AlbersEqualArea;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.LambertAzimuthalEqualArea;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.LambertConformal;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator1SP;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.Mercator2SP;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.Orthographic;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.Stereographic;
import gov.pelvovio.jem.cerp.netcdf.crs.mapping.TransverseMercator;

import org.opengis.referencing.crs.GeographicCRS;
import org.opengis.referencing.crs.ProjectedCRS;
import org.opengis.referencing.crs.SingleCRS;

import ucar.unidata.geoloc.Projection;
import ucar.unidata.geoloc.ProjectionImpl;
import ucar.unidata.geoloc.projection.LatLonProjection;

public final class Projections {

    /**
     * Create an instance of {@link Projection}.
     *
     * @param p_CerpCRS The CerpCRS instance.
     *
     * @return The newly created {@link Projection} instance.
     *
     * @throws Exception if the projection type cannot be identified.
     *
     */
    public static Projection createProjection(CerpCRS p_CerpCRS) throws Exception {
        Preconditions.checkNotNull(p_CerpCRS, "CRS required.");
        SingleCRS geotoolsCRS = p_CerpCRS.getGeotoolsCRS();
        // Branches are tried in order and the first contains match wins. For example, any
        // transform text containing "Stereographic", polar or oblique alike, reaches the
        // Stereographic mapping.
        if (geotoolsCRS instanceof ProjectedCRS) {
            String str = ((ProjectedCRS) geotoolsCRS).getConversionFromBase().getMathTransform().toString();

            if (str.contains("Transverse_Mercator")) {
                return new TransverseMercator().createProjection(geotoolsCRS);
            }
            else if (str.contains("Albers_Conic_Equal_Area")) {
                return new AlbersEqualArea().createProjection(geotoolsCRS);
            }
            else if (str.contains("Lambert_Azimuthal_Equal_Area")) {
                return new LambertAzimuthalEqualArea().createProjection(geotoolsCRS);
            }
            else if (str.contains("Mercator_1SP") || geotoolsCRS.toString().contains("Pseudo-Mercator")) {
                return new Mercator1SP().createProjection(geotoolsCRS);
            }
            else if (str.contains("Mercator_2SP")) {
                return new Mercator2SP().createProjection(geotoolsCRS);
            }
            else if (str.contains("Orthographic")) {
                return new Orthographic().createProjection(geotoolsCRS);
            }
            else if (str.contains("Stereographic")) {
                return new Stereographic().createProjection(geotoolsCRS);
            }
            else if (str.contains("Lambert_Conformal_Conic_1SP") || str.contains("Lambert_Conformal_Conic_2SP")) {
                return new LambertConformal().createProjection(geotoolsCRS);
            }
        }
        else if (geotoolsCRS instanceof GeographicCRS) {
            // A geographic CRS is answered with a default LatLonProjection, without consulting any
            // mapping class.
            return new LatLonProjection();
        }
        // Reached by a projected CRS whose transform text matched none of the names; the message
        // adds the conversion's name to identify the method.
        throw new Exception("Unable to identify projection type, projection Name="
                            + ((ProjectedCRS) geotoolsCRS).getConversionFromBase().getName());
    }

    /**
     * Check whether a projection is a latitude longitude projection.
     *
     * @param p_Projection  The {@link Projection} instance.
     *
     * @return True if the Projection instance is in latitude longitude projection; false otherwise.
     *
     * @precondition p_Projection is a ProjectionImpl.
     */
    public static boolean isLatLon(Projection p_Projection) {

        // instanceof is false for null, so a null projection also fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(p_Projection instanceof ProjectionImpl, "ProjectionImpl required.");

        ProjectionImpl projectionImpl = (ProjectionImpl) p_Projection;
        return projectionImpl.isLatLon();
    }
}
