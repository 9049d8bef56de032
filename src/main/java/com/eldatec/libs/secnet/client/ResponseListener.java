package com.eldatec.libs.secnet.client;

/**
 * Receives the response of an async request.
 */
public interface ResponseListener {
    void onResult(HttpResponse httpResponse);
}
