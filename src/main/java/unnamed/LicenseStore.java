/*
 * Keeps the license edition, user and session both in user preferences and in a file of
 * Base58-encoded lines, each line a prefix followed by a value. Each reader tries the preferences
 * first, then takes the first file line with its prefix. persist compares Settings with what the
 * readers return and rewrites file and preferences only when something differs, and mergeSetting
 * prepares the user and session in Settings.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.prefs.Preferences;

/** Store of license information. */
public final class LicenseStore {
  private String licenseFile; 
  private String editionPrefix;
  private String userPrefix;
  private String sessionPrefix;

  /**
   * StringDecoder produces the file path and the three line prefixes here, and they stay fixed for
   * the life of the store.
   */
  public LicenseStore() {
    licenseFile = StringDecoder.decode(new int[]{});
    editionPrefix = StringDecoder.decode(new int[]{});
    userPrefix = StringDecoder.decode(new int[]{});
    sessionPrefix = StringDecoder.decode(new int[]{});
  }

  /**
   * Stores the colon-separated entries. When a user is already stored and
   * {@code isTest} is set, the entries are merged into the stored session
   * without duplicates; otherwise user and session are both replaced.
   */
  public static void mergeSetting(StringBuilder s, boolean isTest) { 
    if (s.length() == 0)
      return;
    if ((Settings.getInstance().storedUser == null) || (Settings.getInstance().storedUser.length() == 0) || (!isTest)) {
      Settings.getInstance().storedUser = s.toString();
      Settings.getInstance().storedSession = s.toString();
    } else {
      String[] tmp1 = (Settings.getInstance().storedSession != null) ? Settings.getInstance().storedSession.split(":") : new String[] {};
      String[] tmp2 = s.toString().split(":");
      // Comparing as sets ignores order and repeats, so "a:b" against "b:a:a" counts as equal and
      // leaves the session untouched.
      if (new HashSet<String>(Arrays.asList(tmp1)).equals(new HashSet<String>(Arrays.asList(tmp2)))) {
        return;
      }
      // Union of the stored and new entries: stored "a:b" with new "b:c" gives a, b and c, and
      // since it is a HashSet the joined order is not fixed.
      tmp2 = new HashSet<String>(Arrays.asList((Settings.getInstance().storedSession + ":" + s).split(":")))
      .toArray(new String[] {});
      StringBuilder joined = new StringBuilder();
      int q = 0;
      // The counter q puts a colon after every element except the last.
      for (String p : tmp2) {
        q++;
        if (q < tmp2.length) {
          joined.append(p + ":");
        } else {
          joined.append(p);
        }
      }
      Settings.getInstance().storedSession = joined.toString();
    }
  }

  /**
   * Reads the stored edition from the preferences or the license file,
   * or the string {@code "null"} if it isn't found.
   */
  public final String readStoredEdition() {
    String value;
    // The string "null" marks not-found both for the preference and for this method's result, so
    // callers compare against it rather than against null.
    value = Preferences.userRoot().get(Literals.literal04, "null");
    if (!value.equals("null")) {
      return value;
    }
    File file = new File(licenseFile);
    if (file.exists()) {
      try {
        BufferedReader r = new BufferedReader(new FileReader(file));
        String s;
        String decrypted;
        String[] arr;
        while ((s = r.readLine()) != null) {
          decrypted = new String(Base58.decode(s));
          // Only the first line starting with the edition prefix counts, and its value is the
          // second colon-separated field of the decoded line.
          if (decrypted.startsWith(editionPrefix)) {
            arr = decrypted.split(":");
            r.close();
            return arr[1];
          }
        }
        r.close();
      } catch (Exception ex) {
        return "null";
      }
    }
    return "null";
  }

  /**
   * Same lookup as readStoredEdition for the user, but the value is everything after the first
   * colon, and not-found or a failure gives a real null.
   */
  public final String readStoredUser() {
    String value = Preferences.userRoot().get(Literals.literal05, "null");
    if (!value.equals("null")) {
      return value;
    }
    File file = new File(licenseFile);
    if (file.exists()) {
      try {
        BufferedReader r = new BufferedReader(new FileReader(file));
        String s;
        String decrypted;
        int ix;
        while ((s = r.readLine()) != null) {
          decrypted = new String(Base58.decode(s));
          if (decrypted.startsWith(userPrefix) && ((ix = decrypted.indexOf(':')) != -1)) {
            r.close();
            return decrypted.substring(ix + 1);
          }
        }
        r.close();
      } catch (Exception ex) {
        return null;
      }
    }
    return null;
  }

  /**
   * Session lookup with the same rules as readStoredUser, using the session preference key and
   * prefix.
   */
  public final String readStoredSession() {
    String value = Preferences.userRoot().get(Literals.literal06, "null");
    if (!value.equals("null")) {
      return value;
    }
    File file = new File(licenseFile);
    if (file.exists()) {
      try {
        BufferedReader r = new BufferedReader(new FileReader(file));
        String s;
        String decrypted;
        int ix;
        while ((s = r.readLine()) != null) {
          decrypted = new String(Base58.decode(s));
          if (decrypted.startsWith(sessionPrefix) && ((ix = decrypted.indexOf(':')) != -1)) {
            r.close();
            return decrypted.substring(ix + 1);
          }
        }r.close();
      } catch (Exception ex) {
        return null;
      }
    }
    return null;
  }

  /** Writes license info into the file and the preferences, unless already stored. */
  public final void persist() {
    String editionDisk = this.readStoredEdition();
    String userDisk = this.readStoredUser();
    String sessionDisk = this.readStoredSession();
    File file;
    FileOutputStream os;
    OutputStreamWriter w;
    try {
      file = new File(licenseFile);
      // An existing file is left alone only when edition, user and session in Settings all equal
      // what the readers return.
      if (file.exists()) {
        if ((editionDisk != null)
        && Settings.getInstance().storedEdition.equals(editionDisk)
        && (userDisk != null) && (Settings.getInstance().storedUser != null)
        && Settings.getInstance().storedUser.equals(userDisk)
        && (sessionDisk != null) && (Settings.getInstance().storedSession != null)
        && Settings.getInstance().storedSession.equals(sessionDisk)) {
          return;
        }
      } else {
        file.createNewFile();
      }
      Preferences p = Preferences.userRoot();
      // The stream is opened without append, so the file is rewritten from scratch with only the
      // lines below.
      os = new FileOutputStream(file);
      w = new OutputStreamWriter(os);
      // An edition equal to the "null" marker gets neither a file line nor a preference entry.
      if (!Settings.getInstance().storedEdition.equals("null")) {
        w.write(Base58.encode((editionPrefix + Settings.getInstance().storedEdition).getBytes())
        + System.lineSeparator());
        p.put(Literals.literal04, Settings.getInstance().storedEdition);
      }
      if (Settings.getInstance().storedUser != null) {
        w.write(Base58.encode((userPrefix + Settings.getInstance().storedUser).getBytes())
        + System.lineSeparator());
        p.put(Literals.literal05, Settings.getInstance().storedUser);
      }
      if (Settings.getInstance().storedSession != null) {
        w.write(
        Base58.encode((sessionPrefix + Settings.getInstance().storedSession).getBytes())
        + System.lineSeparator());
        p.put(Literals.literal06, Settings.getInstance().storedSession);
      }
      w.flush();
      w.close();
    } catch (Exception ex) {
    }
  }
}
