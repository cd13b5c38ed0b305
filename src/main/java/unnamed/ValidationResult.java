package unnamed;

import java.util.Collections;
import java.util.List;

/** Outcome of scenario validation. */
public final class ValidationResult {
  public final boolean passed;
  public final List failures;

  ValidationResult(List f) {
    failures = Collections.unmodifiableList(f);
    passed = f.isEmpty();
  }

  /** {@code PASS}, or {@code FAIL: a; b}. */
  public final String describe() {
    return passed ? "PASS" : "FAIL: " + String.join("; ", failures);
  }
}
