/*
 * Builds the trial, purchase, upgrade and support web addresses from the saved machine ID and
 * opens them in the browser, falling back to a dialog that shows the address. The licence and
 * welcome dialogs lead to those pages through their buttons. The current edition comes from the
 * active edition when one is set, otherwise from the saved machine ID and serial number; for a
 * paid edition a SHA-256 proof of the serial is added to the purchase, upgrade and support
 * addresses. All message dialogs share one wrapping, read-only text area.
 */
package unnamed;

import java.awt.Component;
import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

/**
 * The order pages of the serial number, the support contact and the dialogs
 * about the licence. All buying and serial number addresses are here in one
 * place.
 */
public final class LicenseDialogs {

	/**
	 * Opens the trial order page for this computer's machine ID. If the
	 * browser cannot be opened, shows the address so the user can copy it.
	 *
	 * @param parent  the parent point of the error message
	 */
	public static void openTrialPage( Component parent ) {

		// Only the machine ID is sent here; no proof parameter is added.
		openUrlOrShowAddress( parent,
				"https://www.callprobe.example/trial?mid="
						+ encodedMachineId() );
	}

	/**
	 * Opens the serial number buying page for this computer's machine ID.
	 * If the browser cannot be opened, the address is shown so the user can
	 * copy it.
	 *
	 * @param parent  the parent point of the error message
	 */
	public static void openPurchasePage( Component parent ) {

		// proofParam adds "&proof=..." only for a paid licence and nothing otherwise.
		openUrlOrShowAddress( parent,
				"https://www.callprobe.example/purchase?mid="
						+ encodedMachineId() + proofParam() );
	}

	/**
	 * Opens the upgrade order page: raising the serial number of this
	 * computer to the given edition. If the browser cannot be opened,
	 * the address is shown so the user can copy it.
	 *
	 * @param parent   the parent point of the error message
	 * @param editionTo
	 *            the edition to upgrade to
	 */
	public static void openUpgradePage( Component parent,
			LicenseEdition editionTo ) {
		
		// The edition is sent by its enum name in lower case, so TRIAL would become "trial".
		openUrlOrShowAddress( parent,
				"https://www.callprobe.example/api/checkout?product=upgrade"
						+ "&to="
						+ editionTo.name().toLowerCase()
						+ "&mid="
						+ encodedMachineId()
						+proofParam() );
	}

	/**
	 * Opens the support order page. If the browser cannot be opened, shows
	 * the address so the user can copy it.
	 *
	 * @param parent  the parent point of the error message
	 */
	public static void openSupportPage( Component parent ) {

		openUrlOrShowAddress( parent,
				"https://www.callprobe.example/api/checkout?product=support"
						+ "&mid="
						+ encodedMachineId()
						+proofParam() );
	}

	/**
	 * Starts the mail software with an email addressed to the support with
	 * the machine ID in the subject. If the mail software cannot be started,
	 * the address the email goes to is shown so the user can write the mail
	 * themselves.
	 *
	 * @param parent  the parent point of the error message
	 */
	public static void emailSupport( Component parent ) {

		// URLEncoder turns spaces into "+", which a mailto subject shows literally, so they are
		// changed to "%20".
		String subject = URLEncoder.encode(
				"Callprobe support, Machine-ID " + machineId(),
				StandardCharsets.UTF_8 ).replace( "+", "%20" );

		try {
			// When the desktop or the mail action is not supported the exception lands in the
			// catch below and the address is shown instead.
			Desktop.getDesktop().mail( new URI(
					"mailto:support@callprobe.example?subject=" + subject ) );
		}
		catch ( Exception e ) {
			SipLogger.logException( e );
			JOptionPane.showMessageDialog( parent, createMessageArea(
					"Write to support@callprobe.example and mention the"
					+" Machine ID " + machineId() + "." ),
					"Callprobe support", JOptionPane.INFORMATION_MESSAGE );
		}
	}

	/**
	 * Shows the licence problem, if there is one, with a button to buy a
	 * license.
	 *
	 * @param parent  the parent point of the messages
	 *
	 * @return true if there is no licence problem, false if the problem was
	 *         shown
	 */
	public static boolean showLicenseDialog( Component parent ) {

		String problem = EditionInfo.trialMessage();

		if ( problem == null ) {
			return true;
		}
		// Capitalizes the first letter and adds a full stop: "x is wrong" becomes "X is wrong.".
		String message = Character.toUpperCase( problem.charAt( 0 ) )
				+ problem.substring( 1 ) + ".";
		JButton buyButton = ButtonStyler.primaryButton(
				new JButton( "Buy a license" ) );
		JButton closeButton = new JButton( "Close" );

		// Buttons given as option components do not close the pane by themselves, so each one gets
		// a listener below that disposes the dialog.
		JDialog dialog = new JOptionPane( createMessageArea( message ),
				JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
				new Object[] { buyButton, closeButton }, buyButton )
						.createDialog( parent, "Callprobe license" );

		buyButton.addActionListener( event -> {
			dialog.dispose();
			openPurchasePage( parent );
		} );

		closeButton.addActionListener( event -> dialog.dispose() );

		// The dialog from createDialog is modal, so this blocks until a button disposes it or the
		// window is closed.
		dialog.setVisible( true );

		// false is returned whichever button was used.
		return false;
	}

	/**
	 * Tells the user that a serial number is needed and offers a free trial or
	 * buying a license. The serial number is pasted in the Serial Number field
	 * and then Next is clicked.
	 *
	 * @param parent  the parent point of the messages
	 */
	public static void showWelcomeDialog( MainPanel parent ) {

		String message = "Callprobe needs a serial number for this"
				+" computer.\n\n"
				+ "Try it free for 5 days: the trial serial number comes by"
				+" email"
				+" right away. Or buy a license: the serial number comes by"
				+" email after"
				+" the payment. Paste the serial number into the Serial"
				+" Number field"
				+" and click Next.";
		JButton trialButton = new JButton( "Start free trial" );
		JButton buyButton = new JButton( "Buy a license" );
		JButton closeButton = new JButton( "Close" );

		JDialog dialog = new JOptionPane( createMessageArea( message ),
				JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
				null, new Object[] { trialButton, buyButton, closeButton },
				trialButton ).createDialog( parent, "Welcome to Callprobe" );

		trialButton.addActionListener( event -> {
			dialog.dispose();
			openTrialPage( parent );
		} );
		buyButton.addActionListener( event -> {
			dialog.dispose();
			openPurchasePage( parent );
		} );

		closeButton.addActionListener( event -> dialog.dispose() );

		dialog.setVisible( true );
	}

	/**
	 * @return the active licence with the edition and for a trial the end
	 *         day, or "Not registered" if there is none
	 */
	public static String describeLicense() {

		// An active edition takes precedence over the saved settings; its name is returned with
		// the first letter in upper case.
		if ( EditionInfo.getEdition() != null ) {
			String edition = EditionInfo.describeEdition();

			return Character.toUpperCase( edition.charAt( 0 ) )
					+ edition.substring( 1 );
		}

		LicenseEdition edition = readLicenseEdition();

		if ( edition == null ) {
			return "Not registered";
		}
		// For the trial the last day comes from the saved serial number; other editions show their
		// label.
		if ( edition == LicenseEdition.TRIAL ) {
			return "Trial until the end of "
					+ EditionInfo.parseTrialDate( Settings.getInstance().serialNumber )
					+ " UTC";
		}
		return edition.label + " edition";
	}

	/**
	 * @return the edition currently in use, or null if none
	 */
	public static LicenseEdition currentEdition() {

		if ( EditionInfo.getEdition() != null ) {
			return EditionInfo.getEdition();
		}
		return readLicenseEdition();
	}

	/**
	 * @return true if there is an edition and it is not the trial
	 */
	public static boolean isPaidLicense() {

		LicenseEdition edition = currentEdition();

		// No edition counts as not paid, the same as the trial.
		return edition != null && edition != LicenseEdition.TRIAL;
	}

	/**
	 * @return the edition that the saved machine ID and serial number give, or
	 *         null if there is none
	 */
	private static LicenseEdition readLicenseEdition() {

		return EditionInfo.editionOf( Settings.getInstance().machineId,
				Settings.getInstance().serialNumber );
	}

	/**
	 * The SHA-256 proof of the saved serial number that is sent along with
	 * the machine ID.
	 *
	 * @return the proof in hex or null if there is no paid license or on error
	 */
	private static String computeProof() {

		if ( !isPaidLicense() ) {
			return null;
		}

		try {
			// Whitespace is removed first, so line breaks saved with the serial do not change the
			// proof; a fixed prefix is hashed with it.
			String serial = Settings.getInstance().serialNumber.replaceAll( "\\s", "" );
			byte[] hash = MessageDigest.getInstance( "SHA-256" ).digest(
					( "callprobe-proof:" + serial )
							.getBytes( StandardCharsets.UTF_8 ) );

			StringBuilder proof = new StringBuilder();

			for ( byte b : hash ) {
				// %02x prints a negative byte as its unsigned value, -1 as "ff", so the 32 byte
				// hash gives 64 hex characters.
				proof.append( String.format( "%02x", b ) );
			}
			return proof.toString();
		}
		catch ( Exception e ) {
			SipLogger.logException( e );
			return null;
		}
	}

	/**
	 * @return the proof as a URL addition, an empty one if there is none
	 */
	private static String proofParam() {

		String proof = computeProof();

		return proof == null ? "" : "&proof=" + proof;
	}

	/**
	 * @return the machine ID translated to a form fit for the web address
	 */
	private static String encodedMachineId() {

		return URLEncoder.encode( machineId(), StandardCharsets.UTF_8 );
	}

	/**
	 * @return the machine ID saved in the settings, or "" if none
	 */
	private static String machineId() {

		String machineId = Settings.getInstance().machineId;

		// Leading and trailing spaces are trimmed so they do not reach the address or the mail
		// subject.
		return machineId == null ? "" : machineId.trim();
	}

	/**
	 * Opens the address in the browser, or shows it in a message if the
	 * browser cannot be opened.
	 *
	 * @param parent  the parent point of the error message
	 * @param url     the address to open
	 */
	private static void openUrlOrShowAddress( Component parent, String url ) {

		boolean opened = false;

		try {
			// isDesktopSupported is checked first because getDesktop throws when the desktop is
			// not supported.
			if ( Desktop.isDesktopSupported() && Desktop.getDesktop()
					.isSupported( Desktop.Action.BROWSE ) ) {

				Desktop.getDesktop().browse( new URI( url ) );
				// Set only after browse returns; any exception is logged and leads to the address
				// dialog below.
				opened = true;
			}
		}
		catch ( Exception e ) {
			SipLogger.logException( e );
		}

		if ( !opened ) {
			String message = ( opened ? ""
					: "The browser could not be opened. Open this address:\n"
							+ url + "" ) + "";

			JOptionPane.showMessageDialog( parent,
					createMessageArea( message ), "Callprobe license",
					JOptionPane.INFORMATION_MESSAGE );
		}
	}

	/**
	 * @param text  the text showed on the window
	 *
	 * @return the text area showed in the messages
	 */
	private static JTextArea createMessageArea( String text ) {

		JTextArea area = new JTextArea( text );

		area.setEditable( false );
		area.setOpaque( false );
		area.setLineWrap( true );
		area.setWrapStyleWord( true );
		// Fixes the preferred width at 40 columns so the word wrap keeps the dialog narrow instead
		// of one long line.
		area.setColumns( 40 );
		// Laid out once at that width, so the preferred height counts the wrapped lines and the
		// dialog's buttons stay inside it.
		area.setSize( area.getPreferredSize() );
		return area;
	}

} // end of LicenseDialogs
