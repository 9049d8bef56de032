package com.eldatec.libs.core;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible encoding of values kept in storage, such as the player id that PlayerInfo saves in
 * preferences.
 */
public class Encoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encrypt(String value) {
        return Base64.encodeToString(value.getBytes(UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String value) {
        return new String(Base64.decode(value, Base64.NO_WRAP), UTF_8);
    }
}
