/*
 * Starts the web app from src/main/webapp under /em in an embedded Jetty server, once for the
 * class, and calls it over HTTP as agents and a browser do. call returns the status code and body
 * as one string and keeps the content type in s_type. register performs the two-step genwallet
 * exchange, init then auth, which stores an agent key and writes the agent's wallet under WALLETS.
 * Passwords get descriptions starting with 'webapp test ' and agent hosts end in example.com, so
 * cleanUp removes exactly the rows the tests add.
 */
package oracle.sysman.eml.sec.svlt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Locale;

import oracle.sysman.test.Fixture;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web app at /em (src/main/webapp) as agents and a browser call it. */
public class WebAppTest
{
	/**
	 * Wallet folder under ORACLE_HOME, with one subfolder per agent host.
	 */
	private static final String WALLETS = "j2ee/OC4J_EM/applications/em/em/wallets/";
	private static Server s_server;
	private static File s_oh;
	private static String s_url;
	/**
	 * Content type of the last response; it is shared static state, so tests read it right after
	 * their call.
	 */
	private static String s_type;

	@BeforeClass
	public static void start() throws Exception
	{
		s_oh = Fixture.oracleHome();
		// Set before the server starts so the app sees the fixture home; stop clears it again.
		System.setProperty("ORACLE_HOME", s_oh.toString());
		WebAppContext app = new WebAppContext("src/main/webapp", "/em");
		app.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		// The app loads classes from the test's class path before its own WEB-INF.
		app.setParentLoaderPriority(true);
		// A failure while the app starts makes start throw, instead of the server running with the
		// app unavailable.
		app.setThrowUnavailableOnStartupException(true);
		// Port 0 lets the system pick a free port, read back from the connector to build s_url.
		s_server = new Server(0);
		s_server.setHandler(app);
		s_server.start();
		s_url = "http://localhost:" + ((ServerConnector)s_server.getConnectors()[0]).getLocalPort() + "/em/";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		s_server.stop();
		System.clearProperty("ORACLE_HOME");
	}

	@After
	public void cleanUp() throws Exception
	{
		Fixture.update("delete from mgmt_ipw where description like 'webapp test %'");
		Fixture.update("delete from mgmt_agent_keys where agent_host like 'agent%.example.com'");
	}

	/** "code body" of a request (body bytes as ISO-8859-1 characters); s_type: its content type. */
	private static String call(String method, String path) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL(s_url + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept-Language", "en-US");
		int code = c.getResponseCode();
		s_type = c.getContentType();
		// For statuses of 400 and above the body is in the error stream, since getInputStream
		// throws for them.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		// ISO-8859-1 maps each byte to exactly one char, so binary wallet bytes compare exactly
		// with the file's content.
		return code + " " + new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	private static String get(String path) throws Exception
	{
		return call("GET", path);
	}

	private static String md5(String s) throws Exception
	{
		// %032x pads to 32 hex digits, keeping the leading zeros that BigInteger drops; getBytes
		// uses the platform charset.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())));
	}

	/** Adds a registration password (description "webapp test PWD"); returns its index. */
	private static String addIpw(String pwd, String type, Date expiry) throws Exception
	{
		// The index is the MD5 of the password's MD5, and md5(pwd) is what register sends on as
		// md5pwd.
		String index = md5(md5(pwd));
		// Columns are index, MD5, description, type and expiry; a null expiry shows as not
		// expiring on rpwadmin.
		Fixture.update("insert into mgmt_ipw values (?, ?, ?, ?, ?)", index, md5(pwd), "webapp test " + pwd, type, expiry);
		return index;
	}

	/** An agent's registration: init with a new seed, then auth with MD5(md5pwd + OMS seed). */
	private static String register(String md5pwd, String index, String host, String port) throws Exception
	{
		// nanoTime keeps each seed distinct within the run.
		String seed = "seed" + System.nanoTime();
		// substring(4) drops the "200 " status prefix, and trim drops the trailing newline.
		String omsSeed = get("genwallet?reqstatus=init&agentseed=" + seed).substring(4).trim();
		// agentAuth is the MD5 of the stored MD5 joined with the server's seed, and pwdSelect
		// picks the row by its index.
		return get("genwallet?reqstatus=auth&agentseed=" + seed + "&agentAuth=" + md5(md5pwd + omsSeed)
			+ "&pwdSelect=" + index + "&host=" + host + "&port=" + port);
	}

	private static boolean ipwExists(String index) throws Exception
	{
		return !Fixture.query("select 1 from mgmt_ipw where ipw_index = ?", index).isEmpty();
	}

	/** Waits up to 2 s for a sent file to go (the servlet deletes it after the response). */
	private static boolean gone(File file) throws Exception
	{
		// At most 100 polls of 20 ms, about 2 s in all.
		for (int i = 0; i < 100 && file.exists(); i++)
			Thread.sleep(20);
		return !file.exists();
	}

	@Test
	public void statusPage() throws Exception
	{
		assertTrue(get("genwallet").contains("GenWallet Servlet activated"));
	}

	@Test
	public void initSendsOneSeedLine() throws Exception
	{
		// init answers status 200 and a single line of word characters.
		assertTrue(get("genwallet?reqstatus=init&agentseed=S1").matches("200 \\w+\n"));
	}

	@Test
	public void authStoresKeyAndWritesWallet() throws Exception
	{
		String index = addIpw("tulip7", "persistent", null);
		// A persistent password stays after use, while a key row and a non-empty ewallet.p12 for
		// the host appear.
		assertEquals("200 AUTHOK\n", register(md5("tulip7"), index, "agent1.example.com", "3872"));
		assertEquals(1, Fixture.query("select agent_key from mgmt_agent_keys where agent_host = ? and agent_port = ?",
			"agent1.example.com", "3872").size());
		assertTrue(new File(s_oh, WALLETS + "agent1.example.com/ewallet.p12").length() > 0);
		assertTrue(ipwExists(index));
	}

	@Test
	public void oneTimePasswordIsRemoved() throws Exception
	{
		String index = addIpw("daisy8", "one-time", Date.valueOf("2099-12-31"));
		assertEquals("200 AUTHOK\n", register(md5("daisy8"), index, "agent2.example.com", "1830"));
		// A one-time password's row is deleted on success, so the same registration fails the next
		// time.
		assertFalse(ipwExists(index));
		assertEquals("200 AUTHERROR\n", register(md5("daisy8"), index, "agent2.example.com", "1830"));
	}

	@Test
	public void authRefused() throws Exception
	{
		String index = addIpw("poppy9", "persistent", null);
		String expired = addIpw("aster5", "persistent", Date.valueOf("2001-01-01"));
		// A wrong password, an unknown index and a past expiry all give AUTHERROR.
		assertEquals("200 AUTHERROR\n", register(md5("wrong"), index, "agent3.example.com", "1830"));
		assertEquals("200 AUTHERROR\n", register(md5("poppy9"), md5("unknown"), "agent3.example.com", "1830"));
		assertEquals("200 AUTHERROR\n", register(md5("aster5"), expired, "agent3.example.com", "1830"));
		File emctl = new File(s_oh, "bin/emctl");
		File moved = new File(s_oh, "bin/emctl.moved");
		// Without bin/emctl the wallet cannot be made and the reply names the missing file; the
		// finally renames it back for the other tests.
		assertTrue(emctl.renameTo(moved));
		try {
			assertEquals("200 File " + emctl + " does not exist to generate wallet\n",
				register(md5("poppy9"), index, "agent3.example.com", "1830"));
		} finally {
			moved.renameTo(emctl);
		}
	}

	@Test
	public void hostAndPortCharacters() throws Exception
	{
		String index = addIpw("iris3", "persistent", null);
		// a host takes letters, digits, '.', '_' and '-'; a port digits only
		assertEquals("200 AUTHOK\n", register(md5("iris3"), index, "agent4_a-b.example.com", "1830"));
		String invalid = "200 Invalid character found in hostname/port\n";
		// A '/' in the host or a letter in the port gets the same message, and no key row is
		// stored for it.
		assertEquals(invalid, register(md5("iris3"), index, "agent5/x.example.com", "1830"));
		assertEquals(invalid, register(md5("iris3"), index, "agent5.example.com", "18a0"));
		assertTrue(Fixture.query("select 1 from mgmt_agent_keys where agent_host like 'agent5%'").isEmpty());
	}

	@Test
	public void queryGivesHttpsPortWhenPasswordInstalled() throws Exception
	{
		// Copies mgmt_ipw aside so the table can be emptied; the finally restores the rows and
		// drops the copy even when an assertion fails.
		Fixture.update("create table webapp_test_ipw as select * from mgmt_ipw");
		try {
			Fixture.update("delete from mgmt_ipw");
			// query answers -1 while no registration password exists and 1159 once one does.
			assertEquals("200 -1\n", get("genwallet?reqstatus=query"));
			addIpw("lotus1", "persistent", null);
			assertEquals("200 1159\n", get("genwallet?reqstatus=query"));
		} finally {
			Fixture.update("delete from mgmt_ipw where description like 'webapp test %'");
			Fixture.update("insert into mgmt_ipw select * from webapp_test_ipw");
			Fixture.update("drop table webapp_test_ipw");
		}
	}

	@Test
	public void walletDownload() throws Exception
	{
		File dir = new File(s_oh, WALLETS + "agent6.example.com");
		// A wallet in a folder whose name contains '~'; it must still exist after being requested.
		File odd = new File(s_oh, WALLETS + "agent6~x/ewallet.p12");
		odd.getParentFile().mkdirs();
		dir.mkdirs();
		Files.write(odd.toPath(), new byte[] {1});
		// All 256 byte values, so any byte changed in transfer fails the comparison.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)i;
		for (String name : new String[] {"ewallet.p12", "b64LocalCertificate.txt", "b64InternetCertificate.txt"}) {
			File file = new File(dir, name);
			boolean p12 = name.endsWith(".p12");
			Files.write(file.toPath(), p12 ? bytes : ("certificate " + name).getBytes());
			String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
			// Each of the three known names comes back with the file's bytes, .p12 as octet-stream
			// and the certificates as plain text, and the servlet deletes the file afterwards.
			assertEquals("200 " + body, get("wallets/agent6.example.com/" + name));
			assertTrue(s_type.startsWith(p12 ? "application/octet-stream" : "text/plain"));
			assertTrue(gone(file));
		}
		// Unknown names, a path with '..' and a '~' folder all get the WalletDispatch status page,
		// POST gets status 500, and none of these removes the files.
		assertTrue(get("wallets/agent6.example.com/other.txt").contains("WalletDispatch Servlet activated"));
		Files.write(new File(dir, "ewallet.p12").toPath(), bytes);
		assertTrue(get("wallets/agent6.example.com/../agent6.example.com/ewallet.p12").contains("WalletDispatch Servlet activated"));
		assertTrue(get("wallets/agent6~x/ewallet.p12").contains("WalletDispatch Servlet activated"));
		assertTrue(call("POST", "wallets/agent6.example.com/ewallet.p12").startsWith("500 "));
		assertTrue(new File(dir, "ewallet.p12").exists() && odd.exists());
	}

	@Test
	public void examplePage() throws Exception
	{
		String persistent = addIpw("lily2", "persistent", null);
		Date expiry = Date.valueOf("2099-03-04");
		String oneTime = addIpw("rose4", "one-time", expiry);
		String date = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(expiry);
		String page = get("rpwadmin");
		assertTrue(page, page.contains("<tr><td>" + persistent + "</td><td>webapp test lily2</td><td>Persistent</td><td>Does not expire</td></tr>"));
		assertTrue(page, page.contains("<tr><td>" + oneTime + "</td><td>webapp test rose4</td><td>One-time</td><td>" + date + "</td></tr>"));
		page = get("rpwadmin?rpwIndex=" + oneTime);
		assertTrue(page, page.contains("<tr><td>webapp test rose4</td><td>one-time</td><td>" + date + "</td></tr>"));
	}
}
