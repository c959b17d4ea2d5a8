/*
 * Joins already-open NetcdfFiles along one named outer dimension into a single NetcdfDataset and
 * reads the joined variables by stacking each member's data in list order. createAggregation wraps
 * a dataset whose close also closes every member file, then createAggregationExisting adds one
 * DatasetOuterDimension per file and calls finish. finish runs the library aggregation and then
 * attaches this object to the dataset. buildNetcdfDataset copies the typical member's structure,
 * sums member coordinate counts into m_TotalCoords, resizes the join dimension to that total and
 * makes this object the proxy reader of each joined variable. Reads copy member data into one
 * array in list order, which holds together only because the join dimension is outermost.
 */
package gov.pelvovio.jem.cerp.netcdf.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import thredds.filesystem.MFileOS;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.MAMath;
import ucar.ma2.Range;
import ucar.ma2.Section;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.Group;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.DatasetConstructor;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.dataset.VariableDS;
import ucar.nc2.ncml.Aggregation;
import ucar.nc2.ncml.AggregationExisting;
import ucar.nc2.util.CancelTask;

/**
 * Extends {@link AggregationExisting} to override {@link #reallyRead(Variable, Section, CancelTask)}.
 */
class AggregationExistingExt extends AggregationExisting
{

    /**
     * Running start index while buildCoords walks the members, and afterwards the total length of
     * the join dimension; reset to zero at the start of each build.
     */
    private int m_TotalCoords = 0;

	static NetcdfDataset createAggregation(
		final List<NetcdfFile> p_NetcdfFiles,
		final String p_DimName )
		throws IOException
	{

        // The same checks are repeated in createAggregationExisting, which can also be called
        // directly.
        Objects.requireNonNull( p_NetcdfFiles, "NetcdfFile list cannot be null." );
        com.google.common.base.Preconditions.checkArgument( !p_NetcdfFiles.isEmpty(), "At least one NetcdfFile required." );
        Preconditions.checkArgumentNCObjectName( p_DimName );

		final NetcdfDataset netcdfDataset = new NetcdfDataset()
		{

            @Override
			public synchronized void close() throws IOException
			{
				super.close();

				// close the NetCDF files that were combined once
                // aggregation is closed to release memory
				p_NetcdfFiles.forEach( x -> {
					try
					{
						x.close();
					}
					catch ( final Exception e )
					{
                        com.google.common.base.Preconditions.checkNotNull( e );
					}
				} );

			}
		};

		createAggregationExisting( p_NetcdfFiles, p_DimName, netcdfDataset );
		NetcdfUtil.finish( netcdfDataset );

		return netcdfDataset;

	}

    protected static AggregationExistingExt createAggregationExisting(
    	final List<NetcdfFile> p_NetcdfFiles,
    	final String p_DimName,
    	final NetcdfDataset p_DestNetcdfDataset )
    	throws IOException
    {

        Objects.requireNonNull( p_NetcdfFiles, "NetcdfFile list cannot be null." );
        com.google.common.base.Preconditions.checkArgument( !p_NetcdfFiles.isEmpty(), "At least one NetcdfFile required." );
        Preconditions.checkArgumentNCObjectName( p_DimName );
        Objects.requireNonNull( p_DestNetcdfDataset, "NetcdfDataset should not be null." );

        final AggregationExistingExt aggregation = new AggregationExistingExt( p_DestNetcdfDataset, p_DimName );

        for ( final NetcdfFile ncFile : p_NetcdfFiles )
        {

            // Each member is keyed by the location of its already-open file, and that open
            // NetcdfFile is handed over with it.
            final MFileOS mFile = new MFileOS( ncFile.getLocation() );
            final DatasetOuterDimension datasetOuterDimension = new DatasetOuterDimension(aggregation, mFile, ncFile, p_DimName );
            aggregation.addDataset( datasetOuterDimension );

        }

        aggregation.finish();

        return aggregation;

    }

    /**
	 * Constructor.
	 *
	 * @param p_NetcdfDataset
	 *            The dataset to modify
	 * @param p_DimName
	 *            Name of the new aggregation dimension. The aggregation variable (if
	 *            it exists already) must be the outer dimension with the same name;
	 *            if it does not exist, a 1D String variable is created.
	 */
	public AggregationExistingExt( final NetcdfDataset p_NetcdfDataset, final String p_DimName )
	{
		super( p_NetcdfDataset, p_DimName, null );
	}

    protected void buildCoords( final CancelTask p_CancelTask ) throws IOException
    {

        // Reset first, so a repeated build does not add onto the previous total.
        m_TotalCoords = 0;

        for ( final Aggregation.Dataset dataset : getDatasets() )
        {
            final DatasetOuterDimension dod = (DatasetOuterDimension)dataset;
            if ( p_CancelTask != null && p_CancelTask.isCancel() ) { break; }
            // Each member is given the current running total as its start, and the value it
            // returns is added. If members return 3 and 2, they start at 0 and 3 and the total
            // becomes 5.
            m_TotalCoords += dod.setStartEnd( m_TotalCoords, p_CancelTask );
        }
    }


	protected void buildNetcdfDataset( final CancelTask p_CancelTask )
		throws IOException
	{

	    final Aggregation.Dataset typicalDataset = getTypicalDataset();
		final NetcdfFile typical = typicalDataset.acquireFile( p_CancelTask );

		// transfer typical dataset into new netcdf
		final NetcdfDataset netcdfDataset = getNetcdfDataset();
		// Dimensions, variables and attributes come from the typical member only, so every member
		// is expected to share its layout apart from the join length.
		DatasetConstructor.transferDataset( typical, netcdfDataset, null );
		persistRead();
		buildCoords( p_CancelTask );

		// create the new aggregated dimension
		final String dimensionName = getDimensionName();
		final Dimension aggregationDim = new Dimension( dimensionName, getTotalCoords() );
		// Removing first replaces the copied dimension, whose length is only the typical member's,
		// with one spanning all members.
		netcdfDataset.removeDimension( null, dimensionName);
		netcdfDataset.addDimension( null, aggregationDim);

		// now create the aggregation variables in the new netcdf
		for (final Variable variable : typical.getVariables())
		{

			// Scalars and variables whose outer dimension is not the join dimension are skipped
			// and keep the typical member's copy.
			if (variable.getRank() < 1) { continue; }  // scalar
			final String outerName = variable.getDimension(0).makeFullName();

			if (!dimensionName.equals( outerName )) { continue; }// doesnt use the aggDim

			// create new aggregation variable and add to the dataset
			final Group newGroup = DatasetConstructor.findGroup( netcdfDataset, variable.getParentGroup());
			final String variableName = NetcdfUtil.getName( variable );
			final VariableDS vagg = new VariableDS( netcdfDataset, newGroup,
				null, variableName, variable.getDataType(), variable.getDimensionsString(),
				null, null);

			// Reads of this variable are routed back to the reallyRead methods below.
			vagg.setProxyReader( this );
			DatasetConstructor.transferVariableAttributes( variable, vagg );
			// The copied variable of the same name is removed first, so the group holds only the
			// joined version.
			newGroup.removeVariable( variableName );
			newGroup.addVariable( vagg );
			aggVars.add( vagg );

			// On cancel the dataset is closed and left partly built.
			if ( p_CancelTask != null && p_CancelTask.isCancel() )
			{
				netcdfDataset.close();
				return;
			}
		}

		// Identify the aggregation coordinate variable.
		VariableDS joinAggCoord = (VariableDS)netcdfDataset.findVariable( dimensionName );
		// joinExisting needs a coordinate variable named after the dimension; the dataset is
		// closed before the exception so it is not left open.
		if ( joinAggCoord == null && type == Aggregation.Type.joinExisting)
		{
			netcdfDataset.close();
			throw new IllegalArgumentException( String.format(
				"No existing coordinate variable '%s' for joinExisting on '%s'",
				dimensionName,
				getLocation()) );
		}
		// joinExistingOne always ends with a new String coordinate on the join dimension, read
		// through this object and labelled as time.
		if ( type == Aggregation.Type.joinExistingOne )
		{

		    if ( joinAggCoord != null )
		    {
                // overwrite joinAggCoord
                netcdfDataset.getRootGroup().removeVariable( NetcdfUtil.getName( joinAggCoord ) );
            }

			// add a new joinAggCoord
			joinAggCoord = new VariableDS( netcdfDataset, null, null, dimensionName,DataType.STRING, dimensionName, null, null);
			joinAggCoord.setProxyReader( this );
			netcdfDataset.getRootGroup().addVariable( joinAggCoord );
			aggVars.add( joinAggCoord );
			joinAggCoord.addAttribute( new Attribute( "_CoordinateAxisType", "Time" ) );
			joinAggCoord.addAttribute( new Attribute( "long_name", "time coordinate"));
			joinAggCoord.addAttribute( new Attribute( "standard_name", "time" ) );
		}

		// With joinAggCoord null here, only joinExisting is excluded by the check above.
		if (timeUnitsChange) { readTimeCoordinates( joinAggCoord, p_CancelTask ); }

		persistRead();

	}

	@Override
	public void close() throws IOException
	{
		super.close();
	}

	public void finish() throws IOException
	{
		// Uses a null CancelTask, so the build cannot be cancelled.
		finish( null );
	}

	@Override
	public void finish( final CancelTask p_CancelTask ) throws IOException
	{

		super.finish( p_CancelTask );

		final NetcdfDataset netcdfDataset = getNetcdfDataset();
		// Runs after the library finish so the dataset is linked to an aggregation that has
		// already been built.
		netcdfDataset.setAggregation( this );
	}

	private NetcdfDataset getNetcdfDataset()
	{
		return ncDataset;
	}

    protected int getTotalCoords()
    {
        return m_TotalCoords;
    }

    public Array reallyRead(final Variable p_Variable, CancelTask p_CancelTask) throws IOException
    {

        // The original data type is used for VariableDS because that is what members return before
        // any scale or offset is applied.
        final DataType dtype = (p_Variable instanceof VariableDS)
                ? ((VariableDS)p_Variable).getOriginalDataType()
                : p_Variable.getDataType();

        // One array for the full variable shape; members fill it front to back.
        final Array allData = Array.factory( dtype, p_Variable.getShape() );

        int destPos = 0;
        for ( final Aggregation.Dataset nested : getDatasets() )
        {

            final DatasetOuterDimension dod = (DatasetOuterDimension)nested;
            // Row-major order with the join dimension outermost makes each member's block
            // contiguous. For shape (5,4) with members of 3 and 2 rows, 12 values go at 0 and 8 at
            // 12.
            Array varData = dod.read( p_Variable, p_CancelTask );
            // A cancelled read returns null instead of partial data.
            if ( p_CancelTask != null && p_CancelTask.isCancel() )
            {
                return null;
            }

			// Converting lets a member stored with a different type still be copied into the
			// common array.
			varData = MAMath.convert( varData, dtype );
            int size = (int)varData.getSize();
            try
			{
				Array.arraycopy( varData, 0, allData, destPos, size );
			}
			catch ( final ArrayIndexOutOfBoundsException e )
			{
				throw e;
			}

            destPos += varData.getSize();

        }

        return allData;
    }

	public Array reallyRead( final Variable p_Variable, final Section p_Section, CancelTask p_CancelTask )
            throws IOException, InvalidRangeException
    {

        // A section as large as the whole variable, such as shape (5,4) on a (5,4) variable (20
        // values), takes the full read path.
        long size = p_Section.computeSize();
        if (size == p_Variable.getSize())
        {
            return reallyRead( p_Variable, p_CancelTask);
        }

        final DataType dtype = (p_Variable instanceof VariableDS)
                ? ((VariableDS)p_Variable).getOriginalDataType()
                : p_Variable.getDataType();

        Array sectionData = Array.factory( dtype, p_Section.getShape() );

        int destPos = 0;

        // joinRange picks rows along the outer dimension; innerSection is a view of the remaining
        // ranges, and nestedSection is a mutable copy whose first slot is overwritten for each
        // member.
        List<Range> ranges = p_Section.getRanges();
        Range joinRange = p_Section.getRange(0);
        List<Range> nestedSection = new ArrayList<>(ranges);
        List<Range> innerSection = ranges.subList(1, ranges.size());

        for ( final Aggregation.Dataset nested : getDatasets() )
        {
            final DatasetOuterDimension dod = (DatasetOuterDimension)nested;

            // An empty result means the member holds none of the requested rows, so it adds
            // nothing.
            Range nestedJoinRange = dod.getNestedJoinRange( joinRange).orElse( null );
            if (nestedJoinRange == null)
            {
                continue;
            }

            Array varData;
            // For joinNew and forecastModelRunCollection, members lack the join dimension, so only
            // the inner ranges are passed.
            if (type == Aggregation.Type.joinNew || type == Aggregation.Type.forecastModelRunCollection)
            {
                // All we need to do is constrain dod dataset on nested ranges (everything but the aggregation dimension)
                varData = dod.read( p_Variable, p_CancelTask, innerSection );
            }
            else
            {
                // Substitute the nestedJoinRange for the joinRange and rip it
                nestedSection.set( 0, nestedJoinRange );
                varData = dod.read( p_Variable, p_CancelTask, nestedSection );
            }

            if ( p_CancelTask != null && p_CancelTask.isCancel() )
            {
                return null;
            }

            // Members are visited in join order and each contributes a contiguous block, so
            // appending at destPos fills the section row by row.
            varData = MAMath.convert( varData, dtype );

            // And paste it into sectionData
            Array.arraycopy( varData, 0, sectionData, destPos, (int)varData.getSize() );

            destPos += varData.getSize();

        }

        return sectionData;
    }

}
