/*
 * Runs AgentKeyUtil, InsertIpwRow and InstallPassword through Fixture.run with the fixture's
 * emoms.properties, emd.properties and a cyphered root password, and returns only the exit code.
 * setUp saves and clears mgmt_ipw so each test starts with no registration password; tearDown
 * restores those rows and removes the test agent's key. Rows of mgmt_ipw are compared as index,
 * MD5 of the password, description, type and expiry, where the index is the MD5 of that MD5.
 */
package oracle.sysman.eml.sec.rep;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.test.Fixture;
import oracle.sysman.util.crypt.Verifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AgentKeyUtil, InsertIpwRow and InstallPassword; registration passwords there before are put back. */
public class SecRepToolsTest {

	/**
	 * expiry is cast to text so rows compare as strings and can be inserted back with a cast to
	 * date.
	 */
	private static final String IPW = "select ipw_index, ipw_md5, description, ipw_type, expiry::text from mgmt_ipw";

	private String m_conf;
	private List<List<String>> m_ipw;

	@Before
	public void setUp() throws Exception {
		m_conf = Fixture.configDir(Fixture.oracleHome());
		m_ipw = Fixture.query(IPW);
		Fixture.update("delete from mgmt_ipw");
	}

	@After
	public void tearDown() throws Exception {
		Fixture.update("delete from mgmt_ipw");
		for (List<String> row : m_ipw)
			Fixture.update("insert into mgmt_ipw values (?, ?, ?, ?, ?::date)", row.toArray());
		Fixture.update("delete from mgmt_agent_keys where agent_host = 'test-agent'");
	}

	private int run(Class main, String stdin, String... args) throws Exception {
		Fixture.Run r = Fixture.run(main.getName(), new String[] {
				"repositoryPropertiesFile=" + m_conf + "emoms.properties", "propertiesFile=" + m_conf + "emd.properties",
				"rootPassword=" + Verifier.cypher("sysman_pw") }, stdin, args);
		return r.exit;
	}

	private int installPassword(String pwd) throws Exception {
		// -noauth installs a password without authenticating first; the root password is passed
		// cyphered.
		return run(InstallPassword.class, null, "-noauth", "-pwd", pwd, "-root_pwd", Verifier.cypher("sysman_pw"));
	}

	@Test
	public void agentKeyStoreInRep() throws Exception {
		// -storeinrep takes host, port and the cyphered key and stores the plain key; no options,
		// a missing key or a key that is not hex give exit 1.
		assertEquals(0, run(AgentKeyUtil.class, null, "-storeinrep", "test-agent", "3872", Verifier.cypher("agent-key-1")));
		assertEquals(List.of(List.of("agent-key-1")),
				Fixture.query("select agent_key from mgmt_agent_keys where agent_host = 'test-agent' and agent_port = '3872'"));
		assertEquals(1, run(AgentKeyUtil.class, null));
		assertEquals(1, run(AgentKeyUtil.class, null, "-storeinrep", "test-agent", "3872"));
		assertEquals(1, run(AgentKeyUtil.class, null, "-storeinrep", "test-agent", "1", "nothex"));
	}

	@Test
	public void agentKeyStoreToAgent() throws Exception {
		String obf = Verifier.cypher("agent-key-1");
		assertEquals(0, run(AgentKeyUtil.class, null, "-storetoagent", obf));
		// -storetoagent writes the cyphered key unchanged to server/repoconn.ora in the config
		// folder.
		assertEquals(obf, Files.readString(Paths.get(m_conf, "server", "repoconn.ora")));
		assertEquals(1, run(AgentKeyUtil.class, null, "-storetoagent"));
		// the other options: the get options are accepted, an unknown one is not
		assertEquals(0, run(AgentKeyUtil.class, null, "-getfromrep"));
		assertEquals(0, run(AgentKeyUtil.class, null, "-getfromagent"));
		assertEquals(1, run(AgentKeyUtil.class, null, "-bogus"));
	}

	@Test
	public void insertIpwRow() throws Exception {
		// The arguments are password, description, type and expiry; leaving out the expiry gives
		// exit 1.
		assertEquals(0, run(InsertIpwRow.class, null, "reg-pw", "one agent", "one-time", "2099-12-31"));
		String md5 = SecUtil.getMD5Str("reg-pw");
		assertEquals(List.of(List.of(SecUtil.getMD5Str(md5), md5, "one agent", "one-time", "2099-12-31")), Fixture.query(IPW));
		assertEquals(1, run(InsertIpwRow.class, null, "reg-pw", "one agent", "one-time"));
	}

	@Test
	public void installPasswordNoAuth() throws Exception {
		// none installed: installs it
		assertEquals(0, installPassword("first"));
		String md5 = SecUtil.getMD5Str("first");
		// InstallPassword's row is persistent, has no expiry, and a description that names
		// localhost:8080.
		assertEquals(List.of(Arrays.asList(SecUtil.getMD5Str(md5), md5, "OMS:<localhost:8080>:Initial IPW", "persistent", null)),
				Fixture.query(IPW));
		// installed: checked against the rows, none added
		assertEquals(0, run(InstallPassword.class, "first\n" + Verifier.cypher("sysman_pw") + "\n", "-noauth"));
		// A password that matches no row gives exit 2, and no row is added.
		assertEquals(2, installPassword("other"));
		assertEquals(1, Fixture.query(IPW).size());
		// a row of InsertIpwRow matches until it expires
		run(InsertIpwRow.class, null, "later", "d", "one-time", "2099-01-01");
		assertEquals(0, installPassword("later"));
		run(InsertIpwRow.class, null, "later", "d", "one-time", "2000-01-01");
		assertEquals(2, installPassword("later"));
	}

	@Test
	public void installPasswordAuth() throws Exception {
		// -auth checks the repository password: exit 0 when right, 2 when wrong, and it is read
		// from standard input when -auth_pwd is absent.
		assertEquals(0, run(InstallPassword.class, null, "-auth", "-auth_pwd", "sysman_pw"));
		assertEquals(2, run(InstallPassword.class, null, "-auth", "-auth_pwd", "wrong"));
		assertEquals(0, run(InstallPassword.class, "sysman_pw\n", "-auth"));
	}

	@Test
	public void installPasswordSetPwd() throws Exception {
		// -set_pwd needs the right repository password and adds a row for each new password; a
		// wrong one adds nothing.
		assertEquals(2, run(InstallPassword.class, null, "-set_pwd", "-auth_pwd", "wrong", "-new_pwd", "n1"));
		assertEquals(0, Fixture.query(IPW).size());
		assertEquals(0, run(InstallPassword.class, null, "-set_pwd", "-auth_pwd", "sysman_pw", "-new_pwd", "n1"));
		assertEquals(0, run(InstallPassword.class, "sysman_pw\nn2\n", "-set_pwd"));
		// Ordering by the boolean ipw_md5 = MD5(n2) puts false first, so n1's row comes before
		// n2's.
		assertEquals(List.of(List.of(SecUtil.getMD5Str("n1")), List.of(SecUtil.getMD5Str("n2"))),
				Fixture.query("select ipw_md5 from mgmt_ipw order by ipw_md5 = ?", SecUtil.getMD5Str("n2")));
	}
}
