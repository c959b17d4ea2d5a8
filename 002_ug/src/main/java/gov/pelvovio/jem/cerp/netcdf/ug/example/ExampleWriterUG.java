package gov.pelvovio.jem.cerp.netcdf.ug.example;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUG;
import gov.pelvovio.jem.cerp.netcdf.ug.cell.CellUGFactory;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.NetcdfVarCreatorUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varCreator.VariableNameUG;
import gov.pelvovio.jem.cerp.netcdf.ug.varWriter.NetcdfVarWriterUG;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varWriter.NetcdfVarWriter;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.locationtech.jts.geom.Coordinate;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.MAMath;
import ucar.nc2.Variable;
import ucar.units.StandardUnitDB;

/**
 * Create an unstructured grid file.
 */
class ExampleWriterUG {

	private final boolean m_IncludeTime;
	private final int m_NumCells;
	private final int m_NumEdges;
	
	/**
	 * Set min and max based on the given value.
	 */
	private static void updateMinMax(float p_Value, MAMath.MinMax p_MinMax) {
		// The two checks are independent, not if/else. That way the first value lowers min from
		// Double.MAX_VALUE and also raises max from -Double.MAX_VALUE.
		if (p_Value < p_MinMax.min)
			p_MinMax.min = p_Value;
		if (p_Value > p_MinMax.max)
			p_MinMax.max = p_Value;
	}
	
	/**
	 * Creates a writer (with time coordinate).
	 */
	public ExampleWriterUG() {
		this(true);
	}

	/**
	 * Creates a writer.
	 * 
	 * @param p_IncludeTime If true, then add a time dimension.
	 */
	public ExampleWriterUG(boolean p_IncludeTime) {
		m_IncludeTime = p_IncludeTime;
		// Each of the 120000 cells has 4 edges. Every data pass writes m_NumCells values for each
		// time step.
		m_NumCells = 120000;
		m_NumEdges = 4;		
	}
	
	/**
	 * @param p_DestinationPath where to write file
	 * @return an instance of NetcdfWriter with the defined header (time, y, x, unstructured grid and data variables)
	 * @throws Exception on error
	 * @see NetcdfWriter#createNew(NetcdfWriter.Version version, String location)
	 */
	private NetcdfWriter createHeader(String p_DestinationPath) throws Exception {
		NetcdfWriter netcdfWriter = NetcdfWriter.createNew(NetcdfWriter.Version.netcdf3, p_DestinationPath);
		
		Date startDate = Calendar.getInstance().getTime();
		
		Variable tVariable = null;		
		// The 10 time steps here must match the 10 values written in
		// writeCoordinatesAndConnectivity and the tSize used by each data pass.
		if (m_IncludeTime)
			tVariable = NetcdfVarCreator.createTimeVariable(netcdfWriter, "time"
							, startDate, 10, ExampleConstantsUG.DEFAULT_TIMESTEP, true);
		
		// This length of 401 must equal the number of distinct vertex y values checked in
		// writeCoordinatesAndConnectivity.
		Variable yVariable = NetcdfVarCreator.createYVariable(netcdfWriter, "y", "Meter", 401, true);

		// This length of 301 must equal the number of distinct vertex x values checked in
		// writeCoordinatesAndConnectivity.
		Variable xVariable = NetcdfVarCreator.createXVariable(netcdfWriter, "x", "Meter", 301, true);
		
		ImmutableMap<VariableNameUG, Variable> ugVariables = NetcdfVarCreatorUG.createUnstructuredGridVariables(
				netcdfWriter, m_NumCells, m_NumEdges);

		List<Variable> coordinateVariables = new ArrayList<>();
		// Time is added first, so the data indices below are (time, cell) with time, or (cell)
		// alone without it.
		if (m_IncludeTime)
			coordinateVariables.add(tVariable);
		coordinateVariables.add(yVariable);
		coordinateVariables.add(xVariable);
		
		CerpCRS crs = CerpCRSFactory.getCerpCRS(
				String.format("EPSG:%s", "26917"));
		Variable projVar = NetcdfVarCreator.createProjectionVariable(
				crs, netcdfWriter, StandardUnitDB.instance().getByName("Meter"));
		
		String dataVarName = "example";
		NetcdfVarCreator.NcDataType dataType = ExampleConstantsUG.DATA_VARIABLE_TYPE;
		String dataVarLongName = "example data variable";
		String dataVarUnits = "n/a";
		// The type's default fill value is used both for the data variable and for the min/max
		// attributes.
		Number fillValue = dataType.fillValueDefault();

		Variable dataVar = NetcdfVarCreatorUG.createDataVariable(netcdfWriter, dataType,
				dataVarName, dataVarLongName, dataVarUnits,
				ugVariables, coordinateVariables, fillValue);
		NetcdfVarCreator.assignCRSToDataVariable(netcdfWriter, crs, dataVar, projVar);
		
		// Add attributes.
		NetcdfVarCreator.addStandardGlobalAttributes(netcdfWriter,
				"CERP NetCDF Library", "1.2",
				"JEM");
		// These attributes are created while the header is defined, using the fill value. Their
		// real values are written after the data by writeMinMax.
		NetcdfVarCreator.addMinMaxAttributes(netcdfWriter, dataVarName,
				fillValue);
		
		return netcdfWriter;
	}
	
	/**
	 * Creates a new file with the given file name and writes the data.
	 * @param p_DestinationPath where to write file
	 * @throws Exception on error
	 * @see #createHeader(String p_DestinationPath)
	 */
	public void execute(String p_DestinationPath) throws Exception {
		try (NetcdfWriter ncWriter = createHeader(p_DestinationPath)) {
			// The header is defined before this call. No variable values can be written until it
			// has run.
			ncWriter.create();
			
			writeCoordinatesAndConnectivity(ncWriter);
			
			long ns = 0;
			// This starting value is never used, since every pass replaces it. All four passes
			// write the same values to the same positions, so the range returned by the last pass
			// is the one stored for the file.
			MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);
			
			ns = System.nanoTime();
			minMax = writeDataCellsNc(ncWriter);
			System.out.println(String.format("Ex 1: %s ns", System.nanoTime() - ns));
			
			ns = System.nanoTime();
			minMax = writeDataSlicesNc(ncWriter);
			System.out.println(String.format("Ex 2: %s ns", System.nanoTime() - ns));
			
			ns = System.nanoTime();
			minMax = writeDataCellsCerpNc(ncWriter);
			System.out.println(String.format("Ex 3: %s ns", System.nanoTime() - ns));
			
			ns = System.nanoTime();
			minMax = writeDataSlicesCerpNc(ncWriter);
			System.out.println(String.format("Ex 4: %s ns", System.nanoTime() - ns));

			// The writer is closed before the min/max step, which works from the file path rather
			// than this writer. The try block then closes it a second time when it exits.
			ncWriter.close();
			
			NetcdfVarWriter.writeMinMax(p_DestinationPath, "example", minMax, null);
		}
	}


	/**
	 * Write all coordinate variable values and the connectivity info.
	 * @param p_NcWriter the writer
	 * @throws Exception on error
	 */
	private void writeCoordinatesAndConnectivity(NetcdfWriter p_NcWriter) throws Exception {
		
		if (m_IncludeTime) {
			// There is one value per time step, holding the step offsets 0 through 9.
			int[] tArray = new int[10];
			for (int tIndex = 0; tIndex < tArray.length; tIndex++) {
				tArray[tIndex] = tIndex;
			}
			NetcdfVarWriter.writeTimeVariable(p_NcWriter, "time", tArray);
		}
		
		// Collect the distinct x and y coordinates from cell vertices.
		TreeSet<Double> xCoords = Sets.newTreeSet();
		// The y coordinates are kept in descending order and x in ascending order. The written
		// coordinate variables and the index lists handed to CellUGFactory follow these orders.
		TreeSet<Double> yCoords = Sets.newTreeSet(Collections.reverseOrder());
		for (int cellIndex = 0; cellIndex < m_NumCells; cellIndex++) {
			Iterable<Coordinate> vertices = ExampleUtilUG.getVertices(cellIndex);
			for (Coordinate vertex : vertices) {
				xCoords.add(vertex.x);
				yCoords.add(vertex.y);
			}
		}
		// The distinct vertex coordinates must match the x length of 301 and y length of 401
		// declared in createHeader. Otherwise the coordinate writes below would not fit their
		// variables.
		Preconditions.checkState(xCoords.size() == 301,
				"Expected %s x coords, but got %s.", 301, xCoords.size());
		Preconditions.checkState(yCoords.size() == 401,
				"Expected %s y coords, but got %s.", 401, yCoords.size());

		NetcdfVarWriter.writeCoordVariable(p_NcWriter, "y", yCoords.toArray(new Double[]{}));
		NetcdfVarWriter.writeCoordVariable(p_NcWriter, "x", xCoords.toArray(new Double[]{}));
		
		
		// All data cells.
		List<Double> xCoordsList = Lists.newArrayList(xCoords);
		List<Double> yCoordsList = Lists.newArrayList(yCoords);
		Function<Integer, Iterable<Coordinate>> cellIndexToVertices = new Function<Integer, Iterable<Coordinate>>() {        	
			@Override
			public Iterable<Coordinate> apply(Integer p_CellIndex) {
				return ExampleUtilUG.getVertices(p_CellIndex);
			}
		};
		Iterable<CellUG> cells = CellUGFactory.forCells(cellIndexToVertices,
				m_NumCells, xCoordsList, yCoordsList);
		
		// Write the cell arrays.
		NetcdfVarWriterUG.writeCellData(p_NcWriter, cells, "example");
	}

	/**
	 * Write all time steps with one write call per time step and cell using CerpNetcdf.
	 * @param p_NcWriter the writer
	 * @return minimum and maximum values of the data written
	 * @throws Exception on error
	 */
	private MAMath.MinMax writeDataCellsCerpNc(NetcdfWriter p_NcWriter) throws Exception {
		String dataVariableName = "example";
		
		// Without a time dimension there is a single pass with t = 0. This matches the cell-only
		// indices used below.
		int tSize = m_IncludeTime ? 10 : 1;
		
		MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

		for (int t = 0; t < tSize; t++) {
			for (int cellIndex = 0; cellIndex < m_NumCells; cellIndex++) {
				
				// Each cell's value comes from its y and x grid indices and the time step. All
				// four passes therefore produce identical data and the same min/max.
				float value = ExampleUtilUG.getValue(t, ExampleUtilUG.getYIndex(cellIndex), ExampleUtilUG.getXIndex(cellIndex));

				updateMinMax(value, minMax);

				// Despite its name, this array is the position of a single value. It holds (t,
				// cellIndex) with time, or (cellIndex) without.
				int[] shape = m_IncludeTime ? new int[]{ t, cellIndex } : new int[]{ cellIndex };
				NetcdfVarWriter.writeDataVariable(p_NcWriter, dataVariableName, value, shape, false);
			}
		}
		
		return minMax;
	}
	
	/**
	 * Write all time steps with one write call per time step and cell using the normal writer.
	 * @param p_NcWriter the writer
	 * @return minimum and maximum values of the data written
	 * @throws Exception on error
	 */
	private MAMath.MinMax writeDataCellsNc(NetcdfWriter p_NcWriter) throws Exception {

		String dataVariableName = "example";
		
		int tSize = m_IncludeTime ? 10 : 1;
		
		MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

		for (int t = 0; t < tSize; t++) {
			for (int cellIndex = 0; cellIndex < m_NumCells; cellIndex++) {
				
				DataType dataType = ExampleConstantsUG.DATA_VARIABLE_TYPE.getDataType();
				// The array rank must match the data variable's rank: 2 with time ({1, 1}) and 1
				// without ({1}). A new array is allocated for every cell.
				Array values = m_IncludeTime ? Array.factory(dataType, new int[]{ 1, 1 }) : Array.factory(dataType, new int[]{ 1 });
				
				float value = ExampleUtilUG.getValue(t, ExampleUtilUG.getYIndex(cellIndex), ExampleUtilUG.getXIndex(cellIndex));

				updateMinMax(value, minMax);
				
				if (m_IncludeTime)
					values.setFloat(values.getIndex().set(0, 0), value);
				else
					values.setFloat(values.getIndex().set(0), value);

				// The origin places the one-element array at a single (t, cell) position.
				int[] origin = m_IncludeTime ? new int[]{ t, cellIndex } : new int[]{ cellIndex };
				p_NcWriter.write(p_NcWriter.findVariable(dataVariableName), origin, values);
			}
		}
		
		return minMax;
	}

	/**
	 * Write one write call per time step with all cells using CerpNetcdf.
	 * @param p_NcWriter the writer
	 * @return minimum and maximum values of the data written
	 * @throws Exception on error
	 */
	private MAMath.MinMax writeDataSlicesCerpNc(NetcdfWriter p_NcWriter) throws Exception {

		String dataVariableName = "example";

		int tSize = m_IncludeTime ? 10 : 1;
		
		MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

		for (int t = 0; t < tSize; t++) {
			
			// A fresh array per time step holds one value per cell, 120000 in all.
			Number[] values = new Number[m_NumCells];
			
			for (int cellIndex = 0; cellIndex < m_NumCells; cellIndex++) {
				
				float value = ExampleUtilUG.getValue(t, ExampleUtilUG.getYIndex(cellIndex), ExampleUtilUG.getXIndex(cellIndex));

				updateMinMax(value, minMax);

				values[cellIndex] = value;
			}
			
			// -1 marks the whole cell dimension.
			int[] shape = m_IncludeTime ? new int[]{ t, -1 } : new int[]{ -1 };
			// The whole slice for step t is sent in a single call.
			NetcdfVarWriter.writeDataVariable(p_NcWriter, dataVariableName, values, shape, false);
		}
		
		return minMax;
}

	/**
	 * Write one write call per time step with all cells using the normal writer.
	 * @param p_NcWriter the writer
	 * @return minimum and maximum values of the data written
	 * @throws Exception on error
	 */
	private MAMath.MinMax writeDataSlicesNc(NetcdfWriter p_NcWriter) throws Exception {
		String dataVariableName = "example";
		
		int tSize = m_IncludeTime ? 10 : 1;
		
		MAMath.MinMax minMax = new MAMath.MinMax(Double.MAX_VALUE, -Double.MAX_VALUE);

		for (int t = 0; t < tSize; t++) {

			// The leading 1 selects one time step. Each write therefore covers a full row of
			// m_NumCells floats.
			int[] shape = m_IncludeTime ? new int[]{ 1, m_NumCells } : new int[]{ m_NumCells };
			Array values = Array.factory(DataType.FLOAT, shape);
			
			for (int cellIndex = 0; cellIndex < m_NumCells; cellIndex++) {
				
				float value = ExampleUtilUG.getValue(t, ExampleUtilUG.getYIndex(cellIndex), ExampleUtilUG.getXIndex(cellIndex));

				updateMinMax(value, minMax);
				
				if (m_IncludeTime)
					values.setFloat(values.getIndex().set(0, cellIndex), value);
				else
					values.setFloat(values.getIndex().set(cellIndex), value);
			}
			
			// The origin starts at cell 0 for step t, so the row fills cells 0 through m_NumCells
			// - 1.
			int[] origin = m_IncludeTime ? new int[]{ t, 0 } : new int[]{ 0 };
			p_NcWriter.write(p_NcWriter.findVariable(dataVariableName), origin, values);
		}
		
		return minMax;
	}
}
