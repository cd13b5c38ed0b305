/*
 * Pairs one GateLimit with the value measured for its metric and whether the limit was met, and
 * formats the pair as a report line. A NaN measurement means the metric had no data. In that case
 * the line shows "not measured" together with the reason from GateSpec.noDataReason.
 */
package unnamed;

public final class GateResult {
    public final GateLimit limit;
    public final double measured;
    public final boolean passed;

    GateResult(final GateLimit limit, final double measured, final boolean passed) {
        this.limit = limit;
        this.measured = measured;
        this.passed = passed;
    }

    public final String formatMeasured() {
        if (Double.isNaN(this.measured)) {
            return "not measured";
        }
        return GateSpec.formatNumber(this.measured).concat(GateSpec.unitSuffix(this.limit.metric));
    }

    public final String formatLine() {
        // For example, for metric p95 measured at 250.0 against "<= 300", the line is "p95 250 ms
        // <= 300 PASS".
        return this.limit.metric + " " + this.formatMeasured() + (Double.isNaN(this.measured) ? (" " + GateSpec.noDataReason(this.limit.metric)) : "") + " " + this.limit.operator + " " + GateSpec.formatNumber(this.limit.threshold) + " " + (this.passed ? "PASS" : "FAIL");
    }
}
