/*
 * Runs the RepRootCert command line with console mode CENTRAL and the fixture's emoms.properties,
 * checking exit codes, the CA row in mgmt_ca and the PEM file that -generateCert writes. setUp
 * saves every stored CA row as hex text and empties the table so each test starts without a CA,
 * and tearDown puts the saved rows back with decode. generate stores a CA under password ca_pw,
 * which the other tests then display, save and check.
 */
package oracle.sysman.eml.sec.rep;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;

import oracle.sysman.eml.sec.util.SecUtil;
import oracle.sysman.test.Fixture;
import oracle.sysman.util.crypt.Verifier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RepRootCert's options; a CA stored before is put back. */
public class RepRootCertTest {

	/**
	 * Key and certificate come back as hex so they survive the round trip through text; the column
	 * order matches the insert in tearDown.
	 */
	private static final String CA = "select encode(ca_key, 'hex'), ca_pwd, encode(ca_cert, 'hex') from mgmt_ca";

	private File m_oh;
	/** The folder -generateCert writes b64certificate.txt to. */
	private File m_dir;
	private List<List<String>> m_ca;

	@Before
	public void setUp() throws Exception {
		m_oh = Fixture.oracleHome();
		m_dir = new File(m_oh, "ca");
		m_ca = Fixture.query(CA);
		Fixture.update("delete from mgmt_ca");
	}

	@After
	public void tearDown() throws Exception {
		Fixture.update("delete from mgmt_ca");
		// The constant 1 fills the first column, and each saved row supplies key, password and
		// certificate in order.
		for (List<String> row : m_ca)
			Fixture.update("insert into mgmt_ca values (1, decode(?, 'hex'), ?, decode(?, 'hex'))", row.toArray());
	}

	private Fixture.Run run(String stdin, String... args) throws Exception {
		return Fixture.run(RepRootCert.class.getName(), new String[] { "emConsoleMode=CENTRAL",
				"repositoryPropertiesFile=" + Fixture.configDir(m_oh) + "emoms.properties" }, stdin, args);
	}

	/** Runs -generateCert into m_dir with password ca_pw; returns the exit code. */
	private int generate(String reset) throws Exception {
		// The argument goes to -resetKey, so a caller can ask for a stored CA to be replaced.
		return run(null, "-generateCert", "-dir", m_dir.getPath(), "-resetKey", reset, "-pwd", "ca_pw").exit;
	}

	/** The PEM text of the CA that generate stored. */
	private String pem() throws Exception {
		return Files.readString(new File(m_dir, "b64certificate.txt").toPath());
	}

	@Test
	public void generateCert() throws Exception {
		assertEquals(0, generate("false"));
		X509Certificate cert = (X509Certificate) SecUtil.getCertificateList(m_dir + "/b64certificate.txt")[0];
		// The certificate is self-signed and marked as a CA: it verifies with its own key, and
		// getBasicConstraints returns -1 only for certificates that are not CAs.
		cert.verify(cert.getPublicKey());
		assertTrue(cert.getBasicConstraints() >= 0);
		List<String> row = Fixture.query(CA).get(0);
		// The password is stored as given and the certificate column holds the DER encoding.
		assertEquals(List.of("ca_pw", HexFormat.of().formatHex(cert.getEncoded())), row.subList(1, 3));
		// the key is PKCS#8, encrypted under the password
		new PKCS8EncryptedPrivateKeyInfo(HexFormat.of().parseHex(row.get(0))).decryptPrivateKeyInfo(
				new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build("ca_pw".toCharArray()));

		// one is stored: replaced only with reset
		assertEquals(2, generate("false"));
		// Without options on the command line, the folder, the reset flag and the new password are
		// read from standard input, one per line in that order.
		assertEquals(0, run(m_dir + "\ntrue\nca_pw2\n", "-generateCert").exit);
		assertEquals("ca_pw2", Fixture.query(CA).get(0).get(1));
	}

	@Test
	public void displayCert() throws Exception {
		assertEquals(1, run(null, "-displayCert").exit);
		generate("false");
		Fixture.Run r = run(null, "-displayCert");
		assertEquals(0, r.exit);
		// -displayCert prints exactly the PEM text of b64certificate.txt; with no CA stored it
		// exits 1.
		assertEquals(pem(), r.out);
	}

	@Test
	public void saveCert() throws Exception {
		generate("false");
		// -saveCert reads the certificate with the root password it is given, not the configured one
		Path props = Paths.get(Fixture.configDir(m_oh), "emoms.properties");
		Files.writeString(props, Files.readString(props) + "\noracle.sysman.eml.mntr.emdRepPwd=wrong\n"
				+ "oracle.sysman.eml.mntr.emdRepPwdEncrypted=FALSE\n");
		assertEquals(1, run(null, "-displayCert").exit);
		File saved = new File(m_oh, "saved.pem");
		// -root_pwd takes the password cyphered by Verifier, so it works although the configured
		// password is now wrong.
		assertEquals(0, run(null, "-saveCert", "-cert_loc", saved.getPath(), "-root_pwd", Verifier.cypher("sysman_pw")).exit);
		assertEquals(pem(), Files.readString(saved.toPath()));
	}

	@Test
	public void checkRootKey() throws Exception {
		String obf = Verifier.cypher("sysman_pw");
		// -checkRootKey exits 1 while no CA is stored and 0 once one is; without -root_pwd the
		// cyphered password is read from standard input.
		assertEquals(1, run(null, "-checkRootKey", "-root_pwd", obf).exit);
		generate("false");
		assertEquals(0, run(obf + "\n", "-checkRootKey").exit);
	}
}
