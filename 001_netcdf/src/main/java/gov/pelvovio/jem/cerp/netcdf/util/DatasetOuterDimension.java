package gov.pelvovio.jem.cerp.netcdf.util;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import thredds.inventory.MFile;

import ucar.ma2.Array;
import ucar.ma2.InvalidRangeException;
import ucar.ma2.Range;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.ncml.Aggregation;
import ucar.nc2.util.CancelTask;

/**
 * One nested dataset of an {@link AggregationExistingExt}: an already open file that holds the
 * coordinates [start, end) of the aggregation dimension.
 */
class DatasetOuterDimension extends Aggregation.Dataset
{

	private final NetcdfFile m_NetcdfFile;

	private final String m_DimName;

	/** First index of this file's coordinates in the aggregation dimension. */
	private int m_AggStart;

	/** One past the last index of this file's coordinates in the aggregation dimension. */
	private int m_AggEnd;

	DatasetOuterDimension( final Aggregation p_Aggregation, final MFile p_MFile, final NetcdfFile p_NetcdfFile,
		final String p_DimName )
	{
		p_Aggregation.super( p_MFile );
		m_NetcdfFile = p_NetcdfFile;
		m_DimName = p_DimName;
	}

	/**
	 * Gives a view of the nested file that the caller may close: closing it leaves the nested file
	 * open, since the aggregation's own close releases that.
	 */
	@Override
	public NetcdfFile acquireFile( final CancelTask p_CancelTask ) throws IOException
	{
		return new NetcdfDataset( m_NetcdfFile, false )
		{
			@Override
			public synchronized void close()
			{
				// the nested file stays open
			}
		};
	}

	/**
	 * Places this file's coordinates at p_AggStart in the aggregation dimension.
	 *
	 * @return the number of coordinates in this file
	 */
	public int setStartEnd( final int p_AggStart, final CancelTask p_CancelTask ) throws IOException
	{
		final int ncoord = m_NetcdfFile.findDimension( m_DimName ).getLength();
		m_AggStart = p_AggStart;
		m_AggEnd = p_AggStart + ncoord;
		return ncoord;
	}

	/**
	 * The part of p_TotalRange (indexes in the aggregation dimension) that falls in this file, as
	 * indexes in this file, or empty when none does.
	 */
	public Optional<Range> getNestedJoinRange( final Range p_TotalRange ) throws InvalidRangeException
	{
		final int first = p_TotalRange.getFirstInInterval( m_AggStart );
		if ( first < 0 || first >= m_AggEnd )
		{
			return Optional.empty();
		}
		final int last = Math.min( p_TotalRange.last(), m_AggEnd - 1 );
		return Optional.of( new Range( first - m_AggStart, last - m_AggStart, p_TotalRange.stride() ) );
	}

	/** Reads the whole variable of the same name from the nested file. */
	@Override
	public Array read( final Variable p_Variable, final CancelTask p_CancelTask ) throws IOException
	{
		return m_NetcdfFile.findVariable( p_Variable.getFullNameEscaped() ).read();
	}

	/** Reads the given section of the variable of the same name from the nested file. */
	@Override
	public Array read( final Variable p_Variable, final CancelTask p_CancelTask, final List<Range> p_Section )
		throws IOException, InvalidRangeException
	{
		return m_NetcdfFile.findVariable( p_Variable.getFullNameEscaped() ).read( p_Section );
	}

}
