/*
 * Window listener for the scenario screen. Activation updates the Video button and the size.
 * windowClosed runs after any dispose, whether from closeScenario or from closing the window, and
 * repeats the stop, save, clear and log steps; the reportSaved and logWritten flags prevent a
 * second save or log.
 */
package unnamed;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

final class ScenarioWindowListener
implements WindowListener {

	ScenarioWindowListener (ScenarioScreen owner) {
	    this.owner = owner;
	}
    private ScenarioScreen owner;

	    @Override
public final void windowActivated(WindowEvent e) {
	        // Refresh the Video button visibility and the size on each activation
	        owner.videoButton.setVisible(Settings.getInstance().videoOn);
	        owner.fitToContent();
}

	    @Override
public final void windowClosed(WindowEvent e) {
        // The timer stops first, so no refresh runs against a closed screen.
        owner.refreshTimer.stop();
        owner.stopThreads();
        // Persist the run summary, if auto-save is on and not already done (no-op otherwise)
        owner.saveRunReport();
        owner.callStats.clear();
        owner.closeDetailDialog();
        // The panel no longer refers to this screen.
        owner.mainWindow.runScreen = null;
        if ((Settings.getInstance().scenarioLogging) & !Settings.getInstance().logWritten) {
            Settings.getInstance().logWritten = true;
            EntryRegistry.writeLog(owner.mainWindow.scenarioReader.currentName(owner.mainWindow.scenarioFiles));
        }
}

	    @Override
public final void windowClosing(WindowEvent e) {
	    }

	    @Override
public final void windowDeactivated(WindowEvent e) {
	    }

	    @Override
public final void windowDeiconified(WindowEvent e) {
	    }

	    @Override
public final void windowIconified(WindowEvent e) {
	    }     

	    @Override
public final void windowOpened(WindowEvent e) {
	    }
	}
