package unnamed;

/* Result for a single scenario check */
public enum CheckResult {
  PASS,
  FAIL,
  NOT_REACHED;

  /** Display form: "PASS", "FAIL" or "NOT REACHED". */
  public final String label() {
    if (this == NOT_REACHED)
      return "NOT REACHED";
    else
      return name();
  }
}
