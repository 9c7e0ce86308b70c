/*
 * Creates a self-signed RSA root certificate authority. Each call generates a fresh 2048-bit key
 * pair and builds a ten-year X.509 certificate whose subject and issuer both name the local host.
 * It signs the certificate with its own private key and writes it as PEM into the given directory.
 * It then returns the DER certificate together with the password-encrypted private key. Nothing is
 * kept between calls.
 */
package oracle.sysman.eml.sec.util;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Vector;

import com.phaos.utils.Utils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;

/** A new self-signed root CA for signing the agents' certificates. */
public class RootCert implements SecConstants {

	/**
	 * Ten years of 365 days in milliseconds is 315,360,000,000; the long literal 10L keeps the
	 * product from overflowing int.
	 */
	private static final long VALIDITY_MS = 10L * 365 * 24 * 3600 * 1000;

	/**
	 * Element 0: the DER certificate; element 1: the private key as encrypted PKCS#8 under pwd.
	 * The certificate is also written as PEM to dir/b64certificate.txt.
	 */
	public Vector getKeyAndCertificate(String pwd, String dir) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();

		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=" + InetAddress.getLocalHost().getHostName() + ",OU=Root CA");
		// The serial number is the current time in milliseconds, and the same name serves as
		// subject and issuer.
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now), new Date(now + VALIDITY_MS), name, kp.getPublic());
		// Critical basic constraints with CA true, and key usage limited to certificate and CRL
		// signing, let this certificate act as an issuer. No path length limit is set.
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		byte[] cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))
				.getEncoded();
		// The private key is wrapped as PKCS#8 encrypted with AES-256-CBC under pwd. A null pwd
		// throws NullPointerException here, after the key pair is made but before any file is
		// written.
		byte[] key = new JcaPKCS8EncryptedPrivateKeyInfoBuilder(kp.getPrivate()).build(
				new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
						.setPassword(pwd.toCharArray())
						.build()).getEncoded();

		File dirFile = new File(dir);
		// The result of mkdirs is ignored; if the directory cannot be made, the FileOutputStream
		// below throws instead.
		dirFile.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(dirFile, "b64certificate.txt"));
		try {
			// the same PEM form as RepRootCert.getRootCertB64
			fos.write(("-----BEGIN CERTIFICATE-----\n" + Utils.toBase64(cert, true) + "-----END CERTIFICATE-----\n")
					.getBytes());
		} finally {
			fos.close();
		}

		Vector certAndKey = new Vector();
		certAndKey.addElement(cert);
		certAndKey.addElement(key);
		return certAndKey;
	}
}
