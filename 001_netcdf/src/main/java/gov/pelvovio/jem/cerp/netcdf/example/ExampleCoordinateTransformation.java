/*
 * For each variable that has X and Y coordinate variables, builds its CRS in two ways and prints
 * both. One comes from the dataset metadata, the other from the WKT in its esri_pe_string
 * attribute. It then takes one random grid point and transforms it to WGS84 and back. The printed
 * distance between the original point and the round-trip result shows how much precision the
 * transformation loses.
 */
package gov.pelvovio.jem.cerp.netcdf.example;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.CoordinateTransformer;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

import ucar.nc2.Attribute;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;

/**
 * 
 * Transforms a random coordinate of each gridded variable to WGS84 and back.
 *
 */
class ExampleCoordinateTransformation
{
    public static void execute(String p_InputFile) throws Exception
    {
        // The dataset is closed when the loop ends or an exception escapes.
        try (NetcdfDataset dataset = NetcdfDatasets.openDataset(p_InputFile))
        {
            List<Variable> variables = dataset.getVariables();
            for (Variable variable : variables)
            {
                String variableName = NetcdfUtil.getName(variable);

                // A null X or Y variable marks the variable as not gridded, and the empty branch
                // below skips it.
                Variable xVariable = NetcdfVarReader.getXVariable(dataset, variableName);
                Variable yVariable = NetcdfVarReader.getYVariable(dataset, variableName);

                // Skip any variables that do not have valid X, Y values
                if (xVariable == null || yVariable == null)
                    ;
                else
                {
                    // Uses the CRS recorded in the dataset for this variable name.
                    CerpCRS cerpCRS = CerpCRSFactory.getCerpCRS(dataset, variableName);

                    System.out.println("Variable: " + variableName);
                    System.out.println("\tCRS: " + cerpCRS.getGeotoolsCRS());

                    // Each gridded variable is expected to carry this WKT attribute, matched
                    // without regard to case.
                    Attribute attribute     = variable.findAttributeIgnoreCase("esri_pe_string");
                    CerpCRS   cerpCRSFromWKT = CerpCRSFactory.getCerpCRSFromWKT(attribute.getStringValue());

                    System.out.println("\tCRS from WKT: " + cerpCRSFromWKT.getGeotoolsCRS());

                    // WGS84 is requested as "EPSG:4326", with the prefix.
                    CerpCRS wgs84 = CerpCRSFactory.getCerpCRS("EPSG:4326");

                    // Create a transformer between the two.
                    CoordinateTransformer toLatLon   = new CoordinateTransformer(cerpCRS, wgs84);
                    // Two transformers are needed because each one converts in a single direction.
                    CoordinateTransformer fromLatLon = new CoordinateTransformer(wgs84, cerpCRS);

                    // Get a random sample coordinate within the valid range of the X and Y coordinate variables.
                    int xIndex = (int) Math.floor(Math.random() * ExampleConstants.NUM_X_COORDS);
                    int yIndex = (int) Math.floor(Math.random() * ExampleConstants.NUM_Y_COORDS);

                    // Each read() loads the whole coordinate array; only one value is taken from
                    // it.
                    float x = xVariable.read().getFloat(xIndex);
                    float y = yVariable.read().getFloat(yIndex);

                    Coordinate pickedCoordinate = new Coordinate(x, y);
                    System.out.println("\tPicked coordinate:                " + pickedCoordinate);

                    Coordinate latLonCoordinate = toLatLon.transform(pickedCoordinate);
                    System.out.println("\tTransformed to WGS84 coordinate:  " + latLonCoordinate);

                    Coordinate nativeCoordinate = fromLatLon.transform(latLonCoordinate);
                    System.out.println("\tTransformed to native coordinate: " + nativeCoordinate);

                    // Both transformers use the same pair of CRSs, so a value near zero means
                    // little precision was lost.
                    System.out.println("\tTransformation error (distance):  " + nativeCoordinate.distance(pickedCoordinate));
                }
            }
        }
    }
}
