/*
 * Holds the status, headers and body of an HTTP exchange, filled in through package-private fields
 * by code in the same package. Getters turn a missing body or missing headers into null or an
 * empty map, and can parse the body as JSON. forClientFailure builds a response for an error
 * thrown before any reply arrived.
 */
package com.eldatec.libs.secnet.client;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    /**
     * No setters exist, so only classes in this package can fill these fields.
     */
    int statusCode;
    String statusMessage;
    Map<String, List<String>> headers;
    HttpBody body;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getBody() {
        return body == null ? null : body.getStringBody();
    }

    public byte[] getRawBody() {
        return body == null ? null : body.getRawBody();
    }

    public Map<String, List<String>> getHeaders() {
        // A null map becomes an empty map, and any other map is wrapped read-only so callers
        // cannot change it.
        return headers == null ? Collections.<String, List<String>>emptyMap(): Collections.unmodifiableMap(headers);
    }

    @Nullable
    public JSONObject getBodyAsJson() {
        final String bodyAsString = getBody();
        // Both an empty body and malformed JSON give null, but only the malformed case logs a
        // warning.
        if (TextUtils.isEmpty(bodyAsString)) {
            return null;
        }
        try {
            return new JSONObject(bodyAsString);
        } catch (JSONException e) {
            Logger.warn(this, "Couldn't parse body", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "HttpResponse[" +
                "code=" + statusCode +
                ", message='" + statusMessage + '\'' +
                ']';
    }

    public static HttpResponse forClientFailure(Throwable error) {
        final HttpResponse result = new HttpResponse();
        // Zero lies outside the HTTP status range, and headers and body stay null, so getBody
        // returns null.
        result.statusCode = 0;
        result.statusMessage = "Client failure: " + error.getMessage();
        return result;
    }

}
