/*
 * Base for SIP transports: subclasses receive and handle packets through the abstract hooks, and
 * this class supplies the services they share. It writes sent and received SIP messages to an
 * optional timestamped log file and splits complete SIP messages out of a stream buffer. It builds
 * the TLS context for client or server mode from key stores, trust stores and default CAs, and it
 * hands out media ports spaced two apart from a rotating pool, opening UDP channels on them. It
 * also fills the [local_port] placeholder in packet bytes and corrects Content-Length to match.
 * The log stream is static and shared by all instances, and openLogFile must run before anything
 * is logged.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class SipTransport {

	public SipTransport(InetAddress localAddress, int port) {
		this.localAddress = localAddress;
		this.localPort = port;
		initialized = false;
		listener = null;
		// Media ports are taken in pairs of two adjacent ports above the
		// configured base port.
		mediaPortCount = Math.max(1, (0xFFFF - Settings.getInstance().mediaPort) / 2);
		// One flag per slot, 0 for free and 1 for taken; a base of 10000 gives (65535 - 10000) / 2
		// = 27767 slots, and a base of 65535 still gives one slot through the max.
		portInUse = new AtomicIntegerArray(mediaPortCount);
	}

	/**
	 * Shared by every transport; null means SIP logging is off or the file could not be opened,
	 * and both log methods then return at once.
	 */
	private static FileOutputStream logStream = null;

	/**
	 * Flushes and closes the log and sets the stream back to null, so a later openLogFile call can
	 * start a new file.
	 */
	public static void closeLogFile() {
		try {
			if (logStream != null) {
				logStream.flush();
				logStream.close();
				logStream = null;
			}
		} catch (IOException e) {
			SipLogger.logException(e);
		}
	}

	/**
	 * Creates Logs/<yyyy-MM-dd_HH-mm-ss>.log under the working directory and opens it for
	 * appending; it does nothing when SIP logging is disabled or a log is already open.
	 */
	public static void openLogFile() {

		if (!Settings.getInstance().sipLogging) {
			return;
		} else if (logStream != null) {
			return; // Log file is already open
		}

		Calendar now = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String logFilePath = Paths.get("").toAbsolutePath().normalize().toString() + "/";
		String logFileName = format.format(now.getTime()) + ".log";

		File logFile = new File(logFilePath + "Logs/" + logFileName);
		// The result of mkdirs is ignored; a missing directory shows up as an exception in the try
		// block below.
		logFile.getParentFile().mkdirs();

		try {
			// If creating or opening the file fails, the error is logged and logStream stays null,
			// so no messages are logged.
			logFile.createNewFile();
			logStream = new FileOutputStream(logFile, true);
			SipLogger.logInfo("The SIP messages are written to " + logFile.getAbsolutePath());
		} catch (FileNotFoundException e) {
			SipLogger.logErrorWithCause("Cannot open the SIP message log " + logFile.getAbsolutePath(), e);
		} catch (IOException e) {
			SipLogger.logErrorWithCause("Cannot create the SIP message log " + logFile.getAbsolutePath(), e);
		}
	}

	/**
	 * Opens the transport that the settings name, on the local address and port: a SocketManager
	 * for UDP and TCP, a TlsTransport for TLS, and for WS and WSS a WebSocketNetwork to the remote
	 * host in client mode or a NetworkCore server otherwise. Gives null without a local address.
	 */
	public static SipTransport open() {
		Settings settings = Settings.getInstance();
		if (settings.localAddress == null) {
			return null;
		}
		switch (settings.transport) {
			case TLS:
				return new TlsTransport(settings.localAddress, settings.localPort);
			case UDP:
			case TCP:
				return new SocketManager(settings.localAddress, settings.localPort);
			default:
				// The last argument is false for WS and true for WSS.
				boolean secure = settings.transport == TransportType.WSS;
				return settings.clientMode
						? new WebSocketNetwork(settings.remoteHost, settings.remotePort, settings.localAddress,
								settings.localPort, secure)
						: new NetworkCore(settings.localAddress, settings.localPort, secure);
		}
	}

	/**
	 * Subclasses implement receipt and handling through these hooks; nothing in this class calls
	 * them.
	 */
	public abstract void handlePacket(SipPacket packet);

	public abstract void processPacket(SipPacket tcpDatagram, SrtpSession tlsDatagram);

	public abstract void handleMessage(SrtpSession message);

	/**
	 * Empty by default; subclasses may override it to act on idle time.
	 */
	public void onIdle(int timeout) {
	}

	/**
	 * Set to false by the constructor; nothing in this class sets it to true.
	 */
	public boolean initialized;

	public InetAddress localAddress;

	public int localPort;

	/**
	 * Null until assigned from outside; the constructor clears it.
	 */
	public PacketReceiver listener;

	/** Stops the loader if one is running, and closes the sound device's lines */
	public void close() {
		// The running flag is cleared, the loader itself stays referenced from Settings; the lines
		// open again when audio is next played or spoken.
		if (Settings.getInstance().loader != null) {
			Settings.getInstance().loader.running = false;
			Settings.getInstance().audioDevice.close();
		}
	}

	/**
	 * Writes a header with the remote source, the local destination, the time and an incoming
	 * arrow, then the whole packet byte array, then a line separator.
	 */
	public final void logReceived(SipPacket packet) {
		FileOutputStream stream = logStream;
		if (stream == null) {
			return;
		}
		Calendar now = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.S");

		String messageHeader = "From:" + packet.remoteAddress.getHostAddress() + ":"
				+ Integer.toString(packet.remotePort) + " - To:" + localAddress.getHostAddress() + ":"
				+ Integer.toString(localPort) + "    " + format.format(now.getTime()) + System.getProperty("line.separator")
				+ "<----------" + System.getProperty("line.separator");

		try {
			// Locking on the shared stream keeps the three writes of one message together when
			// several threads log at once.
			synchronized (stream) {
				stream.write(messageHeader.getBytes());
				stream.write(packet.bytes, 0, packet.bytes.length);
				stream.write(System.getProperty("line.separator").getBytes());
			}
		} catch (IOException e) {
			SipLogger.logException(e);
		}
	}

	/**
	 * Same layout as logReceived with the direction reversed; it writes only the first
	 * packet.length bytes and skips packets whose sent flag is already set.
	 */
	public final void logSent(SipPacket packet) {
		FileOutputStream stream = logStream;
		if (stream == null || packet.sent) {
			return;
		}
		Calendar now = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.S");

		String messageHeader =
				"From:" + localAddress.getHostAddress() + ":" + Integer.toString(localPort) + " - To:"
						+ packet.remoteAddress.getHostAddress() + ":" + Integer.toString(packet.remotePort)
						+ "    " + format.format(now.getTime()) + System.getProperty("line.separator") + "---------->"
						+ System.getProperty("line.separator");

		try {
			synchronized (stream) {
				stream.write(messageHeader.getBytes());
				stream.write(packet.bytes, 0, packet.length);
				stream.write(System.getProperty("line.separator").getBytes());
			}
		} catch (IOException e1) {
			try {
				stream.close();
			} catch (IOException e) {
				SipLogger.logSevere("Failed to close file");
			}
			if (logStream == stream) {
				logStream = null;
			}
			SipLogger.logException(e1);
		}
	}

	/**
	 * Takes the first complete SIP message out of a stream buffer, deletes the consumed characters
	 * and returns the message, or returns null while no complete message is there. byteCount is
	 * the buffer offset just past the current line, so any text before the first start line is
	 * counted and deleted together with the message.
	 */
	protected static String extractMessage(StringBuilder buffer) {

		String buildingMessage = null;	// Starts as null and is initialized when a SIP message is the pipeline
		String carriedMessage = "";
		String chunk = buffer.toString();
		BufferedReader buffedReader;
		int byteCount = 0;
		int contentLength = 0;

		buffedReader = new BufferedReader(new StringReader(chunk));
		String line = null;
		try {
			while ((line = buffedReader.readLine()) != null) {
				// Adds 2 for the CRLF that readLine strips; the buffer offsets below rely on this
				// count.
				byteCount += line.length() + 2;
				String lower = line.toLowerCase();

				// A status line starts with SIP/2.0 and a request line ends with it, so either one
				// marks a new message; a second start line before the blank line starts the
				// message over.
				if (lower.startsWith("sip/2.0") || lower.startsWith("sips/2.0")
						|| lower.endsWith("sip/2.0") || lower.endsWith("sips/2.0")) {
					// message begins
					buildingMessage = "";
				}

				if (buildingMessage != null) {
					buildingMessage += line + "\r\n";
					// The blank line ends the header. With Content-Length 50 and byteCount 100 at
					// this point, 150 characters are needed; a buffer of 120 returns null and is
					// left untouched, so the caller can retry once more data arrives.
					if (line.equals("")) {
						// end of header and begin of SDP content in SIP standard
						if (byteCount + contentLength > buffer.length()) {
							// the message content is not received completely yet
							return null;
						} else {
							// True only for a nonzero length; the body is copied straight from the
							// buffer, not from the line reader.
							if (byteCount < byteCount + contentLength) {
								buildingMessage += buffer.substring(byteCount, byteCount + contentLength);
								byteCount += contentLength;
							}
							// Any following message stays in the buffer for the next call.
							if (byteCount < buffer.length()) {
								buffer.delete(0, byteCount); // delete the message from our buffer
							} else {
								buffer.setLength(0); // complete buffer was a message
							}
							return buildingMessage; // chunk may start with the next sip message
						}
					}

					// Only Content-Length headers inside a started message are read; the first run
					// of digits in the line becomes the body length, and without such a header the
					// length stays 0.
					if (lower.startsWith("content-length:")) {
						carriedMessage = "";
						Pattern pattern = Pattern.compile("\\d+");
						Matcher matcher = pattern.matcher(line);
						if (matcher.find()) {
							contentLength = Integer.parseInt(matcher.group(0));
						}
					}
				}
			}
		} catch (IOException e) {
			SipLogger.logException(e);
			return null;
		}

		// remove unnecessary information from sip connections
		// 1. there is no sip in this connection
		if (buildingMessage == null) {
			buffer.setLength(0);
		}

		return null;
	}

	/**
	 * Builds a TLS client context that trusts user certificates from the trust store plus built-in
	 * and JVM CA certificates, and offers a client certificate when the keystore can be read. Any
	 * failure is logged and gives null.
	 */
	private static SSLContext createClientContext() {
		// create a context for the TLS protocol
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// The context is published in Settings before init runs.
			Settings.getInstance().sslContext = sslContext;
		} catch (NoSuchAlgorithmException e) {
			SipLogger.logException(e);
			return null;
		}
		try {
			// User added certificates and the default CA certificates are trusted
			KeyManager[] keyManagers = loadKeyManagers();
			KeyStore trustKeyStore = loadTrustStore();
			// A missing trust store gives null, which mergeKeyStores skips, so the merged store is
			// then empty.
			KeyStore mergedTrustStore = mergeKeyStores(new KeyStore[] { trustKeyStore });

			CombinedTrustManager combinedTrustManager = new CombinedTrustManager(mergedTrustStore,
					buildDefaultTrustStore());

			TrustManager[] trustManagers = new TrustManager[] { combinedTrustManager };
			SecureRandom secureRandom = new SecureRandom();
			sslContext.init(keyManagers, trustManagers, secureRandom);
		} catch (Exception e) {
			SipLogger.logErrorWithCause("The TLS client context could not be created", e);
			return null;
		}
		return sslContext;
	}

	/**
	 * Returns null when the keystore file is absent or cannot be read; a read failure is logged as
	 * a warning, not thrown.
	 */
	private static KeyManager[] loadKeyManagers() {
		File keystoreFile = new File("./security/SIPInspKeystore.jks");
		if (!keystoreFile.isFile()) {
			return null;
		}
		try (FileInputStream keyInputStream = new FileInputStream(keystoreFile)) {
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			String keyStorePass = "SIPInspKeyStorePass";
			keystore.load(keyInputStream, keyStorePass.toCharArray());
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			keyManagerFactory.init(keystore, keyStorePass.toCharArray());
			return keyManagerFactory.getKeyManagers();
		} catch (Exception e) {
			SipLogger.logWarning("The keystore ./security/SIPInspKeystore.jks could not be read, no client certificate can be sent: " + e);
			return null;
		}
	}

	/**
	 * Returns null when the file is absent; load and parse errors go to the caller, which decides
	 * whether they are fatal.
	 */
	private static KeyStore loadTrustStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		File trustStoreFile = new File("./security/SIPInspTruststore.jks");
		if (!trustStoreFile.isFile()) {
			return null;
		}

		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream trustStoreInputStream = new FileInputStream(trustStoreFile)) {
			trustStore.load(trustStoreInputStream, "SIPInspKeyStorePass".toCharArray());
		}
		return trustStore;
	}

	/**
	 * Holds the embedded PEM certificates as builtin-ca-N and the JVM's accepted issuers as
	 * jvm-ca-N. The shared index keeps every alias unique: two embedded certificates give
	 * builtin-ca-0 and builtin-ca-1, and the first JVM one is then jvm-ca-2.
	 */
	private static KeyStore buildDefaultTrustStore()
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore defaultTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		defaultTrustStore.load(null, null);

		int index = 0;
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// embedded CA certificates:
		for (String certificatePem : CertificateData.builtinCertificates) {
			Certificate builtinCertificate = factory
					.generateCertificate(new ByteArrayInputStream(certificatePem.getBytes(StandardCharsets.US_ASCII)));
			defaultTrustStore.setCertificateEntry("builtin-ca-" + index++, builtinCertificate);
		}
		// CA certificates from the JDK:
		TrustManagerFactory defaultManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the JVM's default trust store.
		defaultManagerFactory.init((KeyStore) null);
		for (TrustManager trustManager : defaultManagerFactory.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				for (X509Certificate issuer : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
					defaultTrustStore.setCertificateEntry("jvm-ca-" + index++, issuer);
				}
			}
		}
		return defaultTrustStore;
	}

	/**
	 * Copies every certificate from the given stores into a new store under fresh aliases user-0,
	 * user-1 and so on, so equal aliases in different inputs cannot overwrite each other. Null
	 * stores are skipped, and only entries that have a certificate are kept.
	 */
	private static KeyStore mergeKeyStores(KeyStore... inputKeyStores)
			throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore mergedTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		mergedTrustStore.load(null, null);
		int index = 0;
		for (KeyStore keyStore : inputKeyStores) {
			if (keyStore == null) {
				continue;
			}
			for (String alias : Collections.list(keyStore.aliases())) {
				// For a key entry this gives the first certificate of its chain, so a store's own
				// certificate becomes trusted as well.
				Certificate cert = keyStore.getCertificate(alias);
				if (cert != null) {
					mergedTrustStore.setCertificateEntry("user-" + index++, cert);
				}
			}
		}
		return mergedTrustStore;
	}

	/**
	 * Builds a TLS server context from the keystore, which must exist, and trusts its own
	 * certificates, the optional trust store and the default CAs. A missing keystore is shown in
	 * an error dialog and gives null.
	 */
	private static SSLContext createServerContext() {
		// create a context for the TLS protocol
		SSLContext sslContext = null;
		String filePath = "";
		try {
			sslContext = SSLContext.getInstance("TLS");
			Settings.getInstance().sslContext = sslContext;
			// filePath names the file being read at each stage, so the EOFException message points
			// to the right file.
			filePath = "SIPInspKeystore.jks";
		} catch (NoSuchAlgorithmException e) {
			SipLogger.logException(e);
			return null;
		}
		try {
			// key stores that holds an RSA key pair and certificates

			KeyStore keyInputStore = KeyStore.getInstance("PKCS12");
			String keyStorePass = "SIPInspKeyStorePass";
			final File keyFile = new File("./security/" + filePath);
			if (!keyFile.isFile()) {
				ErrorDialogs.showErrorText("Could not find: ./security/" + filePath, "Loading certificate...");
				return null;
			}
			try (FileInputStream keyInputStream = new FileInputStream(keyFile)) {
				char[] keypass = keyStorePass.toCharArray();
				keyInputStore.load(keyInputStream, keypass);
			}

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			keyManagerFactory.init(keyInputStore, keyStorePass.toCharArray());

			// populate the trust manager factory with trusted certificate information
			filePath = "SIPInspTruststore.jks";
			KeyStore trustStore = null;
			// A damaged trust store is reported but is not fatal: trustStore stays null and the
			// merge skips it.
			try {
				trustStore = loadTrustStore();
			} catch (Exception e) {
				ErrorDialogs.showInfo("The certificates in " + filePath + " could not be read and are not trusted." + System.lineSeparator()
						+ "Add the remote certificate again on the TLS tab.", "Loading certificates...");
			}
			// User added certificates and builtin certificates are accepted:
			KeyStore mergedTrustStore = mergeKeyStores(keyInputStore, trustStore);
			CombinedTrustManager combinedTrustManager = new CombinedTrustManager(mergedTrustStore,
					buildDefaultTrustStore());
			TrustManager[] trustManagers = { combinedTrustManager };

			// A null SecureRandom makes init use the default source.
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, null);

		} catch (EOFException e) {
			ErrorDialogs.showErrorText("No certificates found in " + filePath + System.lineSeparator() + "Make sure " + filePath + " contains at least one certficate.", "Loading certificates...");
			return null;
		} catch (Exception e) {
			SipLogger.logErrorWithCause(
					"The TLS server context could not be created, the keystore SIPInspKeystore.jks or the truststore may be missing or damaged",
					e);
			return null;
		}
		return sslContext;
	}

	/**
	 * Client mode builds a context that may send a client certificate, and server mode requires
	 * the keystore; both store the new context in Settings.
	 */
	protected static SSLContext createTlsContext() {
		if (Settings.getInstance().clientMode) {
			return createClientContext();
		} else {
			return createServerContext();
		}
	}

	/**
	 * Rotating start point for the slot search, so successive calls spread over the pool instead
	 * of always reusing the lowest free slot.
	 */
	private final AtomicInteger portCursor = new AtomicInteger();
	/**
	 * Calls keyed by call number, shared across threads.
	 */
	public final ConcurrentHashMap calls = new ConcurrentHashMap();
	// Number of media port slots; slot n stands for the port base + 2n.
	private final int mediaPortCount;
	private final AtomicIntegerArray portInUse;

	/**
	 * Returns null when the map is empty or has no entry for the number.
	 */
	public final CallSession getCall(int callNbr) {
		return calls.isEmpty() ? null : (CallSession) calls.get(callNbr);
	}

	/**
	 * Claims a free slot with compare-and-set, so two threads never get the same port, and returns
	 * base + 2 * slot, or -1 when every slot is taken. The search starts at the cursor and wraps
	 * once around the pool. With 4 slots, cursor 5 gives offset 1 and slots 1, 2, 3, 0 are tried
	 * in turn; if slot 1 is taken and slot 2 is free, the port is base + 4 and the cursor moves to
	 * 3.
	 */
	public final int allocateMediaPort() {
		// floorMod keeps the offset non-negative after the counter overflows into negative values.
		int offset = Math.floorMod(portCursor.getAndIncrement(), mediaPortCount);
		for (int i = 0; i < mediaPortCount; i++) {
			// Wraps without a modulo, since offset + i is always below twice the count.
			int slot = (offset + i < mediaPortCount) ? (offset + i) : (offset + i - mediaPortCount);
			// The plain get skips taken slots cheaply, and compareAndSet still settles a race with
			// another thread.
			if (portInUse.get(slot) == 0 && portInUse.compareAndSet(slot, 0, 1)) {
				if (i > 0) {
					// Moves the cursor past a run of skipped slots, so the next search does not
					// scan them again.
					portCursor.set(slot + 1);
				}
				return Settings.getInstance().mediaPort + (slot << 1);
			}
		}
		// Running out of media ports is a real capacity limit: every call needs a port
		// for its whole life, so once they are all in use a new call has no RTP.
		if (CallStats.isFirstStart()) {
			int base = Settings.getInstance().mediaPort;
			SipLogger.logSevere("No free media port: all " + mediaPortCount + " ports from "
					+ base + " (-lrtp) are in use, one for each call that is up." +
					" A call that needs one fails (rtp.noFreePort in the run report)." +
					" Fewer calls at a time, calls that end, or a lower -lrtp:" +
					" -lrtp " + base + " gives " + mediaPortCount + " calls," +
					" -lrtp 10000 gives " + (0xFFFF - 10000) / 2);
		}
		return -1;
	}

	/**
	 * Frees the slot for the port, for example port 10004 with base 10000 is slot 2. The port is
	 * always removed from failedPorts, even when it is out of range, and ports of 0 or below or
	 * outside the pool leave the slot array unchanged.
	 */
	public final void releaseMediaPort(int port) {
		int slot = (port - Settings.getInstance().mediaPort) / 2;
		failedPorts.remove(port);
		if (port <= 0 || slot < 0 || slot >= mediaPortCount) {
			return;
		}
		portInUse.set(slot, 0);
	}

	// Media ports that failed to open; they are not tried again until released.
	private final Set<Integer> failedPorts = ConcurrentHashMap.newKeySet();

	/**
	 * Opens a non-blocking UDP channel bound to the address, with RTP DSCP marking and media
	 * buffer sizes applied, or returns null. A port that failed once is refused without a new
	 * attempt until releaseMediaPort clears it.
	 */
	protected final DatagramChannel openUdpChannel(InetSocketAddress address) {
		DatagramChannel channel = null;
		Integer port = address.getPort();
		if (failedPorts.contains(port)) {
			return null;
		}
		try {
			channel = DatagramChannel.open();
			DscpMarker.applyRtpDscp(channel);
			channel.configureBlocking(false);
			// setReuseAddress only takes effect when it is set before bind.
			channel.socket().setReuseAddress(true);
			UdpBufferSizer.applyMediaBuffers(channel);
			channel.socket().bind(address);

			return channel;
		} catch (IOException e) {
			// The half-opened channel is closed so its socket does not stay open; an error while
			// closing is ignored.
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e1) {
				}
			}
			failedPorts.add(port);
			// The severe message is written only when CallStats.markSeen returns true for the
			// port.
			if (CallStats.markSeen(address.getPort())) {
				SipLogger.logSevere("The media port " + address.getAddress().getHostAddress()
						+ ":" + address.getPort() + " cannot be opened (" + e.getMessage()
						+ "): the call on it sends and gets no RTP."
						+ " Another program may use the port;"
						+ " a media port (-lrtp) below 32768 avoids the ports the system"
						+ " gives to other programs");
			}
			return null;
		}
	}

	/**
	 * Matches a Content-Length header, or its compact form l, at any line start, ignoring case;
	 * group 2 holds the number.
	 */
	private static final Pattern contentLengthPattern = Pattern.compile("(?im)^(content-length|l)[ \\t]*:[ \\t]*(\\d+)");

	/**
	 * Plain byte search that returns the first index at or after from where needle occurs, or -1;
	 * it stops when fewer bytes than the needle remain.
	 */
	private static int indexOfBytes(byte[] haystack, byte[] needle, int from) {
		for (int i = from; i <= haystack.length - needle.length; i++) {
			boolean match = true;
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					match = false;
					break;
				}
			}
			if (match) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces every [local_port] placeholder in the raw message with port, and adjusts
	 * Content-Length by the change in body size when any placeholder lies in the body. The bytes
	 * come back with only the replacements when the body has no placeholder, there is no header
	 * end, or there is no Content-Length before the header end.
	 */
	public static byte[] rewriteLocalPort(byte[] raw, String port) {
		int pos = 0;
		byte[] portBytes = port.getBytes();
		byte[] localPortBytes = "[local_port]".getBytes();
		byte[] headerEnd = "\r\n\r\n".getBytes();
		// Body positions are judged against the header end of the original bytes, before any
		// replacement.
		int headerEndIndex = indexOfBytes(raw, headerEnd, 0);
		int envelope0 = 0;
		ByteArrayOutputStream envelope = new ByteArrayOutputStream(2048);
		int index = 0;
		while((index = indexOfBytes(raw, localPortBytes, pos)) != -1) {
			if (headerEndIndex >= 0 && index > headerEndIndex) {
				envelope0++;
			}
			envelope.write(raw, pos, index - pos);
			envelope.write(portBytes, 0, portBytes.length);
			// 12 is the byte length of [local_port], so the search resumes right after the
			// replaced text.
			pos = index + 12;
		}
		envelope.write(raw, pos, raw.length - pos);
		if (envelope0 == 0) {
			return envelope.toByteArray();
		}

		byte[] envelope1 = envelope.toByteArray();
		// change of the body length caused by the replacements in the body
		int expectedDelta = envelope0 * (portBytes.length - localPortBytes.length);

		// Does the Content-Length header needs to be adapted?
		String envelope2 = new String(envelope1, StandardCharsets.ISO_8859_1);
		int headerEndIndex2 = envelope2.indexOf("\r\n\r\n");
		Matcher matcher = contentLengthPattern.matcher(envelope2);
		// Only a header before the first blank line counts; a match in the body is left alone.
		if (headerEndIndex2 < 0 || !matcher.find() || matcher.start() > headerEndIndex2) {
			return envelope1;
		}
		// Clamped at 0 so the header never gets a negative length.
		int newLength = Math.max(0, Integer.parseInt(matcher.group(2)) + expectedDelta);
		String envelope3 = envelope2.substring(0, matcher.start(2)) + newLength
				+ envelope2.substring(matcher.end(2));
		return envelope3.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Fills the placeholders with this transport's local port and then refreshes the packet text
	 * from the new bytes.
	 */
	public final void applyLocalPort(SipPacket packet) {
		packet.setBytes(rewriteLocalPort(packet.bytes, Integer.toString(localPort)));
		packet.syncText();
	}

	/**
	 * Static form that takes the port explicitly instead of using localPort.
	 */
	public static void applyPort(SipPacket packet, int port) {
		packet.setBytes(rewriteLocalPort(packet.bytes, Integer.toString(port)));
		packet.syncText();
	}

}
