/*
 * Hosts the scenario editor: a tree of entries beside tabbed settings panels, a text area below
 * them and the run-parameter row at the bottom. The constructor builds and wires this layout, then
 * loads the scenario named in Settings and passes its text to startParse, which runs a
 * ScriptUpdateWorker in the background. addEntry and deleteSelectedEntries change the static
 * EntryRegistry list, set the dirty flag and append "*" to the window title once, while saving
 * rebuilds the file from each entry's text. Search results in matchState drive both tree row
 * markers and text highlights, and resetSearch clears both.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreeSelectionModel;
import net.miginfocom.swing.MigLayout;

/**
 * This class represents a scenario panel.
 */
public final class ScenarioPanel extends JPanel {

	/**
	 * Reference to main frame.
	 */
	public MainPanel mainFrame;

	/**
	 * The tabbed pane that holds SIP, RTP, and other configuration tabs.
	 * 
	 * @see #addEntry()
	 */
	private JTabbedPane tabbedPane;

	/**
	 * Name shown after the application name and version in the window title.
	 */
	private String fileName;

	/**
	 * The call panel that controls dialog settings and scenario configuration.
	 */
	public CallControlPanel callPanel;

	/**
	 * Main text area for editing scenario messages.
	 */
	public JTextArea messageArea;

	/**
	 * Tree component for displaying scenario structure.
	 */
	public JTree messageTree;

	/**
	 * Dirty flag indicating unsaved changes.
	 */
	boolean dirty = false;

	/**
	 * Scenario file reader for loading scenario files.
	 */
	public ScenarioFiles scenarioReader;

	/**
	 * Appended to the working directory to form the first start folder of the open dialog; it
	 * becomes empty after any open or save-as, so later dialogs start in the working directory
	 * unless lastDirectory is still a directory.
	 */
	private String scenarioDirName = "/scenarios";

	/**
	 * Last used directory for file chooser.
	 */
	private File lastDirectory;

	/**
	 * Entry registry for managing scenario entries.
	 */
	public EntryRegistry messageStore;

	/**
	 * Not added to the tabs directly; traceScrollPane wraps it and is the component added or
	 * removed.
	 */
	TlsSettingsPanel tlsPanel;

	/**
	 * setTlsTabVisible adds and removes this same instance, so the TLS panel keeps its state
	 * between showings.
	 */
	private JScrollPane traceScrollPane;

	/**
	 * Flag indicating if scenario is being edited.
	 */
	public boolean editing;

	public ScenarioScreen runScreen;

	/**
	 * Worker for updating script in background.
	 */
	public ScriptUpdateWorker loadTask;

	/**
	 * Extra lines for match state.
	 */
	public final ExtraLines matchState = new ExtraLines();

	/**
	 * Handles returned by the text area's highlighter, kept so removeHighlights removes exactly
	 * the highlights this panel added.
	 */
	private final java.util.List highlights = new java.util.ArrayList<>();

	/**
	 * Array of scenario files.
	 */
	public File[] scenarioFiles;

	public String loadedSource;

	public String loadedTarget;

	/**
	 * Create a new scenario panel.
	 */
	public ScenarioPanel(MainPanel mainFrame) {
		this.mainFrame = mainFrame;
		// Construct, then split root panel into tree and main panels.
		this.messageTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("SIP Messages")));
		this.messageTree.setBorder(null);
		// Monospaced font.
		this.messageTree.setFont(new Font("Monospaced", Font.PLAIN, 10));
		// Discontiguous selection lets several entries be chosen at once for deletion or
		// highlighting.
		this.messageTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		this.messageTree.setCellRenderer(new StatusTreeCellRenderer());
		this.setLayout(new MigLayout("fill, ins 0", "[][]", "[grow][]"));
		ScenarioTreePanel treePanel = new ScenarioTreePanel(this.messageTree);
		// Add tabbed pane for the different settings panels
		this.tabbedPane = new JTabbedPane();
		// Each tab's title comes from the wrapped panel's name, and the selected tab's panel is
		// the one addEntry applies.
		this.tabbedPane.add(wrapInScrollPane(new SipSettingsPanel()));
		this.tabbedPane.add(wrapInScrollPane(new RtpSettingsPanel()));
		this.tabbedPane.add(wrapInScrollPane(new ConditionPanel()));
		this.tabbedPane.add(wrapInScrollPane(new CommandPanel()));
		this.tabbedPane.add(wrapInScrollPane(new VariableScenarioPanel()));
		this.tabbedPane.add(wrapInScrollPane(new VideoScenarioPanel()));
		this.tlsPanel = new TlsSettingsPanel();
		this.traceScrollPane = wrapInScrollPane(this.tlsPanel);
		// At startup the TLS tab is only present for WSS or TLS transport; setTlsTabVisible
		// toggles it afterwards.
		if (Settings.getInstance().transport == TransportType.WSS
				|| Settings.getInstance().transport == TransportType.TLS) {
			this.tabbedPane.add(this.traceScrollPane);
		}
		this.tabbedPane.getAccessibleContext().setAccessibleName("SIP");
		// Add a minimum size to prevent the tree/tree panel from being dragged into an impractical width.
		treePanel.setPreferredSize(new Dimension(200, treePanel.getPreferredSize().height));
		treePanel.setMinimumSize(new Dimension(120, 0));
		this.tabbedPane.setMinimumSize(new Dimension(250, 0));
		// Split between tree and tabs.
		JSplitPane splitTreeWithTabPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePanel, this.tabbedPane);
		// Weight 0 gives all extra width to the tabs, so the tree keeps its width when the window
		// grows.
		splitTreeWithTabPanel.setResizeWeight(0.0);
		splitTreeWithTabPanel.setContinuousLayout(true);
		splitTreeWithTabPanel.setBorder(null);
		// Scenario text panel.
		ScenarioTextPanel scrollTextPanel = new ScenarioTextPanel(this);
		scrollTextPanel.setMinimumSize(new Dimension(0, 60));
		// messageArea is the text panel's own area, so text typed there is what commitEdits
		// parses.
		this.messageArea = scrollTextPanel.textArea;
		// Vertical split with the text panel.
		JSplitPane splitTreePanelWithTextPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitTreeWithTabPanel,
				scrollTextPanel);
		// 0.35 shares extra height on resize; the first divider position is set later by
		// DividerLocationListener, because a proportional location needs a laid-out height.
		splitTreePanelWithTextPanel.setResizeWeight(0.35);
		splitTreePanelWithTextPanel.setContinuousLayout(true);
		splitTreePanelWithTextPanel.setBorder(null);
		this.add(splitTreePanelWithTextPanel, "spanx, grow, wrap");
		// Set the divider location once the split is shown.
		splitTreePanelWithTextPanel.addHierarchyListener(new DividerLocationListener(this, splitTreePanelWithTextPanel));
		// Add the tool button listeners.
		treePanel.toolButtons.addButton.addMouseListener(new TreeAddClickListener(this));
		treePanel.toolButtons.removeButton.addMouseListener(new DeleteEntryClickListener(this));
		// Panel for run parameters
		this.callPanel = new CallControlPanel();
		this.add(this.callPanel, "span, growx");
		// Back button
		this.callPanel.backButton.addActionListener(new BackActionListener(this));
		// Update totalCalls
		this.callPanel.totalCallsField.addFocusListener(new TotalCallsFocusListener(this));
		// Add run button listener
		this.callPanel.runButton.addActionListener(new NewDialogListener(this));
		this.callPanel.maxConcurrentField.addFocusListener(new ValidateOnFocusLostListener(this));
		// Calls / sec field listener.
		this.callPanel.callsPerSecField.addFocusListener(new RefreshOnFocusLostListener(this));
		this.messageStore = new EntryRegistry();
		// Tree selection listener.
		this.messageTree.addTreeSelectionListener(new SelectedRowsTextListener(this));
		this.mainFrame.session = null;
		this.editing = false;
		// Load the current scenario.
		String newScenarioFileName = Settings.getInstance().scenarioPath;
		this.scenarioReader = new ScenarioFiles();
		// The stored path becomes the file array that scenarioReader.loadCurrent and currentName
		// index into.
		this.scenarioFiles = ScenarioFiles.toFileArray(Settings.getInstance().scenarioPath);
		Settings.getInstance().scenarioChanged = false;
		// Entries are rebuilt before the background parse starts, the same order every load path
		// in this class keeps.
		this.messageStore.rebuildEntries(this.messageTree);
		// startParse ignores null, so a failed load leaves the freshly rebuilt, empty state.
		startParse(this.scenarioReader.loadCurrent(this.scenarioFiles));
		FieldValues.load(Settings.getInstance().valuesDirectory);
		this.fileName = new File(this.scenarioReader.currentName(this.scenarioFiles)).getName();
		this.mainFrame.controller.setTitle(AppInfo.appName + " " + AppInfo.appVersion + " - " + this.fileName);
		SipVariableRegistry.putVariable("numRTPPackets", "1");
	}

	/**
	 * Add a new entry to the scenario.
	 */
	final void addEntry() {
		// Discard highlights.
		this.resetSearch();
		// Dispatch each button click directly to the current tab content.
		Component view = this.tabbedPane.getSelectedComponent();
		// The selected tab is normally a scroll pane from wrapInScrollPane, so the ActionPanel is
		// taken from its viewport; a bare ActionPanel is accepted too, and any other component
		// makes the method return with nothing changed.
		ActionPanel panel = null;
		if (view instanceof JScrollPane) {
			Component inner = ((JScrollPane) view).getViewport().getView();
			panel = inner instanceof ActionPanel ? (ActionPanel) inner : null;
		} else if (view instanceof ActionPanel) {
			panel = (ActionPanel) view;
		}
		if (panel == null)
			return;
		// The panel writes its settings into the tree; nodeChanged on the root then notifies the
		// model's listeners so the tree redisplays.
		panel.commit(this.messageTree);
		try {
			((DefaultTreeModel) this.messageTree.getModel())
					.nodeChanged((TreeNode) ((DefaultTreeModel) this.messageTree.getModel()).getRoot());
		} catch (Exception x) {
			ErrorDialogs.showError(x, "Adding an entry");
		}
		this.messageStore.touchEntries();
		// Only the first change after a load or save appends "*", so repeated edits never stack
		// asterisks.
		if (!this.dirty) {
			this.dirty = true;
			this.mainFrame.controller.setTitle(this.mainFrame.controller.getTitle() + "*");
		}
	}

	/**
	 * Save the entered calls per second value.
	 */
	final void saveCallsPerSec() {
		// Update calls per second value.
		SipVariableRegistry.putVariable("callsPerSec", this.callPanel.callsPerSecField.getText());
		// The registry keeps the raw text and Settings the parsed float; if parsing fails the
		// registry has already been updated.
		Settings.getInstance().callsPerSecond = Float.parseFloat(this.callPanel.callsPerSecField.getText());
	}

	/**
	 * Save the maximum concurrent calls.
	 */
	final void saveMaxConcurrent() {
		// Update maximum concurrent value.
		SipVariableRegistry.putVariable("maxConcurrCalls", this.callPanel.maxConcurrentField.getText());
		// Same pattern as saveCallsPerSec, but parsed as an int.
		Settings.getInstance().maxConcurrent = Integer.parseInt(this.callPanel.maxConcurrentField.getText());
	}

	/**
	 * Delete the selected entries, replacing the first line.
	 */
	final void deleteSelectedEntries() {
		this.resetSearch();
		int numRowsSelected = this.messageTree.getSelectionCount();
		int[] dividers = this.messageTree.getSelectionRows();
		// JTree returns null when nothing is selected, in which case nothing changes.
		if (dividers == null)
			return;
		// Sort, then remove from the last row down.
		Arrays.sort(dividers);
		// Rows are removed from highest to lowest so each removal leaves the indices still to be
		// removed unchanged; row 0 is the root and is skipped, and row r maps to entry r-1.
		// Example: selected rows {3, 1} sort to {1, 3}, so entry 2 is removed, then entry 0.
		for (int d = numRowsSelected - 1; d >= 0; d -= 1) {
			if (dividers[d] != 0) {
				int index = dividers[d] - 1;
				EntryRegistry.entryArray = null;
				// Rows that map past the end of the entry list are skipped rather than removed.
				if (index >= 0 && index < EntryRegistry.entries.size()) {
					ScenarioEntry removed = (ScenarioEntry) EntryRegistry.entries.get(index);
					EntryRegistry.entries.remove(index);
					// Keep the leading lines of a removed first entry on the new first entry.
					if (index == 0 && !EntryRegistry.entries.isEmpty() && !removed.prefixLines.isEmpty()) {
						List merged = new ArrayList<>(removed.prefixLines);
						merged.addAll(((ScenarioEntry) EntryRegistry.entries.get(0)).prefixLines);
						((ScenarioEntry) EntryRegistry.entries.get(0)).setPrefixLines(merged);
					}
				}
			}
		}
		// The tree is rebuilt from the registry and the selection cleared, since the old row
		// numbers no longer match entries.
		this.messageStore.populateTree(messageTree);
		this.messageStore.touchEntries();
		this.messageTree.clearSelection();
		if (!this.dirty) {
			this.dirty = true;
			this.mainFrame.controller.setTitle(this.mainFrame.controller.getTitle() + "*");
		}
	}

	/**
	 * Save the total number of calls.
	 */
	final void saveTotalCalls() {
		// Update total calls value.
		SipVariableRegistry.putVariable("totalCalls", this.callPanel.totalCallsField.getText());
		Settings.getInstance().totalCalls = Integer.parseInt(this.callPanel.totalCallsField.getText());
	}

	/**
	 * Show or hide the TLS settings tab.
	 * 
	 * @param state <code>true</code> to show the tab.
	 */
	public final void setTlsTabVisible(boolean state) {
		// An added tab is appended after the existing tabs.
		if (state)
			this.tabbedPane.add(this.traceScrollPane);
		else
			this.tabbedPane.remove(this.traceScrollPane);
	}

	/**
	 * Wraps a panel in a scroll pane.
	 * 
	 * @param view View panel to wrap.
	 * @return A new <code>JScrollPane</code> instance.
	 */
	private static JScrollPane wrapInScrollPane(ActionPanel view) {
		// Horizontal scrolling is off so panels are laid out to the pane's width; a unit increment
		// of 16 sets how far one scroll-wheel step moves.
		JScrollPane scrollPane = new JScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// JTabbedPane.add(Component) uses the component's name as the tab title, so the scroll
		// pane takes the panel's name.
		scrollPane.setName(view.getName());
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		return scrollPane;
	}

	/**
	 * Load internal default scenario if no scenario previously loaded.
	 */
	public final void loadDefaultScenario() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) this.messageTree.getModel().getRoot();
		// Acts only when the root has no children, so an already loaded scenario is never
		// replaced.
		if (this.messageTree.getModel().getChildCount(root) == 0) {
			String scenarioFileName = "./scenarios" + File.separatorChar;
			// Client mode picks the client scenario, otherwise the server one, both under
			// ./scenarios relative to the working directory.
			if (Settings.getInstance().clientMode)
				scenarioFileName += "Reg_auth_call_client.txt";
			else
				scenarioFileName += "Reg_subscribe_call_server.txt";
			Settings.getInstance().scenarioChanged = false;
			this.scenarioFiles = ScenarioFiles.toFileArray(scenarioFileName);
			this.resetSearch();
			this.messageStore.rebuildEntries(this.messageTree);
			startParse(this.scenarioReader.loadCurrent(this.scenarioFiles));
			this.dirty = false;
			File selectedScenarioFile = new File(this.scenarioReader.currentName(this.scenarioFiles));
			// Backslashes become forward slashes so the stored path has the same form on every
			// platform.
			Settings.getInstance().scenarioPath = scenarioFileName.replace("\\", "/");
			this.fileName = selectedScenarioFile.getName();
			this.mainFrame.controller.setTitle(AppInfo.appName + " " + AppInfo.appVersion + " - " + this.fileName);
		}
	}

	/**
	 * Show the shared scenario validation dialog.
	 * 
	 * @param message Message to display.
	 * @param messageType Swing option pane message type.
	 */
	public final void showValidationDialog(Component message, int messageType) {
		// JOptionPane.createDialog returns a modal dialog, so setVisible blocks until it is
		// closed; it is resizable so long content can be enlarged.
		JDialog dialog = new JOptionPane(message, messageType).createDialog(this, "Scenario Validation");
		dialog.setResizable(true);
		dialog.setVisible(true);
	}

	// Reset search state
	public final void resetSearch() {
		// With no lines, highlightMatches and updateRowMarkers draw nothing until matchState is
		// filled again.
		this.matchState.lines = Collections.emptyList();
		if (this.messageTree != null && this.messageTree.getCellRenderer() instanceof StatusTreeCellRenderer) {
			((StatusTreeCellRenderer) this.messageTree.getCellRenderer()).setHighlightedRows(null);
			this.messageTree.repaint();
		}
		this.removeHighlights();
	}

	// Highlight the matching lines of the selected entries in the text area.
	public final void highlightMatches() {
		// Previous highlights are removed first so repeated calls do not stack.
		this.removeHighlights();
		java.util.List lines = this.matchState.lines;
		if (this.messageArea == null || lines.isEmpty()) {
			return;
		}
		Highlighter highlighter = this.messageArea.getHighlighter();
		DefaultHighlighter.DefaultHighlightPainter painter = new DefaultHighlighter.DefaultHighlightPainter(
				new Color(255, 210, 210));
		int[] selRows = this.messageTree.getSelectionRows();
		if (selRows == null)
			return;
		// Sort selections.
		Arrays.sort(selRows);
		int offset = 0;
		for (int row : selRows) {
			if (row <= 0)
				continue;
			int idx = row - 1;
			ScenarioEntry e = EntryRegistry.getEntry(idx);
			if (e == null)
				continue;
			String text = e.toText();
			// Keep text-area offsets and highlight regions on the same document coordinates.
			if (System.getProperty("line.separator").equals("\r\n")) {
				text = text.replaceAll("\r\n", "\n");
			} else {
				text = text.replaceAll("\r\n", System.getProperty("line.separator"));
			}
			// Only issues whose index equals this entry's index are placed in its text.
			for (LintIssue li : (java.util.List<LintIssue>) lines) {
				if (li.index != idx)
					continue;
				String key = li.key;
				// Find the line of the key, else the request line.
				int[] range = null;
				int lineStart = 0;
				// The first line containing "SIP/2.0" is remembered as the fallback range, used
				// when no header line matches the key.
				int requestStart = -1;
				int requestEnd = -1;
				while (lineStart < text.length()) {
					int lineEnd = text.indexOf('\n', lineStart);
					if (lineEnd < 0)
						lineEnd = text.length();
					String line = text.substring(lineStart, lineEnd).trim();
					if (requestStart < 0
							&& (line.contains("SIP/2.0") || line.matches("\\S+\\s+.+\\s+SIP/2\\.0"))) {
						requestStart = lineStart;
						requestEnd = lineEnd;
					}
					// Case-insensitive match of the trimmed line against key followed by a colon,
					// so key "Contact" matches "contact: <x>" but not "Contact-Foo: y".
					if (line.regionMatches(true, 0, key + ":", 0, key.length() + 1)) {
						range = new int[] { lineStart, lineEnd };
						break;
					}
					lineStart = lineEnd + 1;
				}
				// Fall back to the request line.
				if (range == null && requestStart >= 0)
					range = new int[] { requestStart, requestEnd };
				if (range != null) {
					try {
						// Both ends are clamped to the document length and empty ranges are
						// skipped, so a range beyond the shown text adds no highlight.
						int start = Math.min(offset + range[0], this.messageArea.getDocument().getLength());
						int end = Math.min(offset + range[1], this.messageArea.getDocument().getLength());
						if (end > start) {
							this.highlights.add(highlighter.addHighlight(start, end, painter));
						}
					} catch (BadLocationException badLoc) {
						// Skip an invalid range.
					}
				}
			}
			// offset advances by the whole converted text, so the next entry's positions start
			// right after this one.
			offset += text.length();
		}
	}

	// Update row markers in tree
	public final void updateRowMarkers() {
		// Mark rows in the tree renderer.
		if (this.messageTree != null && this.messageTree.getCellRenderer() instanceof StatusTreeCellRenderer) {
			// Issue index i marks tree row i+1 because row 0 is the root; a set marks an entry
			// once however many issues it has.
			Set rows = new HashSet<>();
			for (LintIssue li : (java.util.List<LintIssue>) this.matchState.lines) {
				rows.add(li.index + 1);
			}
			((StatusTreeCellRenderer) this.messageTree.getCellRenderer()).setHighlightedRows(rows);
			this.messageTree.repaint();
		}
	}

	private void removeHighlights() {
		if (this.messageArea == null) {
			return;
		}
		Highlighter highlighter = this.messageArea.getHighlighter();
		// Only handles this panel stored are removed, so other highlights on the area stay.
		for (Object highlight : this.highlights) {
			highlighter.removeHighlight(highlight);
		}
		this.highlights.clear();
	}

	/**
	 * Load an existing scenario from file and populate entry table.
	 */
	public final void openScenario() {
		// Open a new scenario file.
		String tempFilePath = Paths.get("").toAbsolutePath().normalize().toString();
		// The start folder is the working directory plus scenarioDirName, falling back to the
		// working directory itself; if neither exists the method returns without showing a dialog.
		String startFilePath = tempFilePath + this.scenarioDirName; // Add 'scenario' directory.
		File directory = new File(startFilePath);
		if (directory.exists()) {
			// OK, the path exists - do nothing
		} else {
			directory = new File(tempFilePath);
			if (!directory.exists()) {
				return;
			}
		}
		boolean loaded = false;
		try {
			JFileChooser fc = new JFileChooser(
					lastDirectory != null && lastDirectory.isDirectory() ? lastDirectory : directory);
			fc.setMultiSelectionEnabled(true);
			fc.setDialogTitle("Select a valid scenario file");
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File[] scenarioFiles = fc.getSelectedFiles();
				if (scenarioFiles != null && scenarioFiles.length > 0) {
					// Only the first selected file is read and parsed; all selected files are kept
					// in scenarioFiles, with index 0 as current.
					StringBuilder scenarioFileContents = this.scenarioReader
							.readFile(scenarioFiles[0].getAbsolutePath());
					// readFile returning null leaves the loaded scenario and its settings
					// unchanged.
					if (scenarioFileContents != null) {
						this.scenarioFiles = scenarioFiles;
						this.scenarioReader.currentIndex = 0;
						this.lastDirectory = scenarioFiles[0].getParentFile();
						this.fileName = scenarioFiles[0].getName();
						this.scenarioDirName = "";
						Settings.getInstance().scenarioPath = scenarioFiles[0].getAbsolutePath();
						Settings.getInstance().scenarioChanged = false;
						this.resetSearch();
						this.messageStore.rebuildEntries(this.messageTree);
						startParse(scenarioFileContents.toString());
						loaded = true;
					}
				}
			}
		} catch (Exception x) {
			ErrorDialogs.showError(x, "Trouble loading scenario");
			SipLogger.logException(x);
			return;
		}
		if (!loaded)
			return;
		this.dirty = false;
		File selectedScenarioFile2 = new File(this.scenarioReader.currentName(this.scenarioFiles));
		this.mainFrame.controller.setTitle(
				AppInfo.appName + " " + AppInfo.appVersion + " - " + selectedScenarioFile2.getName());
	}
	// END openScenario

	/**
	 * End message text editing.
	 */
	public final void commitEdits() {
		// Parses only when editing is on and either the tree holds just the root row or some rows
		// are selected; U+00AB markers placed before CRLF are removed first.
		if (this.editing && (this.messageTree.getRowCount() == 1 || this.messageTree.getSelectionCount() != 0)) {
			startParse(this.messageArea.getText().replace("\u00AB\r\n", "\r\n"));
		}
		// The caret is hidden and the area made read-only in every case, even when no edit was in
		// progress.
		this.messageArea.getCaret().setVisible(false);
		this.editing = false;
		this.messageArea.setEditable(false);
	}

	/**
	 * Save scenario to file.
	 * 
	 * @param file File to save to.
	 * @throws IOException
	 */
	private static void writeScenarioFile(File file) throws IOException {
		java.util.List lines = new java.util.ArrayList<>();
		// Entry texts are collected in registry order and concatenated with nothing added between
		// them.
		int numEntries = EntryRegistry.countEntries();
		for (int i = 0; i < numEntries; i += 1) {
			lines.add(EntryRegistry.getEntry(i).toText());
		}
		// FileOutputStream truncates an existing file; try-with-resources closes the stream even
		// when writing fails.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// Remove editor line markers.
			StringBuilder value = new StringBuilder(4096);
			for (String v : (java.util.List<String>) lines) {
				// U+21B5 markers are dropped, U+00AB before CRLF is removed, and any remaining
				// U+00AB becomes CRLF.
				value.append(v.replace("\u21B5", "").replace("\u00AB\r\n", "\r\n").replace("\u00AB", "\r\n"));
			}
			// Normalize line endings to CRLF.
			fos.write(value.toString().replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	/**
	 * Allows the user to specify a file name to which the current scenario is
	 * saved. A new file can be created even if the panel was initially loaded from
	 * an existing file. The file name is displayed in the panel's title bar.
	 */
	public final void saveScenarioAs() {
		// Text editing is ended through mainFrame.programPanel before the entries are written.
		this.mainFrame.programPanel.commitEdits();
		// Save file.
		String tempFilePath = Paths.get("").toAbsolutePath().normalize().toString();
		if (!(this.lastDirectory != null && this.lastDirectory.isDirectory())) {
			File directory = new File(tempFilePath);
		}
		// Starts in lastDirectory when it is still a directory, otherwise in the working
		// directory.
		File initialDir = lastDirectory != null && lastDirectory.isDirectory() ? lastDirectory
				: new File(tempFilePath);
		JFileChooser fc = new JFileChooser(initialDir);
		fc.setDialogTitle("Save scenario file");
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				File selectedFile = fc.getSelectedFile();
				if (selectedFile.exists()) {
					Object[] options = { "Yes", "No" };
					int answer = JOptionPane.showOptionDialog(this,
							"Do you really want to overwrite an existing scenario file?", "Save File",
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
					// Any answer other than index 0, including closing the dialog with -1, cancels
					// the save.
					if (answer != 0) // 0 = "Yes"
						return;
				}
				// Write the file once commitEdits' parse has put the edited entries in place.
				if (this.loadTask != null)
					this.loadTask.get();
				writeScenarioFile(selectedFile);
				this.scenarioDirName = "";
				// The canonical path, with forward slashes, becomes the target that saveScenario
				// later writes to without asking.
				Settings.getInstance().scenarioPath = selectedFile.getCanonicalPath().replace("\\", "/");
				this.fileName = selectedFile.getName();
				this.lastDirectory = selectedFile.getParentFile();
				this.mainFrame.controller.setTitle(AppInfo.appName + " " + AppInfo.appVersion + " - " + fileName);
				this.dirty = false;
			} catch (Exception ex) {
				ErrorDialogs.showError(ex, "Save Scenario");
			}
		}
	}
	// END saveScenarioAs

	/**
	 * Save currently loaded scenario file to disk.
	 */
	public final void saveScenario() {
		this.mainFrame.programPanel.commitEdits();
		try {
			// commitEdits' parse puts the edited entries in place before they are written.
			if (this.loadTask != null)
				this.loadTask.get();
			// Overwrites the file at Settings.scenarioPath, which the load, open and save-as paths
			// keep current.
			String newFileName = Settings.getInstance().scenarioPath;
			writeScenarioFile(new File(newFileName));
			// The title is rebuilt from fileName without the "*".
			this.mainFrame.controller.setTitle(AppInfo.appName + " " + AppInfo.appVersion + " - " + fileName);
			this.dirty = false;
		} catch (Exception x) {
			ErrorDialogs.showError(x, "Save Scenario");
			return;
		}
	}
	// END saveScenario

	// Set the file name shown in the title.
	public final void setFileName(String fileName) {
		this.fileName = fileName;
		this.mainFrame.controller.setTitle(AppInfo.appName + " " + AppInfo.appVersion + " - " + fileName);
	}

	// Warn about messages converted from the earlier format.
	public final void showFormatWarning(int count) {
		// Marks the panel dirty, since converting the format changed the entries in memory; a
		// count of 1 selects the singular wording.
		if (!this.dirty) {
			this.dirty = true;
			this.mainFrame.controller.setTitle(this.mainFrame.controller.getTitle() + "*");
		}
		ErrorDialogs.showInfo(
				count + (count == 1 ? " message of this scenario has" : " messages of this scenario have")
						+ " ;ReTxCnt of the earlier format." + System.lineSeparator()
						+ "They now have ;retrans: sent again over UDP as RFC 3261 says (after T1, doubling, for 64*T1), not a fixed number of times."
						+ System.lineSeparator() + "Save the scenario to keep the new format.",
				"Scenario format");
	}

	/**
	 * Begin a scenario parse in the background.
	 * 
	 * @param str Scenario contents.
	 */
	public final void startParse(String str) {
		// Null contents are ignored; each call creates a new worker, so loadTask refers only to
		// the latest parse.
		if (str != null) {
			this.loadTask = new ScriptUpdateWorker(this, str);
			this.loadTask.execute();
		}
	}

}
