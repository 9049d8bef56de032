package com.eldatec.libs.notifications;

/**
 * How a NotificationProperty is applied to the custom notification's views.
 */
public enum PropertyType {
    SET_TEXT, SET_TEXT_COLOR, SET_TEXT_SIZE, IMAGE_VIEW_RESOURCE, IMAGE_VIEW_URL
}
