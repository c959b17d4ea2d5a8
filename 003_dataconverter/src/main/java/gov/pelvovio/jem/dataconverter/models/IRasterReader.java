/*
 * Reader for a raster grid. It reports the grid size, cell sizes, axis coordinates, CRS, no-data
 * value and element type, and returns cell values for the whole grid or for one tile. close
 * releases the reader.
 */
package gov.pelvovio.jem.dataconverter.models;

import gov.pelvovio.jem.cerp.netcdf.crs.CerpCRS;
import gov.pelvovio.jem.cerp.netcdf.varCreator.NetcdfVarCreator;
import gov.pelvovio.jem.internal.model.interfaces.IModel;

import org.eclipse.swt.graphics.Rectangle;

public interface IRasterReader extends IModel {

	public void close();
	
	public Double getCellSizeX();

	public Double getCellSizeY();

	public CerpCRS getCerpCRS();
	
	public double[] getCoordsX();

	public double[] getCoordsY();
	
	public Number getNoDataValue();

	public Rectangle getPreferredTileSize();
	
	public Number[][] getRasterData();
	
	public Number[][] getRasterData(final Rectangle p_Tile);

	public Class<? extends Number> getRasterDataType();

	public NetcdfVarCreator.NcDataType getRasterNcDataType();
	
	public int getSizeX();
	
	public int getSizeY();
	
}
