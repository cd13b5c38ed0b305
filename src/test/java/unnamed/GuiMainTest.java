/*
 * Tests of the main window, the setup screen and the tool dialogs (issues 7 and 10), through the
 * real windows. They need a display (Xvfb); without one they are skipped. Preferences go to a
 * temporary folder; keys and certificates are made in a child JVM working in a temporary folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiMainTest {

	static MainFrame frame;

	@BeforeAll
	static void openWindow(@TempDir Path prefs) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
		System.setProperty("java.util.prefs.userRoot", prefs.toString());
		System.setProperty("updateUrl", prefs.resolve("none.xml").toUri().toString());
		Settings.getInstance().guiMode = false;
		ButtonStyler.install();
		SwingUtilities.invokeAndWait(new UpdateCheckRunner());
		frame = onEdt(() -> (MainFrame) List.of(Window.getWindows()).stream()
				.filter(w -> w instanceof MainFrame).findFirst().get());
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] out = new Object[1];
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try { out[0] = c.call(); } catch (Exception e) { err[0] = e; }
		});
		if (err[0] != null)
			throw err[0];
		@SuppressWarnings("unchecked") T t = (T) out[0];
		return t;
	}

	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** Waits for a shown dialog whose title holds the text, and closes it. */
	static String closeDialog(String titlePart) throws Exception {
		for (int i = 0; i < 100; i++) {
			String title = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(titlePart)) {
						w.dispose();
						return ((JDialog) w).getTitle();
					}
				return null;
			});
			if (title != null)
				return title;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void windowHasBannerMenusAndSetupScreen() throws Exception {
		List<String> menus = onEdt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
				names.add(frame.getJMenuBar().getMenu(i).getText());
			return names;
		});
		assertEquals(List.of("File", "Edit", "", "Tools", "Options", "Help"), menus);
		assertTrue(onEdt(() -> find(frame.getContentPane(), HeaderBannerPanel.class).size() == 1));
		assertTrue(onEdt(() -> frame.mainPanel.startingPanel.isVisible() && !frame.mainPanel.programPanel.isVisible()));
		assertFalse(onEdt(() -> frame.saveMenuItem.isEnabled() || frame.saveAsMenuItem.isEnabled()));
		// the local side lists this machine's addresses and puts the selected one in Settings
		assertNotNull(Settings.getInstance().localAddress);
		assertTrue(onEdt(() -> frame.mainPanel.startingPanel.scenarioPanel.localAddressList.getModel().getSize() > 0));
	}

	@Test
	void nextIsRefusedWithoutValidSerialAndEditorOpensBehindTheGate() throws Exception {
		// a blank serial: the welcome dialog, nothing else
		SwingUtilities.invokeLater(() -> frame.mainPanel.startingPanel.nextButton.doClick());
		assertNotNull(closeDialog("Welcome"));
		// a serial that does not validate: the setup screen stays, no transport
		onEdt(() -> {
			frame.mainPanel.startingPanel.licensePanel.serialField.setText("xx20991231-a");
			frame.mainPanel.startingPanel.nextButton.doClick();
			return null;
		});
		assertTrue(onEdt(() -> frame.mainPanel.startingPanel.isVisible()));
		assertNull(frame.mainPanel.session);
		assertFalse(onEdt(() -> frame.saveMenuItem.isEnabled()));

		// behind the gate: transport opened, editor shown, saving enabled; Back returns
		Settings.getInstance().localAddress = InetAddress.getLoopbackAddress();
		Settings.getInstance().localPort = 0;
		onEdt(() -> { frame.mainPanel.showEditor(); return null; });
		assertTrue(onEdt(() -> frame.mainPanel.programPanel.isVisible() && frame.saveMenuItem.isEnabled()));
		assertNotNull(frame.mainPanel.session);
		onEdt(() -> { new BackActionListener(frame.mainPanel.programPanel).actionPerformed(null); return null; });
		assertTrue(onEdt(() -> frame.mainPanel.startingPanel.isVisible() && !frame.saveAsMenuItem.isEnabled()));
	}

	@Test
	void setupFieldsReachSettingsAndAreReadBackAtStart() throws Exception {
		onEdt(() -> {
			SetupPanel setup = frame.mainPanel.startingPanel;
			setup.remoteServerPanel.remoteCheckBox.doClick();
			find(setup, AbstractButton.class).stream().filter(b -> "TCP".equals(b.getText())).findFirst().get().doClick();
			AccountPanel account = find(setup, AccountPanel.class).get(0);
			account.fromField.setText("alice");
			account.store();
			return null;
		});
		Settings s = Settings.getInstance();
		assertTrue(s.clientMode);
		assertEquals(TransportType.TCP, s.transport);
		assertEquals("alice", s.callIdPrefix);

		s.localAddress = InetAddress.getByName("127.0.0.1");
		s.remoteHost = "127.0.0.2";
		s.remotePort = 5070;
		MainFrame.saveSettings();
		s.clientMode = false;
		s.transport = TransportType.UDP;
		s.callIdPrefix = "x";
		s.remotePort = 1;
		PreferencesHolder.restore();
		assertTrue(s.clientMode);
		assertEquals(TransportType.TCP, s.transport);
		assertEquals("alice", s.callIdPrefix);
		assertEquals(5070, s.remotePort);
		assertEquals("127.0.0.2", SipVariableRegistry.getRemoteIp());
		assertEquals("127.0.0.1", SipVariableRegistry.getLocalIp());
	}

	@Test
	void sdpCalculatorCountsEachLineBreakAsTwo() throws Exception {
		String label = onEdt(() -> {
			SdpCalculatorDialog dialog = new SdpCalculatorDialog(frame);
			find(dialog.getContentPane(), JTextArea.class).get(0).setText("v=0\no=a\n");
			dialog.updateContentLength();
			String text = find(dialog.getContentPane(), JLabel.class).stream()
					.map(JLabel::getText).filter(t -> t.startsWith("Content-Length")).findFirst().get();
			dialog.dispose();
			return text;
		});
		assertTrue(label.startsWith("Content-Length: 10 "), label);
	}

	@Test
	void cliWizardBuildsTheCommandLineOfEachMode() throws Exception {
		String[] lines = onEdt(() -> {
			CliWizardDialog wizard = new CliWizardDialog(frame);
			JComboBox mode = find(wizard.getContentPane(), JComboBox.class).stream()
					.filter(b -> "Place calls (client)".equals(b.getItemAt(0))).findFirst().get();
			JTextArea command = find(wizard.getContentPane(), JTextArea.class).stream()
					.filter(a -> !a.isEditable()).findFirst().get();
			String run = command.getText();  // the run mode Settings chooses (server here)
			mode.setSelectedItem("License, version and diagnostics");
			String licence = command.getText();
			wizard.dispose();
			return new String[] { run, licence };
		});
		assertTrue(lines[0].contains(" -t UDP ") && lines[0].contains(" -cps 1 "), lines[0]);
		assertTrue(lines[1].matches(".* -(m|v|h|sn|diag)\\b.*"), lines[1]);
	}

	/** Child JVM: runs one key or certificate job in its working folder. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("keys"))
			KeyPairDialog.generateKeys(args[1], Integer.parseInt(args[2]));
		else if (args[0].equals("cert"))
			SelfSignedCertDialog.generateCertificate("test.example", "30");
		else if (args[0].equals("trust"))
			System.exit(CertificateImporter.importCertificate("./security/certificate.crt") ? 0 : 1);
	}

	static String where(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	static int child(Path dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.userRoot=" + dir.resolve("prefs"),
				"-cp", where(GuiMainTest.class) + File.pathSeparator + where(KeyPairDialog.class)
						+ File.pathSeparator + System.getProperty("java.class.path"),
				GuiMainTest.class.getName()));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	void keysAndCertificateAreWrittenAndTheCertificateImportedWhereTheTransportReadsIt(@TempDir Path dir) throws Exception {
		assertEquals(0, child(dir, "keys", "RSA", "1024"));
		assertTrue(Files.readString(dir.resolve("security/private.pem")).contains("PRIVATE KEY"));
		assertEquals(0, child(dir, "keys", "EC", "256"));
		assertNotEquals(0, child(dir, "keys", "RSA", "100"));

		assertEquals(0, child(dir, "cert"));
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("security/SIPInspKeystore.jks").toFile())) {
			keystore.load(in, "SIPInspKeyStorePass".toCharArray());
		}
		assertTrue(keystore.size() > 0);
		assertTrue(Files.exists(dir.resolve("security/certificate.crt")));

		assertEquals(0, child(dir, "trust"));
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("security/SIPInspTruststore.jks").toFile())) {
			trust.load(in, "SIPInspKeyStorePass".toCharArray());
		}
		assertEquals(1, trust.size());
	}
}
