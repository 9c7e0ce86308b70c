/*
 * Helpers for the command-line security tools: console logging setup, MD5 hex digests through
 * Verifier, line-by-line password reading from standard input, and loading X.509 certificates from
 * a file. The password readers share one static BufferedReader under the class lock, so successive
 * calls read consecutive lines of the same input.
 */
package oracle.sysman.eml.sec.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Properties;

import oracle.sysman.util.crypt.Verifier;

import org.apache.log4j.PropertyConfigurator;

public class SecUtil implements SecConstants {

	// one reader for all prompts: a second reader would lose the lines the first one buffered
	private static BufferedReader s_stdin = null;

	/** log4j to the console; DEBUG with -Ddebug=true, else WARN. */
	public static void initLogging() {
		Properties prop = new Properties();
		prop.put("log4j.appender.STDOUT", "org.apache.log4j.ConsoleAppender");
		prop.put("log4j.appender.STDOUT.layout", "org.apache.log4j.PatternLayout");
		prop.put("log4j.appender.STDOUT.layout.ConversionPattern", "[%t] %-5p %c %x - %m%n");
		String debug = System.getProperty("debug");
		// Only the value true, in any letter case, turns on debug; a missing or different value
		// gives WARN.
		if (debug != null && debug.equalsIgnoreCase("true"))
			prop.put("log4j.rootCategory", "DEBUG, STDOUT");
		else
			prop.put("log4j.rootCategory", "WARN, STDOUT");
		PropertyConfigurator.configure(prop);
	}

	/** Lower-case hex MD5 of s, null when MD5 is unavailable. */
	public static String getMD5Str(String s) {
		try {
			// The digest covers the UTF-8 bytes of s alone; a null s throws NullPointerException
			// inside Verifier rather than returning null.
			return Verifier.getMD5String(new String[] { s });
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	public static String passwdRead(String prompt) throws IOException {
		return passwdRead(new String[] { prompt })[0];
	}

	/** Prints each non-empty prompt and reads one line of standard input for it. */
	public static synchronized String[] passwdRead(String[] prompts) throws IOException {
		if (s_stdin == null)
			s_stdin = new BufferedReader(new InputStreamReader(System.in));
		String[] values = new String[prompts.length];
		for (int i = 0; i < prompts.length; i++) {
			// A null or empty prompt prints nothing but still consumes one line, so values stay
			// aligned index for index with prompts.
			if (prompts[i] != null && prompts[i].length() > 0) {
				System.out.print(prompts[i] + ": ");
				System.out.flush();
			}
			// At end of input readLine gives null, which is stored as that value instead of
			// raising an error.
			values[i] = s_stdin.readLine();
		}
		return values;
	}

	/** The X.509 certificates of a PEM (or DER) file. */
	public static Certificate[] getCertificateList(String file) throws Exception {
		// generateCertificates accepts PEM or DER, including several certificates in one file. The
		// stream is closed in finally even when parsing throws.
		FileInputStream in = new FileInputStream(file);
		try {
			Collection certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			return (Certificate[]) certs.toArray(new Certificate[certs.size()]);
		} finally {
			in.close();
		}
	}
}
