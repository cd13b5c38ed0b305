/*
 * The start of the program. Both the window and the console first start the log, read the saved
 * preferences back into Settings, and set the machine id and the stored serial number. Then
 * -pcap2scen converts a capture, any other arguments make a console run (RunController), and no
 * arguments open the window.
 */
package unnamed;

import javax.swing.SwingUtilities;

/**
 * The program's main class.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        boolean console = args.length > 0;
        Settings settings = Settings.getInstance();
        // the log at the saved level, the saved settings, this computer's id and its stored serial
        new SipLogger();
        SipLogger.logStartup(console ? "CLI" : "GUI");
        PreferencesHolder.restore();
        settings.machineId = MachineFingerprint.computeFingerprint();
        String storedSerial = new LicenseStore().readStoredEdition();
        if (EditionInfo.isFilled(storedSerial)) {
            settings.serialNumber = storedSerial;
        }

        // the capture converter needs no license and opens no window
        if (console && args[0].equals("-pcap2scen")) {
            System.exit(TraceToScenario.run(args, System.out, System.err));
        }
        // the console: one run, or the API service, in the controller's thread
        if (console) {
            RunController controller = new RunController(args);
            controller.start();
            controller.join();
            System.exit(controller.exitCode);
        }
        // the window
        settings.guiMode = true;
        ButtonStyler.install();
        SwingUtilities.invokeLater(new UpdateCheckRunner());
    }
}
