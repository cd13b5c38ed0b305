/*
 * Holds a single eagerly created instance that owns the LoggerRegistry, and exposes a version
 * string and the registry's class name.
 */
package unnamed;

public class Services {
    
    private static final Services instance = new Services();

    public static final Services getInstance() {
        return(instance);
    }
    
    /**
     * Not final, so any code can reassign it.
     */
    public static String version = "1.6.99";
    
    private static final String className = LoggerRegistry.class.getName();
    public final LoggerRegistry loggers;
    
    private Services() {
        loggers = new LoggerRegistry();
    }
    public static String getClassName() {
        return(className);
    }
}
