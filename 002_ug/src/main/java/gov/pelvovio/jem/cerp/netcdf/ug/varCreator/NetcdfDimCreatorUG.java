package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.util.Preconditions;
import gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter;

import ucar.nc2.Dimension;

/**
 * A helper class used to create dimensions for an unstructured grid.
 */
final class NetcdfDimCreatorUG
{
	/**
	 * Create the dimension for the number of cells.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumCells The number of cells.
	 * @return The new dimension in the NetCDF file.
	 * @throws IllegalArgumentException If the number of cells is not greater than zero.
	 */
	public static Dimension createCellsDimension(final NetcdfWriter p_NetcdfFile, final int p_NumCells)
	{
		// The writer must be writeable (true) before a dimension can be added. The boolean's exact
		// meaning is defined in Preconditions.
		Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
		com.google.common.base.Preconditions.checkArgument(p_NumCells > 0, "Number of cells must be greater than 0.");

		// The trailing false, false are passed to the writer's addDimension and make the dimension
		// neither shared-unlimited nor variable-length, mirroring the other creators.
		final Dimension dimension = p_NetcdfFile.addDimension(DimensionNameUG.CELLS.getName(), p_NumCells, false, false);

		return dimension;
	}

	/**
	 * Create the dimension for the number of edges.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumEdges The number of edges.
	 * @return The new dimension in the NetCDF file.
	 * @throws IllegalArgumentException If the number of edges is not greater than zero.
	 */
	public static Dimension createEdgesDimension(final NetcdfWriter p_NetcdfFile, final int p_NumEdges)
	{
		Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
		com.google.common.base.Preconditions.checkArgument(p_NumEdges > 0, "Number of edges must be greater than 0.");

		final Dimension dimension = p_NetcdfFile.addDimension(DimensionNameUG.EDGES.getName(), p_NumEdges, false, false);

		return dimension;
	}

	/**
	 * Create the dimension for the number of nodes.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumNodes The number of nodes.
	 * @return The new dimension in the NetCDF file.
	 * @throws IllegalArgumentException If the number of nodes is not greater than zero.
	 */
	public static Dimension createNodesDimension(final NetcdfWriter p_NetcdfFile, final int p_NumNodes)
	{
		Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
		com.google.common.base.Preconditions.checkArgument(p_NumNodes > 0, "Number of nodes must be greater than 0.");

		final Dimension dimension = p_NetcdfFile.addDimension(DimensionNameUG.NODES.getName(), p_NumNodes, false, false);

		return dimension;
	}

	/**
	 * Create the dimension for the value two. This is used when a node is represented a
	 * two element numeric array.
	 * @param p_NetcdfFile The NetCDF file.
	 * @return The new dimension in the NetCDF file.
	 */
	public static Dimension createTwoDimension(final NetcdfWriter p_NetcdfFile)
	{
		Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);

		// Length is fixed at 2 and needs no count check.
		final Dimension dimension = p_NetcdfFile.addDimension(DimensionNameUG.TWO.getName(), 2, false, false);

		return dimension;
	}

	/**
	 * Create the required dimensions for an unstructured grid.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumCells The number of cells.
	 * @param p_NumEdges The number of edges.
	 * @return The unstructured grid dimensions.
	 * @throws IllegalArgumentException If the number of cells or edges is not greater than zero.
	 */
	public static ImmutableMap<DimensionNameUG, Dimension> createUnstructuredGridDimensions(final NetcdfWriter p_NetcdfFile, final int p_NumCells,
			final int p_NumEdges)
	{
		// These checks repeat the ones in each creator so that invalid input fails before any
		// dimension is added. Otherwise a partial set could be left in the file.
		Preconditions.checkArgumentNCWriteable(p_NetcdfFile, true);
		com.google.common.base.Preconditions.checkArgument(p_NumCells > 0, "Number of cells must be greater than 0.");
		com.google.common.base.Preconditions.checkArgument(p_NumEdges > 0, "Number of edges must be greater than 0.");

		// The nodes count is cells times edges, for example 100 × 100 = 10000. Large inputs can
		// overflow int to zero or a negative value, which createNodesDimension then rejects.
		final int numNodes = p_NumCells * p_NumEdges;
		final ImmutableMap.Builder<DimensionNameUG, Dimension> builder = ImmutableMap.builder();

		// Each name can be added once. Calling this method twice on the same file tries to add
		// duplicate dimension names.
		builder.put(DimensionNameUG.CELLS, createCellsDimension(p_NetcdfFile, p_NumCells));
		builder.put(DimensionNameUG.EDGES, createEdgesDimension(p_NetcdfFile, p_NumEdges));
		builder.put(DimensionNameUG.NODES, createNodesDimension(p_NetcdfFile, numNodes));
		builder.put(DimensionNameUG.TWO, createTwoDimension(p_NetcdfFile));

		// ImmutableMap keeps insertion order: CELLS, EDGES, NODES, TWO.
		return builder.build();
	}
}
