/*
 * Runs the EmKeyUtil command line through Fixture.run, with ConfigDir and ORACLE_HOME set and the
 * repository password on standard input, and checks each option's exit code and a fragment of its
 * output. Key files hold KEY= followed by the key cyphered by Verifier, and the tests read
 * emoms.properties to see which file oracle.sysman.emkeyfile names. setUp saves the repository key
 * as hex and restoreEmKey writes it back, because tests remove or replace it.
 */
package oracle.sysman.eml.sec.rep;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.sysman.test.Fixture;
import oracle.sysman.util.crypt.Verifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** EmKeyUtil's options; the repository's emkey is put back after each test. */
public class EmKeyUtilTest {

	private File m_oh;
	private String m_conf;
	private String m_emKey;

	@Before
	public void setUp() throws Exception {
		m_oh = Fixture.oracleHome();
		m_conf = Fixture.configDir(m_oh);
		// Kept as hex text so restoreEmKey can rewrite the exact bytes with decode.
		m_emKey = Fixture.query("select encode(emkey,'hex') from mgmt_emkey").get(0).get(0);
	}

	@After
	public void restoreEmKey() throws Exception {
		Fixture.update("update mgmt_emkey set emkey = decode(?, 'hex')", m_emKey);
	}

	/** Runs EmKeyUtil with the repository password on standard input; checks exit code and message. */
	private void check(int exit, String message, String pwd, String... args) throws Exception {
		Fixture.Run r = Fixture.run(EmKeyUtil.class.getName(),
				new String[] { "ConfigDir=" + m_conf, "ORACLE_HOME=" + m_oh }, pwd + "\n", args);
		// The run's text is the assertion message, so a failure shows the tool's output.
		assertEquals(r.toString(), exit, r.exit);
		assertTrue(r.toString(), r.out.contains(message));
	}

	private String keyFileProperty() throws Exception {
		String text = Files.readString(Paths.get(m_conf, "emoms.properties"));
		// Keeps what follows oracle.sysman.emkeyfile= up to the line end; (?s) lets .* cross
		// lines. If the property is absent, the whole text comes back unchanged.
		return text.replaceAll("(?s).*oracle\\.sysman\\.emkeyfile=([^\n]*).*", "$1");
	}

	/** Writes KEY=<key cyphered by Verifier> to a file of the config folder; returns its path. */
	private String keyFile(String name, String key) throws Exception {
		Path file = Paths.get(m_conf, name);
		Files.writeString(file, "KEY=" + Verifier.cypher(key));
		return file.toString();
	}

	@Test
	public void verify() throws Exception {
		// Exit 2 while the key exists only in the repository; once a key file sits beside it the
		// tool exits 1 as not secure, and a wrong password also gives 1.
		check(2, "only in the repository", "sysman_pw", "-verify");
		keyFile("emkey.ora", m_emKey);
		check(1, "not secure", "sysman_pw", "-verify");
		check(1, "Invalid Password", "wrong", "-verify");
	}

	@Test
	public void configFromRepos() throws Exception {
		// -repos writes the repository key into emkey.ora in the config folder and points
		// emkeyfile at that file.
		check(0, "configured successfully", "sysman_pw", "-config", "-repos", "-no_emkeyfile", "x");
		Path file = Paths.get(m_conf, "emkey.ora");
		assertEquals(file.toString(), keyFileProperty());
		String text = Files.readString(file);
		assertTrue(text, text.matches("KEY=\\p{XDigit}+"));
		// The stored text decyphers to the repository key, compared ignoring case since hex case
		// may differ.
		assertTrue(Verifier.decypher(text.substring(4)).equalsIgnoreCase(m_emKey));
		check(2, "Invalid options", "sysman_pw", "-config", "-bogus");
	}

	@Test
	public void configEmKeyFile() throws Exception {
		String file = keyFile("first.ora", m_emKey);
		check(0, "configured successfully", "sysman_pw", "-config", "-emkeyfile", file, "x");
		assertEquals(file, keyFileProperty());
		// another key file than the configured one needs -force
		String other = keyFile("other.ora", m_emKey);
		// Naming another file than the configured one exits 1 with a hint about -force and leaves
		// the property as it was.
		check(1, "-force", "sysman_pw", "-config", "-emkeyfile", other, "x");
		assertEquals(file, keyFileProperty());
		check(0, "configured successfully", "sysman_pw", "-config", "-emkeyfile", other, "-force");
		assertEquals(other, keyFileProperty());
		// first.ora now holds another key than the repository's, so configuring it fails with a
		// message naming the file.
		keyFile("first.ora", "0".repeat(64));
		check(1, "in the file " + file + " is invalid", "sysman_pw", "-config", "-emkeyfile", file, "-force");
	}

	@Test
	public void configEmKey() throws Exception {
		// configDir ends with a separator, as the other tests' concatenations also assume, so the
		// file lands inside the config folder.
		String file = m_conf + "third.ora";
		// -emkey takes the cyphered key and writes it as KEY= text to the named file; a key that
		// decyphers to anything else than the repository's is refused.
		check(0, "configured successfully", "sysman_pw", "-config", "-emkey", file, "-force", Verifier.cypher(m_emKey));
		assertEquals("KEY=" + Verifier.cypher(m_emKey), Files.readString(Paths.get(file)));
		assertEquals(file, keyFileProperty());
		check(1, "emkey is invalid", "sysman_pw", "-config", "-emkey", file, "-force", Verifier.cypher("abc"));
	}

	@Test
	public void removeAndCopy() throws Exception {
		// no key file yet: the key stays in the repository
		check(1, "could not be removed", "sysman_pw", "-config", "-remove_from_repos");
		check(0, "configured successfully", "sysman_pw", "-config", "-repos", "-no_emkeyfile", "x");
		// Once a key file exists the column can be nulled; a second removal reports it already
		// gone, and -verify then passes.
		check(0, "has been removed", "sysman_pw", "-config", "-remove_from_repos");
		assertNull(Fixture.query("select emkey from mgmt_emkey").get(0).get(0));
		check(0, "already been removed", "sysman_pw", "-config", "-remove_from_repos");
		check(0, "configured properly.", "sysman_pw", "-verify");

		Path file = Paths.get(m_conf, "emkey.ora");
		String text = Files.readString(file);
		// A key file that does not match makes -verify exit 3 and -copy_to_repos fail; after the
		// saved text is put back, the copy succeeds and a repeat finds the key present.
		Files.writeString(file, "KEY=00");
		check(3, "not configured properly", "sysman_pw", "-verify");
		check(1, "could not be copied", "sysman_pw", "-config", "-copy_to_repos");
		Files.writeString(file, text);
		check(0, "has been copied", "sysman_pw", "-config", "-copy_to_repos");
		assertEquals(m_emKey, Fixture.query("select encode(emkey,'hex') from mgmt_emkey").get(0).get(0));
		check(0, "already present", "sysman_pw", "-config", "-copy_to_repos");
	}
}
