package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for the Xiaomi game center SDK (not served).
 */
public enum MiAppType {
    offline, online
}
