package gov.pelvovio.jem.dataconverter.models.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.primitives.Primitives;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.crs.factory.CerpCRSFactory;
import gov.pelvovio.jem.cerp.netcdf.iosp.GridCoverageIOSP;
import gov.pelvovio.jem.cerp.netcdf.util.NetcdfUtil;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.cerp.netcdf.varReader.NetcdfVarReader;
import gov.pelvovio.jem.dataconverter.models.IRasterReader;
import gov.pelvovio.jem.internal.model.classes.AbstractModel;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.graphics.Rectangle;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Reads a raster through the GeoTools coverage API by opening it as NetCDF with
 * {@link GridCoverageIOSP}: the data variable holds the raster rows top down, x and y hold the cell
 * centres, its fill value is the raster's no-data value and its grid mapping the raster's CRS.
 */
public class GeoToolsRasterReader extends AbstractModel implements IRasterReader {

	/**
	 * Tiles are at most this many cells a side, as GridCoverageIOSP reads them by default.
	 */
	private static final int MAX_TILE_SIZE = 512;

	private final CerpCRS m_CerpCRS;
	private final double[] m_CoordsX;
	private final double[] m_CoordsY;
	private final Variable m_DataVariable;
	private NetcdfFile m_NetcdfFile;
	private final Number m_NoDataValue;

	/**
	 * @param p_File
	 *            the raster file.
	 * @param p_ReadStrides
	 *            whether the caller reads the raster tile by tile; either way cells are read only
	 *            when asked for.
	 */
	public GeoToolsRasterReader(File p_File, boolean p_ReadStrides) throws Exception {
		m_NetcdfFile = GridCoverageIOSP.open(p_File, Maps.<GridCoverageIOSP.Hint, String> newHashMap());

		try {
			// The data variable is the one (y, x) variable; x, y and the CRS variable have lower
			// rank.
			m_DataVariable = Iterables.find(m_NetcdfFile.getVariables(), v -> v.getRank() == 2);
			String name = NetcdfUtil.getName(m_DataVariable);
			m_CoordsX = (double[]) NetcdfVarReader.getXVariable(m_NetcdfFile, name).read().get1DJavaArray(double.class);
			m_CoordsY = (double[]) NetcdfVarReader.getYVariable(m_NetcdfFile, name).read().get1DJavaArray(double.class);
			m_NoDataValue = NetcdfVarReader.getFillValue(m_DataVariable);
			m_CerpCRS = CerpCRSFactory.getCerpCRS(m_NetcdfFile, name);
		} catch (Exception e) {
			close();
			throw e;
		}
	}

	@Override
	public void close() {
		if (m_NetcdfFile == null) {
			return;
		}

		try {
			m_NetcdfFile.close();
		} catch (IOException e) {
			log.warn("Unable to close raster: " + m_NetcdfFile.getLocation(), e);
		}

		m_NetcdfFile = null;
	}

	@Override
	public Double getCellSizeX() {
		return m_CoordsX.length < 2 ? null : Math.abs(m_CoordsX[1] - m_CoordsX[0]);
	}

	@Override
	public Double getCellSizeY() {
		return m_CoordsY.length < 2 ? null : Math.abs(m_CoordsY[1] - m_CoordsY[0]);
	}

	@Override
	public CerpCRS getCerpCRS() {
		return m_CerpCRS;
	}

	@Override
	public double[] getCoordsX() {
		return m_CoordsX;
	}

	@Override
	public double[] getCoordsY() {
		return m_CoordsY;
	}

	@Override
	public Number getNoDataValue() {
		return m_NoDataValue;
	}

	@Override
	public Rectangle getPreferredTileSize() {
		return new Rectangle(0, 0, Math.min(getSizeX(), MAX_TILE_SIZE), Math.min(getSizeY(), MAX_TILE_SIZE));
	}

	@Override
	public Number[][] getRasterData() {
		return getRasterData(new Rectangle(0, 0, getSizeX(), getSizeY()));
	}

	@Override
	public Number[][] getRasterData(Rectangle p_Tile) {
		Preconditions.checkState(m_NetcdfFile != null, "The reader is closed.");

		try {
			Array array = m_DataVariable.read(new int[] { p_Tile.y, p_Tile.x }, new int[] { p_Tile.height, p_Tile.width });
			Index index = array.getIndex();
			Number[][] values = new Number[p_Tile.height][p_Tile.width];

			for (int y = 0; y < p_Tile.height; y++) {
				for (int x = 0; x < p_Tile.width; x++) {
					values[y][x] = (Number) array.getObject(index.set(y, x));
				}
			}

			return values;
		} catch (Exception e) {
			throw new IllegalStateException("Unable to read raster cells " + p_Tile + " of " + m_NetcdfFile.getLocation(), e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Number> getRasterDataType() {
		return Primitives.wrap(m_DataVariable.getDataType().getPrimitiveClassType());
	}

	@Override
	public NetcdfVarCreator.NcDataType getRasterNcDataType() {
		return NetcdfVarCreator.NcDataType.fromDataType(m_DataVariable.getDataType());
	}

	@Override
	public int getSizeX() {
		return m_CoordsX.length;
	}

	@Override
	public int getSizeY() {
		return m_CoordsY.length;
	}

	@Override
	public void validateModel() throws Exception {
		Preconditions.checkState(m_NetcdfFile != null, "The reader is closed.");
	}
}
