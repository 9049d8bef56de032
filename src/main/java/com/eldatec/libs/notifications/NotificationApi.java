/*
 * Builds JSON bodies and posts them to the push backend. register blocks until the backend answers
 * and reports whether the answer was a success; sendPushAsync starts a send and only logs the
 * answer when it comes. Both take their base URL from host, so a system property can point every
 * call at another server.
 */
package com.eldatec.libs.notifications;

import android.content.Context;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.client.HttpRequest;
import com.eldatec.libs.secnet.client.HttpResponse;
import com.eldatec.libs.secnet.client.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * JSON calls to the push backend; debug uses its staging host.
 */
class NotificationApi {

    /**
     * When the eldatec.backend.url system property is set, it wins over the debug flag; otherwise
     * debug alone picks the staging or the live host.
     */
    private static String host(boolean debug) {
        return System.getProperty("eldatec.backend.url", debug ? "https://push-stag.eldatec.example" : "https://push.eldatec.example");
    }

    /**
     * Registers the device's token for the user; true when the backend accepted it.
     */
    static boolean register(String userId, String token, List<String> optOuts, String gcmAppName, Context context, boolean debug) throws JSONException {
        // A JSONException from building the body goes to the caller here, unlike in sendPushAsync,
        // where it is caught and only logged.
        JSONObject body = new JSONObject()
                .put("user_id", userId)
                .put("token", token)
                .put("opt_outs", new JSONArray(optOuts))
                .put("app", gcmAppName)
                .put("platform", "android");
        // This blocks until the backend answers, so it must run off the main thread; GcmController
        // calls it from its single worker thread.
        HttpResponse response = HttpRequest.create(context)
                .withUrl(host(debug) + "/push/register")
                .withContentType("application/json")
                .withBody(body)
                .post();
        Logger.log(NotificationApi.class, "Push registration answered %d", response.getStatusCode());
        // Any 2xx status counts as accepted: 201 / 100 is 2 and gives true, while 302 gives 3 and
        // 404 gives 4, both false.
        return response.getStatusCode() / 100 == 2;
    }

    /**
     * Returns at once and gives the caller no result; failures are only visible in the log.
     */
    static void sendPushAsync(String toUserId, String messageName, Map<String, String> messageParams, String gcmAppName, Context context, boolean debug) {
        try {
            // org.json removes a key when it is put with a null value, so null messageParams
            // leaves the params field out of the body entirely.
            JSONObject body = new JSONObject()
                    .put("to", toUserId)
                    .put("message", messageName)
                    .put("params", messageParams == null ? null : new JSONObject(messageParams))
                    .put("app", gcmAppName);
            HttpRequest.create(context)
                    .withUrl(host(debug) + "/push/send")
                    .withContentType("application/json")
                    .withBody(body)
                    .postAsync(new ResponseListener() {
                        @Override
                        public void onResult(HttpResponse response) {
                            Logger.log(NotificationApi.class, "Push request answered %d: %s", response.getStatusCode(), response.getBody());
                        }
                    });
        } catch (JSONException e) {
            // No request is sent when the body can't be built.
            Logger.warn(NotificationApi.class, "Unable to build push request", e);
        }
    }
}
