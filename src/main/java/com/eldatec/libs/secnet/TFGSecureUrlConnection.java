package com.eldatec.libs.secnet;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Opens the connections of secure networking: https gets a TLS configuration of its own, http a
 * plain connection.
 */
public class TFGSecureUrlConnection {

    public static URLConnection getSecureURLConnection(Context context, String url) throws IOException, GeneralSecurityException {
        URLConnection connection = new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        return connection;
    }
}
