/*
 * One parsed gate condition: a lowercased metric name, an operator and a threshold, as built by
 * GateSpec.parse. toSpec turns it back into text. For example, mos>=4.0 comes back as "mos >= 4",
 * because the threshold prints without decimals and mos has no unit.
 */
package unnamed;

public final class GateLimit {
    public final String metric;
    public final String operator;
    public final double threshold;

    GateLimit(final String metric, final String operator, final double threshold) {
        this.metric = metric;
        this.operator = operator;
        this.threshold = threshold;
    }

    public final String toSpec() {
        return this.metric + " " + this.operator + " " + GateSpec.formatNumber(this.threshold) + GateSpec.unitSuffix(this.metric);
    }
}
