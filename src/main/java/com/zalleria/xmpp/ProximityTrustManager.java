package com.zalleria.xmpp;

import android.util.Log;

import com.zalleria.dal.MyInfo;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Trust for the chat server's direct-TLS socket. A chain the platform's trust store accepts is
 * trusted, as for any HTTPS connection. Besides that, a self-signed certificate is accepted when
 * the configured server (XMPP_SERVER_FQDN, see MyInfo.getXMPPFQDN) is on this device (a loopback
 * address) and the certificate is issued for that name, which is how a development server running
 * next to the app presents itself. Any other chain is rejected. The host name itself is checked
 * separately by ProximityHostnameVerifier.
 */
public class ProximityTrustManager implements X509TrustManager {
    private static final String TAG = "ProximityTrustManager";

    private static final int SUBJECT_ALT_NAME_DNS = 2;
    private static final int SUBJECT_ALT_NAME_IP = 7;

    /**
     * The platform's default trust manager, or null when none could be set up.
     */
    private final X509TrustManager systemTrustManager;

    public ProximityTrustManager() {
        systemTrustManager = findSystemTrustManager();
    }

    private static X509TrustManager findSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (systemTrustManager == null) {
            throw new CertificateException("No trust store available");
        }
        systemTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Empty certificate chain");
        }
        CertificateException systemRejection;
        if (systemTrustManager != null) {
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                systemRejection = e;
            }
        } else {
            systemRejection = new CertificateException("No trust store available");
        }

        String serverName = MyInfo.getXMPPFQDN();
        if (isLocalServer(serverName) && isSelfSignedFor(chain[0], serverName)) {
            Log.d(TAG, "Accepting the self-signed certificate of the local server " + serverName);
            return;
        }
        throw systemRejection;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return systemTrustManager == null ? new X509Certificate[0] : systemTrustManager.getAcceptedIssuers();
    }

    /**
     * True when the name is, or resolves to, a loopback address: "localhost", "127.0.0.1", "::1".
     */
    private static boolean isLocalServer(String serverName) {
        if (serverName == null || serverName.length() == 0) {
            return false;
        }
        try {
            return InetAddress.getByName(serverName).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The certificate must be currently valid, signed by its own key, and carry the server name
     * among its subject alternative names or, when it has none, as its common name.
     */
    private static boolean isSelfSignedFor(X509Certificate certificate, String serverName) {
        try {
            certificate.checkValidity();
            if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                return false;
            }
            certificate.verify(certificate.getPublicKey());
        } catch (GeneralSecurityException e) {
            return false;
        }
        return namesServer(certificate, serverName);
    }

    private static boolean namesServer(X509Certificate certificate, String serverName) {
        String wanted = serverName.toLowerCase(Locale.US);
        Collection<List<?>> altNames;
        try {
            altNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            return false;
        }
        if (altNames != null && !altNames.isEmpty()) {
            for (List<?> altName : altNames) {
                if (altName.size() < 2 || !(altName.get(0) instanceof Integer)) {
                    continue;
                }
                int type = (Integer) altName.get(0);
                if ((type == SUBJECT_ALT_NAME_DNS || type == SUBJECT_ALT_NAME_IP)
                        && wanted.equals(String.valueOf(altName.get(1)).toLowerCase(Locale.US))) {
                    return true;
                }
            }
            return false;
        }
        String subject = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253);
        for (String part : subject.split(",")) {
            String attribute = part.trim();
            if (attribute.regionMatches(true, 0, "CN=", 0, 3)
                    && wanted.equals(attribute.substring(3).toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
