package unnamed;

/**
 * The program's name and version, read from the manifest of the jar that holds this class
 * (Implementation-Title and Implementation-Version, which the build writes). Run outside the jar,
 * from the compiled classes of a test for example, the manifest is absent and the fallbacks
 * apply.
 */
public final class AppInfo
{
	public static final String appName = orElse (AppInfo.class.getPackage ().getImplementationTitle (), "unnamed");
	public static final String appVersion = orElse (AppInfo.class.getPackage ().getImplementationVersion (), "0.0.0");

	private AppInfo ()
	{
	}

	private static String orElse (String value, String fallback)
	{
		return value != null ? value : fallback;
	}
}
