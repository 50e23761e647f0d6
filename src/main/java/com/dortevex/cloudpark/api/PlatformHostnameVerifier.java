/*
 * Checks that a certificate fits the host name by asking the platform's default HTTPS verifier,
 * fetched afresh on each call.
 */
package com.dortevex.cloudpark.api;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class PlatformHostnameVerifier implements HostnameVerifier  {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}
