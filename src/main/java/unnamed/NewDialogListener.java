/*
 * Acts only when the license dialog returns true. It then saves the scenario panel's call
 * settings, resets entries and settings, and opens a new application-modal ScenarioScreen
 * positioned relative to the panel.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NewDialogListener implements ActionListener {
	private ScenarioPanel window;

	NewDialogListener(ScenarioPanel window) {
		this.window = window;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		ScenarioPanel w = window;
		if (LicenseDialogs.showLicenseDialog(w)) {
			if (w.mainFrame.session.initialized) {
				w.mainFrame.openTransport();
			}
			w.saveTotalCalls();
			w.saveMaxConcurrent();
			w.saveCallsPerSec();
			SipTransport.openLogFile();
			EntryRegistry.resetEntries();
			MainFrame frame = w.mainFrame.controller;
			MainFrame.saveSettings();
			SipVariableRegistry.refreshAll();
			w.runScreen = new ScenarioScreen(w);
			w.runScreen.setLocationRelativeTo(w);
			// Threads are started before setVisible, because setVisible(true) on a modal dialog
			// blocks until the dialog closes.
			w.runScreen.startThreads();
			w.runScreen.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			w.runScreen.setVisible(true);
		}
	}
}
