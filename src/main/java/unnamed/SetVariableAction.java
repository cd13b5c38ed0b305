/*
 * Scenario entry set_Variable=NAME HEADER EXPRESSION that sets a call variable from the last
 * message received. HEADER names a header line (To or To:, Via-2: for the second Via), or '-' for
 * the whole message; header and expression may be quoted. An expression =VALUE sets the variable
 * to VALUE with its placeholders filled (a sum of whole numbers such as [$a]+1000 is added up);
 * any other expression has a '*' where the value is, which is cut out of the header's value
 * (tag=* takes the tag).
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A command to set a variable from a header of the last message received.
 */
public final class SetVariableAction extends ScenarioEntry {

  // NAME, then HEADER and EXPRESSION, each either quoted or a single word
  private static final Pattern COMMAND = Pattern.compile(
    "^set_Variable=\\s*(\\S+)\\s+(?:\"([^\"]*)\"|(\\S+))\\s+(?:\"([^\"]*)\"|(\\S.*?))\\s*$");
  private static final Pattern SUM = Pattern.compile("-?[0-9]+(\\s*[-+]\\s*[0-9]+)+");

  /**
   * Make a new set variable command.
   *
   * @param scenario the text of the command
   */
  public SetVariableAction(String scenario) {
    super(ScenarioEntryKind.VARIABLE, MessageDirection.NONE);

    BufferedReader read = new BufferedReader(new StringReader(scenario));

    try {
      String line;

      // Find the command line
      while ((line = read.readLine()) != null &&
        // Comment lines are skipped
        (line.startsWith("//") || !line.startsWith("set_Variable="))) {
      }

      if(line != null) {
        commandLine = line.trim();
        Matcher variableMatcher = COMMAND.matcher(commandLine);
        if(variableMatcher.find()) {
          variableName = variableMatcher.group(1);
          headerName = variableMatcher.group(2) != null ? variableMatcher.group(2) : variableMatcher.group(3);
          expression = variableMatcher.group(4) != null ? variableMatcher.group(4) : variableMatcher.group(5);
        }
        else {
          throw new IOException();
        }
      }
    }
    catch (IOException ignore) {
      ErrorDialogs.showErrorText("Failed to parse command to set a variable", "Set variable");
    }
  }

  // The command line as read, written back by getText
  private String commandLine = null;
  private String expression = null;
  private String headerName = null;
  private String variableName = null;

  @Override
  public final String getHeaderLine() {
    return "---- " + getDescription();
  }

  @Override
  public final String getText() {
    return System.getProperty("line.separator") + "----------" +
      System.getProperty("line.separator") + commandLine + System.getProperty("line.separator");
  }

  @Override
  public final String getDescription() {
    return variableName + " = " + headerName + " " + expression;
  }

  @Override
  public final String getTitle() {
    return getHeaderLine();
  }

  @Override
  public final String getName() {
    return variableName;
  }

  /**
   * Set the variable from the last message received; a header that is not there, or a pattern
   * that does not match, leaves the variable unset.
   *
   * @param call the call that holds the variable
   * @param sipHost the host of the call
   * @return true as the command always runs
   * @throws ScenarioException if the entry cannot be read
   */
  @Override
  public final boolean execute(CallSession call, CallHost sipHost) throws ScenarioException {
    if (variableName == null || headerName == null || expression == null) {
      throw new ScenarioException("the set_Variable entry cannot be read, it is written set_Variable=NAME HEADER EXPRESSION");
    }

    String value;
    if (expression.startsWith("=")) {
      value = call.resolve(expression.substring(1));
      if (value != null && SUM.matcher(value.trim()).matches()) {
        long sum = 0;
        Matcher term = Pattern.compile("([-+]?)\\s*([0-9]+)").matcher(value);
        while (term.find()) {
          sum += "-".equals(term.group(1)) ? -Long.parseLong(term.group(2)) : Long.parseLong(term.group(2));
        }
        value = Long.toString(sum);
      }
    }
    else {
      String source = call.lastMessage;
      if (source != null && !headerName.equals("-")) {
        source = SipHeaders.getNthHeaderValue(source, headerName.endsWith(":") ? headerName : headerName + ":");
      }
      value = source == null ? null : SipHeaders.matchWildcard(source, expression);
      if (value != null && value.isEmpty()) {
        value = null;
      }
    }
    call.setVariable(variableName, value);

    super.recordExecution();
    sipHost.markChanged(this);
    call.executedIndex = call.entryIndex;
    call.advance();
    return true;
  }

  @Override
  public final boolean canRun(CallSession callSession) {
    return false;
  }
}
