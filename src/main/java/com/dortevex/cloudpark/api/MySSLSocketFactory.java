/*
 * Builds an SSLSocketFactory for mutual TLS from two bundled assets. A PKCS12 keystore supplies
 * the client key through a KeyManagerFactory, and a BKS keystore supplies the trusted certificates
 * through a TrustManagerFactory. Both are combined into a TLS SSLContext. Any failure is printed
 * and null is returned, so callers must handle a null factory. Both asset streams are closed in
 * every case.
 */
package com.dortevex.cloudpark.api;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * https适配
 * 
 */
public class MySSLSocketFactory {
	private static final String KEY_STORE_TRUST_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
	private static final String KEY_STORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

	private static final String KEY_STORE_TYPE_P12 = "PKCS12";

	/**
	 *证书
	 */
	public static SSLSocketFactory getSocketFactory(Context context) {
		AssetManager am = context.getAssets();

		SSLSocketFactory ssfFactory = null;
		InputStream trust_in = null;
		InputStream client_in = null;
		try {
			trust_in = am.open("httpsclientkey.bks");
			client_in = am.open("httpsclientkey.p12");
			SSLContext sslContext = SSLContext.getInstance("TLS");

			KeyStore clientKeyStore = KeyStore.getInstance(KEY_STORE_TYPE_P12);
			clientKeyStore.load(client_in, KEY_STORE_PASSWORD.toCharArray());

			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(trust_in, KEY_STORE_PASSWORD.toCharArray());

			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
			trustManagerFactory.init(trustStore);

			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
			keyManagerFactory.init(clientKeyStore, KEY_STORE_TRUST_PASSWORD.toCharArray());

			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());

			ssfFactory = sslContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each stream is closed only if it was opened; if the second asset fails to open, the
			// first is still closed here.
			try {
				if (trust_in != null) {
					trust_in.close();
				}
				if (client_in != null) {
					client_in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return ssfFactory;
	}
}
