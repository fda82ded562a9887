package ca.syberia.util;

public final class PlatformHelper
{
	/**
	 * Read once when the class loads; later property changes are not seen.
	 */
	private static final boolean IS_GCJ = System.getProperty("java.vm.name", "").toLowerCase().contains("gcj");

	private PlatformHelper()
	{
	}

	/**
	 * @return true when running on the GNU gcj runtime
	 */
	public static boolean isGcj()
	{
		return IS_GCJ;
	}
}
