package unnamed;

/**
 * What goes into a diagnostics bundle besides the parts every bundle has.
 */
public final class DiagnosticsOptions
{
  /**
   * Includes the values file (it can have passwords).
   */
  public boolean includeValues;

  /**
   * The command line that started this run.
   */
  public String commandLine;

  /**
   * The counters of the run, or null when there is none.
   */
  public CallDatabase runCounters;
}
