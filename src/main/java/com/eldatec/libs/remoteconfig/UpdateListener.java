package com.eldatec.libs.remoteconfig;

/**
 * Told how each config update ends.
 */
public interface UpdateListener {
    void onUpdateStarted();

    void onUpdateUnnecessary();

    void onUpdateFailed();

    void onUpdateFinished();
}
