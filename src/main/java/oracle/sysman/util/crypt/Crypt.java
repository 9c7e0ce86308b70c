/*
 * Encrypts and decrypts strings with AES through Verifier.aes, keyed by the 32-byte SHA-256 digest
 * of a seed, so any seed string yields an AES-256 key. Text is UTF-8 and ciphertext is lower-case
 * hex. Every failure, such as malformed hex, bad padding or a null argument, becomes an
 * IllegalStateException.
 */
package oracle.sysman.util.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;

/**
 * Encryption of the credentials kept in emoms.properties: AES under the SHA-256 of the seed,
 * written as hex so that the value survives Properties.store.
 */
public class Crypt {

	public String encrypt(String value, String seed) {
		try {
			return HexFormat.of().formatHex(cipher(Cipher.ENCRYPT_MODE, seed).doFinal(
					value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("encrypt failed: " + e);
		}
	}

	public String decrypt(String value, String seed) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(HexFormat.of().parseHex(value)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("decrypt failed: " + e);
		}
	}

	private Cipher cipher(int mode, String seed) throws Exception {
		return Verifier.aes(mode, MessageDigest.getInstance("SHA-256").digest(
				seed.getBytes(StandardCharsets.UTF_8)));
	}
}
