/*
 * Turns each java.util.logging record into one text line of timestamp, thread name, level and
 * formatted message. When the record carries an exception, its stack trace follows that line.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter {

    @Override
    public final String format(LogRecord logRecord) {
        String dateAndTime = new SimpleDateFormat("")
					.format(logRecord.getMillis());

        StringBuilder stringBuilder = new StringBuilder(dateAndTime)
                .append(" [").append(Thread.currentThread().getName()).append("] ")
                .append(logRecord.getLevel() == Level.SEVERE ? "ERROR" : logRecord.getLevel() == Level.WARNING ? "WARN"
                        : logRecord.getLevel().getName())
                .append(": ").append(formatMessage(logRecord)).append(LINE_SEPARATOR);

        if (logRecord.getThrown() != null) {
            try {
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                logRecord.getThrown().printStackTrace(printWriter);
                // Closing the PrintWriter flushes it into the StringWriter before that text is
                // read.
                printWriter.close();
                stringBuilder.append(stringWriter.toString());
            } catch (Exception e) {
                // A failure while rendering the stack is logged instead of thrown, so the message
                // line is still returned.
                SipLogger.logException(e);
            }
        }

        return stringBuilder.toString();
    }


    /** {@code line.separator} resolved once. */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

}
