/*
 * Runs as a background thread that, once a minute until an active edition is set, loads the usage
 * record for the serial number, adds one minute, checks it against the limits and saves it back. A
 * found problem is only logged and printed; the loop keeps running.
 */
package unnamed;

/**
 * Watches the program while it runs: once per minute it counts up the usage
 * minutes of this computer. If a limit has been reached, the problem is only
 * logged and printed; the program is not closed.
 */
final class UsageWatchdog extends Thread {

	private String serialNumber;

	/**
	 * Creates the watchdog.
	 *
	 * @param name         name of the thread
	 * @param serialNumber the serial number of this licence
	 */
	UsageWatchdog( String name, String serialNumber ) {

		super( name );
		this.serialNumber = serialNumber;
	}

	/**
	 * The watching loop: once per minute count up the usage, as long as no
	 * active edition is set.
	 */
	@Override
	public final void run() {

		// The shared static field is read again after every sleep, so setting an edition ends the
		// thread within one minute.
		while ( EditionInfo.activeEdition == null ) {
			try {
				Thread.sleep( 60000L );
			}
			catch ( InterruptedException e ) {
				// An interrupt during the sleep ends the thread at once.
				return;
			}

			long now = System.currentTimeMillis();

			UsageRecord record = UsageRecord.loadRecord( serialNumber );

			if ( record == null ) {
				// a missing or unusable reading counts as used up
				record = new UsageRecord( serialNumber, now, now, 1200 );
			}
			record.usageMinutes++;

			String problem = record.problemAt( now );

			// Runs after problemAt, so the check compares against the stored time; lastSeen never
			// moves backward, so a clock set back stays detectable on later ticks.
			record.lastSeen = Math.max( record.lastSeen, now );
			record.save();

			if ( problem != null ) {
				String reason = EditionInfo.endTrial( problem );
				String message = reason + "; the run going on finishes, no new"
						+" run starts";
				SipLogger.logWarning( message );
				System.out.println( reason );
			}
		}
	}

} // end of UsageWatchdog
