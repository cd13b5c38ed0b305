package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class SipLogger {
    /** The application's logger; null while logging is off. */
    private static Logger logger = null;

    public SipLogger() {
        setLevel(Settings.getInstance().logLevel);
    }

    /** Current log file path. */
    public static synchronized String getLogFilePath() {
        return logFilePath;
    }

    /** Flush log data to disk. */
    public static synchronized void flush() {
        if (handler != null) {
            handler.flush();
        }
    }

    /** True if fine (debug) logging is enabled. */
    public static boolean isFineLoggable() {
        Logger log = SipLogger.logger;
        return (log != null) && log.isLoggable(Level.FINE);
    }

    /** Log a severe message. */
    public static void logSevere(String msg) {
        log(Level.SEVERE, msg, null);
    }

    /** Log a severe message with exception. */
    public static void logSevere(String msg, Throwable thrown) {
        log(Level.SEVERE, msg, thrown);
    }

    public static void logWarning(String msg) {
        log(Level.WARNING, msg, null);
    }

    public static void logWarning(String msg, Throwable thrown) {
        log(Level.WARNING, msg, thrown);
    }

    public static void logInfo(String msg) {
        log(Level.INFO, msg, null);
    }

    /** Occurrence count per key of repeated warnings. */
    private static final ConcurrentHashMap<String, AtomicLong> occurrenceCounts =
            new ConcurrentHashMap();

    /** Log repetitive messages only every 1000 event, to keep the log small. */
    public static void logRepeatedWarning(String key, String msg) {
        long count = occurrenceCounts
                .computeIfAbsent(key, shouldBeUnused -> new AtomicLong())
                .incrementAndGet();
        if (count == 1L || (count % 1000L == 0L)) {
            logWarning(count == 1L ? msg : msg + " (" + count + " times so far)");
        }
    }

    public static void logFine(String msg) {
        log(Level.FINE, msg, null);
    }

    /** Log an exception as a severe message, with its stack. */
    public static void logException(Throwable ex) {
        log(Level.SEVERE, String.valueOf(ex), ex);
    }

    /** Log a severe message followed by the exception, with its stack. */
    public static void logErrorWithCause(String msg, Throwable ex) {
        log(Level.SEVERE, msg + ": " + ex, ex);
    }

    /** Last log time per logged key, used to throttle repetitive messages. */
    private static final Map<String, long[]> lastLogTimes = new HashMap<>();

    /** Logs the exception, but at most once per key within ten seconds;
     * occurrences in between are only counted. */
    public static void logThrottled(String key, String msg, Throwable ex) {
        long now = System.currentTimeMillis();
        long skipped;
        boolean first;
        synchronized (lastLogTimes) {
            long[] entry = lastLogTimes.get(key);
            if (entry != null && now - entry[0] < 10000L) {
                entry[1]++;
                return;
            }
            first = entry == null;
            if (first) {
                entry = new long[2];
                lastLogTimes.put(key, entry);
            }
            skipped = entry[1];
            entry[0] = now;
            entry[1] = 0L;
        }
        log(Level.SEVERE, msg + ": " + ex + (skipped > 0L ? " (" + skipped
                + " more like it since the last such line were left out)" : "")
                + (first ? "" : " (the stack was written with the first one)"),
                first ? ex : null);
    }

    /** Log a banner line with the basic system environment. */
    public static void logStartup(String mode) {
        logInfo("=== SIPInspector " + AppInfo.appVersion + " started, mode=" + mode
                + ", log level=" + levelName() + ", log file=" + logFilePath);
        logInfo("java " + System.getProperty("java.version")
                + " (" + System.getProperty("java.vendor") + ""
                + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch")
                + ", user.dir=" + System.getProperty("user.dir")
                + ", cpus=" + Runtime.getRuntime().availableProcessors()
                + ", max heap=" + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "");
    }

    /**
     * Write log message if logger is active. */
    private static void log(Level level, String msg, Throwable thrown) {
        Logger JulLogger = SipLogger.logger;
        if (JulLogger != null && JulLogger.isLoggable(level)) {
            // outer caller location for logging
            String caller = stackWalker.walk(s -> s
                    .filter(f -> !f.getClassName().equals(SipLogger.class.getName()))
                    .findFirst()
                    .map(f -> {
                        String cls = f.getClassName();
                        String simple = cls.substring(cls.lastIndexOf('.') + 1);
                        return simple + "." + f.getMethodName() + ":" + f.getLineNumber();
                    })
                    .orElse("?"));
            String fullMsg = caller + " " + msg;
            JulLogger.log(level, fullMsg, thrown);
        }
    }

    /**
     * Parse log level from string.
     */
    public static Level parseLevel(String logLevel) {
        Level logLevelJul = Level.OFF;
        switch (logLevel) {
            case "VERBOSE":
            case "Verbose":
            case "FINE":
            case "Fine":
                logLevelJul = Level.FINE;
                break;
            case "DEBUG":
            case "Debug":
            case "INFO":
            case "Info":
                logLevelJul = Level.INFO;
                break;
            case "WARN":
            case "Warn":
            case "Warning":
                logLevelJul = Level.WARNING;
                break;
            case "ERROR":
            case "Error":
                logLevelJul = Level.SEVERE;
                break;
            case "OFF":
            default:
                logLevelJul = Level.OFF;
                break;
        }
        return logLevelJul;
    }

    /** Outer caller location for logging (java.lang.StackWalker). */
    private static final StackWalker stackWalker = StackWalker.getInstance();

    /** Name of the current log level for display. */
    public static String levelName() {
        String name = "OFF";
        if (Settings.getInstance().logLevel == Level.FINE) {
            name = "VERBOSE";
        } else if (Settings.getInstance().logLevel == Level.INFO) {
            name = "DEBUG";
        } else if (Settings.getInstance().logLevel == Level.WARNING) {
            name = "WARN";
        } else if (Settings.getInstance().logLevel == Level.SEVERE) {
            name = "ERROR";
        }
        return name;
    }

    /** Set the log level from its name. */
    public static void setLevelByName(String name) {
        setLevel(parseLevel(name));
    }

    /**
     * Configure the log level, create or close the log file accordingly. */
    public static synchronized void setLevel(Level JulLogLevel) {
        Settings.getInstance().logLevel = JulLogLevel;
        if (JulLogLevel == Level.OFF) {
            Preferences prefs = Preferences.userRoot();
            prefs.put("loggingLevel", "OFF");
            if (logger != null) {
                logger.info("log switched off");
            }
            if ((logger != null) && (handler != null)) {
                logger.removeHandler(handler);
                handler.close();
            }
            handler = null;
            logger = null;
            logFilePath = null;
            return;
        }
        if (logger == null) {
            logger = Logger.getLogger("SIPInspector");
            logger.setUseParentHandlers(false);
        }
        if (handler == null) {
            handler = createFileHandler();
            if (handler == null) {
                logger = null;
                return;
            }
            logger.addHandler(handler);
        }
        Level appliedLevel = logger.getLevel();
        logger.setLevel(JulLogLevel);
        if (appliedLevel != null && appliedLevel != JulLogLevel) {
            logger.info("log level changed from " + appliedLevel + "" + JulLogLevel);
        }
    }

    /**
     * Create the log file handler (20 MiB, a single appended file) in the current
     * directory, else in the user's home directory, else in the system temp directory.
     * Returns null (after reporting on the error stream) when none of them works.
     */
    private static Handler createFileHandler() {
        String[] dirs = {".", System.getProperty("user.home"),
                System.getProperty("java.io.tmpdir")};
        Exception firstFailure = null;
        for (String dir : dirs) {
            if (dir == null) {
                continue;
            }
            try {
                Handler newHandler = new FileHandler(new File(dir, "SIPInspector.log").getPath(),
                        20 * 1024 * 1024, 1, true);
                newHandler.setFormatter(new LogFormatter());
                logFilePath = new File(dir, "SIPInspector.log").getAbsolutePath();
                return newHandler;
            } catch (Exception ex) {
                if (firstFailure == null) {
                    firstFailure = ex;
                }
            }
        }
        System.err.println("SIPInspector: the log file cannot be created: " + firstFailure);
        return null;
    }

    /** Current log file handler. */
    private static Handler handler = null;

    /** Absolute path of the currently used log file. */
    private static String logFilePath = null;
}
