/*
 * Holds a single process-wide set of run options, such as addresses, ports, credentials, call
 * rates and RTP and logging settings, as public mutable fields that other code reads and writes
 * directly. getInstance returns the one instance made when the class loads. copy and copyFrom move
 * all non-static, non-final fields by reflection, so a snapshot can be taken or put back. The
 * constructor reads the logging level from user preferences.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.net.ssl.SSLContext;

public class Settings
{
	public InetAddress localAddress;
	public int localPort = 5_060;
	public InetAddress remoteAddress;
	public String remoteHost, remoteTel;
	public int remotePort = 5_060;
	public String userName = "dead", password = "beef";
	public String valuesDirectory = "./values";
	public GateSpec callConfig;
	public TransportType transport = TransportType.UDP;
	public boolean clientMode, checkCallId = true, loaded = false, recordCalls = true;
	/**
	 * volatile, so a change made on one thread is seen by other threads reading it without a lock.
	 */
	public volatile boolean videoOn = false;
	public String apiHost = "127.0.0.1";
	/**
	 * Final, so copySettings skips it: a Settings made by copy gets its own new JavaSoundAudio
	 * from this initializer instead of sharing the source's.
	 */
	public final JavaSoundAudio audioDevice = new JavaSoundAudio ();

	/**
	 * Created once when the class loads; copy makes further instances through the protected
	 * constructor.
	 */
	private static Settings instance = new Settings ();

	protected Settings ()
	{
		// "null" is only the fallback for a missing key, so a stored level text goes to
		// parseLevel, and otherwise the level is INFO.
		final String loggingLevel = Preferences.userRoot ().get ("loggingLevel", "null");

		if (!loggingLevel.equals ("null"))
		{
			logLevel = SipLogger.parseLevel (loggingLevel);
		}
		else
		{
			logLevel = Level.INFO;
		}
	}

	public static Settings getInstance ()
	{
		return instance;
	}
	public float callsPerSecond = 1;
	public MainPanel sipStack;
	public boolean autoRespond = false;
	public boolean autoAck = true;
	public String fromUsername = "111", toUsername = "222";
	public boolean logEnabled = true, quiet = false;
	public int timeoutSeconds = -1;
	public boolean dumpPackets = false, dumpHex = true;
	public volatile boolean eachRowOnce = false;
	public boolean verbose = false;
	public EnumSet rtpModes = EnumSet.noneOf (RtpMode.class);
	public AudioStreamReceiver loader;
	public String scenarioName, scenarioPath;
	public String logFile;
	public Level logLevel;
	public int maxConcurrent = 1, totalCalls = 1;
	public String proxyHost;
	public String keyStore, keyStorePassword, trustStore;
	public SSLContext sslContext;
	public int sipTimerT1Ms = 500;
	public int sipTimerT2Ms = 4000;
	public int retransmitCount = 0;
	public int maxRetransmits;
	public CallHost handler;
	public String contactUser;
	public String keyPassword, trustPassword;
	public String outputFile;
	public int remoteRtpPort = 6_000;
	public int rtpGroupSize = 1;
	public int mediaPort = 6_000;
	public volatile int activeCalls = 0;
	public volatile int finishedCalls = 0;
	public int rtpPortOffset;
	public boolean showStatistics = false;
	public boolean sendBye = false;
	public int sleepMs = 0;
	public InetAddress remoteRtpAddress;
	public int apiPort, apiKeepSeconds;
	public String apiToken;
	public String junitPath, reportPath, htmlPath, jsonPath, diagnosticsPath;
	public boolean guiMode = false;
	public String machineId, serialNumber;
	public String storedEdition = "null", storedUser, storedSession;
	public String t_geo, t_dmo;
	public boolean logWritten, scenarioChanged;
	public boolean messageChecks = true, autoSaveReports = true;
	public boolean sipLogging, scenarioLogging;
	public boolean mutualTlsRequired, verifyServerName = true;
	public int sipThreads, rtpThreads;
	public int sipDscp, rtpDscp;

	/**
	 * Builds a one-line summary; remoteHost is shown in place of remoteAddress when set, and unset
	 * fields print as "null", for example "remote null:5060" when neither is set.
	 */
	public final String describe ()
	{
		{
			String d;

			d = (clientMode ? "client" : "server") + ", " + transport + ", local " + localAddress + ':' + localPort + ", remote " + (remoteHost != null ? remoteHost : String.valueOf (remoteAddress)) + ':' + remotePort + ", scenario " + scenarioPath + ", values " + valuesDirectory + (eachRowOnce ? " (each row once)" : "") + ", calls/sec " + callsPerSecond + ", total calls " + totalCalls + ", max concurrent " + maxConcurrent + ", timeout " + timeoutSeconds + "s, check Call-ID " + checkCallId + ", media port " + mediaPort + ", rtp mode " + rtpModes + ", remote rtp " + remoteRtpAddress + ':' + remoteRtpPort + ", video " + (videoOn ? "on" : "off");
			return d;
		}
	}

	/**
	 * The new instance runs the constructor, rereading preferences, before copySettings overwrites
	 * its fields, logLevel included.
	 */
	public final Settings copy ()
	{
		{
			Settings copy;

			copySettings (this, copy = new Settings ());
			return copy;
		}
	}
	public final void copyFrom (Settings source)
	{
		copySettings (source, this);
	}
	// Copies every non-static, non-final field by reflection; EnumSets are cloned
	private static void copySettings (Settings source, Settings target)
	{
		for (Field field : Settings.class.getDeclaredFields ())
		{
			int modifiers;

			modifiers = field.getModifiers ();
			if (!Modifier.isStatic (modifiers) && !Modifier.isFinal (modifiers))
			{
				try
				{
					field.setAccessible (true);
					{
						Object value;

						value = field.get (source);
						field.set (target, value instanceof EnumSet ? ((EnumSet) value).clone () : value);
					}
				}
				catch (IllegalAccessException exception)
				{
					// A failure is logged for that field alone, and the loop goes on copying the
					// rest.
					SipLogger.logSevere ("The setting " + field.getName () + " could not be copied: " + exception);
				}
			}
		}
	}

}
