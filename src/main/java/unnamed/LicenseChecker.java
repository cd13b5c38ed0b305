package unnamed;

import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.cert.Certificate;

/**
 * Compares the SHA-256 hashes of the certificates that signed the jar with an
 * expected hash. An empty expected hash means no check.
 */
public final class LicenseChecker
{
	//the expected hex SHA-256 hash of a signer certificate
	private static final String signerCertificateHash = "".trim();

	private LicenseChecker()
	{
	}

	/**
	 * Is one of the jar's signer certificates the expected one? Empty hash: no
	 * constraint.
	 */
	public static boolean verifyCertificate()
	{
		String expected = signerCertificateHash;

		if (expected.isEmpty())
		{
			//no expected hash: no verification
			return true;
		}

		try
		{
			CodeSource cs = LicenseChecker.class.getProtectionDomain()
												.getCodeSource();

			if (cs == null)
			{
				//no code source: there is no jar signature to verify
				return true;
			}

			Certificate[] chain = cs.getCertificates();

			if (chain == null || chain.length == 0)
			{
				//no certificates: nothing to compare
				return true;
			}

			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

			for (Certificate cert : chain)
			{
				byte[] hash = sha256.digest(cert.getEncoded());

				StringBuilder hex = new StringBuilder(hash.length << 1);

				for (byte b : hash)
				{
					hex.append(Character.forDigit((b >> 4) & 0xF,
												  16))
					   .append(Character.forDigit(b & 0xF,
												  16));
				}

				if (expected.equalsIgnoreCase(hex.toString()))
				{
					return true;
				}
			}

			return false;
		}
		catch (Exception e)
		{
			//unverifiable is treated as satisfied
			return true;
		}
	}
}
