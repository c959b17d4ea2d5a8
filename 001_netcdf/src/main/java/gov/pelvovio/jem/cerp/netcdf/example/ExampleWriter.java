/*
 * Builds an example NetCDF-3 file holding a float grid over time, y and x (or just y and x), then
 * writes the same data four ways and prints how long each way takes. createHeader defines the
 * coordinate variables, the projection, the data variable and the attributes. execute then calls
 * create() before any write and writes the coordinates twice, once through the raw Array API and
 * once through NetcdfVarWriter. It then runs four data writers that each fill every cell with
 * ExampleUtil.getValue and track the min and max. Only the last writer's min/max is kept, and it
 * is written after the file is closed. m_IncludeTime, fixed at construction, decides whether every
 * array carries a leading axis of 10 time steps.
 */
package gov.pelvovio.jem.cerp.netcdf.example;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.nc2.Variable;
import ucar.units.StandardUnitDB;

class ExampleWriter
{

    /**
     * When true, a time variable of 10 steps is defined and written, and every data write gains a
     * leading t index. When false, the data is 2-D and each writer's time loop runs once.
     */
    private final boolean m_IncludeTime;

    public ExampleWriter()
    {
        // Time is included unless the caller asks otherwise.
        this(true);
    }

    public ExampleWriter(boolean p_IncludeTime)
    {
        m_IncludeTime = p_IncludeTime;
    }


    private NetcdfWriter createHeader(String p_DestinationPath) throws Exception
    {
        // Definitions are added to this writer here; execute calls create() on it afterwards,
        // before any value is written.
        NetcdfWriter netcdfWriter = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, p_DestinationPath);

        // Time coordinate variable
        Date startDate = Calendar.getInstance().getTime();
        Variable tVariable = null;
        if (m_IncludeTime)
        {
            // The 10 steps start at the current time, spaced by DEFAULT_TIMESTEP, and must agree
            // with the tSize of 10 used by every data writer.
            tVariable = NetcdfVarCreator.createTimeVariable(
                netcdfWriter,
                "time",
                startDate,
                10,
                ExampleConstants.DEFAULT_TIMESTEP,
                true);
        }

        // Y coordinate variable
        Variable yVariable = NetcdfVarCreator.createYVariable(netcdfWriter, "y", "Meter", 400, true);

        // X coordinate variable
        Variable xVariable = NetcdfVarCreator.createXVariable(netcdfWriter, "x", "Meter", 300, true);

        // The order in this list (t, y, x) sets the data variable's dimension order, which is why
        // every origin below is built as {t, y, x} or {y, x}.
        List<Variable> coordinateVariables = new ArrayList<>();
        if (m_IncludeTime)
            coordinateVariables.add(tVariable);
        coordinateVariables.add(yVariable);
        coordinateVariables.add(xVariable);
        // The same CRS object feeds both the projection variable and the data variable's CRS link
        // below.
        CerpCRS crs = CerpCRSFactory.getCerpCRS(String.format("EPSG:%s", "26917"));
        Variable projVar = NetcdfVarCreator.createProjectionVariable(
            crs,
            netcdfWriter,
            StandardUnitDB.instance().getByName("Meter"));

        // Data variable
        String dataVarName = "example";
        NetcdfVarCreator.NcDataType dataType = ExampleConstants.DATA_VARIABLE_TYPE;
        String dataVarLongName = "example data variable";
        String dataVarUnits = "n/a";
        // The type's default fill value goes both to the data variable and to the min/max
        // attributes added at the end of the header.
        Number fillValue = dataType.fillValueDefault();
        Variable dataVar = NetcdfVarCreator.createDataVariable(
            netcdfWriter,
            dataType,
            dataVarName,
            dataVarLongName,
            dataVarUnits,
            coordinateVariables,
            fillValue);
        // Links the data variable to the projection variable created above.
        NetcdfVarCreator.assignCRSToDataVariable(
            netcdfWriter, crs, dataVar, projVar);

        NetcdfVarCreator.addStandardGlobalAttributes(
                netcdfWriter,
                "CERP NetCDF Library",
                "1.2",
                "JEM");

        // Min/max attributes are declared in the header; their real values come from writeMinMax
        // in execute, after all data is written.
        NetcdfVarCreator.addMinMaxAttributes(netcdfWriter, dataVarName, fillValue);

        return netcdfWriter;
    }

    public void execute(String p_DestinationPath) throws Exception
    {
        // The header must be fully built before create() is called on the returned writer.
        try (NetcdfWriter ncWriter = this.createHeader(p_DestinationPath))
        {
            ncWriter.create();

            // Both coordinate writers put identical values into time, y and x, so the second
            // simply overwrites the first.
            this.writeCoordinatesNc(ncWriter);
            this.writeCoordinatesCerpNc(ncWriter);

            long ns = 0;
            // This starting value is replaced by each writer's result; only the result of
            // writeDataSlicesCerpNc, the last one, reaches writeMinMax.
            MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

            ns = System.nanoTime();
            minMax = this.writeDataCellsNc(ncWriter);
            // Each timing covers the getValue calls and min/max tracking as well as the writes.
            System.out.println(String.format("Ex 1: %s ns", System.nanoTime() - ns));

            ns = System.nanoTime();
            minMax = this.writeDataSlicesNc(ncWriter);
            System.out.println(String.format("Ex 2: %s ns", System.nanoTime() - ns));

            ns = System.nanoTime();
            minMax = this.writeDataCellsCerpNc(ncWriter);
            System.out.println(String.format("Ex 3: %s ns", System.nanoTime() - ns));

            ns = System.nanoTime();
            minMax = this.writeDataSlicesCerpNc(ncWriter);
            System.out.println(String.format("Ex 4: %s ns", System.nanoTime() - ns));

            // writeMinMax is given the file path rather than the writer, so the writer is closed
            // first to finish the file.
            ncWriter.close();

            NetcdfVarWriter.writeMinMax(p_DestinationPath, "example", minMax, null);
        }
    }

    /**
     * Because each tracker starts at min = Double.MAX_VALUE and max = -Double.MAX_VALUE, the first
     * value sets both. For example, values 3 then -1 give min -1 and max 3. A NaN fails both
     * comparisons and leaves the tracker unchanged.
     */
    private static void updateMinMax(float p_Value, MAMath.MinMax p_MinMax)
    {
        if (p_Value < p_MinMax.min)
            p_MinMax.min = p_Value;
        if (p_Value > p_MinMax.max)
            p_MinMax.max = p_Value;
    }

    private void writeCoordinatesCerpNc(NetcdfWriter p_NcWriter)
            throws Exception
    {
        if (m_IncludeTime)
        {
            // Time values are the step indices 0 to 9; their units come from the time variable
            // defined in the header.
            int[] tArray = new int[10];
            for (int tIndex = 0; tIndex < tArray.length; tIndex++)
            {
                tArray[tIndex] = tIndex;
            }
            NetcdfVarWriter.writeTimeVariable(p_NcWriter, "time", tArray);
        }

        float[] yArray = new float[400];
        for (int yIndex = 0; yIndex < yArray.length; yIndex++)
        {
            // y runs downward in steps of 100: index 0 gives 2952000 and index 399 gives 2952000 -
            // 39900 = 2912100.
            float f = 2952000.0F - ((float) yIndex * 100.0F);
            yArray[yIndex] = f;
        }
        NetcdfVarWriter.writeCoordVariable(p_NcWriter, "y", yArray);

        float[] xArray = new float[300];
        for (int xIndex = 0; xIndex < xArray.length; xIndex++)
        {
            // x runs upward in steps of 100: index 0 gives 463200 and index 299 gives 463200 +
            // 29900 = 493100.
            float f = 463200.0F + ((float) xIndex * 100.0F);
            xArray[xIndex] = f;
        }
        NetcdfVarWriter.writeCoordVariable(p_NcWriter, "x", xArray);
    }

    private void writeCoordinatesNc(NetcdfWriter p_NcWriter)
            throws IOException, InvalidRangeException
    {
        if (m_IncludeTime)
        {
            // A 1-D int array of length 10, one entry per time step.
            Array tArray = Array.factory(
                    DataType.INT, new int[]
            { 10 });
            for (int tIndex = 0; tIndex < tArray.getSize(); tIndex++)
            {
                tArray.setInt(tIndex, tIndex);
            }
            Variable t = p_NcWriter.findVariable("time");
            p_NcWriter.write(t, tArray);
        }

        Array yArray = Array.factory(
                DataType.FLOAT, new int[]
        { 400 });
        for (int yIndex = 0; yIndex < yArray.getSize(); yIndex++)
        {
            // These values match writeCoordinatesCerpNc exactly, so both coordinate passes leave
            // the same contents.
            float f = 2952000.0F - ((float) yIndex * 100.0F);
            yArray.setFloat(yIndex, f);
        }
        Variable y = p_NcWriter.findVariable("y");
        // new int[1] is the origin {0}, so the whole 400-value array is written from the start of
        // y.
        p_NcWriter.write(y, new int[1], yArray);

        Array xArray = Array.factory(
                DataType.FLOAT, new int[]
        { 300 });
        for (int xIndex = 0; xIndex < xArray.getSize(); xIndex++)
        {
            float f = 463200.0F + ((float) xIndex * 100.0F);
            xArray.setFloat(xIndex, f);
        }
        Variable x = p_NcWriter.findVariable("x");
        // As with y, origin {0} writes all 300 x values.
        p_NcWriter.write(x, new int[1], xArray);
    }

    /**
     * Write data cell by cell using NetcdfVarWriter
     */
    private MAMath.MinMax writeDataCellsCerpNc(NetcdfWriter p_NcWriter)
            throws Exception
    {
        String dataVariableName = "example";
        // Without time the outer loop still runs once, so the grid is written exactly once.
        int tSize = m_IncludeTime ? 10 : 1;
        int ySize = 400;
        int xSize = 300;

        // Track min and max values written, we will write these into the
        // netcdf
        MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

        // Loop through time steps
        for (int t = 0; t < tSize; t++)
        {
            // Loop through y values
            for (int y = 0; y < ySize; y++)
            {
                // Loop through x values
                for (int x = 0; x < xSize; x++)
                {
                    float value = ExampleUtil.getValue(t, y, x);
                    ExampleWriter.updateMinMax(value, minMax);
                    // Despite its name, this array holds the cell's position, not a shape.
                    int[] shape = m_IncludeTime ? new int[]
                    { t, y, x } : new int[]
                    { y, x };
                    // One call per cell: 10 × 400 × 300 = 1,200,000 calls with time, or 120,000
                    // without.
                    NetcdfVarWriter.writeDataVariable(p_NcWriter, dataVariableName, value, shape, false);
                }
            }
        }
        return minMax;
    }

    /**
     * Write data cell by cell using NetcdfWriter
     */

    private MAMath.MinMax writeDataCellsNc(NetcdfWriter p_NcWriter)
            throws Exception
    {

        String dataVariableName = "example";

        int tSize = m_IncludeTime ? 10 : 1;
        int ySize = 400;
        int xSize = 300;

        // Track min and max values written, we will write these into the
        // netcdf
        MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

        // Loop through time steps
        for (int t = 0; t < tSize; t++)
        {
            // Loop through y values
            for (int y = 0; y < ySize; y++)
            {
                // Loop through x values
                for (int x = 0; x < xSize; x++)
                {
                    // TODO Refactor this into netcdf var creator?
                    DataType dataType = ExampleConstants.DATA_VARIABLE_TYPE.getDataType();
                    // A fresh 1×1×1 (or 1×1) array is built for every cell. Its type comes from
                    // ExampleConstants, but the value is stored with setFloat.
                    Array values = m_IncludeTime
                            ? Array.factory(dataType, new int[]
                            { 1, 1, 1 })
                            : Array.factory(dataType, new int[]
                            { 1, 1 });
                    float value = ExampleUtil.getValue(t, y, x);
                    ExampleWriter.updateMinMax(value, minMax);
                    // TODO refactor switch on data type
                    if (m_IncludeTime)
                    {
                        values.setFloat(values.getIndex().set(0, 0, 0), value);
                    } else
                    {
                        values.setFloat(values.getIndex().set(0, 0), value);
                    }
                    // The origin places the single-cell array at its own grid position.
                    int[] origin = m_IncludeTime ? new int[]
                    { t, y, x } : new int[]
                    { y, x };
                    // The variable is looked up by name again for every cell.
                    p_NcWriter.write(p_NcWriter.findVariable(dataVariableName), origin, values);
                }
            }
        }
        return minMax;
    }

    /**
     * Write grid of data to netcdf using NetcdfVarWriter
     */
    private MAMath.MinMax writeDataSlicesCerpNc(NetcdfWriter p_NcWriter)
            throws Exception
    {
        String dataVariableName = "example";

        int tSize = m_IncludeTime ? 10 : 1;
        int ySize = 400;
        int xSize = 300;

        // Track min and max values written, we will write these into the netcdf
        MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

        // Loop through time steps
        for (int t = 0; t < tSize; t++)
        {
            // The 400 × 300 sizes are written as literals and must match ySize and xSize. Each
            // float is boxed into a Number.
            Number[][] values = new Number[400][300];
            // Loop through y values
            for (int y = 0; y < ySize; y++)
            {
                // Loop through x values
                for (int x = 0; x < xSize; x++)
                {
                    float value = ExampleUtil.getValue(t, y, x);
                    ExampleWriter.updateMinMax(value, minMax);
                    values[y][x] = value;
                }
            }
            // Only the time position carries a real index; the y and x positions are passed as -1.
            int[] shape = m_IncludeTime ? new int[]
            { t, -1, -1 } : new int[]
            { -1, -1 };
            // One call per time step writes the whole 400 × 300 slice.
            NetcdfVarWriter.writeDataVariable(p_NcWriter, dataVariableName, values, shape, false);
        }
        return minMax;
    }

    /**
     * Write grid of data to netcdf using NetcdfWriter
     */

    private MAMath.MinMax writeDataSlicesNc(NetcdfWriter p_NcWriter)
            throws Exception
    {
        String dataVariableName = "example";

        int tSize = m_IncludeTime ? 10 : 1;
        int ySize = 400;
        int xSize = 300;

        // Track min and max values written, we will write these into the netcdf
        MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

        // Loop through time steps
        for (int t = 0; t < tSize; t++)
        {
            // Create block of values for each time slice
            int[] shape = m_IncludeTime ? new int[]
            { 1, 400, 300 } : new int[]
            { 400, 300 };
            // The type is fixed to FLOAT here, whereas writeDataCellsNc takes it from
            // ExampleConstants.
            DataType dataType = DataType.FLOAT;
            // With time, the shape {1, 400, 300} holds a single time slice, so y and x are indexed
            // with a leading 0.
            Array values = Array.factory(dataType, shape);
            // Loop through y values
            for (int y = 0; y < ySize; y++)
            {
                // Loop through x values
                for (int x = 0; x < xSize; x++)
                {
                    float value = ExampleUtil.getValue(t, y, x);
                    ExampleWriter.updateMinMax(value, minMax);
                    // TODO refactor switch on data type
                    if (m_IncludeTime)
                    {
                        values.setFloat(values.getIndex().set(0, y, x), value);
                    } else
                    {
                        values.setFloat(values.getIndex().set(y, x), value);
                    }
                }
            }
            int[] originShape;
            if (m_IncludeTime)
            {
                // A new int array starts zeroed, so the origin becomes {t, 0, 0}; for t = 4 the
                // slice is written starting at time 4, row 0, column 0.
                originShape = new int[3];
                originShape[0] = t;
            } else
            {
                // Without time the origin is {0, 0}, so the block covers the whole grid.
                originShape = new int[2];
            }
            int[] origin = originShape;
            // One write per time step puts the full block at its origin.
            p_NcWriter.write(p_NcWriter.findVariable(dataVariableName), origin, values);
        }
        return minMax;
    }

}
