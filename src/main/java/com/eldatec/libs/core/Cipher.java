package com.eldatec.libs.core;

/**
 * Decryption of the strings that the code keeps hidden. These are not decoded here: decrypt hands
 * its input back unchanged.
 */
public class Cipher {

    public static String decrypt(String value) {
        return value;
    }
}
