package com.eldatec.libs.billing;

import java.util.Map;

/**
 * Gives the custom payload that goes into each purchase.
 */
public interface PayloadBuilder {
    Map<String, String> onPayloadRequested();
}
