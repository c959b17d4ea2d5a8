/*
 * Opens the written file and walks its variables, printing each one's dimensions and whether x, y
 * and time companions were found. Coordinate variables stop after printing time details. Variables
 * with unstructured-grid companions also print their fill value, cell, edge and node counts, and
 * sample cell IDs. The reader then picks a random cell and checks that cell's vertices and values
 * through time against ExampleUtilUG. Every check assumes the file was written with the grid
 * layout and value formula in ExampleConstantsUG and ExampleUtilUG.
 */
package gov.pelvovio.jem.cerp.netcdf.ug.example;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellIdentifierUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.DimensionNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varReader.NetcdfVarReaderUG;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Section;
import ucar.nc2.Dimension;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.NetcdfDatasets;
import ucar.nc2.units.DateUnit;

public class ExampleReaderUG {
    public static void execute(String netcdfFile) throws Exception {
        try (NetcdfDataset netcdfDataset = NetcdfDatasets.openDataset(netcdfFile)) {
            // print variables
            List<Variable> variables = netcdfDataset.getVariables();
            for (Variable var : variables) {
                String variableName = NetcdfUtil.getName(var);
                System.out.println(String.format("Variable: %s (%s)", variableName, var.getDimensionsString()));
                // Each lookup is keyed by variable name and may return null, which the prints
                // below report as not found.
                Variable xVar = NetcdfVarReaderUG.getXVariable(netcdfDataset, variableName);
                Variable yVar = NetcdfVarReaderUG.getYVariable(netcdfDataset, variableName);
                Variable tVar = NetcdfVarReaderUG.getTimeVariable(netcdfDataset, variableName);

                // An empty map is the test for "not a data variable", both in the print below and
                // in the branch further down.
                ImmutableMap<VariableNameUG, Variable> ugVars = NetcdfVarReaderUG.getUnstructuredGridVariables(netcdfDataset, var);
                System.out.println("\tIs coordinate variable: " + var.isCoordinateVariable());
                System.out.println("\tIs data variable: " + !ugVars.isEmpty());
                System.out.println("\tFound x variable: " + (xVar != null));
                System.out.println("\tFound y variable: " + (yVar != null));
                System.out.println("\tFound t variable: " + (tVar != null));

                // Coordinate variables never reach the cell checks. Time details are printed only
                // when a time variable was resolved for this name.
                if (var.isCoordinateVariable()) {
                    if (tVar != null) {
                        processTimeVariable(netcdfDataset, NetcdfUtil.getName(tVar));
                    }
                    continue;
                }

                if (!ugVars.isEmpty()) {
                    Number fillValue = NetcdfVarReader.getFillValue(var);
                    System.out.println("\tFill value: " + fillValue);

                    // Unstructured Grid specific information
                    int cellCount = NetcdfVarReaderUG.getCellCount(netcdfDataset);
                    System.out.println("\tCells: " + cellCount);
                    System.out.println("\tEdges: " + NetcdfVarReaderUG.getEdgeCount(netcdfDataset));
                    System.out.println("\tNodes: " + NetcdfVarReaderUG.getNodeCount(netcdfDataset));
                    // Prints the first, second and last IDs, so at least two entries are needed
                    // for getInt(1).
                    Array cellIDs = NetcdfVarReaderUG.getCellIDs(netcdfDataset, var);
                    System.out.println(String.format("\tCell IDs: %s, %s, ..., %s",
                            cellIDs.getInt(0), cellIDs.getInt(1), cellIDs.getInt((int) (cellIDs.getSize() - 1))));

                    // Now print a random cell's vertices and its values through time
                    int cellIndex = (int) Math.floor(Math.random() * cellCount);
                    printSingleCellThroughTime(netcdfDataset, variableName, cellIndex);
                }
            }
        }
    }

    /*
     * Process the information for a single cell through time. Note that the time dimension is at index 0.
     */
    private static void printSingleCellThroughTime(NetcdfDataset netcdfDataset, String variableName, int cellIndex)
            throws Exception {
        Variable var = netcdfDataset.findVariable(variableName);
        System.out.println(String.format("\tCell:%s", cellIndex));
        // The transformer returns an empty Optional when no cell matches the index, which is
        // reported on stderr below.
        Function<Integer, Optional<CellIdentifierUG>> indexToCellTransformer = NetcdfVarReaderUG.getCellIndexToCellTransformer(netcdfDataset, var);
        Optional<CellIdentifierUG> cell = indexToCellTransformer.apply(cellIndex);
        if (cell.isPresent()) {
            CellIdentifierUG c = cell.get();
            System.out.println("\t\tID: " + c.getID());
            System.out.println("\t\tIndex: " + c.getIndex());
            List<Coordinate> vertices = Lists.newArrayList(c.getVertices());
            List<Coordinate> expectedVertices = Lists.newArrayList(ExampleUtilUG.getVertices(cellIndex));
            if (vertices.size() != expectedVertices.size()) {
                System.err.println(String.format("Mismatch in retrieved vertices (%s) vs. expected vertices (%s).",
                        vertices.size(), expectedVertices.size()));
            }
            for (int i = 0; i < vertices.size(); i++) {
                Coordinate v = vertices.get(i);
                Coordinate expectedV = expectedVertices.get(i);
                // JTS Coordinate.equals compares only x and y, with exact double equality.
                boolean matches = v.equals(expectedV);
                System.out.println(String.format("\t\tVertex read %s which %s expected value of %s",
                        v, (matches ? "matches" : "does not match"), expectedV));
            }
        } else {
            System.err.println("Unable to find cell!!");
        }

        Variable timeVar = NetcdfVarReaderUG.getTimeVariable(netcdfDataset, variableName);
        // Ranges are appended in the variable's dimension order, and only for the time and cell
        // dimensions. For example, dimensions (time, cells) with 10 steps and cell 42 give ranges
        // 0..9 and 42..42, so the data has shape [10, 1].
        Section section = new Section();
        for (Dimension dim : var.getDimensions()) {
            String dimName = NetcdfUtil.getName(dim);
            if (timeVar != null && NetcdfUtil.getName(timeVar).equals(dimName)) {
                // time variable is not a UG variable; just add the complete range of indices
                section.appendRange(0, (int) timeVar.getSize() - 1);
            } else if (DimensionNameUG.CELLS.getName().equals(dimName)) {
                // The spatial dimension is cells
                section.appendRange(cellIndex, cellIndex);
            }
        }

        // Use the previously defined section to read the data that matches the dimensions of interest
        Array data = NetcdfVarReader.readData(netcdfDataset, variableName, section);
        boolean hasTime = timeVar != null;
        // With no time variable the loop runs once, for a single value.
        for (int t = 0; t < (timeVar != null ? timeVar.getSize() : 1); t++) {
            Number value = null;
            if (hasTime) {
                // The second index is 0 because the cell range holds only one cell.
                value = (Number) data.getObject(data.getIndex().set(t, 0));
            } else {
                value = (Number) data.getObject(data.getIndex().set(0));  // neither spatial nor temporal information
            }

            // Index values are computed manually here.
            float expectedValue = ExampleUtilUG.getValue(t, ExampleUtilUG.getYIndex(cellIndex), ExampleUtilUG.getXIndex(cellIndex));
            // Float.compare requires exact equality, with no tolerance.
            boolean matches = 0 == Float.compare(expectedValue, value.floatValue());

            System.out.println(String.format("\tAt (t=%s, cell=%s) read %.4f which %s expected value of %.4f",
                    (hasTime ? t : "n/a"), cellIndex, value, (matches ? "matches" : "does not match"), expectedValue));
        }
    }

    /**
     * Prints the time variable's unit, its step, its raw values read as ints, and its decoded
     * dates.
     */
    private static void processTimeVariable(NetcdfDataset netcdfDataset, String variableName) throws Exception {
        DateUnit dateUnit = NetcdfVarReader.getDateUnit(netcdfDataset, variableName);
        NetcdfVarCreator.NcTimeStep timeStep = NetcdfVarReader.getTimeStep(netcdfDataset, variableName);
        Date[] dates = NetcdfVarReader.getDates(netcdfDataset, variableName);
        System.out.println("\tDate unit: " + dateUnit.toString());
        System.out.println("\tTime step: " + timeStep.toString());
        System.out.println("\tValues: " + Arrays.toString((int[]) NetcdfVarReader.readCompleteData(netcdfDataset, variableName).get1DJavaArray(DataType.INT.getPrimitiveClassType())));
        // Date.toString formats in the JVM's default time zone.
        System.out.println("\tDates in local time zone:");
        for (Date date : dates) {
            System.out.println("\t\t" + date);
        }
    }
}
