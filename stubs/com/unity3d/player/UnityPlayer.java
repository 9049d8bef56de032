package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity, the host that loads these libraries: keeps the messages sent to the game, in
 * order, and logs them.
 */
public class UnityPlayer {

    private static final List<String> messages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        Log.i("Unity", line);
        messages.add(line);
    }

    /**
     * The messages sent so far, each as "gameObject.method(message)".
     */
    public static synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }
}
