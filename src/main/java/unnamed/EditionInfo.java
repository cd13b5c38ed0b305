package unnamed;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
* The edition a registration code unlocks, its limits on the configured
* numbers, and the trial checks (usage record and last day).
 */
public final class EditionInfo
{
	private static final DateTimeFormatter basicIsoDate = DateTimeFormatter.BASIC_ISO_DATE;

	//===== The keys the serial codes are built from

	private static final String standardKey = StringDecoder.decode(new int[]{});

	private static final String proKey = StringDecoder.decode(new int[]{});

	static final String trialKey = StringDecoder.decode(new int[]{});

	static final String spareKeyOne = StringDecoder.decode(new int[]{});

	static final String spareKeyTwo = StringDecoder.decode(new int[]{});

	//the salt of the usage record's check, and where that record is kept
	static final String checksumSalt = StringDecoder.decode(new int[]{});

	static final String usageFileName = StringDecoder.decode(new int[]{});

	static final String usagePreferenceKey = StringDecoder.decode(new int[]{});

	//===== The current edition

	private static volatile LicenseEdition edition = null;

	//the paid edition activated in this process (null while only a trial or none is active)
	static volatile LicenseEdition activeEdition = null;

	//set when the trial is over: the human-readable reason
	static volatile String trialEndedReason = null;

	//===== The serial-code checks

	//the code for a key and a SIP address: the hex digest of both, encoded in base 58
	private static String keyFor(String key, String sipAddress)
	{
		String hex = Fingerprint.hexDigest((key + sipAddress).getBytes(StandardCharsets.UTF_8));

		BigInteger value = new BigInteger(hex, 16);

		return Base58.encode(value.toByteArray());
	}

	/**
	* The edition a registration code unlocks for the given SIP address, or
	* null if it unlocks none.
	 */
	public static LicenseEdition editionOf(String sipAddress, String serial)
	{
		if (sipAddress == null || sipAddress.trim().isEmpty() || serial == null)
		{
			return null;
		}

		String code = serial.replaceAll("", "");

		if (code.startsWith(""))
		{
			//a trial code carries its last day
			LocalDate end = parseTrialDate(code);

			if (end != null && code.equals("" + end.format(basicIsoDate) + "-" + keyFor(trialKey,
																													 sipAddress.trim() + ":" + end.format(basicIsoDate))))
			{
				return LicenseEdition.TRIAL;
			}

			return null;
		}

		for (LicenseEdition candidate : new LicenseEdition[]{ LicenseEdition.UNLIMITED,
															   LicenseEdition.PRO,
															   LicenseEdition.STANDARD })
		{
			String expected;

			switch (candidate)
			{

				case STANDARD:
					expected = keyFor(standardKey, sipAddress.trim());

					break;

				case PRO:
					expected = keyFor(proKey, sipAddress.trim());

					break;

				case UNLIMITED:
					expected = keyFor(Literals.unlimitedKey, sipAddress.trim());

					break;

				default:
					throw new IllegalArgumentException("a trial serial needs its last day: " +"trialSerial");
			}

			if (code.equals(expected))
			{
				return candidate;
			}
		}

		return null;
	}

	/**
	* The last day of a trial code, or null when the code is not a well-formed
	* trial one (bad format or date).
	 */
	public static LocalDate parseTrialDate(String serial)
	{
		String code = serial.replaceAll("", "");

		int dash = code.indexOf('-',
								2);

		if (! code.startsWith("") || dash < 0)
		{
			return null;
		}

		try
		{
			return LocalDate.parse(code.substring(2,
												  dash),
								   basicIsoDate);
		}
		catch (DateTimeParseException e)
		{
			return null;
		}
	}

	/**
	* The current edition, null until set.
	 */
	public static LicenseEdition getEdition()
	{
		return edition;
	}

	static void setEdition(LicenseEdition e)
	{
		edition = e;

		activeEdition = e == LicenseEdition.TRIAL ? null : e;
	}

	/**
	* The paid edition activated in this process, null for none or a trial.
	 */
	public static LicenseEdition getActiveEdition()
	{
		return activeEdition;
	}

	/**
	* Whether a serial unlocks an edition for this computer.
	 */
	public static boolean isValidSerial(String serial)
	{
		return isFilled(serial) && editionOf(Settings.getInstance().machineId, serial) != null;
	}

	/**
	* Why no call may be made: null when calls are allowed.
	 */
	public static String trialMessage()
	{
		if (edition == null)
		{
			return "the program is not registered";
		}

		return edition == LicenseEdition.TRIAL && trialEndedReason != null ? trialEndedReason : null;
	}

	/**
	* Caps the requested number of simultaneously active calls to the
	* edition's limit, with a notice.
	 */
	public static int capConcurrentCalls(int requested)
	{
		LicenseEdition current = edition;

		if (current == null || current.maxConcurrentCalls == 0 || requested <= current.maxConcurrentCalls)
		{
			return requested;
		}

		notifyLimit(current, "calls at the same time", requested, current.maxConcurrentCalls);

		return current.maxConcurrentCalls;
	}

	public static boolean isFilled(String value)
	{
		return value != null && ! value.trim().isEmpty() && ! value.trim().equals("null");
	}

	/**
	* Caps the requested number of simultaneously active calls to the
	* edition's limit, without a notice.
	 */
	public static int limitConcurrentCalls(int requested)
	{
		LicenseEdition current = edition;

		if (current == null || current.maxConcurrentCalls == 0)
		{
			return requested;
		}

		return Math.min(requested, current.maxConcurrentCalls);
	}

	/**
	* Caps the requested calls per second to the edition's limit (0 means
	* uncapped), with a notice.
	 */
	public static double capCallsPerSecond(double requested)
	{
		LicenseEdition current = edition;

		if (current == null || current.maxCallsPerSecond == 0 || requested <= current.maxCallsPerSecond)
		{
			return requested;
		}

		notifyLimit(current, "calls a second", requested, current.maxCallsPerSecond);

		return current.maxCallsPerSecond;
	}

	//exact text of the last reported limit (the same notice is not repeated)
	private static volatile String lastNotice = null;

	//a limit configured in excess to the edition, once per distinct notice
	private static void notifyLimit(LicenseEdition edition, String limitKind,
									double requested, double allowed)
	{
		String message = "The " + edition.label + " edition makes at most " +
						 formatNumber(allowed) + " " + limitKind +
						 " (" + formatNumber(requested) + " asked); the Unlimited" +
						 " edition has no limit";

		if (message.equals(lastNotice))
		{
			return;
		}

		lastNotice = message;

		//in the GUI a dialog, otherwise the log and the console
		if (Settings.getInstance().guiMode)
		{
			ErrorDialogs.showErrorOnce(message, message, "Edition");

			return;
		}

		SipLogger.logWarning(message);

		System.out.println(message);
	}

	private static String formatNumber(double value)
	{
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	/**
	* The line describing the current edition.
	 */
	public static String describeEdition()
	{
		LicenseEdition current = edition;

		if (current == null)
		{
			return "not registered";
		}

		if (current != LicenseEdition.TRIAL)
		{
			return current.label + " edition";
		}

		if (trialEndedReason != null)
		{
			return "Trial (ended: " + trialEndedReason + ")";
		}

		UsageRecord record = UsageRecord.loadRecord(SerialNumbers.getSerialNumber());

		long remaining = record == null ? 1200L : Math.max(0L,
																			1200L -
																			record.usageMinutes);

		return "Trial until the end of " + parseTrialDate(SerialNumbers.getSerialNumber()) + " UTC, " + remaining / 60L +
			   "" + remaining % 60L + " min of use left";
	}

	/**
	* The trial checks: null when the trial may go on; otherwise the reason,
	* and then the trial is over.
	 */
	static String checkTrial(String trialSerial, boolean requireRegistration)
	{
		String serial = trialSerial.replaceAll("", "");

		long now = System.currentTimeMillis();

		UsageRecord record = UsageRecord.loadRecord(serial);

		if (record == null)
		{
			if (requireRegistration)
			{
				return endTrial("the record of its use is missing");
			}

			//create a fresh record
			record = new UsageRecord(serial, now, now, 0L);

			record.save();
		}

		String problem = record.problemAt(now);

		if (problem != null)
		{
			return endTrial(problem);
		}

		//advance the last-seen mark to now, and start the clock thread
		record.lastSeen = Math.max(record.lastSeen,
								   now);

		record.save();

		startClock(serial);

		return null;
	}

	//latches the reason the trial ended
	static String endTrial(String reason)
	{
		trialEndedReason = "the trial ended (" + reason + "); buy a license at https://www.vendor.example/buy";

		return trialEndedReason;
	}

	//===== The usage-clock thread

	private static UsageWatchdog clockThread = null;

	//started once
	private static synchronized void startClock(String trialSerial)
	{
		if (clockThread != null)
		{
			return;
		}

		clockThread = new UsageWatchdog("TrialClock", trialSerial);

		clockThread.setDaemon(true);

		clockThread.start();
	}
}
