/*
 * Returns the saved serial number with every whitespace character removed, so "AB CD\nEF" becomes
 * "ABCDEF", or "" when none is saved.
 */
package unnamed;

/**
 * Reads the serial number from the settings. The saved serial number may
 * contain spaces or line breaks; what is returned is without them.
 */
final class SerialNumbers {

	/**
	 * @return the serial number without whitespace, "" if none
	 */
	static String getSerialNumber() {

		String serial = Settings.getInstance().serialNumber;

		if ( serial == null ) {
			return "";
		}
		return serial.replaceAll( "\\s", "" );
	}

} // end of SerialNumbers
