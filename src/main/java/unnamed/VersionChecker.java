package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class VersionChecker {

    /**
     * The version file. Its root element holds the child elements SI_version, SI_URL and an optional SI_MESSAGE.
     * The download is looked up under SI_URL as
     * <pre>
     * SIPInspectorDeluxe_&lt;version&gt;.zip     (Windows)
     * SIPInspectorDeluxe_&lt;version&gt;_OS.zip  (other systems)
     * </pre>
     */
    private static final String VERSION_URL = "https://updates.example/SIPInspector/main/CurrentVersion/SIPInspector7.txt";

    public static volatile String updateMessage;
    public static volatile String latestVersion;
    public static volatile String downloadUrl;

    /**
     * Checks the published version and sets {@link #updateMessage}, {@link #latestVersion} and {@link #downloadUrl}.
     * If the version file cannot be read, the fields are cleared.
     *
     * @return true if a newer version than {@link AppInfo#appVersion} is available
     */
    public static boolean checkForUpdate() {
        // The system property updateUrl points the check at another version file (a local file or
        // a server on this machine in a try).
        Document doc = XmlFetcher.fetch(System.getProperty("updateUrl", VERSION_URL));
        if (doc == null) {
            clear();
            SipLogger.logInfo("Update check: this version " + AppInfo.appVersion + ", the version file could not be read");
            return false;
        }

        String currentVersion = AppInfo.appVersion;
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");

        String version = null, url = null, message = null;
        clear();

        NodeList children = doc.getDocumentElement().getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);

            if (!(child instanceof Element) || child.getLastChild() == null) continue;

            String value = child.getLastChild().getTextContent().trim();

            switch (child.getNodeName()) {
                case "SI_version" -> version = value;
                case "SI_URL" -> url = value;
                case "SI_MESSAGE" -> message = value.equals("") ? null : value;
            }
        }

        updateMessage = message;
        latestVersion = version;

        boolean newer = false;
        if (version != null && url != null && !url.isEmpty()) {
            // compare the dotted version numbers
            int[] remote = parseVersion(version), local = parseVersion(currentVersion);
            if (remote != null && local != null) {
                for (int i = 0; i < Math.max(remote.length, local.length); i++) {
                    int r = i < remote.length ? remote[i] : 0, l = i < local.length ? local[i] : 0;
                    if (r != l) {
                        newer = r > l;
                        break;
                    }
                }
            }

            if (newer) {
                downloadUrl = (url.endsWith("/") ? url : url + "/") + "SIPInspectorDeluxe_" + version + (isWindows ? ".zip" : "_OS.zip");
            }
        }
        SipLogger.logInfo("Update check: this version " + AppInfo.appVersion + ", latest " + latestVersion + (newer ? ", a newer version exists" : ""));
        return newer;
    }

    private static void clear() {
        updateMessage = null;
        latestVersion = null;
        downloadUrl = null;
    }

    private static int[] parseVersion(String version) {
        if (version == null) return null;
        String[] parts = version.trim().split("\\.", -1);
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // at most nine digits, so parseInt cannot overflow on a malformed version file
            if (!parts[i].matches("\\d{1,9}")) return null;
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }
}
