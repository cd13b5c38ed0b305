/*
 * Sends a SIP message from one transport to another on loopback, for UDP, TCP, TLS, WS and WSS,
 * and checks that the other's listener gets it whole, with [local_port] filled and Content-Length
 * mended; checks that RTP reaches a receive port, and the errors the transports report for a
 * refused TCP connect and for an untrusted server certificate. The TLS and WSS tests make their
 * keystore with the program's own generator in ./security and remove it afterwards.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransportTest
{
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final String BODY = "v=0\r\nm=audio [local_port] RTP/AVP 0\r\n";
	private static final String MESSAGE = "OPTIONS sip:b@127.0.0.1 SIP/2.0\r\n"
			+ "Via: SIP/2.0/UDP 127.0.0.1:[local_port];branch=z9hG4bK1\r\n"
			+ "Call-ID: 1@test\r\nCSeq: 1 OPTIONS\r\nContent-Length: " + BODY.length() + "\r\n\r\n" + BODY;

	/**
	 * The engine's receiver, set as the transport's listener, keeping what arrives.
	 */
	private static final class Inbox extends PacketReceiver
	{
		final LinkedBlockingQueue<SipPacket> packets = new LinkedBlockingQueue<SipPacket>();

		Inbox(SipTransport transport)
		{
			super(hostOf(transport));
			transport.listener = this;
		}

		@Override
		public void onPacket(SipPacket packet)
		{
			this.packets.add(packet);
		}

		SipPacket next() throws InterruptedException
		{
			return this.packets.poll(10, TimeUnit.SECONDS);
		}
	}

	/**
	 * A host whose receiver slot is the transport; every other member answers null, 0 or false.
	 */
	private static CallHost hostOf(SipTransport transport)
	{
		return (CallHost) Proxy.newProxyInstance(CallHost.class.getClassLoader(), new Class<?>[] { CallHost.class },
				(proxy, method, args) -> method.getName().equals("getReceiverSlot") ? transport
						: method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);
	}

	private SipTransport first, second;
	private boolean madeKeystore;

	@BeforeEach
	void settings()
	{
		Settings settings = Settings.getInstance();
		settings.localAddress = LOOPBACK;
		settings.clientMode = false;
		settings.sipLogging = false;
		settings.rtpModes.clear();
		settings.logFile = null;
	}

	@AfterEach
	void close() throws Exception
	{
		for (SipTransport transport : new SipTransport[] { this.first, this.second })
		{
			if (transport != null)
			{
				transport.close();
			}
		}
		Settings.getInstance().rtpModes.clear();
		if (this.madeKeystore)
		{
			for (File file : new File("security").listFiles())
			{
				file.delete();
			}
			new File("security").delete();
		}
	}

	private static SipPacket packet(SipTransport from, int remotePort)
	{
		SipPacket packet = new SipPacket(new InetSocketAddress(LOOPBACK, remotePort), MESSAGE.getBytes(StandardCharsets.ISO_8859_1));
		packet.localAddress = LOOPBACK;
		packet.localPort = from.localPort;
		return packet;
	}

	/**
	 * The message as it must arrive: the placeholders filled with the port, the body length mended.
	 */
	private static void assertWhole(SipPacket received, int port)
	{
		assertNotNull(received, "nothing arrived");
		String body = BODY.replace("[local_port]", Integer.toString(port));
		String expected = MESSAGE.replace("[local_port]", Integer.toString(port))
				.replace("Content-Length: " + BODY.length(), "Content-Length: " + body.length());
		assertEquals(expected, received.text);
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK))
		{
			return socket.getLocalPort();
		}
	}

	private static void awaitListening(int port) throws Exception
	{
		for (int tries = 0; tries < 100; tries++)
		{
			try (Socket socket = new Socket(LOOPBACK, port))
			{
				return;
			}
			catch (java.io.IOException notYet)
			{
				Thread.sleep(50);
			}
		}
	}

	/**
	 * The program's log, from the lines written since the test began.
	 */
	private static String awaitLog(long offset, String text) throws Exception
	{
		String log = "";
		for (int tries = 0; tries < 100 && !log.contains(text); tries++)
		{
			Thread.sleep(100);
			SipLogger.flush();
			byte[] all = Files.readAllBytes(new File(SipLogger.getLogFilePath()).toPath());
			log = new String(all, (int) Math.min(offset, all.length), (int) Math.max(0, all.length - offset), StandardCharsets.UTF_8);
		}
		return log;
	}

	private static long logStart()
	{
		SipLogger.setLevel(Level.INFO);
		return new File(SipLogger.getLogFilePath()).length();
	}

	/**
	 * The keystore from the program's generator, and a truststore that trusts its certificate.
	 */
	private void makeKeystores() throws Exception
	{
		assumeFalse(new File("security").exists(), "./security exists already and is left alone");
		this.madeKeystore = true;
		SelfSignedCertDialog.generateCertificate("localhost", "2");
		File keystore = new File("security").listFiles((dir, name) -> name.endsWith("Keystore.jks"))[0];
		Files.copy(keystore.toPath(), new File("security", keystore.getName().replace("Keystore", "Truststore")).toPath());
	}

	@Test
	void udpMessageArrivesWholeAndIsLogged() throws Exception
	{
		Settings.getInstance().transport = TransportType.UDP;
		Settings.getInstance().localPort = 0;
		Settings.getInstance().sipLogging = true;
		File logs = new File("Logs");
		boolean hadLogs = logs.exists();
		SipTransport.openLogFile();
		try
		{
			this.first = SipTransport.open();
			this.second = SipTransport.open();
			Inbox inbox = new Inbox(this.second);
			new Inbox(this.first);
			this.first.handlePacket(packet(this.first, this.second.localPort));
			assertWhole(inbox.next(), this.first.localPort);
		}
		finally
		{
			SipTransport.closeLogFile();
		}
		File[] written = logs.listFiles();
		String log = "";
		for (File file : written)
		{
			// Logs/ may hold other runs' entry logs too: the SIP log is the one with the message.
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			log = text.contains("Call-ID: 1@test") ? text : log;
		}
		assertTrue(log.contains("---------->") && log.contains("<----------") && log.contains("Call-ID: 1@test"), log);
		if (!hadLogs)
		{
			for (File file : written)
			{
				file.delete();
			}
			logs.delete();
		}
	}

	@Test
	void tcpMessageArrivesWholeAndARefusedConnectIsReported() throws Exception
	{
		Settings.getInstance().transport = TransportType.TCP;
		this.first = new SocketManager(LOOPBACK, freePort());
		this.second = new SocketManager(LOOPBACK, freePort());
		Inbox inbox = new Inbox(this.second);
		new Inbox(this.first);
		SipPacket sent = packet(this.first, this.second.localPort);
		this.first.handlePacket(sent);
		SipPacket received = inbox.next();
		// Over TCP the port is the one of the connection.
		assertTrue(received.text.contains("m=audio " + received.remotePort + " "), received.text);
		assertWhole(received, received.remotePort);

		long offset = logStart();
		int closedPort = freePort();
		this.first.handlePacket(packet(this.first, closedPort));
		assertTrue(awaitLog(offset, "Cannot connect a TCP channel to").contains(":" + closedPort));
	}

	@Test
	void tlsMessageArrivesWholeAndAnUntrustedServerIsReported() throws Exception
	{
		makeKeystores();
		Settings.getInstance().transport = TransportType.TLS;
		int serverPort = freePort();
		Settings.getInstance().localPort = serverPort;
		this.first = SipTransport.open();
		Inbox inbox = new Inbox(this.first);
		Settings.getInstance().clientMode = true;
		this.second = new TlsTransport(LOOPBACK, freePort());
		new Inbox(this.second);
		this.second.handlePacket(packet(this.second, serverPort));
		assertWhole(inbox.next(), this.second.localPort);

		// Without the truststore the self-signed server is not trusted.
		for (File file : new File("security").listFiles((dir, name) -> name.endsWith("Truststore.jks")))
		{
			file.delete();
		}
		long offset = logStart();
		SipTransport untrusting = new TlsTransport(LOOPBACK, freePort());
		try
		{
			untrusting.handlePacket(packet(untrusting, serverPort));
			assertTrue(awaitLog(offset, "certificate is not trusted").contains("PKIX"));
			assertNull(inbox.packets.poll(500, TimeUnit.MILLISECONDS));
		}
		finally
		{
			untrusting.close();
		}
	}

	@Test
	void wsMessagesGoBothWays() throws Exception
	{
		webSocketExchange(TransportType.WS);
	}

	@Test
	void wssMessagesGoBothWays() throws Exception
	{
		makeKeystores();
		webSocketExchange(TransportType.WSS);
	}

	private void webSocketExchange(TransportType transport) throws Exception
	{
		Settings settings = Settings.getInstance();
		settings.transport = transport;
		settings.localPort = freePort();
		this.first = SipTransport.open();
		assertTrue(this.first instanceof NetworkCore);
		Inbox serverInbox = new Inbox(this.first);
		awaitListening(settings.localPort);
		settings.clientMode = true;
		settings.remoteHost = "127.0.0.1";
		settings.remotePort = settings.localPort;
		settings.localPort = freePort();
		this.second = SipTransport.open();
		Inbox clientInbox = new Inbox(this.second);
		this.second.handlePacket(packet(this.second, settings.remotePort));
		SipPacket request = serverInbox.next();
		assertWhole(request, this.second.localPort);

		// The answer goes back over the connection the request came on.
		SipPacket answer = packet(this.first, request.remotePort);
		answer.remoteAddress = request.remoteAddress;
		this.first.handlePacket(answer);
		assertWhole(clientInbox.next(), this.first.localPort);
	}

	@Test
	void rtpReachesTheReceivePortOfUdpAndTls() throws Exception
	{
		Settings.getInstance().transport = TransportType.UDP;
		Settings.getInstance().localPort = 0;
		Settings.getInstance().rtpModes.add(RtpMode.RTP_echo);
		this.first = SipTransport.open();
		Settings.getInstance().clientMode = true;
		this.second = new TlsTransport(LOOPBACK, freePort());
		byte[] rtp = { (byte) 0x80, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 42 };
		try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK))
		{
			peer.setSoTimeout(10000);
			for (SipTransport transport : new SipTransport[] { this.first, this.second })
			{
				int port = freePort();
				transport.onIdle(port);
				DatagramPacket echo = new DatagramPacket(new byte[100], 100);
				// The channel is registered by the reader thread, so the first datagrams may come
				// before it reads.
				for (int tries = 0; tries < 50 && echo.getLength() == 100; tries++)
				{
					peer.send(new DatagramPacket(rtp, rtp.length, LOOPBACK, port));
					peer.setSoTimeout(200);
					try
					{
						peer.receive(echo);
					}
					catch (java.net.SocketTimeoutException notYet)
					{
					}
				}
				assertArrayEquals(rtp, java.util.Arrays.copyOf(echo.getData(), echo.getLength()));
			}

			// A port with a listener of its own gives the datagram to it alone.
			int port = freePort();
			LinkedBlockingQueue<byte[]> video = new LinkedBlockingQueue<byte[]>();
			((SocketManager) this.first).addListener(port, (bytes, size) -> video.add(bytes));
			this.first.onIdle(port);
			byte[] got = null;
			for (int tries = 0; tries < 50 && got == null; tries++)
			{
				peer.send(new DatagramPacket(rtp, rtp.length, LOOPBACK, port));
				got = video.poll(200, TimeUnit.MILLISECONDS);
			}
			assertArrayEquals(rtp, got);
		}
	}
}
