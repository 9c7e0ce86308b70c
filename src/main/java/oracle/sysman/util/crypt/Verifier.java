/*
 * Shared crypto helpers: reversible AES encoding under a fixed built-in key, one AES cipher
 * factory that Crypt reuses, MD5 over concatenated strings, random seeds, and the agent key.
 * cypher and decypher are inverses for any string that cypher produced.
 */
package oracle.sysman.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Obfuscation of the passwords and keys that are passed on command lines and kept in files, and
 * the MD5 digests of registration passwords and agent keys. All output is lower-case hex.
 */
public class Verifier {

	// fixed built-in key: cypher is an obfuscation that the data formats need, not a secret
	private static final byte[] OBF_KEY = "sec.obfuscation!".getBytes(StandardCharsets.US_ASCII);

	public static String cypher(String value) throws Exception {
		return HexFormat.of().formatHex(aes(Cipher.ENCRYPT_MODE, OBF_KEY).doFinal(
				value.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decypher(String value) throws Exception {
		return new String(aes(Cipher.DECRYPT_MODE, OBF_KEY).doFinal(HexFormat.of().parseHex(value)),
				StandardCharsets.UTF_8);
	}

	/** AES cipher under key, shared with Crypt. */
	static Cipher aes(int mode, byte[] key) throws Exception {
		// With ECB and PKCS5 padding, the output length is the UTF-8 length rounded up to the next
		// multiple of 16 bytes, and hex doubles it. For example, 5 bytes give 32 hex characters
		// and 16 bytes give 64.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	/** MD5 of the concatenated elements, lower-case hex. */
	public static String getMD5String(String[] elements) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Elements are fed in back to back with no separator, so {ab, c} and {a, bc} give the same
		// digest; a null element throws NullPointerException.
		for (int i = 0; i < elements.length; i++)
			md.update(elements[i].getBytes(StandardCharsets.UTF_8));
		return HexFormat.of().formatHex(md.digest());
	}

	public static String generateSeedStr() {
		byte[] seed = new byte[16];
		new SecureRandom().nextBytes(seed);
		// Sixteen random bytes become a 32-character hex string.
		return HexFormat.of().formatHex(seed);
	}

	/** The agent key that both sides derive from the two seeds and the registration password MD5. */
	public static String generateAgtKey(String agentSeed, String omsSeed, String md5Pwd)
			throws NoSuchAlgorithmException {
		// The result is the MD5 of the three strings joined in this order, so both sides must pass
		// the seeds in the same order.
		return getMD5String(new String[] { agentSeed, omsSeed, md5Pwd });
	}
}
