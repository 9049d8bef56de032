package com.eldatec.libs.gdpr;

/**
 * Called once, when the consent no longer needs to be asked.
 */
public interface OnConsentResolvedCallback {
    void onConsentResolved(GDPRHelper.ConsentStatus status);
}
