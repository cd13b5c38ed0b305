/*
 * Keeps one computer's usage record for a serial number in two places, the user preferences and a
 * file in the home folder, as the same encoded text. loadRecord reads both, drops any copy whose
 * serial or check does not match and merges the rest toward the highest usage. problemAt judges a
 * record against the serial's last day, the 1200 minute limit and a clock set back. The watchdog
 * loads, increments, checks and saves in that order each minute.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.prefs.Preferences;

/**
 * The saved usage reading of one computer: which serial number, when it was
 * first and last seen, and how many usage minutes of the twenty hours have
 * been spent.
 */
final class UsageRecord {

	private String serialNumber;
	private long firstSeen;
	/**
	 * Package visible, so the watchdog changes these two directly before calling save.
	 */
	long lastSeen;
	long usageMinutes;

	/**
	 * Creates the usage record.
	 *
	 * @param serialNumber  the serial number of this licence
	 * @param firstSeen     the first seen time of this computer
	 * @param lastSeen      the last seen time of this computer
	 * @param usageMinutes  the minutes of use spent so far
	 */
	UsageRecord( String serialNumber, long firstSeen, long lastSeen,
			long usageMinutes ) {

		this.serialNumber = serialNumber;
		this.firstSeen = firstSeen;
		this.lastSeen = lastSeen;
		this.usageMinutes = usageMinutes;
	}

	/**
	 * Tells why a use cannot go on at the given time; null if it can.
	 *
	 * @param now  the current time
	 *
	 * @return null if it can go on, otherwise the reason why it cannot
	 */
	final String problemAt( long now ) {

		LocalDate serialDate = EditionInfo.parseTrialDate( serialNumber );

		// A null last day is treated the same as one that has passed.
		if ( serialDate == null || LocalDate.now( ZoneOffset.UTC )
				.isAfter( serialDate ) ) {

			// the last day of the serial number has passed (UTC time)
			return "its last day " + serialDate + " (UTC) has passed";
		}
		// 1200 minutes are the 20 hours; at one added minute per watchdog tick that is 1200 ticks.
		if ( usageMinutes >= 1200L ) {
			return "its 20 hours of use are spent";
		}
		// a clock more than one day behind the last seen time
		if ( now < lastSeen - 86400000L ) {
			// Example: with lastSeen 1,000,000,000 the limit is 1,000,000,000 - 86,400,000 =
			// 913,600,000; now 900,000,000 is reported, while a clock set back by only a few hours
			// is not.
			return "the clock of this computer was turned back";
		}
		return null;
	}

	/**
	 * Converts the usage data to a string accepted by the settings:
	 * Base58 coded "serial|first_seen|last_seen|use_minutes|check".
	 *
	 * @return the written reading
	 */
	private String serialize() {

		// Fields are joined with "|"; a serial holding "|" would split into more than five fields
		// in parseRecord and never be read back.
		String content = serialNumber + "|" + firstSeen + "|" + lastSeen + "|"
				+ usageMinutes;
		return Base58.encode( ( content + "|" + checksum( content ) ).getBytes(
				StandardCharsets.UTF_8 ) );
	}

	/**
	 * @param content  the text the reading holds
	 *
	 * @return the check of the reading that stops it from being edited
	 */
	private static String checksum( String content ) {

		// parseRecord recomputes this over the four decoded fields and rejects the reading when
		// the result differs from the stored fifth field.
		return Fingerprint.hexDigest( ( EditionInfo.checksumSalt + content ).getBytes(
				StandardCharsets.UTF_8 ) ).substring( 0, 12 );
	}

	/**
	 * Reads the usage data from its written form. The reading must hold the same
	 * serial number, its check must be right and its fields must contain
	 * numbers; otherwise there is no reading.
	 *
	 * @param text          the saved reading of one hiding place
	 * @param serialNumber  the current serial number of the licence
	 *
	 * @return the usage data that was read, or null if it is not usable
	 */
	private static UsageRecord parseRecord( String text,
			String serialNumber ) {

		if ( text == null || text.isEmpty() ) {
			return null;
		}

		try {
			String decoded = new String( Base58.decode( text.trim() ),
					StandardCharsets.UTF_8 );
			// split drops trailing empty strings, so a reading with an empty last field has fewer
			// than five fields and is rejected.
			String[] fields = decoded.split( "\\|" );

			if ( fields.length != 5 || !fields[0].equals( serialNumber )
					|| !checksum( fields[0] + "|" + fields[1] + "|"
							+ fields[2] + "|" + fields[3] ).equals( fields[4] ) ) {
				return null;
			}
			// A bad Base58 text or a field that is not a number throws and ends up in the catch
			// below as null.
			return new UsageRecord( fields[0], Long.parseLong( fields[1] ),
					Long.parseLong( fields[2] ), Long.parseLong( fields[3] ) );
		}
		catch ( Exception e ) {
			// a reading like this won't be accepted
			return null;
		}
	}

	/**
	 * @return the file of the usage reading in the home folder of the user
	 */
	private static File recordFile() {

		return new File( System.getProperty("user.home"),
				EditionInfo.usageFileName );
	}

	/**
	 * Reads the reading saved in both hiding places. If both are usable, they
	 * are combined: the earliest first sighting, the latest last sighting and
	 * the most used minutes win.
	 *
	 * @param serialNumber  the current serial number of the licence
	 *
	 * @return the usage reading, or null if nothing usable was saved
	 */
	static UsageRecord loadRecord( String serialNumber ) {

		UsageRecord fromSettings = parseRecord( Preferences
				.userRoot().get( EditionInfo.usagePreferenceKey, null ),
				serialNumber );
		UsageRecord fromFile = null;

		try {
			if ( recordFile().exists() ) {
				fromFile = parseRecord( new String( Files.readAllBytes(
						recordFile().toPath() ), StandardCharsets.UTF_8 ),
						serialNumber );
			}
		}
		catch ( IOException e ) {
			fromFile = null;
		}

		// When one copy is missing or rejected the other is used alone; when both are, the result
		// is null.
		if ( fromSettings == null || fromFile == null ) {
			return fromSettings != null ? fromSettings : fromFile;
		}
		// Example: settings first 100, last 500, minutes 30 and file first 120, last 600, minutes
		// 45 give first 100, last 600, minutes 45, so removing or editing one copy cannot lower
		// the count.
		return new UsageRecord( serialNumber,
				Math.min( fromSettings.firstSeen, fromFile.firstSeen ),
				Math.max( fromSettings.lastSeen, fromFile.lastSeen ),
				Math.max( fromSettings.usageMinutes, fromFile.usageMinutes ) );
	}

	/**
	 * Saves the usage reading in both hiding places; a failure of one place
	 * does not stop the other.
	 */
	final void save() {

		String record = serialize();

		try {
			Preferences p = Preferences.userRoot();

			p.put( EditionInfo.usagePreferenceKey, record );
			// flush pushes the value to the backing store now instead of at some later point.
			p.flush();
		}
		catch ( Exception e ) {
			// works as a safety
		}
		try {
			// Files.write with no options creates the file or truncates an existing one before
			// writing.
			Files.write( recordFile().toPath(),
					record.getBytes( StandardCharsets.UTF_8 ) );
		}
		catch ( IOException e ) {
			// works as a safety
		}
	}

} // end of UsageRecord
