/*
 * Builds a TLS socket factory for a connection that authenticates both sides, from three asset
 * files. The CA certificate becomes the single entry of a fresh trust store, and the client
 * certificate with its private key becomes the single entry of a fresh key store. Both stores
 * exist only in memory. The factories built from them feed one SSLContext, whose socket factory is
 * returned. Each file is read fully into memory and closed before it is parsed.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import com.torderio.android.core.utility.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSL socket factory of an "ssl" MQTT connection from files in the app's assets.
 */
public class SslUtil {

	/**
	 * @param caCrtFile
	 *            - the CA certificate that the broker's certificate must chain to (X.509, PEM or DER)
	 * @param clientCrtFile
	 *            - the client's certificate (X.509, PEM or DER)
	 * @param keyFile
	 *            - the client's private key (PKCS#8, PEM)
	 * @param password
	 *            - the password that guards the key inside the in-memory key store
	 */
	public SocketFactory getSocketFactory(Context context, String caCrtFile, String clientCrtFile, String keyFile, String password)
			throws Exception {
		AssetManager assets = context.getAssets();
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

		X509Certificate caCert = (X509Certificate) certificateFactory
				.generateCertificate(new ByteArrayInputStream(readAll(assets.open(caCrtFile))));
		X509Certificate clientCert = (X509Certificate) certificateFactory
				.generateCertificate(new ByteArrayInputStream(readAll(assets.open(clientCrtFile))));

		// The key file is ASCII PEM; removing the armour lines leaves the Base64 body, which
		// decodes to the PKCS#8 DER bytes.
		String pem = new String(readAll(assets.open(keyFile)), "US-ASCII");
		byte[] der = Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
		// The key algorithm comes from the client certificate's public key, so an RSA certificate
		// selects KeyFactory "RSA"; key and certificate must be of the same kind.
		PrivateKey key = KeyFactory.getInstance(clientCert.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));

		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory store; adding entries to a store that was
		// never loaded throws.
		trustStore.load(null, null);
		trustStore.setCertificateEntry("ca", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);

		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		// password must be non-null, and the same characters must unlock the entry in kmf.init
		// below, or that init fails.
		keyStore.setKeyEntry("client", key, password.toCharArray(), new Certificate[] { clientCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use its default source of randomness.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return sslContext.getSocketFactory();
	}

	/**
	 * Closes the stream whether or not the copy succeeds, so every assets.open above is closed.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StorageUtil.copyStream(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
