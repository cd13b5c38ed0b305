/*
 * Output settings with a fixed directory; the remaining fields start at zero, false or null except
 * the file name pattern.
 */
package unnamed;

final class OutputSpec {
    final String directory;
    String runTag, fileNamePattern = "[call_number].[run_tag]";
    boolean gzip, perDialog, append;
    int maxFiles, maxSize;

    OutputSpec(String directory) { this.directory = directory; }
}
