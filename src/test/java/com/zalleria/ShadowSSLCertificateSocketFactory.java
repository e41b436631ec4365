package com.zalleria;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The device's SSLCertificateSocketFactory makes its sockets from the platform's own TLS classes,
 * which Robolectric's runtime doesn't load; here it makes them from the TLS provider the JVM has,
 * with the trust managers the program sets.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    private TrustManager[] trustManagers;

    @Implementation
    protected void setTrustManagers(TrustManager[] trustManager) {
        this.trustManagers = trustManager;
    }

    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            return context.getSocketFactory().createSocket(host, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
