package com.eldatec.libs.secnet.client;

/**
 * HTTP verbs; the name is what HttpURLConnection.setRequestMethod receives.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
