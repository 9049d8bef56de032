/*
 * Runs HTTP requests over HttpURLConnection, either on the calling thread or on a fixed-size pool
 * whose results reach a listener on that pool thread or on the main thread. execute opens the
 * connection, applies the request's headers, timeouts and body, then follows 301, 302 and 303
 * redirects itself by recursion. Errors are not thrown: they become HttpResponse.forClientFailure,
 * enriched with whatever status code, headers and error body could still be read.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * A client for HTTP requests.
 */
public class HttpClient {

    /**
     * The hop count starts at 0 and a redirect is followed only while it is below 20, so at most
     * 20 hops are followed. The next redirect response is returned as it is.
     */
    final static int MAX_REDIRECTS = 20;

    private ExecutorService executorService;
    private Handler mainThreadHandler;

    /**
     * Creates a new Http Client with an specific concurrency.
     *
     * @param poolSize maximum number of concurrent requests.
     */
    public HttpClient(final int poolSize) {
        // poolSize caps how many requests run at once; newFixedThreadPool rejects a value below 1
        // with IllegalArgumentException.
        executorService = Executors.newFixedThreadPool(poolSize);
        // Bound to the main looper, so posted callbacks run on the UI thread whichever thread
        // built the client.
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @WorkerThread
    HttpResponse execute(final Context context, final HttpRequest httpRequest) {
        return execute(context, httpRequest, 0);
    }

    @WorkerThread
    private HttpResponse execute(final Context context, final HttpRequest httpRequest, final int redirectsCount) {
        HttpURLConnection connection;
        HttpResponse httpResponse;

        // buildUrl adds the request's query params to the current url field, which a redirect has
        // already replaced.
        final String urlAsString = httpRequest.buildUrl();

        Logger.log(this, "Invoking: " + urlAsString);

        // Any failure opening the connection, including the cast or an unsupported method name in
        // setRequestMethod, ends the request as a client failure.
        try {
            if (httpRequest.secureNetworkingEnabled) {
                connection = (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, urlAsString);
            } else {
                URL url = new URL(urlAsString);
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setRequestMethod(httpRequest.method.toString());
        } catch (Exception e) {
            Logger.warn(this, "Unable to open connection", e);
            return HttpResponse.forClientFailure(e);
        }

        if (httpRequest.headers != null) {
            for (Map.Entry<String, String> entry : httpRequest.headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        connection.setDoInput(true);

        connection.setConnectTimeout(httpRequest.connectTimeout);
        connection.setReadTimeout(httpRequest.readTimeout);

        // setDoOutput must come before getOutputStream. When raw bytes are present, any string
        // body is ignored.
        if (httpRequest.body != null) {
            connection.setDoOutput(true);

            Writer writer = null;
            try {

                if (httpRequest.body.getRawBody() != null) {
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(httpRequest.body.getRawBody());
                    outputStream.flush();
                } else {
                    // An unknown encoding name throws here and turns the request into a client
                    // failure.
                    writer = new OutputStreamWriter(connection.getOutputStream(), httpRequest.encoding);
                    writer.write(httpRequest.body.getStringBody());
                    writer.flush();
                }
            } catch (final Exception e) {
                Logger.warn(this, "Unable to output data", e);
                try {
                    // Disconnecting releases the connection before the failure is returned.
                    connection.disconnect();
                } catch (Exception ex) {
                    // ignore
                }

                return HttpResponse.forClientFailure(e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        try {
            // Automatic redirects are off, so this method can resolve the Location itself and
            // count the hops.
            connection.setInstanceFollowRedirects(false);
            connection.connect();

            final int statusCode = connection.getResponseCode();
            // Only these three codes are followed; a 307, a missing Location or a reached limit
            // falls through and is returned as an ordinary response.
            switch (statusCode) {
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    final String newUrl = connection.getHeaderField("Location");
                    if (!TextUtils.isEmpty(newUrl) && redirectsCount < MAX_REDIRECTS) {
                        // This changes the caller's request. The Location is resolved against the
                        // request's url field, so "next" received for path "/a/b" becomes
                        // "/a/next".
                        httpRequest.withUrl(getFinalUrl(httpRequest.url, newUrl));
                        // Each hop reuses the same method and writes the body again.
                        return execute(context, httpRequest, redirectsCount + 1);
                    }
            }

            httpResponse = new HttpResponse();
            httpResponse.statusCode = connection.getResponseCode();
            httpResponse.statusMessage = connection.getResponseMessage();
            // The body is decompressed only when Content-Encoding is exactly "gzip". For status
            // codes of 400 and above, getInputStream throws, which sends control to the catch
            // block.
            httpResponse.body = readStream("gzip".equals(connection.getContentEncoding()) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream());
            httpResponse.headers = connection.getHeaderFields();

            Logger.log(this, "Response: %d %s", httpResponse.getStatusCode(), httpResponse.getStatusMessage());
        } catch (Exception e) {
            // Status code and error body are each read in their own try, so a failure in one still
            // keeps the other and the headers.
            httpResponse = HttpResponse.forClientFailure(e);
            httpResponse.headers = connection.getHeaderFields();

            try {
                httpResponse.statusCode = connection.getResponseCode();
            } catch (final Exception eg) {
                // ignore
            }
            try {
                //read the error body
                httpResponse.body = connection.getErrorStream() == null ? null : readStream(connection.getErrorStream());
            } catch (final Exception eg) {
                // ignore
            }

            Logger.warn(this, "Response error: " + httpResponse.getStatusCode() + " " + httpResponse.getStatusMessage(), e);
        }

        return httpResponse;
    }

    void executeAsync(final Context context, final HttpRequest httpRequest) {
        executeAsync(context, httpRequest, null);
    }

    /**
     * With a null listener the request runs and its response is discarded. Otherwise the listener
     * runs on the pool thread or is posted to the main thread, depending on
     * handleResponseInBackground.
     */
    void executeAsync(final Context context, final HttpRequest httpRequest, @Nullable final ResponseListener responseListener) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final HttpResponse httpResponse = execute(context, httpRequest);
                if (responseListener != null) {
                    if (httpRequest.handleResponseInBackground) {
                        responseListener.onResult(httpResponse);
                    } else {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                responseListener.onResult(httpResponse);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Copies the whole stream into memory in 1 KB chunks until read returns -1. The text form is
     * decoded with the default charset.
     */
    private HttpBody readStream(final InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;

            while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
        } finally {
            try {
                baos.close();
            } catch (Exception e) {
                // ignore
            }
        }

        byte[] bytes = baos.toByteArray();
        return new HttpBody(bytes, new String(bytes));
    }

    /**
     * The Location, absolute or relative, is resolved against the request's URL.
     */
    private String getFinalUrl(String oldUrl, String newUrl) throws MalformedURLException {
        return new URL(new URL(oldUrl), newUrl).toString();
    }
}
