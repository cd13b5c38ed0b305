/*
 * Copies the text of the tree's selected entries into a text area so it can be copied and pasted.
 * On each selection change it takes the selected row numbers in ascending order and maps each to
 * an EntryRegistry entry. It fixes CRLF line ends for the platform and writes the text to the
 * owner's area. Then it asks the owner to refresh match highlighting and row markers. The tree and
 * the area are taken from the owner once, at construction.
 */
package unnamed;

import java.util.Arrays;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Share text from the user's selected message entries for cut 'n paste.
 */
public final class SelectedRowsTextListener implements TreeSelectionListener {
  private JTextArea textArea;
  private JTree tree;
  private ScenarioPanel owner;

  /**
   * Set up to text out some selected rows from the owner's message list.
   *
   * @param owner the viewer for message data
   */
  public SelectedRowsTextListener(ScenarioPanel owner) {
    this.owner = owner;
    this.tree = owner.messageTree;
    this.textArea = owner.messageArea;
  }

  /**
   * On a new selection of entries, get list of entries selected and update the
   * text area.
   *
   * @param e Just the notification of the change event
   */
  @Override
  public final void valueChanged(TreeSelectionEvent e) {
    String useSeparator = new String();
    StringBuilder sb = new StringBuilder(4 * 1024);
    int count;
    int[] selectedRows;

    // With nothing selected, the area is emptied and the owner still refreshes, so old highlights
    // and markers are cleared.
    if((count = tree.getSelectionCount()) == 0) {
      textArea.setText("");
      owner.highlightMatches();
      owner.updateRowMarkers();
      return;
    }

    // Sort so the rows are in display order
    Arrays.sort(selectedRows = tree.getSelectionRows());

    // Get the entries text, clearing between each
    textArea.setText("");
    // Row r maps to registry entry r - 1. For example, selecting rows 0, 2 and 5 appends entries 1
    // and 4; the root row is skipped.
    for(int i = 0; i < count; i++) {
      // Row 0 is the root, so entries start at row 1
      if(selectedRows[i] != 0) {
        // Gather up the selected entries for examination
        sb.append(EntryRegistry.getEntry(selectedRows[i] - 1).toText());
      }
    }

    // Parse through to catch any line feed type problems
    if(System.getProperty("line.separator").equals("\r\n")) {
      // On a CRLF platform each CRLF becomes a bare LF. Elsewhere CRLF becomes the platform
      // separator, so on an LF platform the result is also one LF per line end.
      useSeparator = sb.toString().replaceAll("\r\n", "\n");
    }
    else {
      useSeparator = sb.toString().replaceAll("\r\n", System.getProperty("line.separator"));
    }
    textArea.setText(useSeparator);

    // The actual text has changed, notify the styling to match
    owner.highlightMatches();
    owner.updateRowMarkers();
  }
}
