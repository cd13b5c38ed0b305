/*
 * Operations for controlling a test runner: get its session and summary objects, run a command,
 * stop, and reset.
 */
package unnamed;

interface TestRunner {

    CallDatabase getSession();
    
    CallGenerator getSummary();
    
    void stop();
    
    String runCommand(String[] args);

    void reset();
    
}
