package gov.pelvovio.jem.internal.util;

/**
 * A {@link Runnable} whose body may throw a checked exception, so it can be handed to methods
 * that take a plain {@link Runnable}.
 */
@FunctionalInterface
public interface RunnableChecked extends Runnable
{
	void runChecked() throws Exception;

	@Override
	default void run()
	{
		try
		{
			runChecked();
		}
		catch(Exception e)
		{
			// Wrapped the same way as in StreamExceptionWrapper.
			throw new StreamRuntimeException(e);
		}
	}
}
