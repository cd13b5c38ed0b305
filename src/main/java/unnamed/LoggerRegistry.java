/*
 * Caches one JulLogger per name in a concurrent map, creating each on first request from
 * Logger.getLogger. The lookup is lock-free, so two threads may both build an adapter, but only
 * one is ever stored and returned.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class LoggerRegistry implements LoggerFactory {
    
    private ConcurrentMap loggers = new ConcurrentHashMap();

    /**
     * creates entry for logger name if not already defined. The name "ROOT" maps to the root logger.
     */
    @Override
    public final Logger2 getLogger(String name) {
        // Any case of "root" becomes the empty name, which java.util.logging uses for the root
        // logger.
        if(name.equalsIgnoreCase("ROOT")) {
            name = "";
        }
        Logger2 logger = (Logger2)loggers.get(name);
        if(logger != null) {
            return(logger);
        }
        
        Logger julLoggger = Logger.getLogger(name);
        JulLogger newLogger = new JulLogger(julLoggger);
        // putIfAbsent returns null only when this thread's adapter won; otherwise the stored one
        // is returned and the new one is discarded.
        logger = (Logger2)loggers.putIfAbsent(name, newLogger);
        if(logger == null) {
            return(newLogger);
        }
        
        return(logger);
    }
   
    public LoggerRegistry() {
    }
    
}
