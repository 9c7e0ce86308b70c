/*
 * Writes a key to a file as the lower-case hex text that Verifier.cypher produces. Any failure is
 * logged and turned into a false return rather than thrown.
 */
package oracle.sysman.eml.sec.util;

import java.io.FileOutputStream;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.Category;

public class Obfuscate implements SecConstants {

	public static final Category m_log = Category.getInstance("sec.Obfuscate");

	/** Writes the key, cyphered by Verifier, to file; false when it could not be written. */
	public static boolean storeObfuscatedKey(String file, String key) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(Verifier.cypher(key).getBytes());
			} finally {
				// Closing in finally releases the file even when the write throws, and that error
				// still ends in the false return.
				fos.close();
			}
			return true;
		} catch (Exception e) {
			m_log.error("storeObfuscatedKey: " + file + ": " + e);
			return false;
		}
	}
}
