/*
 * Two import paths share readCertificate, which reports its own errors in a dialog and returns
 * null. importCertificate adds a certificate file as a new trusted entry to the truststore under
 * ./security, writing a temporary file first and moving it over the old store, so a failed write
 * leaves the existing truststore in place. importPrivateKey pairs a PEM private key with its
 * certificate, proves they match by signing and verifying test bytes, and only then writes both as
 * one key entry into a new PKCS12 keystore.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * <p>
 * Imports certificates: adds a foreign certificate to the local truststore,
 * or stores a private key together with its certificate in a keystore.
 * </p>
 */
public final class CertificateImporter {

	/**
	 * Adds a foreign certificate to the local truststore.
	 *
	 * @param path the path to the foreign certificate
	 *
	 * @return true if loading was successful, otherwise false.
	 */
	public static boolean importCertificate( String path ) {

		// isFile is false both for a missing path and for a folder.
		if ( !new File( path ).isFile() ) {
			ErrorDialogs.showErrorText( "Select a valid and existing"+
					" certificate file.", "Certificate Loading..." );

			return false;
		}

		X509Certificate certificate;

		try {
			certificate = readCertificate( path );
		}
		catch ( Exception e ) {
			ErrorDialogs.showError( e, "Certificate Loading..." );
			return false;
		}

		// readCertificate has already shown its error, so no second dialog follows.
		if ( certificate == null ) {
			return false;
		}

		try {
			KeyStore keyStore = KeyStore.getInstance( "PKCS12" );

			// start with an empty keystore; the existing truststore is loaded
			// into it if there is one
			keyStore.load( null, null );

			File truststoreFile = new File(
					"./security/SIPInspTruststore.jks" );

			if ( truststoreFile.isFile() ) {
				try ( FileInputStream truststoreInputStream =
						new FileInputStream( truststoreFile ) ) {

					// Loading replaces the empty contents with the stored entries; without a file
					// the empty store is kept, so the first import creates a new truststore.
					keyStore.load( truststoreInputStream,
							"SIPInspKeyStorePass".toCharArray() );
				}
			}
			// The folder has to exist before the temporary file is written into it.
			truststoreFile.getParentFile().mkdirs();
			// The alias is numbered by the current size, so a store with 3 entries gets "Entry_3".
			keyStore.setCertificateEntry( "Entry_" + keyStore.size(),
					certificate );

			// written to a temporary file first, then moved over the truststore
			File pendingFile = new File(
					truststoreFile.getPath() + ".tmp" );

			try ( OutputStream stream = new FileOutputStream( pendingFile ) ) {
				keyStore.store( stream, "SIPInspKeyStorePass".toCharArray() );
			}
			Files.move( pendingFile.toPath(), truststoreFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING );

			ErrorDialogs.showInfo(
					"Foreign certificate successfully added to truststore.",
					"Loading foreign certificate..." );
			return true;
		}
		catch ( Exception e ) {
			// Any failure removes the leftover temporary file; the truststore is only replaced by
			// the move, so it stays as it was.
			new File( "./security/SIPInspTruststore.jks.tmp" ).delete();
			ErrorDialogs.showError( e,
					"Truststore loading or update failed; the existing"+
							" truststore was not replaced." );
			return false;
		}
	}

	/**
	 * Reads an X509 certificate from a given certificate path.
	 *
	 * @param path the path to the certificate
	 *
	 * @return the X509 certificate or null on error
	 */
	private static X509Certificate readCertificate( String path ) {

		// Stays null when one of the caught exceptions occurs; each of them shows a dialog first.
		X509Certificate certificate = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
			try ( FileInputStream is = new FileInputStream( path ) ) {
				certificate =
						(X509Certificate)cf.generateCertificate( is );
			}
		}
		catch ( CertificateException e ) {
			ErrorDialogs.showError( e, "Loading Certificate..." );
		}
		catch ( FileNotFoundException e ) {
			ErrorDialogs.showError( e, "Loading Certificate..." );
		}
		catch ( IOException e ) {
			ErrorDialogs.showError( e, "Loading Certificate..." );
		}
		return certificate;
	}

	/**
	 * Loads a private key and the corresponding certificate and stores them
	 * in a new keystore file.
	 *
	 * @param keyPath the path to the private key
	 * @param certPath the certificate path
	 * @param outputPath the path of the keystore file to write
	 * @return true if adding certificate was successful
	 */
	public static boolean importPrivateKey( String keyPath,
			String certPath, String outputPath ) {

		File fCert = new File( certPath );
		File fKey = new File( keyPath );

		// at least one file does not exist as file or there was a folder
		// selected?
		// -> then do nothing
		if ( (!fCert.isFile()) || (!fKey.isFile()) ) {
			// Only logged, with no dialog, and false is returned.
			SipLogger.logWarning( "certificate: " + fCert.isFile() +
					"private key: " + fKey.isFile() );
			return false;
		}

		try {
			KeyStore keyStore = KeyStore.getInstance( "PKCS12" );

			// starts with an empty keystore
			keyStore.load( null, null );

			X509Certificate certificate = readCertificate( certPath );

			// Turning null into an exception sends it to the common catch below, which shows the
			// message.
			if ( certificate == null ) {
				throw new CertificateException(
						"The selected certificate could not be read." );
			}
			// The chain holds only this one certificate.
			Certificate[] chain = new Certificate[1];
			chain[0] = certificate;

			// Exceptions from reading the PEM file also go to the common catch.
			PrivateKey privateKey = PemKeyReader.readPrivateKey( keyPath );

			if ( !( certificate instanceof X509Certificate ) ) {
				throw new CertificateException(
						"The selected certificate is not an X.509"+
								" certificate." );
			}
			PrivateKey key = privateKey;

			// a test signature with the key, verified with the certificate,
			// shows whether the two belong together
			String algorithm;

			// The key's algorithm picks the matching SHA-256 signature, RSA giving SHA256withRSA;
			// any other key type, such as a DiffieHellman key from PemKeyReader, is rejected.
			switch ( key.getAlgorithm().toUpperCase() ) {

			case "RSA":
				algorithm = "SHA256withRSA";
				break;
			case "EC":
				algorithm = "SHA256withECDSA";
				break;
			case "DSA":
				algorithm = "SHA256withDSA";
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported private key algorithm for a"
								+" certificate: " + key.getAlgorithm() );
			}

			byte[] testData =
					"Callprobe certificate key check".getBytes(
							StandardCharsets.UTF_8 );

			Signature signature =
					Signature.getInstance( algorithm );

			signature.initSign( key );
			signature.update( testData );

			byte[] sign = signature.sign();
			Signature verification = Signature.getInstance(
					algorithm );

			verification.initVerify(
					((X509Certificate)certificate).getPublicKey() );

			verification.update( testData );

			// A key from another pair gives a signature that the certificate's public key does not
			// verify, which ends the import with the mismatch message.
			if ( !verification.verify( sign ) ) {
				throw new IllegalArgumentException(
						"The selected certificate and private key do"+
								" not match." );
			}

			// The key entry is protected with the same password as the keystore file, under one
			// fixed alias.
			keyStore.setKeyEntry( "CallprobeKeyAlias",
					privateKey, "SIPInspKeyStorePass".toCharArray(), chain );
			File target = new File( outputPath );

			File keyFolder = target.getParentFile();

			// A bare file name has no parent, and the file is then written in the working folder.
			if ( keyFolder != null ) {
				keyFolder.mkdirs();
			}

			// FileOutputStream overwrites an existing file at the output path directly, without a
			// temporary file.
			try ( OutputStream stream = new FileOutputStream( target ) ) {
				keyStore.store( stream, "SIPInspKeyStorePass".toCharArray() );
			}
			return true;
		}
		catch ( Exception e ) {
			// The message text comes from the exception and is also logged; false tells the caller
			// nothing was written.
			ErrorDialogs.showInfo( "Failed to add certificate:"+
			System.lineSeparator() + e.getMessage(), "Import Certificate" );
			SipLogger.logException( e );
			return false;
		}
	}

} // end of CertificateImporter
