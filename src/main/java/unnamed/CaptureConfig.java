/*
 * Public mutable capture options with defaults. Only shouldRotate has logic: it turns a count into
 * a rotate decision under the chosen RotationPolicy.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public final class CaptureConfig {
    public CaptureMode captureMode = CaptureMode.BY_DIALOG;
    public boolean enabled = true;
    public String filter = "";
    public Set<String> includedHosts, excludedHosts;
    public Set<String> includedPorts, excludedPorts;
    public RoleMode role = RoleMode.AUTO;
    public RotationPolicy rotation = RotationPolicy.THRESHOLD;
    public int threshold = 500;
    public Map<String, Boolean> aliases;
    public boolean reassemble = true, stripEthernet = true;
    public NameMode nameMode = NameMode.KEEP;
    public String filePrefix = "trace";
    public String outputDir = "./pcap/";

    /** Whether the given count reaches the rotation limit under {@link #rotation}. */
    final boolean shouldRotate(long valueInCurrentBucket) {
        // With THRESHOLD and the default of 500, counts of 499 and 500 give false and true; a
        // threshold of zero or below disables rotation, and EXACT rotates on any count of one or
        // more.
        return switch (rotation) {
            case NONE -> false;
            case EXACT -> valueInCurrentBucket >= 1;
            case THRESHOLD -> threshold > 0 && valueInCurrentBucket >= threshold;
        };
    }
}
