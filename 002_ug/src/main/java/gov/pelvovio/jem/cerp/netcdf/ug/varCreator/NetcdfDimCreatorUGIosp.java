package gov.pelvovio.jem.cerp.netcdf.ug.varCreator;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;

import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;

/**
 * A helper class used to create dimensions for an unstructured grid.
 */
public final class NetcdfDimCreatorUGIosp
{
	/**
	 * Create the dimension for the number of cells.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumCells The number of cells.
	 * @return The new dimension in the NetCDF file.
	 * @throws NullPointerException If the NetCDF file is not provided.
	 * @throws IllegalArgumentException If the number of cells is not greater than zero.
	 */
	public static Dimension createCellsDimension(final NetcdfFile p_NetcdfFile, final int p_NumCells)
	{
		Preconditions.checkNotNull(p_NetcdfFile, "NetCDF file must be provided.");
		Preconditions.checkArgument(p_NumCells > 0, "Number of cells must be greater than 0.");

		// The dimension is added through NetcdfUtil rather than a writer, for files read through
		// an IOSP.
		final Dimension dimension = NetcdfUtil.addDimension(p_NetcdfFile, new Dimension(DimensionNameUG.CELLS.getName(), p_NumCells));

		return dimension;
	}

	/**
	 * Create the dimension for the number of edges.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumEdges The number of edges.
	 * @return The new dimension in the NetCDF file.
	 * @throws NullPointerException If the NetCDF file is not provided.
	 * @throws IllegalArgumentException If the number of edges is not greater than zero.
	 */
	public static Dimension createEdgesDimension(final NetcdfFile p_NetcdfFile, final int p_NumEdges)
	{
		Preconditions.checkNotNull(p_NetcdfFile, "NetCDF file must be provided.");
		Preconditions.checkArgument(p_NumEdges > 0, "Number of edges must be greater than 0.");

		final Dimension dimension = NetcdfUtil.addDimension(p_NetcdfFile, new Dimension(DimensionNameUG.EDGES.getName(), p_NumEdges));

		return dimension;
	}

	/**
	 * Create the dimension for the number of nodes.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumNodes The number of nodes.
	 * @return The new dimension in the NetCDF file.
	 * @throws NullPointerException If the NetCDF file is not provided.
	 * @throws IllegalArgumentException If the number of nodes is not greater than zero.
	 */
	public static Dimension createNodesDimension(final NetcdfFile p_NetcdfFile, final int p_NumNodes)
	{
		Preconditions.checkNotNull(p_NetcdfFile, "NetCDF file must be provided.");
		Preconditions.checkArgument(p_NumNodes > 0, "Number of nodes must be greater than 0.");

		// numNodes must already be positive. Callers that compute it as a product must guard
		// against overflow.
		final Dimension dimension = NetcdfUtil.addDimension(p_NetcdfFile, new Dimension(DimensionNameUG.NODES.getName(), p_NumNodes));

		return dimension;
	}

	/**
	 * Create the dimension for the value two. This is used when a node is represented a
	 * two element numeric array.
	 * @param p_NetcdfFile The NetCDF file.
	 * @return The new dimension in the NetCDF file.
	 * @throws NullPointerException If the NetCDF file is not provided.
	 */
	public static Dimension createTwoDimension(final NetcdfFile p_NetcdfFile)
	{
		Preconditions.checkNotNull(p_NetcdfFile, "NetCDF file must be provided.");

		final Dimension dimension = NetcdfUtil.addDimension(p_NetcdfFile, new Dimension(DimensionNameUG.TWO.getName(), 2));

		return dimension;
	}

	/**
	 * Create the required dimensions for an unstructured grid.
	 * @param p_NetcdfFile The NetCDF file.
	 * @param p_NumCells The number of cells.
	 * @param p_NumEdges The number of edges.
	 * @return The unstructured grid dimensions.
	 * @throws NullPointerException If the NetCDF file is not provided.
	 * @throws IllegalArgumentException If the number of cells or edges is not greater than zero.
	 */
	public static ImmutableMap<DimensionNameUG, Dimension> createUnstructuredGridDimensions(final NetcdfFile p_NetcdfFile, final int p_NumCells,
			final int p_NumEdges)
	{
		// Validates up front so that a bad count leaves the file without any of the four
		// dimensions.
		Preconditions.checkNotNull(p_NetcdfFile, "NetCDF file must be provided.");
		Preconditions.checkArgument(p_NumCells > 0, "Number of cells must be greater than 0.");
		Preconditions.checkArgument(p_NumEdges > 0, "Number of edges must be greater than 0.");

		// Same derivation as in the writer variant: 100 cells × 100 edges gives 10000 nodes. The
		// int product can overflow for large inputs.
		final int numNodes = p_NumCells * p_NumEdges;
		final ImmutableMap.Builder<DimensionNameUG, Dimension> builder = ImmutableMap.builder();

		builder.put(DimensionNameUG.CELLS, createCellsDimension(p_NetcdfFile, p_NumCells));
		builder.put(DimensionNameUG.EDGES, createEdgesDimension(p_NetcdfFile, p_NumEdges));
		builder.put(DimensionNameUG.NODES, createNodesDimension(p_NetcdfFile, numNodes));
		builder.put(DimensionNameUG.TWO, createTwoDimension(p_NetcdfFile));

		// The map's keys cover every DimensionNameUG constant, which the test relies on.
		return builder.build();
	}
}
