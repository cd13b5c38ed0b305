/*
 * Adapts a java.util.logging Logger to the application's logger interface. Each trace or error
 * method checks whether the wrapped logger accepts the level, formats any pattern through
 * MessageFormatter, then hands the text and throwable to log. log builds a LogRecord, and
 * setCallerInfo walks the current stack so the record's source names the first frame outside this
 * class and AbstractLogger, not the adapter itself.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class JulLogger extends AbstractLogger implements AppLogger {

    /**
     * Transient, so it is skipped if the object is serialized; it is assigned only by the
     * constructor.
     */
    private transient Logger logger;
    
    JulLogger(Logger julLogger) {
        logger = julLogger;
        // Copies the wrapped logger's name into the inherited name field, so records carry the
        // same name as the JUL logger.
        this.name = julLogger.getName();
    }
    
    @Override
    public final boolean isTraceEnabled() {
        return(logger.isLoggable(Level.FINEST));
    }

    @Override
    public final void trace(String msg) {
        // The level check comes first so that no LogRecord is built and no stack is walked when
        // FINEST is disabled.
        if(logger.isLoggable(Level.FINEST)) {
            log(ownClassName, Level.FINEST, msg, null);
        }
    }
    
    @Override
    public final void traceArg(String pattern, Object arg1) {
        if(logger.isLoggable(Level.FINEST)) {
            // The single argument is wrapped in an array; the returned LogMessage supplies both
            // the final text and any throwable, and both go into the record.
            LogMessage message = MessageFormatter.format(pattern, new Object[]{arg1});
            log(ownClassName, Level.FINEST, message.message, message.throwable);
        }
    }
    
    @Override
    public final void traceArgs(String pattern, Object arg1, Object arg2) {
        if(logger.isLoggable(Level.FINEST)) {
            LogMessage message = MessageFormatter.format(pattern, arg1, arg2);
            log(ownClassName, Level.FINEST, message.message, message.throwable);
        }
    }
    
    @Override
    public final void traceThrowable(String msg, Throwable ex) {
        if(logger.isLoggable(Level.FINEST)) {
            log(ownClassName, Level.FINEST, msg, ex);
        }
    }
    
    @Override
    public final void error(String msg) {
        if(logger.isLoggable(Level.SEVERE)) {
            log(ownClassName, Level.SEVERE, msg, null);
        }
    }

    @Override
    public final void errorArgs(String pattern, Object arg1, Object arg2) {
        if(logger.isLoggable(Level.SEVERE)) {
            LogMessage message = MessageFormatter.format(pattern, arg1, arg2);
            log(ownClassName, Level.SEVERE, message.message, message.throwable);
        }
    }

    @Override
    public final void errorThrowable(String msg, Throwable ex) {
        if(logger.isLoggable(Level.SEVERE)) {
            log(ownClassName, Level.SEVERE, msg, ex);
        }
    }

    /**
     * Builds the record itself, rather than calling a level method on the logger, so that the
     * source class and method can be set explicitly.
     */
    private void log(String ownClass, Level level, String msg, Throwable ex) {
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(getName());
        record.setThrown(ex);
        // Source info must be set before logger.log; if no caller frame is found, the record's
        // source fields are left unset.
        setCallerInfo(ownClass, record);
        logger.log(record);
    }
    
    private static String ownClassName = JulLogger.class.getName();
    private static String baseClassName = AbstractLogger.class.getName();
    
    // Finds the first stack frame after the logger classes and records it as the log source
    private static void setCallerInfo(String ownClass, LogRecord record) {
        // Frame 0 is this method, so the first loop always stops at once unless the class name
        // passed in differs from JulLogger.
        StackTraceElement[] stackList = new Throwable().getStackTrace();
        int start = -1;
        // Example: frames [setCallerInfo, log, trace (all JulLogger), App.run, main] give start 0,
        // then the second loop skips frames 1 and 2 and sets caller to 3, App.run.
        for(int i=0; i < stackList.length; i++) {
            String className = stackList[i].getClassName();
            if(className.equals(ownClass) || className.equals(baseClassName)) {
                start = i;
                break;
            }
        }
        int caller = -1;
        // If the first loop found nothing, start stays -1 and this scan begins at frame 0.
        for(int i=start + 1; i < stackList.length; i++) {
            String className = stackList[i].getClassName();
            if(!className.equals(ownClass) && !className.equals(baseClassName)) {
                caller = i;
                break;
            }
        }
        if(caller != -1) {
            StackTraceElement callerStack = stackList[caller];
            record.setSourceClassName(callerStack.getClassName());
            record.setSourceMethodName(callerStack.getMethodName());
        }
    }
    
}
