package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Hex helpers of the licence code: toHex writes bytes as lower-case hex, and hexDigest does the
 * same for the SHA-256 digest of the bytes.
 */
final class Fingerprint
{
	private Fingerprint ()
	{
	}

	static String toHex (byte[] bytes)
	{
		return HexFormat.of ().formatHex (bytes);
	}

	static String hexDigest (byte[] bytes)
	{
		try
		{
			return toHex (MessageDigest.getInstance ("SHA-256").digest (bytes));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform has SHA-256.
			throw new IllegalStateException (e);
		}
	}
}
