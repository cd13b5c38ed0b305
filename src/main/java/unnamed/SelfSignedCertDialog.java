/*
 * Builds a modal dialog that creates a self-signed RSA key pair and certificate under ./security
 * by running the JDK keytool as a child process. Pressing the generate button starts a
 * CertGenerationThread, which calls importCertificateToKeystore away from the Swing event thread.
 * That method generates a key pair into a temporary PKCS12 file, exports a PEM certificate from
 * it, and copies the key and chain into the shared keystore file. The progress bar is shown and
 * hidden through invokeLater because this work runs on the worker thread. The static
 * generateCertificate runs a separate keytool sequence that writes the keystore directly and
 * rewrites the exported file into PEM form if it is not already.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public final class SelfSignedCertDialog extends JDialog {
	private CertificateDetailsPanel certNamePanel;
	private JButton generateButton;

	public SelfSignedCertDialog(MainFrame frame) {
		// Passing true makes the dialog modal over the given frame.
		super(frame, true);
		this.setTitle("Self-signed Certificate Creation");
		this.setLayout(new MigLayout("fillx", "[][][]", "[][]push[]"));

		// Add javax.swing.JLabels to explain path for generated certificate.
		JLabel pathToCertLabel = new JLabel("The certificate will be saved in ./security directory");
		this.add(pathToCertLabel, "spanx 3, center, wrap");

		// Add panel holding the certificate subject details.
		this.certNamePanel = new CertificateDetailsPanel();
		this.add(certNamePanel, "spanx 3, growx, wrap");

		// Add separator to separate generate and OK buttons.
		this.getContentPane().add(new JSeparator(), "wrap");

		// Add JButton for generating certificates.
		this.generateButton = new JButton("Generate Certificate");
		generateButton.addActionListener(new GenerateButtonListener(this));
		this.add(generateButton, "left");

		// Add progress bar for showing that threads are running.
		this.progressBar = new JProgressBar();
		// Indeterminate mode animates without a known amount of work, and the bar stays hidden
		// until a generation run shows it.
		progressBar.setIndeterminate(true);
		progressBar.setVisible(false);
		progressBar.setStringPainted(true);
		progressBar.setString("..::Generating certificate::..");
		this.add(progressBar, "pushx, growx");

		// Add OK button for closing the dialog.
		this.okButton = new JButton("OK");
		// Closing goes through CancelButtonListener, which also interrupts any generation thread
		// still running.
		okButton.addActionListener(new CancelButtonListener(this));
		this.add(okButton, "right");
		this.pack();
	}

	// Thread for generating certificate.
	CertGenerationThread certThread = null;
	private JButton okButton;
	private JProgressBar progressBar;

	/**
	 * Throws NumberFormatException when validity is not a decimal integer, and RuntimeException
	 * when the key pair or export step exits nonzero. An export failure also shows an error
	 * dialog first.
	 */
	public static void generateCertificate(String commonName, String validity) throws IOException, InterruptedException {

		String password = "SIPInspKeyStorePass";
		// Define the certificate details
		String dname = "C=CA, ST=Ontario, L=Ottawa, O=SIP Inspector, CN=" + commonName; // Subject
		int validityDays = Integer.parseInt(validity); // Certificate validity in days
		// Store the certificate and key in a JKS file
		File keystoreFile = new File("./security/SIPInspKeystore.jks");
		// Makes sure the keystore's parent directory exists before keytool writes there.
		keystoreFile.getParentFile().mkdirs();
		// Key and store share one password, and -storetype PKCS12 sets the file format regardless
		// of the .jks extension.
		String[] command = { "keytool", "-genkeypair", "-alias", "SIPInspCertAlias", "-keyalg", "RSA", "-keysize",
				"4096", "-validity", String.valueOf(validityDays), "-dname", dname, "-keystore",
				keystoreFile.getAbsolutePath(), "-storepass", password, "-keypass", password, "-storetype", "PKCS12",
				"-v" };

		ProcessBuilder pb = new ProcessBuilder(command);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD); // Suppress output
		pb.redirectError(ProcessBuilder.Redirect.DISCARD); // Suppress errors

		Process process = pb.start();

		// Wait for the process to complete
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			// With output redirected to DISCARD the process input stream is empty, so this loop
			// ends at once and waitFor below does the actual waiting.
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line); // Print each line to the console
			}
		}
		// Blocks until keytool exits, and throws InterruptedException if this thread is
		// interrupted meanwhile.
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new RuntimeException("keytool command failed with exit code: " + exitCode);
		}

		String exportCommand = "keytool -exportcert -alias SIPInspCertAlias -keystore ./security/SIPInspKeystore.jks -storepass SIPInspKeyStorePass -rfc -file ./security/certificate.crt";
		// Splitting on single spaces gives the right argument array only because none of these
		// arguments contains a space. The relative paths name the same files as keystoreFile
		// above.
		String[] exportCommandArray = exportCommand.split(" ");
		pb = new ProcessBuilder(exportCommandArray);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD); // Suppress output
		pb.redirectError(ProcessBuilder.Redirect.DISCARD); // Suppress errors

		process = pb.start();
		// Wait for the process to complete
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line); // Print each line to the console
			}
		}
		// Check the exit code
		exitCode = process.waitFor();
		if (exitCode != 0) {
			// The method fails after this dialog, so a certificate file from an earlier run is not
			// reported as the new one.
			ErrorDialogs.showErrorText("Certificate export failed with exit code: " + exitCode, "Certificate ...");
			throw new RuntimeException("Certificate export failed with exit code: " + exitCode);
		}

		SipLogger.logInfo("Certificate generated successfully at: ./security/certificate.crt");
		// Verify and fix the generated certificate file
		String certPath = "./security/certificate.crt";
		File certFile = new File(certPath);

		if (!certFile.exists()) {
			throw new IOException("Certificate file not found: " + certPath);
		}

		// Read the content of the certificate file
		byte[] certData = Files.readAllBytes(certFile.toPath());
		// US-ASCII decoding is enough for the prefix test, and -rfc output is already PEM, so the
		// method normally returns here.
		String certText = new String(certData, StandardCharsets.US_ASCII);

		// Check if it's already properly formatted
		if (certText.startsWith("-----BEGIN CERTIFICATE-----")) {
			return;
		}

		// Add the BEGIN and END markers if missing
		String certBase64 = Base64.getEncoder().encodeToString(certData);
		// Otherwise the raw bytes are treated as binary: they are Base64-encoded and written back
		// between PEM markers, replacing the file's contents.
		try (FileOutputStream fos = new FileOutputStream(certFile)) {
			fos.write("-----BEGIN CERTIFICATE-----\n".getBytes());
			// Writes one character at a time and adds a newline after every 64th, except after the
			// last. For example, a 128-character encoding gets a newline only after index 63, and
			// the closing marker supplies the final one.
			for (int i = 0; i < certBase64.getBytes().length; i++) {
				fos.write(certBase64.getBytes()[i]);
				if ((i + 1) % 64 == 0 && i != certBase64.getBytes().length - 1) {
					fos.write('\n');
				}
			}
			fos.write("\n-----END CERTIFICATE-----\n".getBytes());
		}

		return;
	}

	// method to import Self-signed Certificates to the keystore
	public final void importCertificateToKeystore() {
		// This method runs on CertGenerationThread, so Swing changes are queued to the event
		// thread.
		SwingUtilities.invokeLater(() -> {
			progressBar.setVisible(true);
		});

		String keyAlias = "SIPInspCertAlias";
		String password = "SIPInspKeyStorePass"; // used for BOTH keypass and storepass
		String defaultSigAlg = "SHA256withRSA";
		// Temporary store for the new key pair, removed in the inner finally whether or not the
		// run succeeds.
		String p12Path = "./security/SIPInspGeneratedCertificate.p12";
		String keystorePath = "./security/SIPInspKeystore.jks";
		String certPath = "./security/certificate.crt";

		try {
			// The subject string from the details panel is passed to keytool as -dname.
			String dname = certNamePanel.getSubject();
			File tmpP12 = new File(p12Path);
			final File parent = tmpP12.getParentFile();
			if (parent != null)
				parent.mkdirs();
			try {

				// (re)create temp p12
				if (tmpP12.exists())
					tmpP12.delete();

				// On a keytool failure the helper has already shown a dialog. Returning here still
				// runs both finally blocks, which delete the temp file and hide the progress bar.
				if (!runKeytoolGenerate(dname, defaultSigAlg, tmpP12.getPath())) {
					return;
				}
				// export CRT from p12
				List<String> exportCmd = new ArrayList<String>();
				exportCmd.add("keytool");
				exportCmd.add("-exportcert");
				exportCmd.add("-alias");
				exportCmd.add(keyAlias);
				exportCmd.add("-keystore");
				exportCmd.add(tmpP12.getPath());
				exportCmd.add("-storepass");
				exportCmd.add(password);
				exportCmd.add("-rfc");
				exportCmd.add("-file");
				exportCmd.add(certPath);

				ProcessBuilder pb1 = new ProcessBuilder(exportCmd);
				pb1.redirectOutput(ProcessBuilder.Redirect.DISCARD);
				pb1.redirectError(ProcessBuilder.Redirect.DISCARD);

				Process proc1 = pb1.start();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc1.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						System.out.println(line);
					}
				}
				int exitCode1 = proc1.waitFor();
				// The exception thrown here is caught below, so this failure is reported twice:
				// once as text and once through showError.
				if (exitCode1 != 0) {
					ErrorDialogs.showErrorText("Export certificate command failed with exit code: " + exitCode1,
							"Certificate ...");
					throw new RuntimeException("Export certificate command failed with exit code: " + exitCode1);
				}
				SipLogger.logInfo("Certificate generated and saved to: " + certPath);

				// load private key and cert chain from temp p12
				KeyStore ks = KeyStore.getInstance("PKCS12");
				try (FileInputStream ksIn = new FileInputStream(tmpP12)) {
					ks.load(ksIn, password.toCharArray());
				}

				// Key and chain are read with the same password that created the temp store.
				Key key = ks.getKey(keyAlias, password.toCharArray());
				java.security.cert.Certificate[] chain = ks.getCertificateChain(keyAlias);

				// load or create target keystore
				KeyStore targetKs = KeyStore.getInstance("PKCS12");
				File target = new File(keystorePath);

				// An existing keystore is loaded so that its other entries are kept; otherwise
				// load(null) starts an empty one.
				if (target.isFile()) {
					try (FileInputStream in = new FileInputStream(target)) {
						targetKs.load(in, password.toCharArray());
					}
				} else {
					targetKs.load(null, password.toCharArray()); // create new empty PKCS12
				}

				// import private key + chain (this overwrites alias if exists)
				targetKs.setKeyEntry(keyAlias, key, password.toCharArray(), chain);

				// ensure parent dir and write keystore to disk
				final File keystoreParent = target.getParentFile();
				if (keystoreParent != null)
					keystoreParent.mkdirs();
				// Storing rewrites the whole file with every entry, including the replaced alias.
				try (FileOutputStream out = new FileOutputStream(target)) {
					targetKs.store(out, password.toCharArray());
				}
			} finally {
				// Runs after success, an early return or an exception, so every exit path tries to
				// delete the temporary PKCS12 file.
				tmpP12.delete();
			}

		} catch (final Exception ex) {
			// Catches keytool, keystore and interruption failures alike, including the
			// InterruptedException raised when the cancel button interrupts this thread during
			// waitFor.
			ErrorDialogs.showError(ex, "TLS security ...");
		} finally {
			SwingUtilities.invokeLater(() -> {
				progressBar.setVisible(false);
			});
		}
	}

	/**
	 * Returns true only when keytool exits with 0. A nonzero exit shows an error dialog and
	 * returns false, while launch or wait failures propagate as exceptions. Validity is fixed at
	 * 3650 days here, unlike in generateCertificate.
	 */
	private static boolean runKeytoolGenerate(String dname, String sigAlg, String tmpP12) throws IOException, InterruptedException {
		final String keyAlias = "SIPInspCertAlias";
		final String password = "SIPInspKeyStorePass"; // used for BOTH keypass and storepass

		List<String> genCmd = new ArrayList<String>();
		genCmd.add("keytool");
		genCmd.add("-genkeypair");
		genCmd.add("-alias");
		genCmd.add(keyAlias);
		genCmd.add("-keyalg");
		genCmd.add("RSA");
		genCmd.add("-keysize");
		genCmd.add("4096");
		genCmd.add("-validity");
		genCmd.add("3650"); // 10 years
		genCmd.add("-dname");
		genCmd.add(dname);
		genCmd.add("-keystore");
		genCmd.add(tmpP12);
		genCmd.add("-storepass");
		genCmd.add(password);
		genCmd.add("-keypass");
		genCmd.add(password);
		genCmd.add("-storetype");
		genCmd.add("PKCS12");
		genCmd.add("-sigalg");
		// The signature algorithm comes from the caller, and importCertificateToKeystore passes
		// SHA256withRSA.
		genCmd.add(sigAlg);

		ProcessBuilder pb = new ProcessBuilder(genCmd);
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);

		Process proc = pb.start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(line);
			}
		}

		int exitCode = proc.waitFor();
		if (exitCode != 0) {
			ErrorDialogs.showErrorText("Keytool command failed with exit code: " + exitCode, "TLS security ...");
			return false;
		}
		return true;
	}

}
