package com.eldatec.libs.gdpr;

/**
 * Told on the main thread when the consent status or the need to ask for consent changes.
 */
public interface OnShouldAskForConsentListener {
    void gdprConsentStatusUpdated(GDPRHelper.ConsentStatus status);

    void shouldAskForConsentUpdated(boolean shouldAsk);
}
