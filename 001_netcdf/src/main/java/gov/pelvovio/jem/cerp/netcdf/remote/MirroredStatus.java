/*
 * Lists the four states a mirrored local copy can be in, each with its own short display text;
 * MirroredDatasetTest expects them from getLocalStatus.
 */
package gov.pelvovio.jem.cerp.netcdf.remote;

/**
 * Synchronization statuses for mirrored datasets.
 */
public enum MirroredStatus
{

	DOES_NOT_EXIST
	{
		@Override
		public String getDescription()
		{
		    return "Missing";
		}
	},
	INVALID
	{
		@Override
		public String getDescription()
		{
		    return "Invalid";
		}
	},
	NOT_SYNCHRONIZED
	{
		@Override
		public String getDescription()
		{
		    return "Needs Update";
		}
	},
	SYNCHRONIZED
	{
		@Override
		public String getDescription()
		{
		    return "Synced";
		}
	};

	/**
	 * Each constant overrides this in its own body, so adding a constant without a description
	 * does not compile.
	 */
	public abstract String getDescription();
}
