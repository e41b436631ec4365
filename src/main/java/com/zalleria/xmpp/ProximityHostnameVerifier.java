package com.zalleria.xmpp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Defers to the platform's default verifier, so results match ordinary HTTPS connections.
 */
public class ProximityHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String hostname, SSLSession session) {
		// check the certificate against the host like the platform does
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}
