/*
 * Tracks one test run, with its fixed id, parameters, and start time, plus volatile status,
 * result, end time, and error fields that other threads may update and read.
 */
package unnamed;

import java.util.Map;

final class TestRun {

    final int id;
    
    volatile String label;
    
    final Map<String, String> parameters;
    
    /**
     * Captured when the object is created, not when the run begins executing.
     */
    final long startTime = System.currentTimeMillis();
    
    volatile long endTime;
    
    volatile String status = "starting";

    volatile TestResult result;
    
    volatile String errorMessage;

    TestRun(int runId, String testName, Map<String, String> runParameters) {
        this.id = runId;
        this.label = testName;
        this.parameters = runParameters;
    }

    final boolean isDone() {
        // The run counts as done only in the "finished" or "failed" status; any other value,
        // including the initial "starting", means it is still running.
        return(status.equals("finished") || status.equals("failed"));
    }
    
}
