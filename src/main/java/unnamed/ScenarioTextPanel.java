/*
 * Wraps a read-only monospaced text area for scenario entries. Typed keys mark the owner as
 * editing; the first key typed without Ctrl also marks it dirty and adds a '*' to the title.
 * Losing focus calls commitText, which re-parses the text into the owner when allowed and always
 * clears the editing flag.
 */
package unnamed;

import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import net.miginfocom.swing.MigLayout;

public final class ScenarioTextPanel extends JPanel {
	JTextArea textArea;
	private ScenarioPanel owner;

	public ScenarioTextPanel(ScenarioPanel owner) {
		this.setLayout(new MigLayout("fill, ins 0", "[]", "[grow]"));
		this.setBorder(BorderFactory.createTitledBorder("Scenario Entries Text Area"));
		this.owner = owner;
		JScrollPane pane = new JScrollPane();
		pane.setAutoscrolls(true);
		this.textArea = new JTextArea();
		this.textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		this.textArea.setEditable(false);
		this.textArea.addFocusListener(new TextAreaFocusListener(this));
		this.textArea.addKeyListener(new TextAreaKeyListener(this));
		this.textArea.addMouseListener(new HoverExitListener(this));
		pane.setViewportView(this.textArea);
		this.add(pane, "h 100:220:, w 200:400:,grow");
	}

	final void handleKeyTyped(KeyEvent event) {
		this.owner.editing = true;
		// The dirty flag ensures the '*' is appended only once. Keys typed with Ctrl still set
		// editing but never mark the document dirty.
		if (!this.owner.dirty && !event.isControlDown()) {
			this.owner.dirty = true;
			this.owner.mainFrame.controller.setTitle(this.owner.mainFrame.controller.getTitle() + "*");
		}
	}

	final void commitText() {
		// Re-parses only after a key was typed and when the tree has a single row or a selection.
		// Edits made with nothing selected in a multi-row tree are not parsed.
		if (this.owner.editing && (this.owner.messageTree.getRowCount() == 1 || this.owner.messageTree.getSelectionCount() != 0)) {
			// Turns a return-arrow glyph that precedes a CRLF back into a plain CRLF before
			// parsing.
			String newLine = this.textArea.getText().replace("↵\r\n", "\r\n");
			this.owner.startParse(newLine);
		}

		this.owner.editing = false;
	}
}
