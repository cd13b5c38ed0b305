/*
 * Pairs a call with a label and gives the text "label: summary" through toString, which is what a
 * list of these entries displays.
 */
package unnamed;

/**
 * One entry of the call list: a call with its label.
 */
final class LabelledCall {
    /** The call itself. */
    final CallFlow call;

    /** The label shown before the summary of the call. */
    final String label;

    /** The single constructor. */
    LabelledCall(CallFlow call, String label) {
        this.call = call;
        this.label = label;
    }

    @Override
    public final String toString() {
        return label + ": " + call.summary();
    }
}
