/*
 * Immutable record of one test outcome: its number, duration, exit code, name, description, source
 * file, stack trace, and expected and actual values, with a verdict derived from the exit code.
 */
package unnamed;

final class TestResult {
    
    final int number;
    final int duration;
    final int exitCode;
    final String verdict;
    final String name;
    final String description;
    final String sourceFile;
    final String stackTrace;
    final String expected;
    final String actual;

    TestResult(int testNumber, int length, int code, String testName, String testDescription, String testSource, 
            String trace, String testExpected, String testActual) {
        this.number = testNumber;
        this.duration = length;
        this.exitCode = code;
        // Only exit code 0 counts as PASS; for example, 1 or -1 both give FAIL.
        this.verdict = (code == 0) ? "PASS" : "FAIL";
        this.name = testName;
        this.description = testDescription;
        this.sourceFile = testSource;
        this.stackTrace = trace;
        this.expected = testExpected;
        this.actual = testActual;
    }

}
