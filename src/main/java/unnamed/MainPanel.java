/*
 * The main window's content: the setup screen ("startingPanel") and the scenario editor
 * ("programPanel") as two cards of a CardLayout. Next activates the licence with the typed serial
 * (a blank serial shows the welcome dialog instead); only when the licence validates are the
 * transport for the current settings opened and the editor shown, with saving enabled.
 */
package unnamed;

import java.awt.CardLayout;

import javax.swing.JPanel;

public class MainPanel extends JPanel
{
	/** The frame that holds this panel. */
	public MainFrame controller;

	/** The setup screen. */
	SetupPanel startingPanel;

	/** The scenario editor, built at once: the menus and the protocol panel use it before Next. */
	public ScenarioPanel programPanel;

	/** The transport opened for the settings; null until Next. */
	public SipTransport session;

	public MainPanel(MainFrame controller)
	{
		this.controller = controller;
		this.setLayout(new CardLayout());
		this.startingPanel = new SetupPanel(this);
		this.programPanel = new ScenarioPanel(this);
		this.add(this.startingPanel, "startingPanel");
		this.add(this.programPanel, "programPanel");
		this.startingPanel.nextButton.addActionListener(event -> this.next());
	}

	/** The Next button of the setup screen. */
	final void next()
	{
		Settings settings = Settings.getInstance();
		settings.serialNumber = this.startingPanel.licensePanel.serialField.getText().trim();
		if (!EditionInfo.isFilled(settings.serialNumber)) {
			LicenseDialogs.showWelcomeDialog(this);
			return;
		}
		// The activation shows its own message when it refuses; the setup screen then stays.
		if (!LicenseActivator.activateLicense(settings.machineId, settings.serialNumber))
			return;
		this.showEditor();
	}

	/** Past the licence: opens the transport and shows the editor with saving enabled. */
	final void showEditor()
	{
		SipVariableRegistry.refreshAll();
		this.openTransport();
		this.programPanel.loadDefaultScenario();
		((CardLayout) this.getLayout()).show(this, "programPanel");
		this.controller.saveAsMenuItem.setEnabled(true);
		this.controller.saveMenuItem.setEnabled(true);
		this.controller.pack();
	}

	/** Closes the previous transport and opens a new one for the current settings. */
	public final void openTransport()
	{
		if (this.session != null)
			this.session.close();
		this.session = SipTransport.open();
	}
}
