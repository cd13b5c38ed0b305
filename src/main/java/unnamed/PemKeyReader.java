/*
 * Reads a PEM file line by line, takes the word between BEGIN and PRIVATE KEY as the key
 * algorithm, joins the lines up to the matching END line and decodes them from Base64 as a PKCS8
 * key. With a named algorithm only that key factory is used; otherwise RSA, DSA, DiffieHellman and
 * EC are tried in that order.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Reads a PEM formatted private key file, whose Base64 part holds a PKCS8
 * DER encoded key, and provides the private key instance that can be added
 * to a keystore.
 * </p>
 */
public final class PemKeyReader {

	/**
	 * Reads a PEM formatted private key file and returns a
	 * {@link PrivateKey} which can then be added to a keystore.
	 *
	 * @param pemPath the path to pem file
	 *
	 * @return the private key
	 *
	 * @throws IOException              on file processing error
	 * @throws NoSuchAlgorithmException when the key algorithm is not known
	 * @throws InvalidKeySpecException  when the key cannot be decoded
	 */
	public static PrivateKey readPrivateKey( String pemPath ) throws
	IOException, NoSuchAlgorithmException, InvalidKeySpecException {

		File f = new File( pemPath );
		BufferedReader br = new BufferedReader( new FileReader( f ) );
		String s = br.readLine();
		StringBuilder builder = new StringBuilder();
		boolean inKey = false;
		String algorithm = null;

		while ( s != null ) {

			if ( ( !inKey ) ) {

				// Lines before the header, such as comments or another PEM block, are skipped.
				if ( s.startsWith( "-----BEGIN " ) && s.endsWith(
						" PRIVATE KEY-----" ) ) {
					inKey = true;
					// start of key part
					String pattern = "(?<=-----BEGIN )(.*)(?= PRIVATE KEY-----)";

					Matcher m = Pattern.compile( pattern ).matcher( s );

					// Should more than one match be found, the last one wins.
					while ( m.find() ) {
						// transmitted algorithm in the pem part
						algorithm = m.group( 1 );
					}
				}
			}
			else {

				if ( s.startsWith( "-----END " ) &&
						s.endsWith( " PRIVATE KEY-----" ) ) {
					// Reading stops at the first END line; anything after it in the file is
					// ignored.
					break;

				}
				else {
					// Lines are joined without line breaks because the basic Base64 decoder
					// rejects them.
					builder.append( s );
				}
			}
			s = br.readLine();
		}
		br.close();
		// Decodes the Base64 part. Subsequently this part is a DER encoded PKCS8 Structure
		byte[] decoded = Base64.getDecoder().decode(
				builder.toString() );

		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(
				decoded );

		// A failure with the named algorithm goes straight to the caller, without trying the
		// others.
		if ( algorithm != null ) {
			return KeyFactory.getInstance(
					algorithm ).generatePrivate( spec );
		}
		// decode the key algorithm naively

		try {
			// The empty catch below lets the next algorithm be tried.
			return KeyFactory.getInstance(
					"RSA" ).generatePrivate( spec );
		}
		catch ( InvalidKeySpecException e ) {
		}

		try {
			return KeyFactory.getInstance(
					"DSA" ).generatePrivate( spec );
		}
		catch ( InvalidKeySpecException e ) {
		}

		try {
			return KeyFactory.getInstance(
					"DiffieHellman" ).generatePrivate( spec );
		}
		catch ( InvalidKeySpecException e ) {
		}
		// EC is the last try; its exception goes to the caller.
		return KeyFactory.getInstance(
				"EC" ).generatePrivate( spec );
	}

} // end of PemKeyReader
