/*
 * Defines four license editions, each with a display label, a rank, whether the command line may
 * be used, and limits on concurrent calls and calls per second. The constructor only stores these
 * values, and a limit of 0 means no limit, as UNLIMITED uses.
 */
package unnamed;

/**
 * The editions of a license, with the limits each one puts on a run.
 */
public enum LicenseEdition
{
  TRIAL("Trial",0,true,10,10),
  /**
   * Standard is the only edition that forbids the command line, although its rank is above Trial.
   */
  STANDARD("Standard",1,false,10,10),
  PRO("Pro",2,true,100,50),
  UNLIMITED("Unlimited",3,true,0,0);

  /** The name shown to the user. */
  public final String label;
  /** The order of the editions: 0 Trial, 1 Standard, 2 Pro, 3 Unlimited. */
  public final int rank;
  /** Whether the command line may be used. */
  public final boolean cli;
  /** The most calls at a time, 0 is no limit. */
  public final int maxConcurrentCalls;
  /** The most calls a second, 0 is no limit. */
  public final double maxCallsPerSecond;

  LicenseEdition(String label,int rank,boolean cli,int maxConcurrentCalls,double maxCallsPerSecond)
  {
    this.label=label;
    this.rank=rank;
    this.cli=cli;
    this.maxConcurrentCalls=maxConcurrentCalls;
    this.maxCallsPerSecond=maxCallsPerSecond;
  }
}
