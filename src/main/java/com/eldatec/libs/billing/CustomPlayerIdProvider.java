package com.eldatec.libs.billing;

/**
 * Gives the player id that goes into each purchase.
 */
public interface CustomPlayerIdProvider {
    String onCustomPlayerIdRequested();
}
