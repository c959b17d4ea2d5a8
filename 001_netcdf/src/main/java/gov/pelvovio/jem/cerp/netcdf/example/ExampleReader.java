package gov.pelvovio.jem.cerp.netcdf.example;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.util.Arrays;
import java.util.Date;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Section;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.units.DateUnit;

public class ExampleReader {

  /*
   * Open the input NetCDF file and analyse its contents.
   */
  public static void execute(String p_InputFile) throws Exception {
    try (NetcdfDataset dataset = NetcdfDatasets.openDataset(p_InputFile)) {

      // Iterate over the variables contained in the NetCDF file.
      for (Variable variable : dataset.getVariables()) {
        String variableName = NetcdfUtil.getName(variable);
        System.out.println(
            String.format("Variable: %s (%s)", variableName, variable.getDimensionsString()));

        // For our example file we know that variables x, y, and t are also coordinate
        // variables defining the x, y and time coordinates of another variable.
        // According to the NetCDF CF standard this is not necessarily so.
        // To deal with NetCDF files in general we use the methods that would
        // correctly identify all coordinate variables, even the ones that are not
        // also defined as coordinate variables.
        Variable xVariable = NetcdfVarReader.getXVariable(dataset, variableName);
        Variable yVariable = NetcdfVarReader.getYVariable(dataset, variableName);
        Variable tVariable = NetcdfVarReader.getTimeVariable(dataset, variableName);

        System.out
            .println("\tIs coordinate variable: " + Boolean.toString(variable.isCoordinateVariable()));
        System.out.println("\tFound x variable: " + Boolean.toString(xVariable != null));
        System.out.println("\tFound y variable: " + Boolean.toString(yVariable != null));
        System.out.println("\tFound t variable: " + Boolean.toString(tVariable != null));

        // Time takes precedence over x and y, and x over y, when a coordinate variable matches
        // more than one lookup.
        if (variable.isCoordinateVariable()) {
          // This variable is a coordinate variable. Determine its type.
          if (tVariable != null) {
            // It is a time variable. Process it.
            processTimeVariable(dataset, NetcdfUtil.getName(tVariable));
          } else {
            // It is a spatial variable. Process it.
            if (xVariable != null) {
              processSpatialVariable(dataset, NetcdfUtil.getName(xVariable));
            } else if (yVariable != null) {
              processSpatialVariable(dataset, NetcdfUtil.getName(yVariable));
            }
          }
        } else {
          // This variable is not a coordinate variable. Process it as data.
          if ((xVariable != null) && (yVariable != null)) {

            // We have spatial x and y coordinates, so it makes sense
            // to process this as spatial data
            Number fillValue = NetcdfVarReader.getFillValue(variable);

            System.out.println("\tFill value: " + fillValue);

            // Grid extents are fixed to the example data set, not read from the variable, so other
            // files may give out-of-range indices.
            int shapeX = 300;
            int shapeY = 400;

            int atX = (int) Math.floor(Math.random() * shapeX);
            int atY = (int) Math.floor(Math.random() * shapeY);

            // Demonstrating how data can be queried from the NetCDF file.
            printSingleCellThroughTime(dataset, variableName, atX, atY);

            atX = (int) Math.floor(Math.random() * shapeX);
            atY = (int) Math.floor(Math.random() * shapeY);

            printSingleCellThroughTimeSection(dataset, variableName, atX, atY);

            // Assumes the example file holds ten time steps; atT lies in 0..9.
            int shapeT = 10;
            int atT = (int) Math.floor(Math.random() * shapeT);

            // Subtracting 10 keeps a block of 10 cells inside the assumed 300 by 400 grid.
            // Example: atX at most 289, so the block ends at index 298.
            atX = (int) Math.floor(Math.random() * (shapeX - 10));
            int numX = 10;
            atY = (int) Math.floor(Math.random() * (shapeY - 10));
            int numY = 10;

            printCellsAtTime(dataset, variableName, atT, atX, numX, atY, numY);
          }
        }

      }

    }
  }

  /*
   * Print data for a group of cells that fall within the spatial declared area,
   * for a given time step.
   */
  private static void printCellsAtTime(NetcdfDataset p_Dataset, String p_VariableName, int p_AtT,
      int p_AtX, int p_NumX, int p_AtY, int p_NumY) throws Exception {
    Variable variable = p_Dataset.findVariable(p_VariableName);

    Variable tVariable = NetcdfVarReader.getTimeVariable(p_Dataset, p_VariableName);
    boolean hasTime = (tVariable != null);
    Variable yVariable = NetcdfVarReader.getYVariable(p_Dataset, p_VariableName);
    Variable xVariable = NetcdfVarReader.getXVariable(p_Dataset, p_VariableName);

    // Create a section defining which data to read from the file.
    Section section = new Section();
    for (Dimension dimension : variable.getDimensions()) {
      String dimName = NetcdfUtil.getName(dimension);
      // Dimensions matching none of t, x or y get no range, so the section's rank would then
      // differ from the variable's.
      if (hasTime && (tVariable != null) && NetcdfUtil.getName(tVariable).equals(dimName)) {
        // A single time step: the range is inclusive on both ends, so (p_AtT, p_AtT) yields
        // exactly one element.
        section.appendRange(p_AtT, p_AtT);
      } else if (NetcdfUtil.getName(xVariable).equals(dimName)) {
        // Inclusive range, so the last index is start plus count minus one. Example: start 5,
        // count 10 gives 5..14.
        section.appendRange(p_AtX, p_AtX + p_NumX - 1);
      } else if (NetcdfUtil.getName(yVariable).equals(dimName)) {
        section.appendRange(p_AtY, p_AtY + p_NumY - 1);
      }
    }

    Array values = NetcdfVarReader.readData(p_Dataset, p_VariableName, section);

    // Loops run y outside and x inside, matching index order (y, x) used below, which assumes the
    // variable's dimensions are ordered t, y, x.
    for (int y = 0; y < p_NumY; y++) {
      for (int x = 0; x < p_NumX; x++) {

        Number value = null;
        if (hasTime) {
          // The section keeps the time dimension with length one, so the read array is rank three
          // and the time index is always zero here.
          value = (Number) values.getObject(values.getIndex().set(0, y, x));
        } else {
          value = (Number) values.getObject(values.getIndex().set(y, x));
        }

        // Since we used a predefined data set, we can compare the read values with
        // the expected values.
        float expectedValue = ExampleUtil.getValue(hasTime ? p_AtT : 0, p_AtY + y, p_AtX + x);
        boolean match = Float.compare(expectedValue, value.floatValue()) == 0;

        System.out.println(String.format(
            "\tAt (t=%s, x=%s, y=%s) read %.4f which %s expected value of %.4f",
            hasTime ? p_AtT : "n/a", p_AtX + x, p_AtY + y, value, match ? "matches" : "does not match",
            expectedValue));
      }
    }
  }

  /*
   * Print the data for a single cell through all time steps of the
   * NetCDF file for the given index.
   */
  private static void printSingleCellThroughTime(NetcdfDataset p_Dataset, String p_VariableName,
      int p_AtX, int p_AtY) throws Exception {

    Variable variable = p_Dataset.findVariable(p_VariableName);

    Variable tVariable = NetcdfVarReader.getTimeVariable(p_Dataset, p_VariableName);
    boolean hasTime = (tVariable != null);
    Variable yVariable = NetcdfVarReader.getYVariable(p_Dataset, p_VariableName);
    Variable xVariable = NetcdfVarReader.getXVariable(p_Dataset, p_VariableName);

    // Both arrays are only used for their length here; every element is overwritten in the loop
    // below.
    int[] origin = variable.getShape();
    int[] size = variable.getShape();

    int atTIndex = -1;
    int atXIndex = -1;
    int atYIndex = -1;
    int index = 0;
    for (Dimension dimension : variable.getDimensions()) {
      String dimName = NetcdfUtil.getName(dimension);
      if ((tVariable != null) && NetcdfUtil.getName(tVariable).equals(dimName)) {
        atTIndex = index;
      } else if ((NetcdfUtil.getName(xVariable).equals(dimName))) {
        atXIndex = index;
      } else if (NetcdfUtil.getName(yVariable).equals(dimName)) {
        atYIndex = index;
      }
      index++;
    }

    for (int i = 0; i < origin.length; i++) {
      origin[i] = 0;
      size[i] = 1;
      // The full time axis is read; x and y stay at size one, at the requested cell.
      if ((i == atTIndex) && (tVariable != null)) {
        size[i] = (int) tVariable.getSize();
      } else if (i == atXIndex) {
        origin[i] = p_AtX;
      } else if (i == atYIndex) {
        origin[i] = p_AtY;
      }
    }

    Array values = NetcdfVarReader.readData(p_Dataset, p_VariableName, origin, size);

    for (int t = 0; t < (tVariable != null ? tVariable.getSize() : 1); t++) {

      Number value = null;
      if (hasTime) {
        // Index order (t, 0, 0) assumes time is the first dimension; without time the array is
        // rank two.
        value = (Number) values.getObject(values.getIndex().set(t, 0, 0));
      } else {
        value = (Number) values.getObject(values.getIndex().set(0, 0));
      }

      // Since we used a predefined data set, we can compare the read values with
      // the expected values.
      float expectedValue = ExampleUtil.getValue(t, p_AtY, p_AtX);
      boolean match = Float.compare(expectedValue, value.floatValue()) == 0;

      System.out.println(
          String.format("\tAt (t=%s, x=%s, y=%s) read %.4f which %s expected value of %.4f",
              hasTime ? t : "n/a", p_AtX, p_AtY, value, match ? "matches" : "does not match",
              expectedValue));

    }
  }

  /*
   * Print the data for a single cell through all time steps of the
   * NetCDF file for the given index, reading it through a section.
   */
  private static void printSingleCellThroughTimeSection(NetcdfDataset p_Dataset,
      String p_VariableName, int p_AtX, int p_AtY) throws Exception {
    Variable variable = p_Dataset.findVariable(p_VariableName);

    Variable tVariable = NetcdfVarReader.getTimeVariable(p_Dataset, p_VariableName);
    boolean hasTime = (tVariable != null);
    Variable yVariable = NetcdfVarReader.getYVariable(p_Dataset, p_VariableName);
    Variable xVariable = NetcdfVarReader.getXVariable(p_Dataset, p_VariableName);

    Section section = new Section();
    for (Dimension dimension : variable.getDimensions()) {
      String dimName = NetcdfUtil.getName(dimension);
      if ((tVariable != null) && NetcdfUtil.getName(tVariable).equals(dimName)) {
        // The whole time axis, from zero to its last index inclusive.
        section.appendRange(0, (int) tVariable.getSize() - 1);
      } else if (NetcdfUtil.getName(xVariable).equals(dimName)) {
        section.appendRange(p_AtX, p_AtX);
      } else if (NetcdfUtil.getName(yVariable).equals(dimName)) {
        section.appendRange(p_AtY, p_AtY);
      }
    }

    Array values = NetcdfVarReader.readData(p_Dataset, p_VariableName, section);

    for (int t = 0; t < (tVariable != null ? tVariable.getSize() : 1); t++) {

      Number value = null;
      if (hasTime) {
        value = (Number) values.getObject(values.getIndex().set(t, 0, 0));
      } else {
        value = (Number) values.getObject(values.getIndex().set(0, 0));
      }

      // Since we used a predefined data set, we can compare the read values with
      // the expected values.
      float expectedValue = ExampleUtil.getValue(t, p_AtY, p_AtX);
      boolean match = Float.compare(expectedValue, value.floatValue()) == 0;

      System.out.println(
          String.format("\tAt (t=%s, x=%s, y=%s) read %.4f which %s expected value of %.4f",
              hasTime ? t : "n/a", p_AtX, p_AtY, value, match ? "matches" : "does not match",
              expectedValue));

    }
  }

  /*
   * Read the contents of a spatial variable.
   */
  private static void processSpatialVariable(NetcdfDataset p_Dataset, String p_VariableName)
      throws Exception {

    Variable variable = p_Dataset.findVariable(p_VariableName);

    boolean isLatLong = NetcdfVarReader.isLatLong(variable);

    System.out.println("\tIs lat or lon: " + Boolean.toString(isLatLong));

    long size = variable.getSize();
    System.out.println("\tSize:          " + size);

    // new int[1] is a zero origin; the whole one-dimensional variable is read in one call.
    Array values =
        NetcdfVarReader.readData(p_Dataset, p_VariableName, new int[1], new int[] {(int) size});
    // Reads indices 1 and size minus one, so a variable needs at least two values.
    System.out.println("\tValues:        " + values.getObject(0) + ", " + values.getObject(1) + ", ..., "
        + values.getObject((int) size - 1));
  }

  /*
   * Read the contents of a time variable.
   */
  private static void processTimeVariable(NetcdfDataset p_Dataset, String p_TimeVariableName)
      throws Exception {
    DateUnit dateUnit = NetcdfVarReader.getDateUnit(p_Dataset, p_TimeVariableName);
    NetcdfVarCreator.NcTimeStep timeStep = NetcdfVarReader.getTimeStep(p_Dataset, p_TimeVariableName);
    Date[] dates = NetcdfVarReader.getDates(p_Dataset, p_TimeVariableName);

    System.out.println("\tDate unit: " + dateUnit.toString());
    System.out.println("\tTime step: " + timeStep.toString());

    Array values = NetcdfVarReader.readCompleteData(p_Dataset, p_TimeVariableName);
    // Values are converted to int for printing, so fractional time offsets would be truncated.
    System.out.println("\tValues: " + Arrays.toString((int[]) values.get1DJavaArray(DataType.INT.getPrimitiveClassType())));

    // Date.toString formats in the default time zone of the JVM.
    System.out.println("\tDates in local time zone:");
    for (Date date : dates) {
      System.out.println("\t\t" + date);
    }
  }

}
