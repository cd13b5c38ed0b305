package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/** Scenario files as provided on the command line. */
public final class ScenarioFiles {
  public int currentIndex;

  public ScenarioFiles() {
    currentIndex = 0;
  }

  /** Wraps a single path in a file array, or {@code null} for a {@code null} path. */
  public static File[] toFileArray(String path) {
    if(path == null){
      return null;
    }
    else{
      // A missing file is not detected here
      File file = new File(path);
      return new File[] {file};
    }
  }
  /** Name of the file at the current index, or {@code ""}. */
  public final String currentName(File[] files) {
    if (files != null && currentIndex < files.length) {
      return files[currentIndex].getName();
    }

    return "";
  }

  public final String currentPath(File[] files) {
    if (files != null && currentIndex >= 0 && currentIndex < files.length) {
      return files[currentIndex].getPath();
    }

    return "";
  }

  /** Loads the file at the current index, or {@code null} when not available. */
  public final String loadCurrent(File[] files) {
    StringBuilder sb = null;

    if (files != null && currentIndex < files.length) {
      sb = readFile(files[currentIndex].getPath());
    }

    return sb == null ? null : sb.toString();
  }

  /**
   * Advances to the next readable file, logging and skipping unreadable ones.
   * Returns {@code null} when no remaining file could be read.
   */
  public final StringBuilder loadNext(File[] files) {
    StringBuilder s = null;
    if (files != null) {
      while (currentIndex + 1 < files.length) {
        currentIndex++;
        s = ScenarioFiles.readFile(files[currentIndex].getPath());
        if (s != null) {
          break;
        }
    
        SipLogger.logWarning("Skipping scenario file that could not be loaded: " + files[currentIndex].getAbsolutePath());
      }
    }
    return s;
  }

  /** 
  * Reads a file. Returns {@code null} when the path is not a file, an empty
  * builder for a {@code null} path and what was read so far on a read error.
  */
  public static StringBuilder readFile(String filename) {
    StringBuilder sb = new StringBuilder(4096);
    BufferedReader buf;
    String line;
    String separator = System.getProperty("line.separator");
    try {
      if (filename != null) {
        File inputFile = new File(filename);
        if (inputFile.isFile()) {
          buf = new BufferedReader(new FileReader(inputFile));
          while ((line = buf.readLine()) != null) {
            sb.append(line).append(separator);
          }
          buf.close();
          SipLogger.logInfo("Scenario file " + inputFile.getAbsolutePath()+ " loaded, " + sb.length() + " characters");
          return sb;
        } else {
          SipLogger.logWarning("Scenario file " + inputFile.getAbsolutePath() + " does not exist or is not a file");
          return null;
        }
      }
    } catch (IOException e) {
      SipLogger.logErrorWithCause("Scenario file " + filename + " could not be read", e);
    }
     return sb;
  }
}
