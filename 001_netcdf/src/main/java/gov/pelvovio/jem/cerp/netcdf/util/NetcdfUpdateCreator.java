package gov.pelvovio.jem.cerp.netcdf.util;

/**
 * Creates {@link NetcdfUpdater}.
 * 
 * @see NetcdfUpdater
 */
@FunctionalInterface
public interface NetcdfUpdateCreator
{
	/**
	 * Creates a {@link NetcdfUpdater} that will provide logic for collecting the source
	 * values and updating the target values.
	 * <p>
	 * Each updater maintains its own state throughout the update process (between calls to
	 * {@link NetcdfUpdater#collect(ucar.nc2.dataset.NetcdfDataset)} and
	 * {@link NetcdfUpdater#execute(gov.pelvovio.jem.cerp.netcdf.writer.NetcdfWriter)}).
	 * Therefore, a new <code>NetcdfUpdater</code> will be created for every aggregate
	 * target variable/file being updated, every time files are updated.
	 * 
	 * @return The newly created <code>NetcdfUpdater</code>.
	 * @see NetcdfUpdater
	 */
	public abstract NetcdfUpdater create ();
}
