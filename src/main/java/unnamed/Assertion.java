/*
 * Parses one assert= line into a typed check and, when the scenario reaches it, tests that check
 * against the call's last message, timing values or RTP statistics. The constructor parses the
 * line and stores the kind and the fields that kind needs, or records a parse error through fail.
 * execute then sends the stored fields to one static checker, which returns null on a pass or the
 * text of the failure. A failure is counted by its text, logged, and thrown as a
 * ScenarioException. A pass finishes the step, and executedIndex stops the entry from running
 * twice at the same scenario position.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A data-driven check on the last received message. A failed check throws a
 * ScenarioException, which stops the scenario.
 *
 *    assert=status 200
 *    assert=status 2xx
 *    assert=status 180|183
 *    assert=responseTime 500
 *    assert=header Contact exists
 *    assert=header P-Asserted-Identity contains 10.1.2.1
 *    assert=header Call-ID matches 1234@.*
 *    assert=body notEmpty
 *    assert=body contains ERROR
 *    assert=rtp packets > 100
 *    assert=rtp loss <= 1
 *    assert=rtp jitter <= 20
 *    assert=rtp mos >= 4.0
 *
 * Header operators and their meaning:
 *
 *    exists       the header is present, at least once
 *    absent       the header is not present at all
 *    contains     the header is present and its value contains the operand
 *    equals       the header is present and its value equals the operand
 *    matches      a header value matches the regular expression
 */
public final class Assertion extends ScenarioEntry
{
  /**
   * The kind of check, one of the AssertionKind constants.
   */
  public int kind2 = AssertionKind.INVALID;

  /**
   * The text behind assert=.
   */
  private String text = "";

  /**
   * The reason why the check cannot be used, reported whenever it runs.
   */
  public String message = "empty assertion";

  /**
   * The status codes or classes joined by '|', with all whitespace removed, for example "180|183"
   * or "2xx".
   */
  private String statusCodes    = "";
  /**
   * The largest allowed gap in milliseconds between the request time and the response time of the
   * call.
   */
  private long   maxResponseTime = 0;
  /**
   * The header name as written, without a trailing colon, matched case-insensitively and through
   * its compact form.
   */
  private String headerName     = "";
  /**
   * Lowercased for header and body checks, so "notEmpty" is stored as "notempty". For rtp it holds
   * "<", "<=", ">", ">=" or "==".
   */
  private String operator       = "";
  /** The text or regular expression the operator compares with. */
  private String operand        = "";
  private String   metric    = "";                // the rtp metric
  private double   threshold;                     // the rtp comparison value

  /**
   * The whole rest must match: a metric, an operator and a decimal number with an optional % or ms
   * that is then ignored. The two-character operators come before '<' and '>' in the alternation.
   */
  private static final Pattern RTP_PATTERN = Pattern.compile(
          "(?i)(packets|loss|jitter|mos)\\s*(<=|>=|==|=|<|>)\\s*([0-9]+(?:\\.[0-9]+)?)\\s*(?:%|ms)?");

  /**
   * Only the first assert= line counts, and lines starting with // are skipped. Each check kind
   * returns as soon as it has been parsed or has failed, so kind2 is set exactly once.
   */
  public Assertion(String information)
  {
    super(ScenarioEntryKind.CONDITION, MessageDirection.NONE);

    String       line   = "";
    BufferedReader inr  = new BufferedReader(new StringReader(information));

    try
    {
      while ((line = inr.readLine()) != null)
      {
        if (line.startsWith("//"))
          continue;

        if (line.startsWith("assert="))
          break;
      }

      // If no assert= line exists, the defaults stay: kind INVALID with the message "empty
      // assertion".
      if (line == null)
        return;

      text = line.substring(7).trim();

      // Splits at the first run of whitespace, so "header Contact exists" gives the kind "header"
      // and the rest "Contact exists".
      String[] parts = text.split("\\s+", 2);
      String   kind  = parts[0].trim();
      String   rest  = (parts.length > 1) ? parts[1].trim() : "";

      if (kind.equalsIgnoreCase("status"))
      {
        // Accepts three-character codes whose first digit is 1 to 6, with x allowed in the last
        // two places, joined by '|'. So "2xx" and "180 | 183" pass, but "99" or "700" do not.
        if (!rest.matches("(?i)[1-6][0-9x][0-9x](\\s*\\|\\s*[1-6][0-9x][0-9x])*"))
        {
          fail("status takes a code or a class, e.g. 200, 2xx or 180|183");
          return;
        }

        kind2       = AssertionKind.STATUS;
        statusCodes = rest.replaceAll("\\s", "");
        return;
      }

      if (kind.equalsIgnoreCase("responseTime"))
      {
        try
        {
          // The whole rest must be a plain integer, so "500ms" or an empty rest ends in the parse
          // error below.
          maxResponseTime = Long.parseLong(rest);
          kind2           = AssertionKind.RESPONSE_TIME;
        }
        catch (NumberFormatException e)
        {
          fail("responseTime takes a number of milliseconds, e.g. 500");
        }
        return;
      }

      if (kind.equalsIgnoreCase("header"))
      {
        // The limit of 3 keeps any spaces inside the operand, so "header Subject contains a b"
        // compares with "a b".
        String[] words = rest.split("\\s+", 3);

        if (words.length < 2)
        {
          fail("header takes a name and exists, absent, contains, equals or matches, e.g. header Contact exists");
          return;
        }

        // a trailing colon of the header name is ignored
        headerName = words[0].endsWith(":") ? words[0].substring(0, words[0].length() - 1) : words[0];
        operator   = words[1].toLowerCase();
        operand    = (words.length > 2) ? words[2].trim() : "";

        String error = validateOperator(operator, operand, true);

        if (error != null)
        {
          fail(error);
          return;
        }

        kind2 = AssertionKind.HEADER;
        return;
      }

      if (kind.equalsIgnoreCase("body"))
      {
        // An empty rest gives the operator "", which validateOperator turns into its default
        // error.
        String[] words = rest.split("\\s+", 2);

        operator = words[0].toLowerCase();
        operand  = (words.length > 1) ? words[1].trim() : "";

        String error = validateOperator(operator, operand, false);

        if (error != null)
        {
          fail(error);
          return;
        }

        kind2 = AssertionKind.BODY;
        return;
      }

      if (kind.equalsIgnoreCase("rtp"))
      {
        Matcher m = RTP_PATTERN.matcher(rest);

        if (!m.matches())
        {
          fail("rtp takes packets, loss, jitter or mos, an operator and a number, e.g. rtp loss <= 1");
          return;
        }

        kind2     = AssertionKind.RTP;
        metric    = m.group(1).toLowerCase();
        // Stores "=" as "==" so compareNumbers and the descriptions only ever see one form of
        // equality.
        operator  = m.group(2).equals("=") ? "==" : m.group(2);
        threshold = Double.parseDouble(m.group(3));
        return;
      }

      fail("unknown assertion '" + kind + "' (status, responseTime, header, body or rtp)");
    }
    catch (IOException e)
    {
      // The reader wraps a String, so this path only handles the IOException that readLine
      // declares.
      ErrorDialogs.showError(e, "Update Messages");
    }
  }


  /**
   * Records the parse error. The kind becomes INVALID, so every run of the
   * entry fails.
   */
  private void fail(String reason)
  {
    // Resetting the kind matters because a branch may have stored other fields before the error
    // was found.
    kind2   = AssertionKind.INVALID;
    message = reason;
    SipLogger.logSevere("assert=" + text + ": " + reason);
  }


  /**
   * Validates the operator and the operand of a header or body check.
   *
   * @return null, when the operator is allowed, otherwise the message of the
   *          parse error
   */
  private static String validateOperator(String operator, String operand, boolean header)
  {
    // The callers lowercase the operator first, which is why "notEmpty" arrives here as
    // "notempty".
    switch (operator)
    {
      case "exists":
      case "absent":
        if (header)
          return null;

        return "body takes contains, matches, empty or notEmpty";

      case "contains":
      case "equals":
        if (operand.isEmpty())
          return operator + " needs a text to compare with";

        return null;

      case "matches":
        if (operand.isEmpty())
          return "matches needs a regular expression";

        try
        {
          // Compiling here reports a bad regular expression when the scenario loads, instead of
          // when the check runs.
          Pattern.compile(operand);
        }
        catch (PatternSyntaxException e)
        {
          return "the regular expression '" + operand + "' cannot be read: " + e.getDescription();
        }

        return null;

      case "empty":
      case "notempty":
        if (header)
          return "header takes exists, absent, contains, equals or matches";

        return null;

      default:
        if (header)
          return "header takes exists, absent, contains, equals or matches, not '" + operator + "'";

        return "body takes contains, matches, empty or notEmpty, not '" + operator + "'";
    }
  }


  /**
   * The compact form to full name pairs of SIP headers, accepted in both
   * directions.
   */
  private static final String[][] COMPACT_HEADER_NAMES =
  {
    {"i", "Call-ID"}, {"m", "Contact"}, {"f", "From"}, {"t", "To"},
    {"v", "Via"}, {"c", "Content-Type"}, {"l", "Content-Length"},
    {"e", "Content-Encoding"}, {"k", "Supported"}, {"s", "Subject"},
    {"o", "Event"}, {"u", "Allow-Events"}, {"r", "Refer-To"},
    {"b", "Referred-By"}, {"x", "Session-Expires"}, {"a", "Accept-Contact"},
    {"j", "Reject-Contact"}, {"d", "Request-Disposition"}, {"y", "Identity"}
  };


  /**
   * Evaluates the string operators.
   */
  private static boolean applyStringOperator(String value, String operator, String operand)
  {
    // Every operator ignores case. matches uses find, so a match anywhere in the value passes;
    // "1234@.*" passes on "Call-ID: x1234@host".
    switch (operator)
    {
      case "contains":
        return value.toLowerCase().contains(operand.toLowerCase());

      case "equals":
        return value.equalsIgnoreCase(operand);

      case "matches":
        return Pattern.compile(operand, Pattern.CASE_INSENSITIVE).matcher(value).find();

      default:
        return false;
    }
  }


  /**
   * Compares two numbers with the parsed operator. A small epsilon protects the
   * == comparison from floating point noise.
   */
  private static boolean compareNumbers(double measured, String operator, double threshold)
  {
    switch (operator)
    {
      case "<":  return measured <  threshold;
      case "<=": return measured <= threshold;
      case ">":  return measured >  threshold;
      case ">=": return measured >= threshold;

      // Reached only for "==". It passes when the difference is below 1e-9.
      default:   return Math.abs(measured - threshold) < 1e-9;
    }
  }


  /**
   * Prints a number without a useless trailing .0.
   */
  private static String formatNumber(double value)
  {
    // Whole values print as integers, so 4.0 prints as "4". Other values are rounded half-up to
    // two places and trailing zeros are dropped: 0.125 prints as "0.13" and 1.5 prints as "1.5".
    if (value == Math.rint(value))
      return Long.toString((long) value);

    return new BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
  }


  /**
   * Evaluates the check against the last received message. On failure counts the
   * reason and throws, so the scenario stops like on any other failed condition.
   */
  @Override
  public boolean execute(CallSession call, CallHost host) throws ScenarioException
  {
    // already executed at this scenario entry
    if (call.executedIndex == call.entryIndex)
      return false;

    // Stays null on a pass. Otherwise it holds the failure text that the checker built.
    String failure = null;

    switch (kind2)
    {
      case AssertionKind.STATUS:
        failure = checkStatus(call.lastMessage, statusCodes);
        break;

      case AssertionKind.RESPONSE_TIME:
        // A missing timestamp, or a response stamped before the request, fails rather than giving
        // a negative or meaningless duration.
        if ((call.requestTime == 0) || (call.responseTime == 0) || (call.responseTime < call.requestTime))
          failure = "responseTime " + maxResponseTime + "ms: no request/response pair was timed";
        else
        {
          // For example, requestTime 1000 and responseTime 1620 give 620, which fails against a
          // limit of 500.
          long duration = call.responseTime - call.requestTime;

          if (duration > maxResponseTime)
            failure = "responseTime " + maxResponseTime + "ms: took " + duration + "ms";
        }
        break;

      case AssertionKind.HEADER:
        failure = checkHeader(call.lastMessage, headerName, operator, operand);
        break;

      case AssertionKind.BODY:
        failure = checkBody(call.lastMessage, operator, operand);
        break;

      case AssertionKind.RTP:
        failure = checkRtp(call.tracker.buffer, metric, operator, threshold);
        break;

      default:
        // An invalid entry fails on every run with the reason stored by fail or the constructor
        // default.
        failure = "assert=" + text + ": " + message;
        break;
    }

    if (failure != null)
    {
      super.recordAttempt();
      // Counts are keyed by the failure text, so the same failure on many calls adds up under one
      // entry.
      occurrences.merge(failure, 1, (BiFunction<Integer, Integer, Integer>) Integer::sum);
      host.markChanged(this);
      // Set before the throw so this entry is not evaluated again at the same scenario position.
      call.executedIndex = call.entryIndex;

      SipLogger.logSevere(getDescription() + " FAIL: " + failure);
      throw new ScenarioException("Assertion failed: " + failure);
    }

    super.recordExecution();
    host.markChanged(this);
    call.executedIndex = call.entryIndex;
    // Only a pass advances the call to the next step; a failure leaves that to whatever handles
    // the exception.
    call.advance();

    return true;
  }


  /**
   * The status check returns null on pass, otherwise the reason of the failure.
   */
  private static String checkStatus(String message, String codes)
  {
    if (message == null)
      return "status " + codes + ": no response received";

    if (SipHeaders.isRequestLine(message))
      return "status " + codes + ": last message was a request, not a response";

    String code  = SipHeaders.statusCodeOf(message);

    if ((code != null) && !codes.isEmpty())
    {
      // Tries each candidate in order and returns on the first hit. For the code "183" with
      // "180|183", "180" misses and "183" passes.
      for (String candidate : codes.split("\\|"))
      {
        candidate = candidate.trim();

        // A candidate whose second character is x compares only the first digit. So "2xx" accepts
        // "200" and "202".
        if ((candidate.length() == 3) && ((candidate.charAt(1) == 'x') || (candidate.charAt(1) == 'X')))
        {
          if ((code.trim().length() > 0) && (code.trim().charAt(0) == candidate.charAt(0)))
            return null;
        }
        else if (code.trim().equals(candidate))
          return null;
      }
    }

    // Also reached when the code cannot be read or the list is empty; the text then shows the code
    // as null.
    return "status " + codes + ": got " + code;
  }


  /**
   * The header check returns null on pass, otherwise the reason of the failure.
   */
  private static String checkHeader(String message, String name, String operator, String operand)
  {
    String prefix = "header " + name + " " + operator + (operand.isEmpty() ? "" : " " + operand);

    if (message == null)
      return prefix + ": no message received";

    // the values of all header lines with the name, compared case insensitively
    List<String> values = new ArrayList<>();
    String[]     lines  = message.split("\r?\n");

    // Starts at 1 to skip the start line, and stops at the first empty line, where the headers end
    // and the body begins.
    for (int i = 1; i < lines.length; i++)
    {
      String line = lines[i];

      if (line.isEmpty())
        break;

      int colon = line.indexOf(':');

      // Skips lines with no colon, or a colon in the first position, since they carry no header
      // name.
      if (colon <= 0)
        continue;

      String foundName = line.substring(0, colon).trim();
      boolean match = foundName.equalsIgnoreCase(name);

      // the compact form and its name mean the same header
      if (!match)
        for (String[] pair : COMPACT_HEADER_NAMES)
          if ((foundName.equalsIgnoreCase(pair[0]) && name.equalsIgnoreCase(pair[1]))
              || (foundName.equalsIgnoreCase(pair[1]) && name.equalsIgnoreCase(pair[0])))
          {
            match = true;
            break;
          }

      if (match)
        values.add(line.substring(colon + 1).trim());
    }

    switch (operator)
    {
      case "exists":
        return values.isEmpty() ? prefix + ": the last message has no " + name + " header" : null;

      case "absent":
        // Reports only the first value found, even when the header appears more than once.
        return values.isEmpty() ? null : prefix + ": the last message has " + name + ": " + values.get(0);

      default:
        if (values.isEmpty())
          return prefix + ": the last message has no " + name + " header";

        // Passes if any one of the values satisfies the operator, which suits headers that appear
        // more than once, such as Via.
        for (String value : values)
          if (applyStringOperator(value, operator, operand))
            return null;

        return prefix + ": got " + String.join(" | ", values);
    }
  }


  private static String checkBody(String message, String operator, String operand)
  {
    String prefix = "body " + operator + (operand.isEmpty() ? "" : " " + operand);

    if (message == null)
      return prefix + ": no message received";

    // Looks for the blank line that ends the headers: first CRLF CRLF, then a bare LF LF. For
    // "INVITE ...\r\n\r\nv=0", the body is "v=0".
    int start     = message.indexOf("\r\n\r\n");
    int separator = (start >= 0) ? 4 : 0;

    if (start < 0)
    {
      start     = message.indexOf("\n\n");
      separator = 2;
    }

    // With no blank line at all the body counts as empty.
    String body = (start < 0) ? "" : message.substring(start + separator);

    switch (operator)
    {
      case "empty":
        // Whitespace alone counts as empty, but the failure text reports the untrimmed length.
        return body.trim().isEmpty() ? null : prefix + ": the body has " + body.length() + " characters";

      case "notempty":
        return body.trim().isEmpty() ? prefix + ": the last message has no body" : null;

      default:
        if (body.trim().isEmpty())
          return prefix + ": the last message has no body";

        // The operator sees the untrimmed body.
        return applyStringOperator(body, operator, operand) ? null : prefix + ": not found in the body";
    }
  }


  /**
   * Checks a quality threshold against the statistics of the current call. When
   * RTP was never received, only a packets comparison against zero can pass, all
   * other metrics have no value to compare.
   */
  private static String checkRtp(RtpStatistics statistics, String metric, String operator, double threshold)
  {
    // The unit only decorates the text: loss is shown as a percentage and jitter in milliseconds.
    String suffix = metric.equals("loss") ? "%" : metric.equals("jitter") ? " ms" : "";
    String prefix = "rtp " + metric + " " + operator + " " + formatNumber(threshold) + suffix;

    if ((statistics == null) || (statistics.getPacketsReceived() == 0))
      return metric.equals("packets") && compareNumbers(0.0, operator, threshold) ? null : prefix + ": no RTP was received";

    double measured;

    switch (metric)
    {
      case "packets": measured = statistics.getPacketsReceived(); break;
      case "loss":    measured = statistics.getLossPercent();     break;
      case "jitter":  measured = statistics.getJitterMs();        break;
      // Every metric other than packets, loss and jitter is mos, since RTP_PATTERN allows no
      // other.
      default:        measured = statistics.getMos();             break;
    }

    return compareNumbers(measured, operator, threshold) ? null : prefix + ": got " + formatNumber(measured) + suffix;
  }


  @Override
  public boolean canRun(CallSession call)
  {
    // Returning false means this entry is never run on its own initiative.
    return false;
  }


  @Override
  public String getDescription()
  {
    switch (kind2)
    {
      case AssertionKind.STATUS:        return "assert status " + statusCodes;
      case AssertionKind.RESPONSE_TIME: return "assert responseTime " + maxResponseTime + "ms";
      case AssertionKind.HEADER:        return "assert header " + headerName + " " + operator + (operand.isEmpty() ? "" : " " + operand);
      case AssertionKind.BODY:          return "assert body " + operator + (operand.isEmpty() ? "" : " " + operand);
      case AssertionKind.RTP:           return "assert rtp " + metric + " " + operator + " " + formatNumber(threshold);

      // An invalid check shows its raw text, so the entry can be found in the scenario.
      default:                          return "assert " + text + " (invalid)";
    }
  }


  @Override
  public String getHeaderLine()
  {
    return "---- " + getDescription();
  }


  @Override
  public String getText()
  {
    String separator = System.getProperty("line.separator");

    // Rebuilds the scenario source of the entry: a dashed separator line followed by the original
    // assert= line.
    return separator + "----------" + separator + "assert=" + text + separator;
  }


  @Override
  public String getTitle()
  {
    return "----" + getDescription();
  }
}
