package com.xiaomi.gamecenter.sdk;

/**
 * Stand-in for the Xiaomi game center SDK (not served).
 */
public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
