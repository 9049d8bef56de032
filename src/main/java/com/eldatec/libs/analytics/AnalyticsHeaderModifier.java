package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Edits the header of every analytics event before it is sent.
 */
public interface AnalyticsHeaderModifier {
    void editHeader(Map<String, String> header);
}
