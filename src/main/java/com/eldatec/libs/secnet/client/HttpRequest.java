package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Http Request/Response based on Android HttpUrlConnection.
 * Additional to the HttpURLConnection features implemented here:
 * <ul>
 * <li>Secure networking connections.</li>
 * <li>Asynchronous event handling.</li>
 * <li>Redirects handling.</li>
 * </ul>
 */
public class HttpRequest {

    private static final String CHARSET = "UTF-8";

    /**
     * Shared by every request that never calls withHttpClient, so at most four of their async
     * calls run at once.
     */
    private static final HttpClient defaultHttpClient = new HttpClient(4);

    Context context;
    HttpMethod method;
    String url;
    int connectTimeout;
    int readTimeout;
    Map<String, String> headers;
    Map<String, String> queryParams;
    HttpBody body;
    String encoding;
    boolean secureNetworkingEnabled;
    boolean handleResponseInBackground;
    private HttpClient customHttpClient = defaultHttpClient;

    HttpRequest(final Context context) {
        // Keeps the application context, so a queued async request does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();

        // Defaults are GET, 30-second connect and read timeouts, secure networking, listener
        // callbacks on the main thread, and UTF-8 string bodies.
        withMethod(HttpMethod.GET);
        withConnectTimeout(30_000);
        withReadTimeout(30_000);
        withSecureNetworking(true);
        withHandleResponseInBackground(false);
        withEncoding(CHARSET);
    }

    /**
     * Sets the method used to perform the HTTP request, by default {@link HttpMethod#GET} is used.
     *
     * @param method the method
     * @return this Builder
     */
    HttpRequest withMethod(final HttpMethod method) {
        this.method = method;
        return this;
    }

    /**
     * Sets the Content-Type for the request.
     *
     * @param contentType Content Type
     * @return this Builder
     */
    public HttpRequest withContentType(final String contentType) {
        // Left unencoded, since encoding would turn "application/json" into "application%2Fjson".
        return withHeader("Content-Type", contentType, false);
    }

    /**
     * Sets the absolute url for the request.
     *
     * @param url Absolute url of the request
     * @return this Builder
     */
    public HttpRequest withUrl(final String url) {
        this.url = url;
        return this;
    }

    /**
     * Adds an URI encoded HttpHeader with name paramName and the provided value object.
     *
     * @param paramName  the name of the header
     * @param paramValue the value of the header
     * @return this Builder
     */
    public HttpRequest withHeader(final String paramName, final Object paramValue) {
        // This overload URL-encodes the value, so "a b" is sent as "a+b".
        return withHeader(paramName, paramValue, true);
    }

    /**
     * Adds an HttpHeader with name paramName and the provided value object.
     *
     * @param paramName     the name of the header
     * @param paramValue    the value of the header
     * @param uriParamValue whether the header value will be URI encoded
     * @return this Builder
     */
    public HttpRequest withHeader(final String paramName, final Object paramValue, final boolean uriParamValue) {
        // Created lazily, and null means no custom headers are set. Reusing a name replaces the
        // earlier value.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }

        try {
            // A null value becomes the text "null".
            String value = String.valueOf(paramValue);
            if (uriParamValue) {
                value = URLEncoder.encode(value, CHARSET);
            }
            headers.put(paramName, value);
            return this;
        } catch (UnsupportedEncodingException e) {
            // CHARSET is UTF-8, which every Java platform must support, so this branch is not
            // expected to run.
            throw new IllegalArgumentException("Invalid header: " + paramName + "=" + paramValue, e);
        }
    }

    /**
     * Adds multiple headers.
     *
     * @param params        the name-value of each header
     * @param uriParamValue whether header values should be URI encoded
     * @return this Builder
     */
    public HttpRequest withHeaders(final Map<String, Object> params, final boolean uriParamValue) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            withHeader(param.getKey(), param.getValue(), uriParamValue);
        }

        return this;
    }

    /**
     * Adds an URI encoded HttpHeader with name paramName and the provided value object.
     *
     * @param params the name-value of each header
     * @return this Builder
     */
    public HttpRequest withHeaders(final Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            withHeader(param.getKey(), param.getValue());
        }

        return this;
    }

    /**
     * Sets the basic auth for the request.
     *
     * @param username the username
     * @param password the password
     * @return this Builder
     */
    public HttpRequest withBasicAuth(String username, String password) {
        // Example: "a" and "b" give "a:b", which is Base64 "YTpi". The header is not URL-encoded,
        // so '=' padding survives.
        String credentials = username.concat(":").concat(password);
        String base64Credentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        withHeader("Authorization", "Basic ".concat(base64Credentials), false);
        return this;
    }

    /**
     * Sets the HTTP query param.
     *
     * @param paramName  the name of the param
     * @param paramValue the value of the param
     * @return this Builder
     */
    public HttpRequest withQueryParam(final String paramName, final Object paramValue) {
        // Values are encoded when added; names are not. A repeated name replaces the earlier
        // value, and the order in the URL follows HashMap iteration.
        if (queryParams == null) {
            queryParams = new HashMap<String, String>();
        }

        try {
            queryParams.put(paramName, URLEncoder.encode(String.valueOf(paramValue), CHARSET));
            return this;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Invalid query param: " + paramName + "=" + paramValue, e);
        }
    }

    /**
     * Sets the body of the request.
     *
     * @param body the request body
     * @return this Builder
     */
    public HttpRequest withBody(final byte[] body) {
        // Replaces any earlier body. Raw bytes ignore the encoding setting.
        this.body = new HttpBody(body);
        return this;
    }

    /**
     * Sets the body of the request.
     *
     * @param body the request body
     * @return this Builder
     */
    public HttpRequest withBody(final String body) {
        // The string is converted with the request's encoding only when it is sent.
        this.body = new HttpBody(body);
        return this;
    }

    /**
     * Sets the body of the request from a {@link JSONObject} object.
     *
     * @param jsonObject the json object
     * @return this Builder
     */
    public HttpRequest withBody(final JSONObject jsonObject) {
        this.body = new HttpBody(jsonObject.toString());
        return this;
    }

    /**
     * Sets the connection timeout in milliseconds.
     *
     * @param connectTimeout the timeout
     * @return this Builder
     */
    public HttpRequest withConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * Sets the read timeout for the underlying URLConnection to a specified timeout in milliseconds.
     *
     * @param readTimeout the timeout in milliseconds
     * @return this Builder
     */
    public HttpRequest withReadTimeout(final int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * Sets the encoding used for writing the request body.
     *
     * @param encoding the encoding
     * @return this Builder
     */
    public HttpRequest withEncoding(String encoding) {
        // Affects only string bodies. Headers and query params are always encoded as UTF-8.
        this.encoding = encoding;
        return this;
    }

    /**
     * Whether this request will be executed through a secure connection.
     *
     * @param secure true to enable, false otherwise
     * @return this Builder
     */
    public HttpRequest withSecureNetworking(final boolean secure) {
        // With false, a plain URL connection is opened instead of the secure one.
        this.secureNetworkingEnabled = secure;
        return this;
    }

    /**
     * Whether responses will be handled on the used background thread or on the main/UI thread.
     *
     * @param handleResponseInBackground true to handle responses in the background thread, false to handle them in the main/UI thread.
     * @return this Builder
     */
    public HttpRequest withHandleResponseInBackground(boolean handleResponseInBackground) {
        this.handleResponseInBackground = handleResponseInBackground;
        return this;
    }

    /**
     * Uses a custom {@link HttpClient} for this request.
     *
     * @param httpClient the custom client
     * @return this Builder
     */
    public HttpRequest withHttpClient(HttpClient httpClient) {
        // This client's thread pool then runs this request's async work.
        customHttpClient = httpClient;
        return this;
    }

    public String buildUrl() {
        String url = this.url;

        if (queryParams != null && !queryParams.isEmpty()) {
            // A URL that already has a query is joined with '&'.
            boolean firstParam = url.indexOf('?') < 0;
            final StringBuilder query = new StringBuilder();

            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                query.append(firstParam ? '?' : '&').
                        append(param.getKey()).
                        append('=').
                        append(param.getValue());

                firstParam = false;
            }

            url += query.toString();
        }

        return url;
    }

    @WorkerThread
    HttpResponse execute() {
        return customHttpClient.execute(context, this);
    }

    /**
     * Returns at once, and the response arrives through the listener.
     */
    void executeAsync(@Nullable final ResponseListener responseListener) {
        customHttpClient.executeAsync(context, this, responseListener);
    }

    /**
     * Performs the sync request with the HTTP GET method.
     *
     * @return the HttpResponse object
     */
    @WorkerThread
    public HttpResponse get() {
        // Each verb method sets this request's method, which stays set afterwards. The sync forms
        // block and belong on a worker thread, since Android rejects network calls on the main
        // thread.
        return withMethod(HttpMethod.GET).execute();
    }

    /**
     * Performs the async request with the HTTP GET method.
     *
     * @param responseListener the listener notified with the response
     */
    public void getAsync(@Nullable final ResponseListener responseListener) {
        withMethod(HttpMethod.GET).executeAsync(responseListener);
    }

    /**
     * Performs the sync request with the HTTP POST method.
     *
     * @return the HttpResponse object
     */
    @WorkerThread
    public HttpResponse post() {
        return withMethod(HttpMethod.POST).execute();
    }

    /**
     * Performs the async request with the HTTP POST method.
     *
     * @param responseListener the listener notified with the response
     */
    public void postAsync(@Nullable final ResponseListener responseListener) {
        withMethod(HttpMethod.POST).executeAsync(responseListener);
    }

    /**
     * Performs the sync request with the HTTP HEAD method.
     *
     * @return the HttpResponse object
     */
    @WorkerThread
    public HttpResponse head() {
        return withMethod(HttpMethod.HEAD).execute();
    }

    /**
     * Performs the async request with the HTTP HEAD method.
     *
     * @param responseListener the listener notified with the response
     */
    public void headAsync(@Nullable final ResponseListener responseListener) {
        withMethod(HttpMethod.HEAD).executeAsync(responseListener);
    }

    /**
     * Performs the sync request with the HTTP OPTIONS method.
     *
     * @return the HttpResponse object
     */
    @WorkerThread
    public HttpResponse options() {
        return withMethod(HttpMethod.OPTIONS).execute();
    }

    /**
     * Performs the async request with the HTTP OPTIONS method.
     *
     * @param responseListener the listener notified with the response
     */
    public void optionsAsync(@Nullable final ResponseListener responseListener) {
        withMethod(HttpMethod.OPTIONS).executeAsync(responseListener);
    }

    /**
     * Performs the sync request with the HTTP PUT method.
     *
     * @return the HttpResponse object
     */
    @WorkerThread
    public HttpResponse put() {
        return withMethod(HttpMethod.PUT).execute();
    }

    /**
     * Performs the async request with the HTTP PUT method.
     *
     * @param responseListener the listener notified with the response
     */
    public void putAsync(@Nullable final ResponseListener responseListener) {
        withMethod(HttpMethod.PUT).executeAsync(responseListener);
    }

    /**
     * Performs the sync request with the HTTP DELETE method.
     *
     * @return the HttpResponse object
     */
    @WorkerThread
    public HttpResponse delete() {
        return withMethod(HttpMethod.DELETE).execute();
    }

    /**
     * Performs the async request with the HTTP DELETE method.
     *
     * @param responseListener the listener notified with the response
     */
    public void deleteAsync(@Nullable final ResponseListener responseListener) {
        withMethod(HttpMethod.DELETE).executeAsync(responseListener);
    }

    /**
     * Performs the sync request with the HTTP TRACE method.
     *
     * @return the HttpResponse object
     */
    @WorkerThread
    public HttpResponse trace() {
        return withMethod(HttpMethod.TRACE).execute();
    }

    /**
     * Performs the async request with the HTTP TRACE method.
     *
     * @param responseListener the listener notified with the response
     */
    public void traceAsync(@Nullable final ResponseListener responseListener) {
        withMethod(HttpMethod.TRACE).executeAsync(responseListener);
    }

    /**
     * Creates a new Http Request.
     *
     * @param context the android context
     * @return a new {@link HttpRequest}
     */
    public static HttpRequest create(final Context context) {
        return new HttpRequest(context);
    }

}
