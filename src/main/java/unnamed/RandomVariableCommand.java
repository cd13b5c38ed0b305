/*
 * Scenario entry that sets a call variable to a random whole number in a range. The constructor
 * takes the first non-comment line containing "=rand[" and splits it with a regular expression
 * into a name and two digit strings. A line that does not match shows a parse error and leaves all
 * three fields null. execute parses the bounds as longs, swaps them if they are reversed, draws a
 * value with both ends included and stores it on the call. canRun runs the entry at once.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A command to set a variable to a random number in a range.
 */
public final class RandomVariableCommand extends ScenarioEntry {

  /**
   * Make a new random variable command.
   *
   * @param scenario the text of the command, written NAME=rand[START-END]
   */
  public RandomVariableCommand(String scenario) {
    super(ScenarioEntryKind.RANDOMVARIABLE, MessageDirection.NONE);

    BufferedReader read = new BufferedReader(new StringReader(scenario));

    try {
      String line;

      // Find the command line
      while ((line = read.readLine()) != null &&
        // Comment lines are skipped
        (line.startsWith("//") || !line.contains("=rand["))) {
      }

      if(line != null) {
        // The lazy first group stops at the first "=rand[". For example, "n = rand[ 5 - 10 ]"
        // gives name "n", start "5" and end "10". Only digits are accepted, so negative bounds do
        // not match.
        Matcher variableMatcher = Pattern.compile("^(.*?)=rand\\[\\s*([0-9]+)\\s*-\\s*([0-9]+)\\s*\\]")
          .matcher(line.trim());
        if(variableMatcher.find() && !variableMatcher.group(1).trim().isEmpty()) {
          variableName = variableMatcher.group(1).trim();
          startValue = variableMatcher.group(2);
          endValue = variableMatcher.group(3);
        }
        else {
          // This throw only reaches the catch below, which shows the parse error. The fields stay
          // null, so execute later refuses to run.
          throw new IOException();
        }
      }
    }
    catch (IOException ignore) {
      ErrorDialogs.showErrorText("Failed to parse command to set random variable", "Random variable");
    }
  }

  /**
   * These hold digit strings only. They are kept as text so getText can write them back exactly as
   * parsed.
   */
  private String endValue = null;
  private String startValue = null;
  private String variableName = null;

  /**
   * Get the line of text that starts a command like this one is.
   *
   * @return the text that prompts this command to run
   */
  @Override
  public final String getHeaderLine() {
    return "---- " + getDescription();
  }

  /**
   * Get the text that specifies this command.
   *
   * @return the text that commands this
   */
  @Override
  public final String getText() {
    String textLine;

    textLine = new String(System.getProperty("line.separator") + "----------" +
      System.getProperty("line.separator") + variableName + "=rand[" + startValue +
      "-" + endValue + "]" + System.getProperty("line.separator"));

    return textLine;
  }

  /**
   * Return the message details that the viewer can show.
   *
   * @return the full descriptive text to show in the Details panel
   */
  @Override
  public final String getDescription() {
    return variableName + "=rand[" + startValue + "-" + endValue + "]";
  }

  /**
   * Get a title for the scenario entry.
   *
   * @return a title for the scenario entry in the list
   */
  @Override
  public final String getTitle() {
    return "---- " + variableName + "=rand[" + startValue + "-" + endValue + "]";
  }

  /**
   * Set the variable to a random value between the start and end, both included.
   *
   * @param call the call that holds the variable
   * @param sipHost the host of the call
   * @return true as the command always runs
   * @throws ScenarioException if the entry cannot be read or the range is too large
   */
  @Override
  public final boolean execute(CallSession call, CallHost sipHost) throws ScenarioException {
    // All three fields are null when parsing failed or no "=rand[" line was found.
    if (variableName == null || startValue == null || endValue == null) {
      throw new ScenarioException("the random value entry cannot be read, it is written NAME=rand[START-END]");
    }

    long from;
    long to;
    try {
      from = Long.parseLong(startValue);
      to = Long.parseLong(endValue);
    } catch (NumberFormatException ignore) {
      // The strings hold only digits, so parsing can fail only when a value is larger than
      // Long.MAX_VALUE, for example a 20-digit bound.
      throw new ScenarioException(getDescription() + ": the range is too large");
    }

    // Reversed bounds are accepted: rand[9-3] is drawn from 3 to 9.
    if (from > to) {
      long swap = from;
      from = to;
      to = swap;
    }

    // The end is included, unless that would overflow
    long value;
    if (to == Long.MAX_VALUE) {
      // nextLong excludes its upper bound, and to + 1 would overflow to Long.MIN_VALUE here, so
      // the top value cannot be drawn in this case.
      value = ThreadLocalRandom.current().nextLong(from, to);
    } else {
      // For example, a range of 3 to 9 calls nextLong(3, 10), which yields 3 through 9; a range of
      // 5 to 5 calls nextLong(5, 6), which always gives 5.
      value = ThreadLocalRandom.current().nextLong(from, to + 1);
    }

    call.setVariable(variableName, String.valueOf(value));

    super.recordExecution();
    sipHost.markChanged(this);

    // There is no repeat check against executedIndex, so each call sets a new value and advances
    // again.
    call.executedIndex = call.entryIndex;

    call.advance();
    return true;
  }

  /**
   * The name of the variable the command sets.
   *
   * @return variable to set, like NAME in {@code NAME=rand[START-END]}
   */
  @Override
  public final String getName() {
    return variableName;
  }

  /**
   * Run the command straight away on the call.
   *
   * @param callSession the call that runs this command
   * @return always true
   */
  @Override
  public final boolean canRun(CallSession callSession) {
    try {
      // The entry is run immediately on the call's own host. A failure is shown to the user rather
      // than rethrown, and true is returned either way.
      this.execute(callSession, callSession.callHost);
    }
    catch(ScenarioException failed) {
      ErrorDialogs.showError(failed, "Variable processing");
    }

    return true;
  }
}
