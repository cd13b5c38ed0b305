/*
 * Rebuilds scenario entries from the script text. The constructor takes a snapshot of the tree
 * selection and the caret. doInBackground splits the text with parseChunks, parses each chunk with
 * ScenarioEntry.parse and writes it into EntryRegistry.entries. done then repopulates the tree and
 * restores the selection and caret from that snapshot. The first chunks replace the selected
 * entries in order, and any further chunks are inserted after the last selected entry.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingWorker;

/**
 * Thread-class used to update the Scenario from the script in the text area.
 * The worker parses the text of the script box into body blocks (a block is
 * the section delimited by {@code ---------} lines - see {@code ScriptChunk}),
 * builds an entry from each block and replaces the selected entries with them
 * or inserts them into the scenario. The {@code // comment} lines are attached
 * to the blocks.
 */
public final class ScriptUpdateWorker extends SwingWorker {

	private final ScenarioPanel host;	// panel hosting the script (warning display)
	private String source;				// text to be parsed
	private JTextArea textArea;			// textArea (script)
	private JTree tree;					// tree of the scenario
	/**
	 * Sorted ascending, or null when nothing is selected; row 0 is the root, so an entry's index
	 * is its row minus 1.
	 */
	private int[] selectedRows;			// selected rows on the JTree
	/**
	 * Clamped in done when the new text is shorter.
	 */
	private int caretPosition;			// position of the caret before the update
	private EntryRegistry model;			// model behind the script



	/**
	 * Constructor: get the references on the script and tree before the switch
	 * @param host the panel hosting the script
	 * @param source the text to be parsed
	 */
	public ScriptUpdateWorker (ScenarioPanel host, String source) {

		this.host = host;
		model = host.messageStore;
		tree = host.messageTree;

		selectedRows = null;
		if (!tree.isSelectionEmpty()) {
			selectedRows = tree.getSelectionRows();
		}
		if (selectedRows != null) {
			// Sorting lets doInBackground test selectedRows[0] for the root and use the last
			// element as the insertion point.
			Arrays.sort(selectedRows);
		}

		this.source = source;

		this.textArea = host.messageArea;
		caretPosition = textArea.getCaretPosition();
	}


	/**
	 * Parse the whole script into its body blocks, attaching each
	 * comment-only line to a block:
	 *    - comments before the first separator and comments right before a
	 *      separator go to the block that this separator opens
	 *    - comments right after the first separator and comments followed by
	 *      other lines of a block go to that block
	 *    - comments after the last block become its trailing comments
	 * @param source the text of the script box
	 * @return the body blocks of the script, in order
	 */
	private static List<ScriptChunk> parseChunks (String source) {

		String line;
		String previousLine = null;
		final List<ScriptChunk> chunks = new ArrayList<>();

		// Remove the U+21B5 markers shown in the text area
		BufferedReader input = new BufferedReader(new StringReader(source.replace("\u21B5", "")));
		StringBuilder msgStr = new StringBuilder(4096);
		// Set when a non-empty line follows an empty one within a block; the block then ends with
		// one line break instead of two.
		boolean atLeast2Empty = false;

		boolean started = false;		// have we already met the first separator?
		// comments attached to the block being read
		List<String> previousChunkSuffixes = new ArrayList<>();

		// currentChunkStartLines holds the comments that open the current block; transientComments
		// holds comments read since the last body line, whose block depends on what follows them.
		List<String> currentChunkStartLines = new ArrayList<>();
		List<String> transientComments = new ArrayList<>();

		try {
			while ((line = input.readLine()) != null) {

				// Comment lines never enter the block text; they are carried in
				// ScriptChunk.comments or trailingComments.
				if (line.startsWith("//")) {
					if (!started) {
						currentChunkStartLines.add(line);
					}
					else {
						transientComments.add(line);
					}
					continue;
				}

				// skip the lines before the first separator
				if (!(!started && !line.contains("---------"))) {

					started = true;

					// A separator needs nine dashes starting at the second character, such as a
					// line of ten dashes; a line with dashes elsewhere starts parsing but counts
					// as body text.
					if (line.startsWith("---------", 1)) {
						// separator row ----------
						if (previousLine == null) {
							// first separator: keep the comment lines right after it
							msgStr.append(line);
							msgStr.append("\r\n");

							previousLine = line;
							// Blank lines after the first separator are dropped and comments there
							// go to the first block; the first other line leaves the loop and is
							// appended below as body.
							while ((line = input.readLine()) != null) {
								// empty lines are skipped, comment lines are kept,
								// any other line ends this loop
								if (!line.equals("")) {
									if (line.startsWith("//")) {
										previousChunkSuffixes.add(line);
									}
									else {
										// another line obtained: exit this loop
										break;
									}
								}
							}
							// A script that ends right after its first separator still yields one
							// chunk from the code after the loop.
							if (line == null) {
								break;
							}
						}
						else {
							// end of body block: build the chunk together with the attached comments
							String chunk = msgStr.toString().replaceAll("(\\r\\n)+$" ,"") + (atLeast2Empty ? "\r\n" : "\r\n\r\n");
							List<String> comments = new ArrayList<>(currentChunkStartLines);
							comments.addAll(previousChunkSuffixes);
							chunks.add(new ScriptChunk(chunk, comments, new ArrayList<>()));

							// the pending comments open the new block; then, reset
							currentChunkStartLines = new ArrayList<>(transientComments);
							transientComments.clear();
							previousChunkSuffixes = new ArrayList<>();

							previousLine = null;
							atLeast2Empty = false;
							msgStr.setLength(0);
						}
					}
					else if (!line.equals("")) {
						// pending comments followed by a line of the block belong to this block
						if (!transientComments.isEmpty()) {
							previousChunkSuffixes.addAll(transientComments);
							transientComments.clear();
						}
					}

					// a non-empty line after an empty one?
					if (!line.equals("") && previousLine != null && previousLine.equals("")) {
						atLeast2Empty = true;
					}

					msgStr.append(line);
					msgStr.append("\r\n");

					previousLine = line;
					continue;
				}

				previousLine = null;
			}

			// the last block of the script is not followed by a separator
			if (started) {
				// The final chunk also gets the comments after its last body line as trailing
				// comments; earlier chunks always get an empty list.
				String chunk = msgStr.toString().replaceAll("(\\r\\n)+$" ,"") + (atLeast2Empty ? "\r\n" : "\r\n\r\n");
				List<String> comments = new ArrayList<>(currentChunkStartLines);
				comments.addAll(previousChunkSuffixes);
				chunks.add(new ScriptChunk(chunk, comments, new ArrayList<>(transientComments)));
			}
		} catch (IOException ioe) {
			// On a read error the chunks built so far are returned.
			ErrorDialogs.showError (ioe, "Update Messages");
		}

		return chunks;
	}


	/**
	 * Update the tree: selection and caret position
	 */
	@Override
	protected final void done() {

		// The tree is rebuilt from the changed entries before the saved rows are selected again.
		model.populateTree(tree);
		EntryRegistry.touchEntries();
		tree.setSelectionRows(selectedRows);

		// The new text can be shorter than before, and setCaretPosition rejects an offset past the
		// end of the document.
		if (caretPosition > textArea.getDocument().getLength()) {
			caretPosition = textArea.getDocument().getLength();
		}
		textArea.setCaretPosition(caretPosition);

		// A positive count from SipMessage.takeRetxDropCount makes the panel show a format warning
		// with that count.
		int retxDropped = SipMessage.takeRetxDropCount();
		if (retxDropped > 0) {
			host.showFormatWarning(retxDropped);
		}
	}


	/**
	 * Parse the source of the script
	 */
	@Override
	protected final Object doInBackground() {

		int cursor = 0;

		// if the selected row #1 is the root, then increase cursor to skip it
		if (selectedRows != null && selectedRows[0] == 0) {
			cursor++;
		}

		ScenarioEntry newEntry;

		for (ScriptChunk chunk : parseChunks(source)) {

			// i is taken even when the chunk fails to parse, so an unparsable chunk still uses up
			// its selected row or insertion slot.
			final int i = cursor++;
			final int short1, short2;

			if (selectedRows == null) {
				short2 = 0;
				short1 = i;
			} else {
				short2 = selectedRows.length;
				// With rows [2, 3] and three chunks, i=0 replaces entry 1, i=1 replaces entry 2,
				// and i=2 is inserted at 2 - 2 + 3 = 3, right after the last selected entry.
				short1 = selectedRows[short2 - 1];
			}

			newEntry = ScenarioEntry.parse(chunk.text());
			if (newEntry != null) {
				newEntry.setPrefixLines(chunk.comments());
				List<String> chunkSuffix = chunk.trailingComments();
				// Trailing comments are copied into a fresh list, or replaced by an empty list
				// when absent.
				newEntry.suffixLines = chunkSuffix == null ? Collections.emptyList() : new ArrayList<>(chunkSuffix);

				if (i < short2) {
					// replace the selected entry
					int index = selectedRows[i] - 1;
					// The registry cache is cleared before every change to the entry list.
					EntryRegistry.entryArray = null;
					// When the row lies past the end of the list, the chunk is dropped instead of
					// replacing anything.
					if (index < EntryRegistry.entries.size()) {
						EntryRegistry.entries.remove(index);
						EntryRegistry.entries.insertElementAt(newEntry, index);
					}
				} else {
					// insert the entry after the selection
					int index = i - short2 + short1;
					EntryRegistry.entryArray = null;
					// An index beyond the list appends the entry instead.
					if (index < EntryRegistry.entries.size()) {
						EntryRegistry.entries.insertElementAt(newEntry, index);
					} else {
						EntryRegistry.entries.add(newEntry);
					}
				}
			}
		}

		return model;
	}
}
