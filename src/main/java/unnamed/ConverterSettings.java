/*
 * Mutable public settings: a label, three always-allocated string lists, numeric limits defaulting
 * to zero, a prefix and suffix, and an extra map that keeps insertion order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ConverterSettings {
    public String label = "";

    public final List<String> includes = new ArrayList<>();
    public final List<RuleMatch> excludes = new ArrayList<>();
    public final List<SessionKey> filters = new ArrayList<>();

    public int maxDepth;

    public int minLength, maxLength;
    public String prefix = "", suffix = "";

    public final Map<String, String> extra = new LinkedHashMap<>();
}
