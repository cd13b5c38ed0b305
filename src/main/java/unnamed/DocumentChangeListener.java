/*
 * Forwards every kind of document change (inserts, removals and attribute changes) to the wizard
 * dialog's refreshState(), so the dialog recomputes its state after each edit, whatever the change
 * was.
 */
package unnamed;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Refreshes the dialog whenever its document changes.
 */
final class DocumentChangeListener implements DocumentListener {

    private CliWizardDialog cli;

    DocumentChangeListener(CliWizardDialog cli) {
        this.cli=cli;
    }

    @Override
    public final void insertUpdate(DocumentEvent event) {
        cli.refreshState();
    }

    @Override
    public final void removeUpdate(DocumentEvent event) {
        cli.refreshState();
    }

    @Override
    public final void changedUpdate(DocumentEvent event) {
        cli.refreshState();
    }
}
