/*
 * Integer codes for Assertion.kind2; INVALID is the default and marks a check that failed to
 * parse.
 */
package unnamed;

/**
 * Contains the constants for the kind of an Assertion.
 */
public final class AssertionKind
{
  public static final int STATUS          = 1;
  public static final int RESPONSE_TIME   = 2;
  public static final int HEADER          = 3;
  public static final int BODY            = 4;
  public static final int RTP             = 5;
  public static final int INVALID         = 6;
}
