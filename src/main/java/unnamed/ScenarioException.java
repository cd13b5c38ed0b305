/*
 * Checked exception that a scenario entry throws when its step cannot be carried out.
 */
package unnamed;

public final class ScenarioException extends Exception {

    public ScenarioException() {
    }

    /** @param message the detail message */
    public ScenarioException(final String message) {
        super(message);
    }
}
