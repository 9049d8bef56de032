/*
 * Carries a body as raw bytes, a string, or both. HttpClient sends the raw bytes when they are set
 * and the string otherwise, and fills both when it reads a response.
 */
package com.eldatec.libs.secnet.client;

public class HttpBody {

    final byte [] rawBody;
    final String stringBody;

    HttpBody(final byte[] rawBody, final String stringBody) {
        this.rawBody = rawBody;
        this.stringBody = stringBody;
    }

    HttpBody(final byte [] rawBody) {
        this(rawBody, null);
    }

    HttpBody(final String stringBody) {
        this(null, stringBody);
    }

    public String getStringBody() {
        return stringBody;
    }

    public byte[] getRawBody() {
        return rawBody;
    }
}
