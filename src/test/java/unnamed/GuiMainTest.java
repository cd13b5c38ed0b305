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
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.prefs.Preferences;
import java.util.zip.ZipFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiMainTest {

	static MainFrame frame;
	static final String DSCP_46 = DscpMarker.formatDscp(46) + " - Expedited Forwarding";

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

	/** Waits for a shown dialog holding a component of the type and returns that component. */
	static <T extends Component> T waitFor(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			T found = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && !find(((JDialog) w).getContentPane(), type).isEmpty())
						return find(((JDialog) w).getContentPane(), type).get(0);
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	/** Answers the shown option pane with the value (OK_OPTION, or a button text) and gives its message. */
	static String answer(Object value) throws Exception {
		JOptionPane pane = waitFor(JOptionPane.class);
		return onEdt(() -> {
			pane.setValue(value);
			SwingUtilities.getWindowAncestor(pane).dispose();
			Object message = pane.getMessage();
			return message instanceof JTextArea ? ((JTextArea) message).getText() : String.valueOf(message);
		});
	}

	/** The menu item with the text anywhere under the menu. */
	static JMenuItem item(MenuElement menu, String text) {
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof JMenuItem && text.equals(((JMenuItem) e).getText()))
				return (JMenuItem) e;
			JMenuItem found = item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	static void pick(JMenuItem item) {
		SwingUtilities.invokeLater(item::doClick);
	}

	static void spin(int first, int second) throws Exception {
		JSpinner spinner = waitFor(JSpinner.class);
		onEdt(() -> {
			List<JSpinner> both = find(spinner.getParent(), JSpinner.class);
			both.get(0).setValue(first);
			both.get(1).setValue(second);
			return null;
		});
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
		// a first start: the editor holds the mode's default scenario
		String name = Settings.getInstance().clientMode ? "Reg_auth_call_client.txt" : "Reg_subscribe_call_server.txt";
		assertTrue(frame.getTitle().endsWith(" - " + name), frame.getTitle());
		frame.mainPanel.programPanel.loadTask.get();
		assertTrue(EntryRegistry.countEntries() > 0);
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
		assertEquals("alice", s.fromUsername);

		s.localAddress = InetAddress.getByName("127.0.0.1");
		s.remoteHost = "127.0.0.2";
		s.remotePort = 5070;
		MainFrame.saveSettings();
		s.clientMode = false;
		s.transport = TransportType.UDP;
		s.fromUsername = "x";
		s.remotePort = 1;
		PreferencesHolder.restore();
		assertTrue(s.clientMode);
		assertEquals(TransportType.TCP, s.transport);
		assertEquals("alice", s.fromUsername);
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

	@Test
	void optionsAreSavedWhereTheCodeSavesThemAndReadBackAtTheNextStart() throws Exception {
		Settings s = Settings.getInstance();
		Preferences prefs = Preferences.userRoot();
		JMenu options = onEdt(() -> frame.getJMenuBar().getMenu(4));
		boolean logging = s.scenarioLogging, rowOnce = s.eachRowOnce;
		onEdt(() -> {
			item(options, "Scenario Logging").doClick();
			item(options, "Use Each Values Row Once").doClick();
			item(options, "Save Run Reports").doClick();
			item(options, "Fine").doClick();
			item(options.getItem(7).getSubElements()[0].getSubElements()[0], DSCP_46).doClick();  // DSCP Marking ▸ SIP
			item(options, "Light").doClick();
			return null;
		});
		assertEquals(!logging, s.scenarioLogging);
		assertEquals(!rowOnce, s.eachRowOnce);
		assertFalse(s.autoSaveReports);
		assertEquals("VERBOSE", prefs.get("loggingLevel", null));
		assertFalse(ButtonStyler.isDark());
		assertEquals("light", prefs.get("guiTheme", null));

		// Don't check Call-ID: the run fields locked to 1, and their text back when switched on again
		onEdt(() -> {
			CallControlPanel calls = frame.mainPanel.programPanel.callPanel;
			calls.callsPerSecField.setText("5");
			item(options, "Don't check Call-ID").doClick();
			assertFalse(s.checkCallId);
			assertEquals("1", calls.callsPerSecField.getText());
			assertFalse(calls.maxConcurrentField.isEditable());
			item(options, "Don't check Call-ID").doClick();
			assertEquals("5", calls.callsPerSecField.getText());
			return null;
		});

		// the dialogs: a bad value refused, a good one stored
		pick(item(options, "Calls Kept in Report..."));
		spin(7, 3);
		answer(JOptionPane.OK_OPTION);
		pick(item(options, "SIP Timers (T1, T2)..."));
		spin(800, 500);
		answer(JOptionPane.OK_OPTION);
		assertEquals("T2 must not be shorter than T1.", answer(JOptionPane.OK_OPTION));
		assertEquals(500, s.sipTimerT1Ms);
		pick(item(options, "SIP Timers (T1, T2)..."));
		spin(600, 6000);
		answer(JOptionPane.OK_OPTION);
		pick(item(options, "Remote RTP..."));
		RemoteRtpDialog rtp = (RemoteRtpDialog) SwingUtilities.getWindowAncestor(waitFor(JLabel.class));
		onEdt(() -> {
			rtp.remoteAddressField.setText("127.0.0.1");
			rtp.remotePortField.setText("x");
			find(rtp.getContentPane(), AbstractButton.class).get(0).doClick();
			return null;
		});
		assertTrue(rtp.isDisplayable());
		onEdt(() -> {
			rtp.remotePortField.setText("7000");
			find(rtp.getContentPane(), AbstractButton.class).get(0).doClick();
			return null;
		});
		assertFalse(rtp.isDisplayable());
		assertEquals(7000, s.remoteRtpPort);
		MainFrame.saveSettings();

		// the next start: Settings, the Options menu and the setup read them back
		s.autoSaveReports = true;
		s.sipTimerT1Ms = 500;
		s.sipDscp = 0;
		s.remoteRtpPort = 6000;
		CallFlowRegistry.setLimits(20, 5);
		onEdt(() -> new OptionsMenu(frame));
		PreferencesHolder.restore();
		assertFalse(s.autoSaveReports);
		assertEquals(List.of(7, 3), List.of(CallFlowRegistry.getMaxDetailedFailed(), CallFlowRegistry.getMaxDetailedPassed()));
		assertEquals(List.of(600, 6000), List.of(s.sipTimerT1Ms, s.sipTimerT2Ms));
		assertEquals(46, s.sipDscp);
		assertEquals(java.util.logging.Level.FINE, new Settings().logLevel);
		assertEquals(7000, s.remoteRtpPort);
		assertEquals("7000", onEdt(() -> { RemoteRtpDialog d = new RemoteRtpDialog(frame); d.dispose(); return d.remotePortField.getText(); }));
		onEdt(() -> {
			item(options, "Info").doClick();
			item(options, "Dark").doClick();
			return null;
		});
	}

	@Test
	void helpMenuShowsAboutTheLicenceAddressAndSavesDiagnostics(@TempDir Path dir) throws Exception {
		JMenu help = onEdt(() -> frame.getJMenuBar().getMenu(5));
		onEdt(() -> { help.setSelected(true); help.setSelected(false); return null; });
		pick(item(help, "Buy a License..."));
		assertTrue(answer(JOptionPane.OK_OPTION).contains("/purchase?mid="));
		pick(item(help, "About"));
		JLabel about = waitFor(JLabel.class);
		assertTrue(onEdt(() -> find(about.getParent(), JLabel.class).stream()
				.anyMatch(l -> l.getText().equals("Not registered"))));
		assertEquals("About...", closeDialog("About"));

		// the zip where the user chose it, with the values file only when asked for
		Path values = Files.writeString(dir.resolve("users.csv"), "user;password\na;b\n");
		Settings.getInstance().valuesDirectory = values.toString();
		for (boolean withValues : new boolean[] { false, true }) {
			pick(item(help, "Save Diagnostics..."));
			JCheckBox box = waitFor(JCheckBox.class);
			onEdt(() -> { box.setSelected(withValues); return null; });
			answer(JOptionPane.OK_OPTION);
			JFileChooser chooser = waitFor(JFileChooser.class);
			File target = dir.resolve("diag" + withValues).toFile();
			onEdt(() -> { chooser.setSelectedFile(target); chooser.approveSelection(); return null; });
			assertTrue(answer(JOptionPane.OK_OPTION).startsWith("<html>Saved "));
			try (ZipFile zip = new ZipFile(target.getPath() + ".zip")) {
				assertNotNull(zip.getEntry("settings.txt"));
				assertEquals(withValues, zip.getEntry("values/users.csv") != null);
			}
		}
	}

	@Test
	void fileMenuLoadsValuesAndSavesTheScenario(@TempDir Path dir) throws Exception {
		Path values = Files.writeString(dir.resolve("v.csv"), "user;password\na;b\n");
		pick(onEdt(() -> item(frame.getJMenuBar().getMenu(0), "Load Values")));
		JFileChooser chooser = waitFor(JFileChooser.class);
		onEdt(() -> { chooser.setSelectedFile(values.toFile()); chooser.approveSelection(); return null; });
		for (int i = 0; i < 50 && !String.valueOf(Settings.getInstance().valuesDirectory).endsWith("v.csv"); i++)
			Thread.sleep(100);
		assertEquals(values.toFile().getCanonicalPath(), new File(Settings.getInstance().valuesDirectory).getCanonicalPath());
		assertEquals(List.of("user", "password"), FieldValues.getColumns());

		// behind the gate, Load Scenario, then Save writes it back where it came from
		Settings.getInstance().localAddress = InetAddress.getLoopbackAddress();
		Settings.getInstance().localPort = 0;
		onEdt(() -> { frame.mainPanel.showEditor(); return null; });
		Path scenario = Files.copy(Path.of("scenarios/Reg_auth_call_client.txt"), dir.resolve("s.txt"));
		pick(onEdt(() -> item(frame.getJMenuBar().getMenu(0), "Load Scenario")));
		JFileChooser open = waitFor(JFileChooser.class);
		onEdt(() -> { open.setSelectedFiles(new File[] { scenario.toFile() }); open.approveSelection(); return null; });
		for (int i = 0; i < 50 && !frame.getTitle().endsWith(" - s.txt"); i++)
			Thread.sleep(100);
		frame.mainPanel.programPanel.loadTask.get();
		Files.delete(scenario);
		onEdt(() -> {
			item(frame.getJMenuBar().getMenu(0), "Save Scenario").doClick();
			new BackActionListener(frame.mainPanel.programPanel).actionPerformed(null);
			return null;
		});
		assertFalse(Files.readString(scenario, StandardCharsets.ISO_8859_1).isBlank());
	}

	@Test
	void hideIconifiesTheWindowAndRestoringItShowsTheRunWindowAgain() throws Exception {
		Settings.getInstance().localAddress = InetAddress.getLoopbackAddress();
		Settings.getInstance().localPort = 0;
		ScenarioScreen screen = onEdt(() -> {
			frame.mainPanel.showEditor();
			ScenarioPanel panel = frame.mainPanel.programPanel;
			panel.runScreen = new ScenarioScreen(panel);
			panel.runScreen.setVisible(true);
			return panel.runScreen;
		});
		onEdt(() -> { find(screen.getContentPane(), AbstractButton.class).stream()
				.filter(b -> "Hide".equals(b.getText())).findFirst().get().doClick(); return null; });
		assertFalse(screen.isVisible());
		assertEquals(JFrame.ICONIFIED, frame.getState());
		onEdt(() -> {
			frame.setState(JFrame.NORMAL);
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_DEICONIFIED));
			return null;
		});
		assertTrue(screen.isVisible());
		onEdt(() -> {
			screen.setVisible(false);
			frame.mainPanel.programPanel.runScreen = null;
			new BackActionListener(frame.mainPanel.programPanel).actionPerformed(null);
			return null;
		});
	}

	/** Child JVM: runs one key or certificate job in its working folder. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("keys"))
			KeyPairDialog.generateKeys(args[1], Integer.parseInt(args[2]));
		else if (args[0].equals("cert"))
			SelfSignedCertDialog.generateCertificate("test.example", "30");
		else if (args[0].equals("trust"))
			System.exit(CertificateImporter.importCertificate("./security/certificate.crt") ? 0 : 1);
		else if (args[0].equals("tls"))
			System.exit(handshakeWithImportedKeyAndTrust() ? 0 : 1);
		else {
			// the window as the program opens it: Exit ends the program, and the update prompt's
			// Yes downloads to the chosen file and ends it too
			ButtonStyler.install();
			SwingUtilities.invokeAndWait(new UpdateCheckRunner());
			if (args[0].equals("exit"))
				SwingUtilities.invokeLater(() -> item(frameOf().getJMenuBar().getMenu(0), "Exit").doClick());
			else {
				for (int i = 0; i < 100 && onEdt(() -> find(Window.getWindows(), UpdatePromptFrame.class)) == null; i++)
					Thread.sleep(100);
				UpdatePromptFrame prompt = onEdt(() -> find(Window.getWindows(), UpdatePromptFrame.class));
				SwingUtilities.invokeLater(() -> find(prompt.getContentPane(), AbstractButton.class).stream()
						.filter(b -> b.getText().equals("Yes")).findFirst().get().doClick());
				JFileChooser chooser = waitFor(JFileChooser.class);
				onEdt(() -> { chooser.setSelectedFile(new File(args[1])); chooser.approveSelection(); return null; });
			}
			Thread.sleep(30000);
			System.exit(3);
		}
	}

	static <T> T find(Window[] windows, Class<T> type) {
		return List.of(windows).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	static MainFrame frameOf() {
		return find(Window.getWindows(), MainFrame.class);
	}

	/**
	 * The TLS tab's two Add buttons: the own key and certificate into the keystore, the same
	 * certificate as trusted into the truststore. A TLS server then answers with the imported key
	 * and a client trusts it through the imported certificate.
	 */
	static boolean handshakeWithImportedKeyAndTrust() throws Exception {
		// a key and certificate of the test's own, as PEM files where the tab's fields point
		new File("security").mkdirs();
		keytool("-genkeypair", "-alias", "t", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", "own.p12", "-storepass", "testpass");
		keytool("-exportcert", "-alias", "t", "-rfc", "-keystore", "own.p12", "-storepass", "testpass",
				"-file", "security/certificate.crt");
		KeyStore own = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("own.p12")) {
			own.load(in, "testpass".toCharArray());
		}
		byte[] key = own.getKey("t", "testpass".toCharArray()).getEncoded();
		try (FileOutputStream out = new FileOutputStream("security/private.pem")) {
			out.write(("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key)
					+ "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
		}
		TlsSettingsPanel tab = new TlsSettingsPanel();
		tab.foreignCertField.setText("./security/certificate.crt");
		for (AbstractButton add : find(tab, AbstractButton.class))
			if (add.getText().startsWith("Add"))
				add.doClick();
		// the keystore and the truststore that the transport reads
		if (stores(new File(".").toPath()) != 2)
			return false;

		Settings s = Settings.getInstance();
		s.localAddress = InetAddress.getLoopbackAddress();
		s.transport = TransportType.TLS;
		s.clientMode = false;
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		s.localPort = port;
		SipTransport server = SipTransport.open();
		LinkedBlockingQueue<SipPacket> inbox = new LinkedBlockingQueue<>();
		CallHost host = (CallHost) java.lang.reflect.Proxy.newProxyInstance(CallHost.class.getClassLoader(),
				new Class<?>[] { CallHost.class }, (proxy, method, a) -> method.getName().equals("getReceiverSlot") ? server
						: method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
		server.listener = new PacketReceiver(host) {
			@Override
			public void onPacket(SipPacket packet) {
				inbox.add(packet);
			}
		};
		s.clientMode = true;
		SipTransport client = new TlsTransport(InetAddress.getLoopbackAddress(), 0);
		String text = "OPTIONS sip:b@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TLS 127.0.0.1;branch=z9hG4bK1\r\n"
				+ "Call-ID: 1@test\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n";
		SipPacket packet = new SipPacket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
				text.getBytes(StandardCharsets.ISO_8859_1));
		packet.localAddress = InetAddress.getLoopbackAddress();
		packet.localPort = client.localPort;
		client.handlePacket(packet);
		SipPacket received = inbox.poll(10, TimeUnit.SECONDS);
		return received != null && received.text.contains("Call-ID: 1@test");
	}

	static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** The key and trust stores in a folder's security/. */
	static int stores(Path dir) {
		String[] names = dir.resolve("security").toFile().list((folder, name) -> name.endsWith(".jks"));
		return names == null ? 0 : names.length;
	}

	static String where(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	static int child(Path dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.userRoot=" + dir.resolve("prefs"),
				"-DupdateUrl=" + dir.resolve("version.xml").toUri(),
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
		// the key is PKCS#8, which other tools read only under the generic header
		assertTrue(Files.readString(dir.resolve("security/private.pem")).startsWith("-----BEGIN PRIVATE KEY-----\n"));
		assertNotEquals(0, child(dir, "keys", "RSA", "100"));

		// the keystore, and the certificate exported from it
		assertEquals(0, child(dir, "cert"));
		assertEquals(1, stores(dir));
		assertTrue(Files.readString(dir.resolve("security/certificate.crt")).contains("BEGIN CERTIFICATE"));

		// the certificate imported as trusted: the truststore beside the keystore
		assertEquals(0, child(dir, "trust"));
		assertEquals(2, stores(dir));
	}

	@Test
	void importedKeyAndTrustedCertificateCarryATlsHandshake(@TempDir Path dir) throws Exception {
		assertEquals(0, child(dir, "tls"));
	}

	@Test
	void exitEndsTheProgramAndTheUpdatePromptDownloadsTheNewVersion(@TempDir Path dir) throws Exception {
		assertEquals(0, child(dir, "exit"));

		Files.writeString(dir.resolve("version.xml"), "<v><SI_version>99.0</SI_version><SI_URL>"
				+ dir.toUri() + "</SI_URL></v>");
		// the new version where the version file says, under the name the check makes of it
		System.setProperty("updateUrl", dir.resolve("version.xml").toUri().toString());
		assertTrue(VersionChecker.checkForUpdate());
		Files.writeString(Path.of(URI.create(VersionChecker.downloadUrl)), "new version");
		assertEquals(0, child(dir, "update", dir.resolve("saved.zip").toString()));
		assertEquals("new version", Files.readString(dir.resolve("saved.zip")));
	}
}
