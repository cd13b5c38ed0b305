/*
 * Builds a modal dialog that takes an algorithm name and a key length, generates a key pair away
 * from the event thread, and writes both keys under ./security as Base64 text between header and
 * footer lines. The Generate button's listener first checks the input with validateSettings. It
 * then starts a KeyGenThread, whose run calls runGeneration, which calls generateKeys and passes
 * result messages and the hiding of the progress bar back to the event thread with invokeLater.
 * The shared generatorThread field stops a second run from starting while one is alive, and lets
 * the OK listener interrupt the thread before the dialog is disposed.
 */
package unnamed;

import java.awt.Button;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import net.miginfocom.swing.MigLayout;

public final class KeyPairDialog extends JDialog
{
	/**
	 * Editable, so the selection may be any typed text; validateSettings rejects anything but the
	 * four listed names, ignoring case.
	 */
	JComboBox algorithmBox;

	public KeyPairDialog (MainFrame parent)
	{
		// true makes the dialog modal to the parent frame.
		super (parent, true);
		setTitle ("Private/Public Key Generator");
		setLayout (new MigLayout ("", "[][][][grow][]", "[][]"));

		add (new JLabel ("The keys will be saved in ./security directory"), "spanx 5, center, wrap");
		{
			JLabel label;

			ButtonStyler.accentLabel (label = new JLabel ("Algorithm:"));
			add (label);
		}
		{
			algorithmBox = new JComboBox ();
			algorithmBox.setEditable (true);
			algorithmBox.setToolTipText ("Select key generation algorithm");
			algorithmBox.addItem ("RSA");
			algorithmBox.addItem ("DSA");
			algorithmBox.addItem ("DH");
			algorithmBox.addItem ("EC");
			add (algorithmBox);
		}
		{
			JLabel label;

			ButtonStyler.accentLabel (label = new JLabel ("Key Length:"));
			add (label);
		}
		// 2048 passes for RSA, DSA and DH but fails for EC, whose lengths must be one of seven
		// curve sizes, so picking EC without changing this field shows a validation error.
		keyLengthField = new JTextField ("2048");
		add (keyLengthField, "spanx 2, wrap, growx");
		{
			Button generate;

			(generate = new Button ("Generate")).setFont (new Font ("Tahoma", Font.PLAIN, 12));
			generate.addActionListener (new GenerateListener (this));
			add (generate);
		}
		{
			// Hidden until GenerateListener shows it and hidden again by runGeneration; it is
			// indeterminate because generation reports no progress.
			progressBar = new JProgressBar ();
			progressBar.setVisible (false);
			progressBar.setStringPainted (true);
			progressBar.setString ("..::Generating keys::..");
			progressBar.setIndeterminate (true);
			add (progressBar, "spanx 3, growx");
		}
		okButton = new JButton ("OK");
		okButton.setFont (new Font ("Tahoma", Font.PLAIN, 12));
		okButton.addActionListener (new KeyDialogCloseListener (this));
		add (okButton, "right");
		pack ();
	}
	/**
	 * Null until the first Generate click, and after that the last thread started;
	 * GenerateListener and KeyDialogCloseListener both read it.
	 */
	KeyGenThread generatorThread = null;
	JTextField keyLengthField;
	private JButton okButton;
	JProgressBar progressBar;

	public static void generateKeys (String algorithm, int keyLength) throws IOException, NoSuchAlgorithmException, NoSuchProviderException
	{
		PrivateKey privateKey;
		PublicKey publicKey;

		// Validation comes first so the default branch below only ever sees "rsa", and a null
		// algorithm fails here with IllegalArgumentException rather than at toLowerCase.
		validateSettings (algorithm, keyLength);
		// Lowercasing matches the case-insensitive checks in validateSettings, so "Ec" reaches the
		// "ec" branch.
		switch (algorithm.toLowerCase ())
		{
			case "dh":
			{
				KeyPairGenerator keyGen;

				keyGen = KeyPairGenerator.getInstance ("DH");
				// A size the provider does not accept makes initialize throw
				// InvalidParameterException, which is unchecked; runGeneration catches it as
				// Exception.
				keyGen.initialize (keyLength);
				{
					KeyPair keys;

					keys = keyGen.generateKeyPair ();
					privateKey = keys.getPrivate ();
					publicKey = keys.getPublic ();
				}
				break;
			}
			case "dsa":
			{
				KeyPairGenerator keyGen;

				// Both the generator and the random source are requested from a named provider; if
				// either is missing, the call throws NoSuchProviderException or
				// NoSuchAlgorithmException, which this method declares.
				keyGen = KeyPairGenerator.getInstance ("DSA", "SUN");
				keyGen.initialize (keyLength, SecureRandom.getInstance ("SHA1PRNG", "SUN"));
				{
					KeyPair keys;

					keys = keyGen.generateKeyPair ();
					privateKey = keys.getPrivate ();
					publicKey = keys.getPublic ();
				}
				break;
			}
			case "ec":
			{
				String ec;

				ec = "sect409k1";
				// Maps a bit length to a named curve, for example 256 to secp256r1 (the curve of that size
				// that Java 17 still has). Validation has
				// already limited EC lengths to seven values, so the default branch only receives
				// 409, which gives sect409k1.
				switch (keyLength)
				{
					case 163:
						ec = "sect163k1";
						break;
					case 192:
						ec = "secp192k1";
						break;
					case 224:
						ec = "secp224k1";
						break;
					case 233:
						ec = "sect233k1";
						break;
					case 256:
						ec = "secp256r1";
						break;
					case 571:
						ec = "sect571k1";
						break;
					default:
						ec = "sect409k1";
						break;
				}
				{
					ECGenParameterSpec spec;

					spec = new ECGenParameterSpec (ec);
					// Curve or provider lookup errors are logged and then rethrown as
					// IllegalArgumentException, so runGeneration shows this branch's readable
					// message.
					try
					{
						KeyPairGenerator keyGen;

						keyGen = KeyPairGenerator.getInstance ("EC", "SunEC");
						keyGen.initialize (spec);
						{
							KeyPair keys;

							keys = keyGen.genKeyPair ();
							privateKey = keys.getPrivate ();
							publicKey = keys.getPublic ();
						}
					}
					catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException exception)
					{
						SipLogger.logException (exception);
						throw new IllegalArgumentException ("The selected EC curve is not supported by this Java installation.", exception);
					}
				}
				break;
			}
			default:
			{
				KeyPairGenerator keyGen;

				keyGen = KeyPairGenerator.getInstance ("RSA");
				keyGen.initialize (keyLength);
				{
					KeyPair keys;

					keys = keyGen.generateKeyPair ();
					privateKey = keys.getPrivate ();
					publicKey = keys.getPublic ();
				}
				break;
			}
		}
		// The path is relative to the working directory; the mkdirs result is ignored, and if the
		// directory is missing the FileOutputStream below throws IOException.
		new File ("./security").mkdirs ();
		{
			String encodedPrivate;
			FileOutputStream outputStream;
			byte privateBytes[];
			byte publicBytes[];
			int i;

			// The key is PKCS#8, so the header is the generic "-----BEGIN PRIVATE KEY-----" whatever
			// the algorithm; existing private.pem and public.pem files are overwritten.
			encodedPrivate = Base64.getEncoder ().encodeToString (privateKey.getEncoded ());
			outputStream = new FileOutputStream ("./security/private.pem");
			outputStream.write ("-----BEGIN PRIVATE KEY-----\n".getBytes ());
			privateBytes = encodedPrivate.getBytes ();
			i = 0;
			// Writes one byte at a time and a newline after every 64th byte except the last, so
			// the footer's leading newline ends the final line; for example, 130 characters give
			// lines of 64, 64 and 2.
			while (i < privateBytes.length)
			{
				outputStream.write (privateBytes[i++]);
				// Break the Base64 text into lines of 64 characters
				if (i % 64 == 0 && i != privateBytes.length)
				{
					outputStream.write ('\n');
				}
			}
			outputStream.write ("\n-----END PRIVATE KEY-----\n".getBytes ());
			outputStream.close ();
			// Uses the same 64-character wrapping and a generic header too.
			publicBytes = Base64.getEncoder ().encodeToString (publicKey.getEncoded ()).getBytes ();
			outputStream = new FileOutputStream ("./security/public.pem");
			outputStream.write ("-----BEGIN PUBLIC KEY-----\n".getBytes ());
			i = 0;
			while (i < publicBytes.length)
			{
				outputStream.write (publicBytes[i++]);
				if (i % 64 == 0 && i != publicBytes.length)
				{
					outputStream.write ('\n');
				}
			}
			outputStream.write ("\n-----END PUBLIC KEY-----\n".getBytes ());
			outputStream.close ();
		}
	}

	/**
	 * Runs on KeyGenThread. Any exception, including the IllegalArgumentException from validation
	 * or curve lookup, is logged and its message shown. Message dialogs and progress bar changes
	 * go through invokeLater because Swing components must be touched on the event thread, and the
	 * finally block queues the hiding of the bar whether generation succeeded or failed.
	 */
	final void runGeneration (final String algorithm, final int keyLength)
	{
		try
		{
			generateKeys (algorithm, keyLength);
			SwingUtilities.invokeLater (() ->
			{
				JOptionPane.showMessageDialog (KeyPairDialog.this, "Key pair saved to ./security.", "Key generation", JOptionPane.INFORMATION_MESSAGE);
			});
		}
		catch (Exception exception)
		{
			SipLogger.logException (exception);
			SwingUtilities.invokeLater (() ->
			{
				JOptionPane.showMessageDialog (KeyPairDialog.this, "Key generation failed: " + exception.getMessage (), "Key generation", JOptionPane.ERROR_MESSAGE);
			});
		}
		finally
		{
			SwingUtilities.invokeLater (() ->
			{
				progressBar.setVisible (false);
			});
		}
	}

	/**
	 * Throws IllegalArgumentException with a message shown to the user; it is called before the
	 * thread starts and again inside generateKeys. For RSA, DSA and DH the range is 512 to 16384
	 * inclusive, so 1024 passes and 256 fails. For EC only the seven listed curve sizes pass.
	 */
	static void validateSettings (String algorithm, int keyLength)
	{
		// && binds tighter than ||, so this reads: null, or none of the four names; a null
		// algorithm short-circuits, so the later tests never dereference it.
		if (algorithm == null
				|| !algorithm.equalsIgnoreCase ("RSA")
				&& !algorithm.equalsIgnoreCase ("DSA")
				&& !algorithm.equalsIgnoreCase ("DH")
				&& !algorithm.equalsIgnoreCase ("EC"))
		{
			throw new IllegalArgumentException ("Choose RSA, DSA, DH, or EC.");
		}
		if (!algorithm.equalsIgnoreCase ("EC") && (keyLength < 512 || keyLength > 16384))
		{
			throw new IllegalArgumentException ("Key length must be between 512 and 16384 bits.");
		}
		if (algorithm.equalsIgnoreCase ("EC")
				&& keyLength != 163
				&& keyLength != 192
				&& keyLength != 224
				&& keyLength != 233
				&& keyLength != 256
				&& keyLength != 409
				&& keyLength != 571)
		{
			throw new IllegalArgumentException ("EC key length must be 163, 192, 224, 233, 256, 409, or 571 bits.");
		}
	}
}
