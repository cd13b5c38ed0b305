/*
 * Reads the duration text of a cmd_Pause= line and, when executed, pauses the call for that many
 * milliseconds. The text is resolved against the call each time. On the call generator thread the
 * pause is a blocking sleep. Elsewhere the first execute marks the call with pauseScheduled and
 * executedIndex, and hands a nanosecond deadline to PauseScheduler. Later execute calls then
 * return false until the scheduler takes over.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PauseCommand extends ScenarioEntry
{
  // Duration, in milliseconds
  // The text is resolved against the call on every execution
  private String duration;


  public PauseCommand(String information)
  {
    super(ScenarioEntryKind.COMMAND_PAUSE, MessageDirection.NONE);

    String       line   = "";
    BufferedReader inr  = new BufferedReader(new StringReader(information));

    try
    {
      while ((line = inr.readLine()) != null)
      {
        if (line.startsWith("//"))   // comments
          continue;

        if (line.startsWith("cmd_Pause="))  // duration string
        {
          // Captures everything after the last '=' on the line, so "cmd_Pause=500" gives "500".
          Pattern   p = Pattern.compile("=([^\\=]*)$");  // First string behind character = up to end of line
          Matcher m = p.matcher(line);

          if (m.find())
            duration = m.group(1);

          break;
        }
      }
    }
    catch (IOException e)
    {
      ErrorDialogs.showError(e, "Update Messages");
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
    return new String(
        System.getProperty("line.separator") +
        "----------" + System.getProperty("line.separator") +
        "cmd_Pause=" + duration + System.getProperty("line.separator")
      );
  }


  /**
   * The duration of the pause is displayed
   * The configured textual representation is returned
   */
  @Override
  public String getDescription()
  {
    return "Pause[ms]=" + duration;
  }


  /**
   * The duration of the pause is displayed
   * The configured textual representation is returned
   */
  @Override
  public String getTitle()
  {
    return "---- Pause[ms]=" + duration;
  }


  /**
   * Pending pause commands have to be fulfilled
   *
   * For the pause the following cases have to be distinguished:
   *
   *  1. When a pause command is reached in the call generator thread,
   *     the pause is slept directly.
   *
   *  2. Otherwise, when a pause command is reached the first time and the
   *     pause value is > 0, a delay is scheduled.
   */
  @Override
  public boolean execute(CallSession call, CallHost host) throws ScenarioException
  {
    if (Thread.currentThread() == host.getCallGenerator())
    {
      recordExecution();
      host.markChanged(this);

      // A text that is not an integer stops the scenario here, while the scheduled path below
      // falls back to a default.
      String ms = call.resolve(duration).trim();
      int millis;

      try
      {
        millis = Integer.parseInt(ms);
      }
      catch (NumberFormatException e)
      {
        throw new ScenarioException("the pause '" + duration + "' (" + ms + ") is not a number of milliseconds");
      }

      try
      {
        // A negative value sleeps zero milliseconds. An interruption is only logged, and the step
        // still finishes.
        Thread.sleep(Math.max(0, millis));
      }
      catch (InterruptedException e)
      {
        SipLogger.logException(e);
      }

      call.advance();
      return true;
    }


    /**
     * 1st time, case 2: schedule the pause
     */
    if (call.pauseScheduled == false)
    {
      // Set before parsing so that every later call of execute sees the pause as pending and
      // returns false.
      call.pauseScheduled = true;

      String ms = call.resolve(duration).trim();
      int millis;

      try
      {
        millis = Integer.parseInt(ms);
      }
      catch (Exception e)
      {
        // The fallback of 10000 ms keeps the call going instead of failing it.
        millis = 10000;
        SipLogger.logErrorWithCause("Call " + call.callId + ": the pause '" + duration + "' (" + ms +
                                    ") is not a number of milliseconds, " + millis + " is used", e);
      }

      SipLogger.logFine("Call " + call.callId + ": pause " + millis + " ms at scenario entry " + call.entryIndex);

      super.recordExecution();
      call.executedIndex = call.entryIndex;     // do not execute again
      host.markChanged(this);

      if (millis <= 0)                    // zero or negative pause: finish immediately
      {
        // No deadline is handed over, so the flag is cleared here and the step finishes at once.
        call.pauseScheduled = false;
        call.advance();
        return true;
      }
      else
      {
        scheduleDelay(call, millis);
      }
    }

    // False while the pause is pending, or when this entry already ran.
    return false;
  }


  /**
   * One gets the pause duration in milliseconds
   * The absolute delivery time in nano seconds is calculated
   * and the delay is scheduled
   */
  private void scheduleDelay(CallSession call, int duration)
  {
    // Only runs for a call that execute has just marked as pausing.
    if (!call.pauseScheduled)
      return;

    call.pauseMillis    = duration;

    if (call.pauseMillis <= 0)
    {
      call.pauseScheduled = false;

      return;
    }

    // The cast to long comes before the multiplication: 5000 ms gives 5,000,000,000 ns, which does
    // not fit in an int.
    call.pauseDeadlineNanos = System.nanoTime() + (long) duration * 1000000L;

    PauseScheduler.schedulePause(call, call.pauseDeadlineNanos);
  }


  @Override
  public boolean canRun(CallSession call)
  {
    return false;
  }
}
